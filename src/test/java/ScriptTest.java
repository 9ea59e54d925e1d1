/*
 * Checks scripted scenes: the tutorial question and its dialog, the versus script that builds the
 * fight and counts two rounds, the story movie at state 29, and the script engine itself, stepped
 * one updateScript call at a time on the rules script. Script variables are read through
 * SelectTest.variable by reflection.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The script engine, the tutorial question, the versus script and the story movie. */
public class ScriptTest extends GameTest {
	static Object variable(String name) throws Exception {
		return SelectTest.variable(name);
	}

	@Test
	public void tutorialQuestionShowsItsDialogAndYesStartsTheTutorial() {
		enter(2);
		press(FIRE);
		waitState(28);
		assertTrue(game.dialogActive);
		assertEquals("是否进入教程", game.dialogText);
		press(FIRE);
		waitState(27);
		assertFalse(game.dialogActive);
		assertNotNull(game.player);
	}

	@Test
	public void versusScriptStartsTheFightAndCountsRounds() {
		enter(2);
		between(() -> {
			game.setFighters("kyo", "terry");
			GameBase.gameMode = 1;
			game.changeState(3, false);
			// These asserts share the serial call with changeState, so they see the scene as the
			// script builds it before any frame: actor 0 is the player on the ground at action 0,
			// actor 1 its opponent, actor 2 of type 9, with keys locked and the clock stopped.
			Actor p = game.getActor(0);
			assertSame(game.player, p);
			assertSame(game.player.opponent, game.getActor(1));
			assertEquals(p.groundY, p.posY);
			assertEquals(0, p.actionInfo[0]);
			assertEquals(9, game.getActor(2).type);
			assertTrue(game.keysLocked);
			assertFalse(game.timerRunning);
		});
		waitFor("the clock", () -> game.timerRunning);
		// The clock has counted down from 99 at least once.
		waitFor("a second", () -> game.timeLeft < 99);
		for (int round = 1; round <= 2; round++) {
			// Each KO stops the clock; after round 1 the next round refills health to 100, and
			// after round 2 battlePhase reaches 5 and the game moves to player select with player
			// cleared.
			between(() -> game.player.opponent.health = 0);
			waitFor("the KO", () -> game.player.opponent.actionInfo[0] == 3840);
			assertEquals(16, game.player.actionInfo[0]);
			assertFalse(game.timerRunning);
			if (round == 1) {
				waitFor("the next round", () -> game.timerRunning);
				assertEquals(100, game.player.opponent.health);
			}
		}
		waitFor("the result", () -> game.battlePhase == 5);
		waitState(23);
		assertNull(game.player);
	}

	@Test
	public void storyMovieShowsItsDialogAndReturnsToTheMenu() {
		enter(2);
		press(DOWN);
		press(FIRE);
		waitState(29);
		assertTrue(game.dialogActive);
		assertNotNull(game.player);
		waitState(2);
		assertFalse(game.dialogActive);
	}

	@Test
	public void triggersVariablesAndJumps() throws Exception {
		enter(2);
		between(() -> {
			// The rules script is loaded and started by hand, with a player actor for its triggers
			// to look at.
			game.loadScript(game.findScript("rules"));
			game.startScript();
			game.player = game.newActor(0, 100, 230, 0, 1, "FIGHTER");
		});
		for (int n = 1; n <= 3; n++) {
			// Each of the first three steps adds 1 to n and leaves scriptState at 5.
			game.updateScript();
			assertEquals(5, GameBase.scriptState);
			assertEquals(String.valueOf(n), variable("n"));
		}
		// the step that reaches the time trigger, then four of its five ticks
		for (int step = 0; step < 5; step++) {
			game.updateScript();
			assertNull(variable("timed"));
		}
		game.updateScript();
		assertEquals("1", variable("timed"));
		game.updateScript();
		assertNull(variable("landed"));
		// landed stays unset until the player is put in action 259, and is set on the next step.
		game.setAction(game.player, 259);
		game.updateScript();
		assertEquals("1", variable("landed"));
	}
}
