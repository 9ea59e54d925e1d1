import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet and the program's start. It makes the one FightScreen, shows it and starts its
 * frame loop.
 */
public class Fighter extends MIDlet {
	static Fighter instance;
	FightScreen screen;

	public Fighter() {
		instance = this;
	}

	protected void startApp() {
		// startApp runs again after a pause; the null check keeps one screen and one loop thread.
		if (screen == null) {
			screen = new FightScreen();
			Display.getDisplay(this).setCurrent(screen);
			screen.start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (screen != null) {
			screen.stop();
		}
	}

	/** Ends the MIDlet. */
	static void quit() {
		// notifyDestroyed does not call destroyApp, so it is called first to end the loop and save
		// the settings.
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
