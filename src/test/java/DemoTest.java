import static org.junit.Assert.*;

import org.junit.Test;

/** The free build as shipped: the demo once, the start item, "激活失败" and the download screen. */
public class DemoTest extends GameTest {
	/** The demo from the menu, won, up to the start item offered over it. */
	static void demoToStartItem() {
		declineTutorial();
		waitState(3);
		assertEquals(3, GameBase.gameMode);
		waitFor("the fight", () -> game.timerRunning);
		between(() -> game.player.opponent.health = 0);
		waitState(30);
		assertEquals(1, game.demoStage);
		assertEquals(5, game.battlePhase);
	}

	@Test
	public void demoOnceThenStartItemUnpaidOrDeclined() {
		demoToStartItem();
		press(FIRE);
		waitState(36);
		assertEquals("fighter_start", Billing.lastItem);
		assertFalse(game.startItem.isActivated());
		press(FIRE);
		waitState(2);
		press(FIRE);
		waitState(28);
		press(SOFT_RIGHT);
		waitState(23);

		// Back to 0 so the demo plays again and the start item is offered a second time.
		game.demoStage = 0;
		demoToStartItem();
		press(SOFT_RIGHT);
		waitState(37);
		assertEquals("下载完整版", GameBase.langText[0]);
		// Sent straight to the display without frames(), because a quitting game draws no more
		// frames to wait for.
		org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(SOFT_RIGHT);
		sleep(200);
		// Two samples 200 ms apart with the same frame count show that the loop has stopped.
		int frame = game.animFrame;
		sleep(200);
		assertEquals("the game quits", frame, game.animFrame);
	}
}
