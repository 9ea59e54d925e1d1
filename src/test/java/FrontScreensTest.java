/*
 * Checks the screens around the main menu: the sound question at state 1, sound settings, help,
 * about, the more-games entry and the loading state that comes before a state change. Private
 * scroll and text fields of FightScreen are read by reflection, and menuEntry reaches each screen
 * by keys from the top of the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The sound question, sound, help, about, more games and loading. */
public class FrontScreensTest extends GameTest {
	/**
	 * One line down makes this minus one textLineHeight; at the top it is 0.
	 */
	static int scrollOffset() throws Exception {
		java.lang.reflect.Field f = FightScreen.class.getDeclaredField("scrollOffset");
		f.setAccessible(true);
		return f.getInt(game);
	}

	/** The main menu with entry i chosen, by keys from the top. */
	static void menuEntry(int i) {
		enter(2);
		for (int k = 0; k < i; k++) {
			press(DOWN);
		}
		assertEquals(i, game.menuIndex);
		press(FIRE);
	}

	@Test
	public void noToTheSoundQuestionLeavesSoundOff() {
		enter(1);
		game.soundOn = 0;
		// Soft right answers no: soundOn stays 0 and the game moves on to the intro, state 26.
		press(SOFT_RIGHT);
		assertEquals(0, game.soundOn);
		assertEquals(26, GameBase.state);
	}

	@Test
	public void soundSettingsToggleAndGoBack() {
		menuEntry(2);
		waitState(5);
		int before = game.soundOn;
		press(FIRE);
		assertEquals(before ^ 1, game.soundOn);
		// Key 5 flips the same setting as fire, back to its value before.
		press('5');
		assertEquals(before, game.soundOn);
		press(SOFT_RIGHT);
		assertEquals(2, GameBase.state);
	}

	@Test
	public void helpScrollsAndGoesBack() throws Exception {
		menuEntry(3);
		waitState(7);
		press(DOWN);
		assertEquals(-GameBase.textLineHeight, scrollOffset());
		press(UP);
		// The second UP finds the text already at the top, so the offset stays at 0 rather than
		// going above it.
		press(UP);
		assertEquals(0, scrollOffset());
		press(SOFT_RIGHT);
		assertEquals(2, GameBase.state);
	}

	@Test
	public void aboutIsWrappedToTheScreenAndScrolls() throws Exception {
		menuEntry(4);
		waitState(8);
		java.lang.reflect.Field f = FightScreen.class.getDeclaredField("aboutLines");
		f.setAccessible(true);
		String[] lines = (String[]) f.get(game);
		for (int i = 0; i < lines.length; i++) {
			// Every wrapped line of the about text must fit in 235 pixels.
			assertTrue(lines[i], GameBase.font.stringWidth(lines[i]) <= 235);
		}
		press(DOWN);
		assertEquals(-GameBase.textLineHeight, scrollOffset());
		press(SOFT_RIGHT);
		assertEquals(2, GameBase.state);
	}

	@Test
	public void moreGamesHandsTheMidletToTheLauncher() {
		int before = Launcher.getInstance().requests;
		menuEntry(5);
		// Entry 5 makes one launcher request with this MIDlet and leaves the game on the main
		// menu.
		assertEquals(before + 1, Launcher.getInstance().requests);
		assertSame(Fighter.instance, Launcher.getInstance().lastMidlet);
		assertEquals(2, GameBase.state);
	}

	@Test
	public void loadingScreenShowsThenMovesOn() {
		boolean[] seen = new boolean[1];
		between(() -> {
			// With true, changeState passes through loading: state 21 with nextState 8, seen in
			// the same serial call before any frame runs.
			game.changeState(8, true);
			seen[0] = GameBase.state == 21 && game.loading && game.nextState == 8;
		});
		assertTrue(seen[0]);
		waitState(8);
		// Once loading ends its task is dropped and the target state shows.
		assertFalse(game.loading);
		assertNull(game.loadTask);
	}
}
