/*
 * With the payment answer unpaid, checks what each offer does. In the pause menu entries 0 and 1
 * open states 33 and 34, soft right goes back, and confirming asks for payment and shows state 36.
 * In player and opponent select a locked entry opens an unlock offer, state 32 or 35, and
 * declining returns to the select screen with the lock hint on.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The items offered in a fight's pause and by locked characters, unpaid. */
public class PurchaseTest extends GameTest {
	/** A versus fight after the demo, paused. */
	static void pausedFight() {
		game.demoStage = 1;
		versusFight();
		press(SOFT_RIGHT);
		assertEquals(9, GameBase.state);
		// The pause menu can reopen at the entry used last, so UP is pressed until it reaches
		// entry 0.
		while (game.menuIndex != 0) {
			press(UP);
		}
	}

	@Test
	public void pauseOffersInvincibilityAndAngerAndComesBack() {
		pausedFight();
		press(FIRE);
		assertEquals(33, GameBase.state);
		press(SOFT_RIGHT);
		assertEquals(9, GameBase.state);
		press(DOWN);
		press(FIRE);
		assertEquals(34, GameBase.state);
		press(SOFT_RIGHT);
		assertEquals(9, GameBase.state);
		press(FIRE);
		// Fire twice on entry 1 asks for the anger item; unpaid, the game moves to state 36.
		press(FIRE);
		waitState(36);
		assertEquals("fighter_anger", Billing.lastItem);
	}

	@Test
	public void lockedCharacterOffersItsUnlock() {
		Billing.setPaid(true);
		// The start item is bought while paid and the answer then set to unpaid, so only the
		// unlocks below go unpaid.
		game.startItem.buy();
		Billing.setPaid(false);
		enter(23);
		SelectTest.selectReady(23, 2);
		press(FIRE);
		waitState(32);
		assertEquals("解锁角色雅典娜，需支付信息费1元。\n是否解锁？", game.characterItem.text);
		press(SOFT_RIGHT);
		waitState(23);
		assertTrue(game.showLockedHint);
		SelectTest.selectReady(23, 7);
		press(FIRE);
		waitState(35);
		press(FIRE);
		waitState(36);
		assertFalse(game.gisUnlocked);

		enter(23);
		SelectTest.selectReady(23, 0);
		press(FIRE);
		waitState(24);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitState(32);
		press(SOFT_RIGHT);
		waitState(24);
		assertTrue(game.showLockedHint);
		// After declining the locked entry, one UP and fire start a fight against terry.
		press(UP);
		press(FIRE);
		waitState(3);
		assertEquals("terry", game.enemyName);
	}
}
