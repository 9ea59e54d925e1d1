/*
 * Plays kyo's story with the start and story items bought, through mode select and story select to
 * a first fight against kim at stage 1, whose opening dialog takes two presses. From there it
 * checks a win, which leads through a closing dialog to state 18 with storyStage 2, a loss, whose
 * menu offers a retry at full health or quitting, and pausing the story movie.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Story mode from its select screen, won and lost, and the story movie's pause. */
public class StoryTest extends GameTest {
	/** Kyo's story, through the player's menus, with the start and story items bought. */
	static void kyoStory() {
		Billing.setPaid(true);
		game.startItem.buy();
		game.storyItem.buy();
		Billing.setPaid(false);
		game.demoStage = 1;
		declineTutorial();
		waitState(22);
		press(DOWN);
		press(FIRE);
		waitState(25);
		SelectTest.selectReady(25, 0);
		press(FIRE);
		waitState(3);
		assertEquals(0, GameBase.gameMode);
		assertEquals("kim", game.enemyName);
		assertEquals(1, game.storyStage);
		assertTrue(game.dialogActive);
		// The first press shows the dialog's second line; the second ends it and the fight starts.
		press(FIRE);
		assertTrue(game.dialogActive);
		press(FIRE);
		waitFor("the fight", () -> game.timerRunning);
	}

	/** A KO of the player's fighter, or of the other one. */
	static void ko(boolean playerLoses) {
		between(() -> (playerLoses ? game.player : game.player.opponent).health = 0);
		// Either KO stops the clock.
		waitFor("the KO", () -> !game.timerRunning);
	}

	@Test
	public void wonStoryEndsOnThePictureScreen() {
		kyoStory();
		ko(false);
		waitFor("the closing dialog", () -> game.dialogActive);
		press(FIRE);
		waitFor("the second line", () -> game.dialogActive);
		press(FIRE);
		waitState(18);
		assertEquals(2, game.storyStage);
		// Key 7 leaves the picture screen for the main menu.
		press('7');
		waitState(2);
	}

	@Test
	public void lostStoryOffersContinueOrQuit() {
		kyoStory();
		ko(true);
		waitFor("the menu", () -> game.activeMenu != null);
		// Entry 0 retries with the player's health back at 100; on the second loss entry 1 quits
		// to the main menu.
		press(FIRE);
		waitFor("the retry", () -> game.timerRunning);
		assertEquals(100, game.player.health);
		ko(true);
		waitFor("the menu", () -> game.activeMenu != null);
		press(DOWN);
		press(FIRE);
		waitState(2);
	}

	@Test
	public void storyMoviePausesResumesAndQuits() {
		enter(2);
		press(DOWN);
		press(FIRE);
		waitState(29);
		press(SOFT_RIGHT);
		assertEquals(9, GameBase.state);
		assertEquals(29, GameBase.pausedState);
		// While paused, tick stays the same across five frames.
		int tick = game.tick;
		frames(5);
		assertEquals(tick, game.tick);
		press(SOFT_RIGHT);
		assertEquals(29, GameBase.state);
		// Soft right pauses again, and soft left from the pause leaves for the main menu.
		press(SOFT_RIGHT);
		press(SOFT_LEFT);
		waitState(2);
	}
}
