/*
 * Runs the snowfall MIDlet headless under MicroEmulator on a 360x640 device and checks the
 * SnowGame canvas by calling its key and pointer handlers directly and reading its fields. All
 * tests share one static game, so each test first sets the screenState and other fields it relies
 * on. paint() draws the canvas offscreen from the test thread, which also advances state that only
 * changes while painting, such as the snow and the credits scroll. show() switches the current
 * screen and waits until the canvas visibility matches.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test per job, on the real MIDlet as MicroEmulator runs it. The exit test destroys the
 * MIDlet, so the tests run in name order and it comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SnowGameTest {
	/**
	 * The canvas the MIDlet created, shared by every test.
	 */
	static SnowGame game;

	@BeforeClass
	public static void startMidlet() throws Exception {
		// The 360x640 size matches the offscreen image in paint() and the tap and pixel
		// coordinates used below.
		org.microemu.app.Headless.main(new String[] { "--resizableDevice", "360", "640", "--appclassloader", "system",
				"snowfall" });
		// Polls up to 1000 times at 10 ms, about 10 seconds, until the canvas exists and is shown.
		// If it times out, game may stay null.
		for (int wait = 0; wait < 1000 && (SnowGame.instance == null || !SnowGame.instance.isShown()); wait++)
			Thread.sleep(10);
		game = SnowGame.instance;
	}

	/**
	 * Paints into a fresh 360x640 image, so painting can be driven, and its side effects observed,
	 * without the display.
	 */
	static Image paint() {
		Image image = Image.createImage(360, 640);
		game.paint(image.getGraphics());
		return image;
	}

	/**
	 * Reads the single ARGB pixel at (x, y).
	 */
	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	/**
	 * Returns the resource's lines without line terminators, for comparing with what the game
	 * loaded.
	 */
	static List<String> lines(String name) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(SnowGameTest.class.getResourceAsStream(name)));
		List<String> lines = new ArrayList<String>();
		for (String line; (line = reader.readLine()) != null;)
			lines.add(line);
		return lines;
	}

	/** Makes the displayable current and waits until the canvas is shown or hidden accordingly. */
	static void show(Displayable displayable) throws Exception {
		Display.getDisplay(SnowGame.midlet).setCurrent(displayable);
		// Waits up to about 5 seconds until the canvas is shown exactly when the displayable is
		// the canvas itself.
		for (int wait = 0; wait < 500 && game.isShown() != (displayable == game); wait++)
			Thread.sleep(10);
		// lets a paint that was under way end
		Thread.sleep(100);
	}

	@Test
	public void job1Start() throws Exception {
		assertSame(game, Display.getDisplay(SnowGame.midlet).getCurrent());
		assertEquals(0, game.screenState);
		// All 13 images must have loaded at start.
		Image[] images = { game.colorFontImage, game.fontImage, game.greenFontImage, game.titleImage,
				game.timerFontImage, game.startImage, game.cancelImage, game.backgroundImage, game.textBgImage,
				game.infoImage, game.exitImage, game.upImage, game.downImage };
		for (int i = 0; i < images.length; i++)
			assertNotNull("image " + i, images[i]);
		// The game's code page is a space followed by the first line of codepage.txt.
		assertEquals(" " + lines("/codepage.txt").get(0), new String(SnowGame.CP));
		assertEquals(lines("/help.txt"), java.util.Arrays.asList(game.helpText));
		assertEquals(game.helpText.length, game.helpCount);
		// At (300, 10), the painted title screen matches the title image's own pixel.
		assertEquals(pixel(game.titleImage, 300, 10), pixel(paint(), 300, 10));
	}

	@Test
	public void job2LeaveTitle() {
		int plays = game.soundPlays;
		game.screenState = 0;
		// Key -7 on the title screen opens no exit dialog. Keys -5 and -6 and a tap all lead to
		// the help screen (state 1) without opening the credits.
		game.keyPressed(-7);
		assertEquals(0, game.screenState);
		assertFalse(game.exitDialog);
		// the key or tap that leaves the title does nothing more on the help screen
		game.keyPressed(-5);
		assertEquals(1, game.screenState);
		assertEquals(plays, game.soundPlays);
		game.screenState = 0;
		game.keyPressed(-6);
		assertEquals(1, game.screenState);
		assertFalse(game.showCredits);
		game.screenState = 0;
		game.pointerPressed(40, 40);
		assertEquals(1, game.screenState);
		assertFalse(game.showCredits);
	}

	@Test
	public void job3BrowseHelpPages() {
		game.screenState = 1;
		game.pos = 0;
		// Paging stops at both ends: -1 on page 0 stays put, and helpCount presses of -2 end on
		// the last page.
		game.keyPressed(-1);
		assertEquals(0, game.pos);
		for (int i = 0; i < game.helpCount; i++)
			game.keyPressed(-2);
		assertEquals(game.helpCount - 1, game.pos);
		game.keyPressed(-1);
		assertEquals(game.helpCount - 2, game.pos);

		game.pos = 0;
		// A drag turns the page only after moving 5 pixels. Here 500 to 496 is too short, and 500
		// to 495 goes to the next page.
		game.pointerPressed(180, 500);
		game.pointerDragged(180, 496);
		assertEquals(0, game.pos);
		game.pointerDragged(180, 495);
		assertEquals(1, game.pos);
		// one page per press
		game.pointerDragged(180, 470);
		assertEquals(1, game.pos);
		game.pointerReleased(180, 470);
		// Dragging down 5 pixels goes back one page. A second such drag on page 0 stays at 0.
		game.pointerPressed(180, 470);
		game.pointerDragged(180, 475);
		assertEquals(0, game.pos);
		game.pointerReleased(180, 475);
		game.pointerPressed(180, 470);
		game.pointerDragged(180, 480);
		assertEquals(0, game.pos);
		game.pointerReleased(180, 480);
		game.pos = game.helpCount - 1;
		// Dragging up on the last page stays there.
		game.pointerPressed(180, 500);
		game.pointerDragged(180, 490);
		assertEquals(game.helpCount - 1, game.pos);
		game.pointerReleased(180, 490);
	}

	@Test
	public void job4PlayMusic() throws Exception {
		game.screenState = 1;
		game.soundPlays = 0;
		// Key -5 on the help screen starts music. A tap at (180, 300) closes that player and
		// starts a new one, and the next -5 closes it and sets musicPlayer to null.
		game.keyPressed(-5);
		Player first = game.musicPlayer;
		assertEquals(Player.STARTED, first.getState());
		game.pointerPressed(180, 300);
		assertNotSame(first, game.musicPlayer);
		assertEquals(Player.CLOSED, first.getState());
		assertEquals(Player.STARTED, game.musicPlayer.getState());
		Player second = game.musicPlayer;
		game.keyPressed(-5);
		assertNull(game.musicPlayer);
		assertEquals(Player.CLOSED, second.getState());
	}

	@Test
	public void job5Credits() {
		game.screenState = 1;
		int plays = game.soundPlays;
		// Key -6 opens the credits at scroll 0. scrollIndex changes only when paint() runs, so
		// each key is followed by a paint.
		game.keyPressed(-6);
		assertTrue(game.showCredits);
		assertEquals(0, SnowGame.scrollIndex);
		game.keyPressed(-1);
		paint();
		assertEquals(0, SnowGame.scrollIndex);
		// One hundred -2 presses stop at a last index between 1 and 99.
		for (int i = 0; i < 100; i++)
			game.keyPressed(-2);
		paint();
		int last = SnowGame.scrollIndex;
		assertTrue(last > 0 && last < 100);
		game.keyPressed(-2);
		paint();
		assertEquals(last, SnowGame.scrollIndex);
		game.keyPressed(-1);
		paint();
		assertEquals(last - 1, SnowGame.scrollIndex);
		game.keyPressed(-5);
		assertFalse(game.showCredits);
		assertEquals(plays, game.soundPlays);

		// A tap at (40, 40) opens the credits and a tap at (160, 400) closes them.
		game.pointerPressed(40, 40);
		assertTrue(game.showCredits);
		game.pointerPressed(160, 400);
		assertFalse(game.showCredits);
	}

	@Test
	public void job6PauseStopsMusic() throws Exception {
		game.screenState = 1;
		game.soundPlays = 0;
		game.keyPressed(-5);
		Player player = game.musicPlayer;
		// Hiding the canvas closes the music player and clears the field.
		show(new Form("Other screen"));
		assertNull(game.musicPlayer);
		assertEquals(Player.CLOSED, player.getState());
		show(game);
	}

	@Test
	public void job7FallingSnow() throws Exception {
		// hidden, the canvas is no longer painted by its thread, so only this test moves the snow
		show(new Form("Other screen"));
		game.screenState = 1;
		// Flakes sit at y = 0, 80, ..., 480, and the last at 640, the screen height. One paint
		// moves each down by 1, for example 80 to 81. The flake at 640 goes back to 0 with a new x
		// from 0 to 360.
		for (int j = 0; j < 8; j++)
			game.snowY[j] = j * 80;
		game.snowY[7] = 640;
		paint();
		for (int j = 0; j < 7; j++)
			assertEquals(j * 80 + 1, game.snowY[j]);
		assertEquals(0, game.snowY[7]);
		assertTrue(game.snowX[7] >= 0 && game.snowX[7] <= 360);
		show(game);
	}

	@Test
	public void job8LoadResource() throws Exception {
		// more than one 512-byte chunk
		assertArrayEquals(Files.readAllBytes(Paths.get(getClass().getResource("/BG.png").toURI())),
				(byte[]) SnowGame.loadResource("/BG.png", 2));
		// An empty resource gives an empty array. Mode 1 returns the text with its CRLF kept, and
		// mode 0 returns it split into lines.
		assertArrayEquals(new byte[0], (byte[]) SnowGame.loadResource("/empty.txt", 2));
		assertEquals("ONE\r\nTWO", SnowGame.loadResource("/lines.txt", 1));
		assertArrayEquals(new String[] { "ONE", "TWO" }, (String[]) SnowGame.loadResource("/lines.txt", 0));
	}

	@Test
	public void job9ExitDialog() throws Exception {
		game.screenState = 1;
		// Key -7 opens the exit dialog, and -6 closes it without opening the credits. A tap at
		// (320, 40) reopens it, and -7 then confirms exit, setting stopFlag to 1.
		game.keyPressed(-7);
		assertTrue(game.exitDialog);
		game.keyPressed(-6);
		assertFalse(game.exitDialog);
		assertFalse(game.showCredits);
		game.pointerPressed(320, 40);
		assertTrue(game.exitDialog);
		game.keyPressed(-7);
		assertEquals(1, SnowGame.stopFlag);
		// MicroEmulator stops its event thread once the MIDlet is destroyed, so a serviceRepaints()
		// waiting for a paint never returns; the interrupt ends that wait, and the loop must then
		// see stopFlag to end.
		game.thread.interrupt();
		game.thread.join(5000);
		assertFalse(game.thread.isAlive());
	}
}
