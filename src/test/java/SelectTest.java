/*
 * Checks the intro and the main menu, the demo that a declined tutorial starts, and the mode,
 * player and opponent select screens. selectReady waits for a select screen's panels to settle and
 * then moves to an entry, and variable reads the script's private variables table by reflection so
 * tests can compare its values as strings.
 */
import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.Test;

/** The intro, the main menu, the tutorial question's "no", mode and character select. */
public class SelectTest extends GameTest {
	static Object variable(String name) throws Exception {
		java.lang.reflect.Field f = GameBase.class.getDeclaredField("variables");
		f.setAccessible(true);
		return ((Hashtable) f.get(game)).get(name);
	}

	/** A select screen with its panels in place and menu entry i chosen. */
	static void selectReady(int s, int i) {
		waitState(s);
		// The panels are in place when actor 1 has gone inactive and actor 0's action number is 2.
		waitFor("the panels", () -> game.getActor(1).inactive && game.getActor(0).actionInfo[1] == 2);
		while (game.menuIndex != i) {
			press(DOWN);
		}
	}

	@Test
	public void introPlaysThroughToTheMenu() {
		enter(2);
		enter(1);
		// Entering state 1 replays the splash; soft right skips the sound question and goes to the
		// intro, state 26.
		press(SOFT_RIGHT);
		waitState(26);
		Actor cg = game.getActor(0);
		// The CG actor reaches phase 5, then ends its animation at phase 6 before the main menu
		// shows.
		waitFor("the CG actor", () -> cg.phase == 5);
		waitFor("the CG animation's end", () -> cg.phase == 6);
		assertTrue(cg.animationEnded);
		waitState(2);
		// Six entries: DOWN from 5 wraps to 0, and UP from 0 wraps to 5.
		for (int i = 1; i <= 6; i++) {
			press(DOWN);
			assertEquals(i % 6, game.menuIndex);
		}
		press(UP);
		assertEquals(5, game.menuIndex);
	}

	@Test
	public void declinedTutorialStartsTheDemoOnceThenPlayerSelect() {
		// The first decline plays the demo, mode 3, with ryo against terry; with demoStage 1, a
		// second decline goes straight to player select.
		declineTutorial();
		waitState(3);
		assertEquals(3, GameBase.gameMode);
		assertEquals("ryo", game.playerName);
		assertEquals("terry", game.enemyName);
		game.demoStage = 1;
		declineTutorial();
		waitState(23);
	}

	@Test
	public void playerSelectPicksKyoShowsTheLockAndGoesBack() {
		enter(23);
		selectReady(23, 2);
		// Entry 2 is locked: fire only shows the hint and stays, and soft right leaves for the
		// main menu.
		press(FIRE);
		assertTrue(game.showLockedHint);
		assertEquals(23, GameBase.state);
		press(SOFT_RIGHT);
		assertEquals(2, GameBase.state);

		enter(23);
		selectReady(23, 0);
		press(FIRE);
		waitState(24);
		assertEquals("kyo", game.playerName);
		// Choosing a fighter also sets image file 4 to its own image.
		assertEquals("u_h_kyo.png", GameBase.imageFiles[4]);
	}

	@Test
	public void opponentSelectStartsTheFight() throws Exception {
		enter(23);
		selectReady(23, 1);
		press(FIRE);
		waitState(24);
		press(UP);
		// Fire starts a versus fight, mode 1, and enemyId 1 is also put in the script variable
		// enemyID.
		press(FIRE);
		waitState(3);
		assertEquals(1, GameBase.gameMode);
		assertEquals("kyo", game.enemyName);
		assertEquals(1, GameBase.enemyId);
		assertEquals("1", variable("enemyID"));
	}

	@Test
	public void modeSelectLeadsToVersusOrTheStoryItem() {
		Billing.setPaid(true);
		assertTrue(game.startItem.buy());
		Billing.setPaid(false);
		declineTutorial();
		// With the start item bought, the declined tutorial opens mode select, state 22: entry 0
		// goes to player select, and entry 1, the unpaid story, to its offer at state 31.
		waitState(22);
		press(FIRE);
		waitState(23);
		enter(22);
		press(DOWN);
		press(FIRE);
		waitState(31);
	}
}
