import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the outside "more games" launcher that main menu entry 5 hands the MIDlet to. It
 * records and prints the request, nothing more.
 */
public final class Launcher {
	private static Launcher instance;

	/** The MIDlet of the last request, and how many requests there were. */
	MIDlet lastMidlet;
	int requests;

	public static Launcher getInstance() {
		if (instance == null) {
			instance = new Launcher();
		}
		return instance;
	}

	public void launch(MIDlet midlet) {
		lastMidlet = midlet;
		requests++;
		System.out.println("Launcher: more games requested by " + midlet.getClass().getName());
	}
}
