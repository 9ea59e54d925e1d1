/*
 * Sets the payment answer to paid and buys each item by keys: invincibility and anger from the
 * pause menu, the start and story items over the demo's end, and the character unlocks from story,
 * player and opponent select. It checks each effect in play, then builds a second FightScreen,
 * which reads the saved records as a restart does, to show that each checked item stays bought.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** With the payment stand-in set paid by this test, each item does what it says and stays bought. */
public class PaidTest extends GameTest {
	/** A new canvas reads the saved settings and items, as a restart does. */
	static FightScreen restart() {
		FightScreen[] again = new FightScreen[1];
		// Built in the display's serial queue, between frames.
		between(() -> again[0] = new FightScreen());
		return again[0];
	}

	@Test
	public void paidItemsDoWhatTheySayAndStayBought() throws Exception {
		Billing.setPaid(true);
		PurchaseTest.pausedFight();
		press(FIRE);
		press(FIRE);
		assertEquals(9, GameBase.state);
		// Fire opens pause entry 0 and fire again buys it, so the pause menu returns with
		// invincibility on.
		assertTrue(GameBase.isInvincibleActive());
		press(DOWN);
		press(FIRE);
		press(FIRE);
		// The anger item, once paid, fills the player's gauge to 100.
		assertEquals(100, game.player.anger);
		press(SOFT_RIGHT);
		Actor p = game.player;
		Actor o = p.opponent;
		between(() -> {
			game.timerRunning = false;
			o.posX = p.posX + 40;
			// Action 513 is an attack by the computer; under invincibility its hit lands yet the
			// player's health stays 100.
			game.setAction(o, 513);
		});
		waitFor("the computer's hit", () -> o.hitDone);
		assertEquals(100, p.health);

		enter(2);
		// demoStage 0 plays the demo again, so the start item is offered over its end.
		game.demoStage = 0;
		DemoTest.demoToStartItem();
		press(FIRE);
		// Paid, the start item leads on to mode select, state 22.
		waitState(22);
		press(DOWN);
		press(FIRE);
		waitState(31);
		// The story offer, state 31, is first declined with soft right and then bought on the
		// second try, which leads to story select, state 25.
		press(SOFT_RIGHT);
		waitState(22);
		press(DOWN);
		press(FIRE);
		waitState(31);
		press(FIRE);
		waitState(25);
		SelectTest.selectReady(25, 2);
		press(FIRE);
		waitState(32);
		press(FIRE);
		waitState(25);
		// Entry 2 of story select is locked; its unlock at state 32, paid, sets atheanUnlocked and
		// the script variable isAthean to "1".
		assertTrue(game.atheanUnlocked);
		assertEquals("1", SelectTest.variable("isAthean"));
		enter(23);
		SelectTest.selectReady(23, 7);
		press(FIRE);
		waitState(35);
		press(FIRE);
		waitState(23);
		assertTrue(game.gisUnlocked);
		SelectTest.selectReady(23, 0);
		press(FIRE);
		waitState(24);
		// Entry 3 of opponent select is locked; once bought, fire chooses it and the fight is
		// against kim.
		while (game.menuIndex != 3) {
			press(DOWN);
		}
		press(FIRE);
		waitState(32);
		press(FIRE);
		waitState(24);
		assertTrue(game.kimUnlocked);
		press(FIRE);
		waitState(3);
		assertEquals("kim", game.enemyName);
		// the options menu opens at its first entry, whichever opponent was chosen
		enter(2);
		enter(23);
		SelectTest.selectReady(23, 0);
		press(FIRE);
		SelectTest.selectReady(24, 7);
		press(FIRE);
		waitFor("the clock", () -> game.timerRunning);
		press(SOFT_LEFT);
		assertEquals(10, GameBase.state);
		assertEquals(0, game.menuIndex);
		press(SOFT_RIGHT);
		assertEquals(3, GameBase.state);

		// All bought items and unlocks come back in the new canvas, and demoStage reads 1 since
		// the demo was played.
		FightScreen again = restart();
		assertTrue(again.startItem.isActivated());
		assertTrue(again.storyItem.isActivated());
		assertTrue(again.angerItem.isActivated());
		assertTrue(again.atheanUnlocked);
		assertTrue(again.gisUnlocked);
		assertEquals(1, again.demoStage);
	}
}
