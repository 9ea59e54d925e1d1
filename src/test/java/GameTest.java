import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;

/** Starts the real MIDlet once in MicroEmulator's headless mode and drives it with keys. */
public abstract class GameTest {
	/**
	 * Key codes of the emulated keypad: arrows, fire and soft keys are negative, and digit keys
	 * are passed as their characters.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static FightScreen game;

	@BeforeClass
	public static void startGame() throws Exception {
		// The emulator starts once per JVM, and later test classes reuse the running MIDlet and
		// its screen.
		if (Fighter.instance == null) {
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--device",
					"org/microemu/device/large/device.xml", "Fighter" });
			waitFor("the game starts", () -> Fighter.instance.screen != null);
		}
		game = Fighter.instance.screen;
		// Short frames keep each wait quick.
		game.frameMillis = 2;
	}

	static void waitFor(String what, BooleanSupplier condition) {
		// Every wait fails after 20 seconds and reports the state the game was in.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what + " in state " + GameBase.state, System.currentTimeMillis() < end);
			sleep(5);
		}
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** Lets the loop draw a few frames. */
	static void frames(int n) {
		int start = game.animFrame;
		// Uses >= because several frames may pass between polls 5 ms apart.
		waitFor(n + " frames", () -> game.animFrame >= start + n);
	}

	/** Presses and lets go of a key as the emulator's keypad does, then lets the frame take it. */
	static void press(int keyCode) {
		hold(keyCode);
		release(keyCode);
	}

	static void hold(int keyCode) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		// Two frames let the loop see the key held before it is released.
		frames(2);
	}

	static void release(int keyCode) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		frames(1);
	}

	/** Runs r between two frames, as a key event would. */
	static void between(Runnable r) {
		boolean[] done = new boolean[1];
		// callSerially runs r on the display's event thread between frames. If r throws, done
		// stays false and the wait times out after 20 s.
		Display.getDisplay(Fighter.instance).callSerially(() -> {
			r.run();
			done[0] = true;
		});
		waitFor("the call", () -> done[0]);
	}

	/** Enters state s, as a jump from wherever the game is, and waits until it shows. */
	static void enter(int s) {
		between(() -> {
			// The versus script locks keys, and without this they would stay locked after the
			// jump.
			game.keysLocked = false;
			game.changeState(s, false);
		});
		waitFor("state " + s, () -> GameBase.state == s);
		// the first frame of a state set between frames drops keys pressed before it
		frames(1);
	}

	static void waitState(int s) {
		waitFor("state " + s, () -> GameBase.state == s);
	}

	/** A versus fight, kyo against terry, from the main menu, with the clock running. */
	static void versusFight() {
		enter(2);
		between(() -> {
			game.setFighters("kyo", "terry");
			GameBase.gameMode = 1;
			game.changeState(3, false);
		});
		// Keys stay locked until the clock runs, so callers must not press before this.
		waitFor("the clock", () -> game.timerRunning);
	}

	/** Main menu, start, and "no" to the tutorial question. */
	static void declineTutorial() {
		enter(2);
		press(FIRE);
		waitState(28);
		press(SOFT_RIGHT);
	}
}
