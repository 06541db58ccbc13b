/*
 * Shows a full-screen title image and, after the first tap or key, a help screen that displays one
 * help line at a time over falling snow, with an exit dialog and a scrolling credits page as
 * overlays. A background thread keeps calling repaint, and paint dispatches on screenState. Input
 * handlers only change shared fields (screenState, pos, exitDialog, showCredits, scrollIndex), and
 * the next frame shows the change. Choosing a help entry plays the MIDI resource named by its
 * index. Text is cut from 13-column bitmap font sheets, using a code page loaded at start-up to
 * map characters to tiles.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SnowGame extends Canvas implements Runnable {
	/**
	 * Set from the canvas size at construction and read again on every paint.
	 */
	public int screenWidth = this.getWidth();
	public int screenHeight = this.getHeight();
	public boolean paused = false;
	/**
	 * 0 draws the title screen and 1 the help screen; the handlers shown only move it from 0 to 1.
	 */
	public int screenState = 0;
	/**
	 * Replaced on every playMusic; it is null when the player offers no volume control.
	 */
	public static VolumeControl volumeControl;
	public static int volumeLevel = 80;
	public int frame = 0;
	public int tick = 0;
	/**
	 * loadResource calls getClass on this static, so it must be assigned before any resource is
	 * loaded.
	 */
	public static SnowGame instance;
	public static snowfall midlet;
	public Player[] players = new Player[15];
	public int playerCount = 0;
	public Player musicPlayer;
	public int soundPlays = 0;
	public int count = 0;
	public Image fontImage = null;
	public Image colorFontImage = null;
	public Image greenFontImage = null;
	public Image timerFontImage = null;
	public Image startImage = null;
	public Image cancelImage = null;
	public Image backgroundImage = null;
	public Image textBgImage;
	public Image infoImage = null;
	public Image exitImage = null;
	public Image upImage;
	public Image downImage;
	public Image titleImage;
	/**
	 * run keeps repainting while this is 0; volatile makes a change written by another thread
	 * visible to the loop.
	 */
	public static volatile int stopFlag = 0;
	public Thread thread;
	public String horizontalString = "Game does not^support this^mode. Kindly^slide back^to resume.";
	public String[] helpText;
	public int scrollY = 0;
	public int scrollAmount = 1;
	public int scrollPercent = 10;
	public int areaTop = 180;
	public int areaHeight = 52;

	/**
	 * Snowflake x positions; entry j pairs with snowY[j], and drawGameScreen moves and respawns
	 * all eight each frame.
	 */
	public int[] snowX = new int[] { 50, 75, 150, 250, 310, 175, 95, 180 };

	public int[] snowY = new int[] { 0, 100, 200, 80, 150, 160, 180, 40 };
	private Random rand;

	public boolean exitDialog = false;

	/**
	 * instance is assigned before loadImages because loadImages calls loadCodepage, which reaches
	 * loadResource through instance. The thread starts last, so the first paint sees loaded images
	 * and help text.
	 */
	public SnowGame(snowfall midlet) {
		setFullScreenMode(true);
		SnowGame.midlet = midlet;
		instance = this;
		loadImages();
		this.rand = new Random();
		reset();
		if (helpText == null) {
			// Type 0 returns the file as an array of trimmed lines, and helpCount then bounds pos.
			helpText = (String[]) loadResource("/help.txt", 0);
			helpCount = helpText.length;
		}
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Keeps randomRange's result non-negative by folding a negative remainder.
	 */
	private int abs(int i) {
		if (i < 0)
			return Math.abs(i);
		else
			return i;

	}

	private void reset() {
	}

	/**
	 * Stops the current music.
	 */
	private void stopMusic() {

		try {
			if (musicPlayer != null) {

				// A player that has not started is not stopped.
				if (musicPlayer.getState() == Player.STARTED)
					musicPlayer.stop();
				// Called even when the player was never started, so its resources are released in
				// every case.
				musicPlayer.deallocate();
				musicPlayer.close();
			}

			// The player is closed and the reference dropped even when it was not playing.
			musicPlayer = null;

		} catch (Exception error) {
		}

	}

	/**
	 * Play the specified music.
	 */
	private void playMusic(int musicID) {
		// Counted before the try, so a play that fails still advances the every-third-play rule
		// below.
		soundPlays++;

		try {
			try {
				// Releases the previous player first, so at most one music player is held at a
				// time.
				if (null != musicPlayer) {
					musicPlayer.deallocate();
					musicPlayer.close();
					musicPlayer = null;
				}
			} catch (Exception exception) {
			}

			// The resource name comes from the id, so musicID 3 opens "/3.mid".
			musicPlayer = Manager
					.createPlayer(getClass().getResourceAsStream("/" + musicID + ".mid"), "audio/midi");
			// realize comes before getControl because an unrealized player exposes no controls;
			// the volume is set before start so it applies from the first note.
			musicPlayer.realize();
			volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
			if (volumeControl != null)
				volumeControl.setLevel(volumeLevel);
			musicPlayer.prefetch();
			musicPlayer.start();

			// True on plays 3, 6, 9 and so on; scheduleAd begins by calling stopMusic, so on those
			// plays the tune just started is stopped again.
			if (soundPlays % 3 == 0 ) {
				scheduleAd();
			}
		} catch (Exception error) {
			System.out.println("Exception at Play Sound" + error);
		}
	}

	/**
	 * Loads the initial images.
	 */
	private void loadImages() {

		// All loads share one try, so the first image that fails skips the remaining images and
		// loadCodepage, leaving those fields null.
		try {

			if (colorFontImage == null)
				colorFontImage = Image.createImage("/colorFont.png");
			if (fontImage == null)
				fontImage = Image.createImage("/font.png");
			if (greenFontImage == null)
				greenFontImage = Image.createImage("/GreenFont.png");
			if (titleImage == null)
				titleImage = Image.createImage("/Title.png");
			if (timerFontImage == null)
				timerFontImage = Image.createImage("/timerFont.png");
			if (startImage == null)
				startImage = Image.createImage("/Start.png");
			if (cancelImage == null)
				cancelImage = Image.createImage("/Cancel.png");
			if (backgroundImage == null)
				backgroundImage = Image.createImage("/BG.png");
			if (textBgImage == null)
				textBgImage = Image.createImage("/textbg.png");
			if (infoImage == null)
				infoImage = Image.createImage("/info.png");
			if (exitImage == null)
				exitImage = Image.createImage("/exit.png");
			if (upImage == null)
				upImage = Image.createImage("/up.png");
			if (downImage == null)
				downImage = Image.createImage("/down.png");

			// Loading the code page here means charIndex has CP ready before the first drawText.
			loadCodepage();

		} catch (Exception error) {
			System.out.println("Exception at Load Images" + error);
		}

	}

	/**
	 * There is no sleep, so the loop's pace is set by serviceRepaints, which waits for each paint
	 * to finish; the snow moves one pixel per frame.
	 */
	public void run() {
		try {
			while (stopFlag == 0) {
				repaint();
				serviceRepaints();
			}
		} catch (Exception error) {
		}
	}

	/**
	 * Defaults only; paint overwrites both with the real canvas size on every frame.
	 */
	public int canvasWidth = 240;
	public int canvasHeight = 320;

	// This function is used to draw objects on to screen
	public void paint(Graphics g) {
		paused = false;

		canvasWidth = this.getWidth();
		canvasHeight = this.getHeight();

		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
		// Any screenState other than 0 or 1 paints nothing.
		switch (screenState) {
		case 0:
			drawTitleScreen(g);
			break;

		case 1:
			drawGameScreen(g);
			break;

		}

	}

	private void drawTitleScreen(Graphics g) {

		g.drawImage(titleImage, 0, 0, g.TOP | g.LEFT);
		// The start image is bottom-aligned to y = 240, a fixed value rather than the screen
		// height.
		g.drawImage(startImage, 0, 240 - startImage.getHeight(), g.TOP | g.LEFT);

	}

	private void drawGameScreen(Graphics g) {

		// draw background image on the screen
		if (backgroundImage == null) {
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
		} else {
			g.drawImage(backgroundImage, 0, 0, g.TOP | g.LEFT);
		}

		// The corner icons are hidden while either overlay is open, matching the touch code, which
		// ignores their regions in that case.
		if (exitDialog == false && showCredits == false) {
			g.drawImage(exitImage, canvasWidth - exitImage.getWidth(), 0, g.TOP | g.LEFT);
			g.drawImage(infoImage, 0, 0, g.TOP | g.LEFT);
		}

		// draw the help navigation arrows on the screen
		if (pos > 0) {
			// The up arrow appears only when an earlier help line exists, and the down arrow only
			// when a later one exists.
			g.drawImage(upImage, 154, 160, g.TOP | g.HCENTER);
		}

		if (pos < this.helpCount - 1)
			g.drawImage(downImage, 154, 224, g.TOP | g.HCENTER);

		// draw text on the screen
		drawText(g, this.helpText[pos], (canvasWidth >> 1) - 10, 192, g.TOP | g.HCENTER, 1, 1);

		// Overlays are drawn after the help text so they cover it.
		if (exitDialog) {
			// draw the exit confirmation on the screen
			drawExitDialog(g);
		} else if (showCredits) {
			drawCreditsScreen(g);
		}

		// Spawning Snow on screen
		for (int j = 0; j < 8; j++) {

			g.setColor(255, 255, 255);

			g.fillArc(snowX[j], snowY[j], 5, 5, 0, 360);
			snowY[j]++;
			// Once a flake passes the bottom edge it restarts at the top at a random x between 0
			// and the width inclusive.
			if (snowY[j] > this.getHeight()) {
				snowY[j] = 0;
				snowX[j] = randomRange(0, this.getWidth());
			}
		}

	}

	/**
	 * Both ends are inclusive: for 0..240 the span is 241, nextInt % 241 lies in -240..240, and
	 * abs folds it to 0..240.
	 */
	public int randomRange(int minNum, int maxNum) {
		return abs(rand.nextInt() % (maxNum + 1 - minNum)) + minNum;
	}

	private void drawExitDialog(Graphics g) {

		g.drawImage(textBgImage, 34, 22, g.TOP | g.LEFT);
		drawText(g, "Do you want ", canvasWidth >> 1, 120, g.TOP | g.HCENTER, 1, 0);
		drawText(g, "to really Exit?", canvasWidth >> 1, 140, g.TOP | g.HCENTER, 1, 0);

		g.drawImage(cancelImage, 60, 204, g.TOP | g.LEFT);
		// On the exit dialog the start image serves as the confirm button, matching the right-hand
		// touch region.
		g.drawImage(startImage, 220, 204, g.TOP | g.LEFT);

	}

	public boolean showCredits = false;

	private void drawCreditsScreen(Graphics g) {

		g.drawImage(textBgImage, 34, 22, g.TOP | g.LEFT);
		// Width 220 becomes a 280-pixel wrap inside drawWrappedText; 5 rows are shown, starting
		// near y = 30 and centred.
		drawWrappedText(g, credits, 220, 5, 30, g.TOP | g.HCENTER);
		g.drawImage(startImage, 150, 200, g.TOP | g.LEFT);
	}

	public void pointerPressed(int x, int y) {
		System.out.println("X==>" + x + " Y==>" + y);

		// The first tap on the title only switches screens and returns, so the same tap cannot
		// also trigger a help-screen action.
		if (screenState == 0) {

			screenState = 1;
			return;

		} else if (showCredits) {

			scrollStartPosition = y;
			scrollEndPosition = y;
		} else {
			// A press in the lower band arms a drag for help paging and records its starting y.
			if ((x > 0 && x < 360) && (y > 455) && exitDialog == false) {

				scrollStartPosition = y;
				scrollEndPosition = y;
				dragArmed = true;
			}

		}

		// Hit regions are fixed pixel rectangles; in the exit dialog x 10..70 with y 505..570
		// cancels, and x > 255 in the same y band confirms.
		if (screenState == 1) {

			if (exitDialog) {
				noKeyTimer = 0;
				if ((x > 10 && x < 70) && (y > 505 && y < 570)) {
					exitDialog = false;
					// Cancelling the exit dialog also schedules the ad call.
					scheduleAd();
				} else if (x > 255 && y > 505 && y < 570) {
					exitDialog = false;
					midlet.destroyApp(true);

				}
			} else if (showCredits) {
				noKeyTimer = 0;
				if ((x > 125 && x < 195) && (y > 370 && y < 415)) {
					showCredits = false;
				}

			}

			else if ((y > 116 && y < 419) || (y > 509 && y < 567)) {

				playMusic(pos);

			} else if (x > 280 && x < 360 && y > 0 && y < 80) {
				exitDialog = true;
			} else if (x > 0 && x < 80 && y > 0 && y < 80) {
				showCredits = true;
				// Opening credits starts them at the top; drawWrappedText clamps scrollIndex from
				// there on.
				scrollIndex = 0;

			}

			repaint();
		}

	}

	public void pointerReleased(int x, int y) {

		// Re-arms dragging, so each new drag can step the credits or help page once more.
		dragArmed = true;

		super.pointerReleased(x, y);
	}

	public void pointerDragged(int currentTouchPointerX, int currentTouchPointerY) {
		// a vertical drag of at least 5 pixels scrolls the credits or the help pages

		if (showCredits) {
			if (currentTouchPointerX > 10 && currentTouchPointerX < 310 && currentTouchPointerY > 80
					&& currentTouchPointerY < 400) {
				if (dragArmed) {
					scrollEndPosition = currentTouchPointerY;
					// An upward move of at least 5 pixels scrolls forward: starting at y 300,
					// reaching y 295 raises scrollIndex by 1, and drawWrappedText later clamps it
					// to the valid range.
					if (scrollEndPosition <= (scrollStartPosition - 5)) {

						// At most one step per arming: dragArmed stays false until the next release.
						scrollIndex++;
						dragArmed = false;
					} else if (scrollEndPosition >= (scrollStartPosition + 5)) {
						scrollIndex--;
						dragArmed = false;
					}
				}
			}
		} else {

			// Help paging only reacts to drags in the band below y 445 while the exit dialog is
			// closed.
			if (currentTouchPointerX > 0 && currentTouchPointerX < 360 && currentTouchPointerY > 445
					&& exitDialog == false) {
				if (dragArmed) {

					scrollEndPosition = currentTouchPointerY;
					// pos stays within 0..helpCount-1 in both directions.
					if (scrollEndPosition <= (scrollStartPosition - 5)) {
						if (pos < this.helpCount - 1)
							pos++;
						dragArmed = false;
					} else if (scrollEndPosition >= (scrollStartPosition + 5)) {
						if (pos > 0)
							pos--;
						dragArmed = false;
						System.out.println("tempDragXinDrag " + pos);

					}

				}
			}
		}
		// Repaints after every drag event, whether or not anything changed.
		repaint();
	}

	/**
	 * Load a resource from the resources
	 * 
	 * @param resourceName
	 *            resource name
	 * @param resourceType
	 *            2 returns the raw bytes, 1 the trimmed text, anything else
	 *            the text split into trimmed lines
	 * 
	 * @return the loaded resource
	 */
	public static Object loadResource(String resourceName, int resourceType) {
		// Gets resource objects desired
		InputStream inputStream = instance.getClass().getResourceAsStream(resourceName);
		// nr holds the bytes in the current chunk and counter the number of chunks used.
		int nr = 0, counter = 0;
		// Reads at most 128 chunks of 512 bytes, and a chunk shorter than 512 bytes ends the loop.
		byte[][] chunks = new byte[128][];
		byte[] data = null;

		do {
			try {
				chunks[counter] = new byte[512];
				nr = 0;
				int n;
				// read may return fewer bytes than requested, so it loops until the chunk is full
				// or the stream ends.
				while (nr < 512 && (n = inputStream.read(chunks[counter], nr, 512 - nr)) > 0)
					nr += n;
				counter++;
				// A file of exactly 1024 bytes fills two chunks, then a third read gets 0 bytes,
				// so counter is 3, nr is 0 and the length is 512*2+0 = 1024. A file of 65536 bytes
				// or more fills all 128 chunks; the next allocation throws and is caught, keeping
				// 65536 bytes.
				if (nr < 512)
					throw new Exception("last cycle");
			} catch (Exception e) {
				break;
			}
		} while (nr > 0);
		try {
			inputStream.close();
		} catch (Exception e) {
		}

		// For a 1100-byte file, the chunks hold 512, 512 and 76, so counter is 3 and the length
		// is 512*2+76 = 1100.
		data = new byte[counter == 1 ? nr : 512 * (counter - 1) + nr];
		int i;
		for (i = 0; i < counter - 1; i++)
			System.arraycopy(chunks[i], 0, data, i * 512, 512);
		// Only the last chunk can be partial, so it copies just nr bytes.
		System.arraycopy(chunks[counter - 1], 0, data, (counter - 1) * 512, nr);

		if (resourceType == 2)
			return data;

		// The bytes are decoded with the platform default encoding and trimmed, so leading and
		// trailing blank lines disappear.
		String rawInput = new String(data).trim();
		if (resourceType == 1)
			return rawInput;

		// Rows are counted as newlines plus one, giving the exact array size that the split loop
		// below fills.
		int count = rawInput.length(), nbRow = 1;
		for (i = 0; i < count; i++)
			if (rawInput.charAt(i) == '\n')
				nbRow++;

		String[] result = new String[nbRow];
		int pos = 0;
		int row = 0;

		// Each pass consumes one line, so interior blank lines become empty strings and a '\r'
		// before each '\n' is removed by trim.
		while (rawInput.length() > 0) {
			pos = rawInput.indexOf("\n");

			if (pos >= 0) {
				result[row] = rawInput.substring(0, pos).trim();
				rawInput = rawInput.substring(pos + 1);
			} else {
				result[row] = rawInput.trim();
				rawInput = "";
			}

			row++;
		}

		return result;
	}

	public static char[] CP;

	/**
	 * Loads the character code page used to map characters to font tiles.
	 */

	public static void loadCodepage() {
		// The leading space puts ' ' at index 0, which is also what charIndex returns for unknown
		// characters, so they draw as the space tile.
		CP = (" " + (String) loadResource("/codepage.txt", 1)).toCharArray();
		System.out.println("character mapper loaded : " + CP.length + " bytes");
	}

	/**
	 * Mapping of character to tile index, 0 when the character is unknown.
	 */

	public static int charIndex(char c) {
		int i;

		// Linear search; if a character appears twice in the code page, the first position wins.
		for (i = 0; i < CP.length; i++)
			if (c == CP[i])
				return i;

		return 0;
	}

	/**
	 * Glyph widths of the fonts, indexed by code page position.
	 */
	public int glyphbase = 2;
	/**
	 * Indexed by charIndex and used to measure text and to advance font-0 glyphs; glyphbase is
	 * read only while the field is initialised, so changing it later leaves these values
	 * unchanged.
	 */
	public int[] glyphWidth = { 3 + glyphbase, 3 + glyphbase, 5 + glyphbase, 9 + glyphbase, 7 + glyphbase,
			8 + glyphbase, 7 + glyphbase, 3 + glyphbase, 4 + glyphbase, 4 + glyphbase, 7 + glyphbase, 7 + glyphbase,
			4 + glyphbase, 5 + glyphbase, 3 + glyphbase, 7 + glyphbase, 6 + glyphbase, 4 + glyphbase, 6 + glyphbase,
			6 + glyphbase, 7 + glyphbase, 6 + glyphbase, 7 + glyphbase, 6 + glyphbase, 6 + glyphbase, 7 + glyphbase,
			3 + glyphbase, 3 + glyphbase, 6 + glyphbase, 5 + glyphbase, 6 + glyphbase, 6 + glyphbase, 9 + glyphbase,
			8 + glyphbase, 7 + glyphbase, 6 + glyphbase, 7 + glyphbase, 6 + glyphbase, 5 + glyphbase, 8 + glyphbase,
			7 + glyphbase, 4 + glyphbase, 7 + glyphbase, 6 + glyphbase, 7 + glyphbase, 9 + glyphbase, 7 + glyphbase,
			7 + glyphbase, 6 + glyphbase, 9 + glyphbase, 8 + glyphbase, 8 + glyphbase, 7 + glyphbase, 7 + glyphbase,
			7 + glyphbase, 11 + glyphbase, 7 + glyphbase, 7 + glyphbase, 6 + glyphbase, 5 + glyphbase, 7 + glyphbase,
			5 + glyphbase, 7 + glyphbase, 4 + glyphbase, 6 + glyphbase, 7 + glyphbase, 9 + glyphbase, 7 + glyphbase,
			6 + glyphbase, 4 + glyphbase, 7 + glyphbase, 9 + glyphbase, 7 + glyphbase, 6 + glyphbase, 7 + glyphbase,
			9 + glyphbase, 7 + glyphbase, 6 + glyphbase, 7 + glyphbase, 3 + glyphbase, 6 + glyphbase, 7 + glyphbase,
			4 + glyphbase, 6 + glyphbase };

	public int letterSpacing = 2;
	/**
	 * Matches glyphWidth except at a few entries, and supplies the advance for glyphs drawn with
	 * the timer font.
	 */
	public int[] glyphAdv = { 3 + glyphbase, 3 + glyphbase, 5 + glyphbase, 9 + glyphbase, 7 + glyphbase,
			8 + glyphbase, 7 + glyphbase, 3 + glyphbase, 4 + glyphbase, 4 + glyphbase, 7 + glyphbase, 7 + glyphbase,
			4 + glyphbase, 5 + glyphbase, 3 + glyphbase, 7 + glyphbase, 6 + glyphbase, 4 + glyphbase, 6 + glyphbase,
			6 + glyphbase, 7 + glyphbase, 6 + glyphbase, 7 + glyphbase, 6 + glyphbase, 6 + glyphbase, 7 + glyphbase,
			3 + glyphbase, 3 + glyphbase, 6 + glyphbase, 5 + glyphbase, 6 + glyphbase, 6 + glyphbase, 9 + glyphbase,
			8 + glyphbase, 7 + glyphbase, 6 + glyphbase, 7 + glyphbase, 6 + glyphbase, 5 + glyphbase, 8 + glyphbase,
			7 + glyphbase, 6 + glyphbase, 7 + glyphbase, 6 + glyphbase, 7 + glyphbase, 9 + glyphbase, 9 + glyphbase,
			9 + glyphbase, 6 + glyphbase, 9 + glyphbase, 8 + glyphbase, 8 + glyphbase, 7 + glyphbase, 7 + glyphbase,
			7 + glyphbase, 11 + glyphbase, 7 + glyphbase, 7 + glyphbase, 6 + glyphbase, 5 + glyphbase, 7 + glyphbase,
			5 + glyphbase, 7 + glyphbase, 4 + glyphbase, 6 + glyphbase, 7 + glyphbase, 9 + glyphbase, 7 + glyphbase,
			6 + glyphbase, 4 + glyphbase, 7 + glyphbase, 9 + glyphbase, 7 + glyphbase, 6 + glyphbase, 7 + glyphbase,
			9 + glyphbase, 7 + glyphbase, 6 + glyphbase, 7 + glyphbase, 3 + glyphbase, 6 + glyphbase, 7 + glyphbase,
			4 + glyphbase, 6 + glyphbase };

	/**
	 * Size of one tile cell in every font sheet; drawWrappedText also uses Ch_wid as its
	 * per-character width estimate.
	 */
	private int Ch_wid = 16, Ch_ht = 16;

	public int textWidth;

	public int scrollStart = 0;

	public int scrollCounter = 0;
	public boolean intro = true;
	public boolean keyPressed = false;
	public int key = 0;
	public int check = 0;

	/**
	 * Static scroll position of the credits, set by input and clamped each time drawWrappedText
	 * runs.
	 */
	public static int scrollIndex = 0;

	public int rowAnchor = Graphics.TOP | Graphics.LEFT;
	public int rowX = 35;
	public int lineGap = 25;
	public int colorFlag = 0;

	public static int globalCounter = 0;

	/**
	 * Characters missing from the code page get the width at index 0.
	 */
	public int charWidth(char c, int font) {

		int i = charIndex(c);
		return glyphWidth[i];
	}

	public int stringWidth(String currentText, int size) {

		int width = 0;
		// Upper-cased to match drawText, which looks up tiles for the upper-cased text.
		char[] chars = currentText.toUpperCase().toCharArray();
		for (int h = 0; h < chars.length; h++) {
			width += charWidth(chars[h], size);
		}
		return width;
	}

	public int charAdvance(char c, int font) {
		int i = charIndex(c);
		return glyphAdv[i];
	}

	/**
	 * Draws a string with the bitmap fonts. A font of 0 uses the font image selected by
	 * colorPalette, any other value uses the timer font.
	 */

	private void drawText(Graphics g, String textToDraw, int xPos, int yPos, int anchor, int colorPalette, int font) {
		try {

			if (font == 0) {
				Ch_wid = 16;
				Ch_ht = 16;
			} else {
				Ch_wid = 16;
				Ch_ht = 16;
			}
			// The width is always measured with glyphWidth, even for the timer font, which
			// advances by glyphAdv.
			textWidth = stringWidth(textToDraw, 0);

			// Any anchor other than TOP|RIGHT and TOP|HCENTER draws from xPos.
			if (anchor == (Graphics.TOP | Graphics.RIGHT)) {
				xPos = xPos - textWidth;
			} else if (anchor == (Graphics.TOP | Graphics.HCENTER)) {
				// Centring example: xPos 120 with a width of 60 starts drawing at 90.
				xPos = xPos - textWidth / 2;
			}
			char[] upperChars = textToDraw.toUpperCase().toCharArray();
			int bx = 0;

			for (int nb = 0; nb < textToDraw.length(); nb++) {
				char c = upperChars[nb];
				int i = charIndex(c);
				// The clip exposes one cell, and the sheet is shifted so tile i lands in it: i =
				// 15 sits in column 2 and row 1, so the sheet is drawn 32 pixels left and 16
				// pixels up.
				g.setClip(xPos + bx, yPos, Ch_wid, Ch_ht);
				if (font == 0) {

					if (colorPalette == 0)
						g.drawImage(fontImage, xPos + bx - (i % 13) * Ch_wid, yPos - (i / 13) * Ch_ht,
								g.TOP | g.LEFT);

					else if (colorPalette == 1)
						g.drawImage(colorFontImage, xPos + bx - (i % 13) * Ch_wid, yPos - (i / 13) * Ch_ht,
								g.TOP | g.LEFT);

					else

						g.drawImage(greenFontImage, xPos + bx - (i % 13) * Ch_wid, yPos - (i / 13) * Ch_ht,
								g.TOP | g.LEFT);
					bx += charWidth(c, 0);
				}

				else {
					g.drawImage(timerFontImage, xPos + bx - (i % 13) * Ch_wid, yPos - (i / 13) * Ch_ht,
							g.TOP | g.LEFT);
					bx += charAdvance(c, 0);

				}
			}

			// Restores a full-canvas clip so later drawing is not confined to the last glyph cell.
			g.setClip(0, 0, getWidth(), getHeight());
		} catch (Exception e) {
			System.out.println("Exception in drawstring " + e);
		}

	}

	public void keyReleased(int keyCode) {
		keyPressed = false;
	}

	public void keyPressed(int keyCode) {

		// While paused, any key only stops the music.
		if (paused == true) {
			stopMusic();

		} else {
			System.out.println("X==>" + keyCode);
			if (screenState == 0) {
				// keyCode is set to -99 so the same press, now that screenState is 1, does not
				// also trigger a help-screen action below.
				if (keyCode == -6 || keyCode == -5) {
					screenState = 1;
					keyCode = -99;
				}

			}

			if (screenState == 1) {

				if (exitDialog) {
					noKeyTimer = 0;
					if (keyCode == -6) {
						exitDialog = false;
						// -99 matches none of the later tests, so this key press is used up.
						keyCode = -99;
						scheduleAd();

					} else if (keyCode == -7) {
						exitDialog = false;
						midlet.destroyApp(true);

					}
				} else if (showCredits) {
					noKeyTimer = 0;
					if (keyCode == -5) {
						showCredits = false;
						keyCode = -99;
					}
					if (keyCode == -1) {

						scrollIndex--;

					}
					if (keyCode == -2) {

						scrollIndex++;

					}
				}
				// If -5 just closed the credits, this block also runs, but keyCode is already -99,
				// so nothing more happens.
				if (!showCredits && !exitDialog) {
					if (keyCode == -1) {
						if (pos > 0)
							pos--;
					}

					if (keyCode == -2) {
						if (pos < this.helpCount - 1)
							pos++;
					}
					if (keyCode == -5) {

						playMusic(pos);

					}
					if (keyCode == -6) {
						showCredits = true;
						keyCode = -99;
						scrollIndex = 0;

					}
					if (keyCode == -7) {
						exitDialog = true;
						keyCode = -99;
					}

				}
				repaint();
			}

		}

	}

	/**
	 * Music is stopped at once; the ad call follows on a timer thread, so the UI thread does not
	 * wait for it.
	 */
	private void scheduleAd() {
		stopMusic();
		try {
			// A new Timer per call runs the ad call after 500 ms plus a 100 ms sleep, then is
			// cancelled. Throwable is caught so errors from AdSdk.start stay on the timer thread.
			final Timer adTimer = new Timer();
			adTimer.schedule(new TimerTask() {

				public void run() {
					try {
						Thread.sleep(100);
						AdSdk.start(100, 100, 1);
					} catch (Throwable e) {
						System.out.println("Error in IASDK.start " + e);
					}
					adTimer.cancel();
				}
			}, 500);
		} catch (Exception e) {

		}

	}

	public int scrollTop = 0;
	public boolean dragArmed = true;
	/**
	 * '^' separates lines, a leading '~' marks a heading row, and in the credits view a '#' is
	 * replaced by the MIDlet-Version property.
	 */
	public String credits = "~About^^Xmas Carols^v# ^Nov.2010^Acme Mobile Ltd.^(c) Acme Mobile Ltd. 2010. ^All Rights Reserved.^Developed by Studio^Bluepine.^support@^acme-mobile.example^www.acme-mobile^.example^^~CREDITS^^~CEO^Sam Carter^~COO^Lee Porter^~STUDIO HEAD^Kim Walsh^~PROJECT MANAGER^Dana Hill^~LEAD DEVELOPER^Robin Fox^~ART LEAD^Casey Reed^~ARTISTS^Jordan Blake^~GAME DESIGNER^Morgan Lane^~QA LEAD^Taylor Brooks^~QUALITY^~ASSURANCE^Jamie Cole^~SOUND^Avery Stone^~SPECIAL THANKS^Riley Grant";

	/**
	 * scrollStartPosition and scrollEndPosition hold the press y and the latest drag y, which are
	 * compared to detect a 5-pixel step.
	 */
	public int scrollEndPosition = 0;

	public int scrollStartPosition = 0;

	private int lineStart = 0;

	private int lineLength = 30;

	private int lineBreak = 9;

	private byte touchMode = 0;

	public int dragX = 0;

	public int toY = 0;

	public int dragY = 0;

	public boolean kp = false;
	public int noKeyTimer = 0;
	public int timer = 0;

	/**
	 * Displays the text wrapped to the given width, scrolled by scrollIndex.
	 * A '^' starts a new line and lines starting with '~' use the heading
	 * colour.
	 * 
	 * @param g
	 * @param text
	 * @param width
	 *            wrap width, widened by 60 pixels
	 * @param maxRows
	 *            number of visible rows
	 * @param textTop
	 *            y position of the first row
	 * @param anchor
	 *            -1, TOP|HCENTER or TOP|LEFT, selects the alignment of the rows
	 */

	public void drawWrappedText(Graphics g, String text, int width, int maxRows, int textTop, int anchor) {

		// lineGap and colorFlag are shared fields and are reset on every call.
		lineGap = 25;
		colorFlag = 1;
		// After the decrement, maxRows is the offset of the last visible row, so rows
		// scrollIndex..scrollIndex+maxRows fill the original count.
		maxRows--;
		int wrapWidth = width + 60;

		char[] chars = text.toCharArray();

		int numChars = text.length();

		// Row capacity is an estimate plus 50 spare: 400 characters at 16 pixels in a 280-pixel
		// wrap gives 22 + 50 = 72 entries.
		int[] rowBreaks = new int[numChars * (Ch_wid) / wrapWidth + 50];
		int[] rowWidths = new int[rowBreaks.length - 1];

		int lastRow = -1;
		int wordWidth = 0;

		rowBreaks[0] = -1;
		for (int i = 0; i < numChars; i++) {

			// Every non-separator character counts as Ch_wid + 1 = 17 pixels, whatever its real
			// glyph width.
			if (chars[i] != ' ' && chars[i] != '^')
				wordWidth += Ch_wid + 1;

			if (i == numChars - 1 || chars[i] == ' ' || chars[i] == '^') {
				// A word starts a new row when it is the first word or when it would overflow: a
				// row at 200 pixels plus a 5-letter word (85) plus 8 is 293 > 280. Otherwise one
				// Ch_wid gap is added for the space.
				if (lastRow == -1 || rowWidths[lastRow] + wordWidth + 8 > wrapWidth)
					lastRow += 1;
				else
					rowWidths[lastRow] += Ch_wid;
				rowWidths[lastRow] += wordWidth;
				// Row k is text between rowBreaks[k]+1 and rowBreaks[k+1]; the +1
				// skips the separating space or '^'.
				rowBreaks[lastRow + 1] = (i == numChars - 1) ? (i + 1) : i;
				wordWidth = 0;
				// '^' moves on to a new row, so the next word starts fresh; "^^" leaves an empty
				// row between them.
				if (chars[i] == '^') {
					chars[i] = ' ';
					lastRow++;
					colorFlag = 1;

				}
			}
		}

		StringBuffer strBuffer = new StringBuffer(0);

		// scrollIndex is clamped to 0..lastRow-maxRows, and forced to 0 when all rows fit on
		// screen.
		if (scrollIndex < 0)
			scrollIndex = 0;
		if (lastRow >= maxRows) {
			if (scrollIndex >= lastRow - maxRows)
				scrollIndex = lastRow - maxRows;
		} else
			scrollIndex = 0;

		rowAnchor = Graphics.TOP | Graphics.LEFT;
		for (int p = scrollIndex; p <= scrollIndex + maxRows; p++) {
			if (anchor == -1) {

				rowAnchor = Graphics.TOP | Graphics.LEFT;
				rowX = 6;

			}
			if (anchor == (Graphics.TOP | Graphics.HCENTER)) {
				rowAnchor = Graphics.TOP | Graphics.HCENTER;
				rowX = (canvasWidth >> 1);

			}

			if (anchor == (Graphics.TOP | Graphics.LEFT)) {

				rowAnchor = Graphics.TOP | Graphics.LEFT;
				rowX = 6;

			}
			// Offsets past the last row leave blank space instead of reading unfilled break
			// entries.
			if (p < lastRow + 1 && p > -1) {

				strBuffer.setLength(0);

				strBuffer.insert(0, text.substring(rowBreaks[p] + 1, rowBreaks[p + 1]));
				if (strBuffer.length() > 0) {

					if (strBuffer.charAt(0) == '~') {
						colorFlag = 2;
						// Only anchor -1 removes the '~' marker; the other anchors keep it in the
						// drawn text.
						if (anchor == -1) {
							strBuffer = strBuffer.deleteCharAt(0);
							rowAnchor = Graphics.TOP | Graphics.HCENTER;
							rowX = (canvasWidth >> 1);
						}

						if (anchor == (Graphics.TOP | Graphics.HCENTER)) {
							rowAnchor = Graphics.TOP | Graphics.HCENTER;
							rowX = (canvasWidth >> 1);
						}

						if (anchor == (Graphics.TOP | Graphics.LEFT)) {

							rowAnchor = Graphics.TOP | Graphics.LEFT;
							rowX = 6;

						}

					}

					else
						colorFlag = 1;
					if (showCredits) {
						// The '#' is deleted and the version appended at the end of the row, so
						// "v# " becomes "v " followed by the version.
						int index = strBuffer.toString().indexOf('#');
						if (index > -1) {
							strBuffer = strBuffer.deleteCharAt(index);
							strBuffer.append(midlet.getAppProperty("MIDlet-Version"));
						}

					}

				}
				// On the title screen every row uses the heading colour.
				if (screenState == 0)
					colorFlag = 2;

				// rowAnchor is passed as the drawText anchor: TOP|HCENTER centres on rowX, and
				// TOP|LEFT draws from x = 6.
				drawText(g, strBuffer.toString(), rowX, textTop + (p - scrollIndex) * lineGap + 10, rowAnchor,
						colorFlag, 0);
			}

		}

		g.setColor(0xffffff);
		// The up arrow shows when scrolled down, the down arrow when rows remain below the visible
		// block.
		drawScrollArrows(g, (canvasWidth >> 1), 174, scrollIndex > 0, scrollIndex < (lastRow - maxRows));

	}

	/**
	 * Each arrow is a 10-pixel-wide triangle of five lines; the down arrow is drawn at y pointing
	 * down, the up arrow 10 pixels higher pointing up.
	 */
	public void drawScrollArrows(Graphics g, int x, int y, boolean up, boolean down) {
		g.setColor(0xffffff);
		g.setClip(0, 0, canvasWidth, canvasHeight);

		if (down) {
			g.drawLine(x, y, x + 9, y);
			g.drawLine(x + 1, y + 1, x + 1 + 7, y + 1);
			g.drawLine(x + 2, y + 2, x + 2 + 5, y + 2);
			g.drawLine(x + 3, y + 3, x + 3 + 3, y + 3);
			g.drawLine(x + 4, y + 4, x + 4 + 1, y + 4);
		}

		y = y - 10;
		if (up) {
			g.drawLine(x, y + 4, x + 9, y + 4);
			g.drawLine(x + 1, y + 3, x + 1 + 7, y + 3);
			g.drawLine(x + 2, y + 2, x + 2 + 5, y + 2);
			g.drawLine(x + 3, y + 1, x + 3 + 3, y + 1);
			g.drawLine(x + 4, y, x + 4 + 1, y);

		}

	}

	/**
	 * Index of the help line on screen; it also picks the MIDI resource that playMusic opens.
	 */
	public int pos = 0;

	public int helpCount;

	public boolean pressed = false;

	/**
	 * Stops the music whenever the canvas is hidden.
	 */
	public void hideNotify() {
		stopMusic();

	}
}
