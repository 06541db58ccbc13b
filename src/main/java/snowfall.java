import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet, the program's start. It shows the one SnowGame canvas.
 */
public class snowfall extends MIDlet {

	public void startApp() {
		// startApp runs again after a pause, so the canvas is only created once.
		if (SnowGame.instance == null)
			new SnowGame(this);
		Display.getDisplay(this).setCurrent(SnowGame.instance);
	}

	public void pauseApp() {
		SnowGame.instance.paused = true;
	}

	public void destroyApp(boolean unconditional) {
		// Ends the paint loop in SnowGame.run.
		SnowGame.stopFlag = 1;
		notifyDestroyed();
	}
}
