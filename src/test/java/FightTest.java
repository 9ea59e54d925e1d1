/*
 * Plays versus fights between the fighters set up by versusFight and checks them through the
 * game's own fields: walking, guard and jump, pause and options, guarding, combos, the time-out,
 * the super and the projectile. Each test starts with fight(), which fills p and o, and most then
 * call standStill so the computer's fighter waits close by before keys are sent. Every change to
 * game state goes through between(), so it runs in the display's serial queue between two frames
 * and not in the middle of one.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A versus fight played with keys, pause and options, and the fight's rules. */
public class FightTest extends GameTest {
	/**
	 * Set by fight() before a test uses them; o is p.opponent as read at that moment.
	 */
	Actor p, o;

	/** A versus fight with the clock running; p the player, o the computer. */
	void fight() {
		versusFight();
		p = game.player;
		o = p.opponent;
	}

	/** The computer's fighter still and close in front of the player. */
	void standStill() {
		between(() -> {
			game.timerRunning = false;
			// 40 units to the right is close enough for the player's attacks to land, as the hit
			// waits in the tests below need.
			o.posX = p.posX + 40;
			game.setAction(o, 0);
			game.setAction(p, 0);
			p.stunTimer = 0;
		});
		// Two frames let the new actions take effect before a test presses a key.
		frames(2);
	}

	@Test
	public void versusFightPlayedWithKeys() {
		fight();
		// the computer waits while the player walks, guards and jumps, so no hit comes between
		between(() -> game.timerRunning = false);
		int x = p.posX;
		hold(RIGHT);
		// hold has already waited two frames; two more give the walk time to change posX.
		frames(2);
		assertTrue(p.posX > x);
		release(RIGHT);
		hold(LEFT);
		// Holding left sets move state 3, the same state the guard test expects of a guarding
		// fighter; letting go returns it to 0.
		assertEquals(3, p.moveState);
		release(LEFT);
		assertEquals(0, p.moveState);
		press(UP);
		// A smaller y is higher, so the jump has lifted the fighter off groundY.
		assertTrue(p.posY < p.groundY);
		waitFor("the landing", () -> p.posY == p.groundY);
		// With the clock running again the computer acts, and the wait below ends only once it has
		// hurt the player.
		between(() -> game.timerRunning = true);
		waitFor("the computer's attack", () -> p.health < 100);
		for (int round = 1; round <= 2; round++) {
			// In round 2 this also waits out the first KO and the start of the next round.
			waitFor("the round", () -> game.timerRunning && p.moveState == 0 && p.stunTimer == 0 && o.moveState < 5);
			between(() -> {
				o.posX = p.posX + 40;
				// Health 3 and a stun of 20 ticks leave o open to one key 1 hit, which does 6 in
				// the combo test, so 3 drops to 0 and the round ends.
				o.health = 3;
				o.stunTimer = 20;
				game.setAction(o, 0);
			});
			press('1');
			waitFor("the KO", () -> o.actionInfo[0] == 3840);
			// The loser's action becomes 3840 and the winner's 16; the time-out test expects the
			// same pair the other way round.
			assertEquals(16, p.actionInfo[0]);
		}
		waitState(23);
	}

	@Test
	public void pauseAndEachOptionReturnToTheFight() {
		fight();
		game.demoStage = 1;
		// Soft right pauses into state 9, and pausedState keeps the fight's state 3 so that
		// resuming returns to it.
		press(SOFT_RIGHT);
		assertEquals(9, GameBase.state);
		assertEquals(3, GameBase.pausedState);
		press(SOFT_RIGHT);
		assertEquals(3, GameBase.state);
		// Soft left opens the options menu, state 10; fire on its first entry goes back to the
		// fight.
		press(SOFT_LEFT);
		assertEquals(10, GameBase.state);
		press(FIRE);
		assertEquals(3, GameBase.state);
		press(SOFT_LEFT);
		press(DOWN);
		int sound = game.soundOn;
		press(FIRE);
		// The second entry flips soundOn between 0 and 1, hence the xor with 1.
		assertEquals(sound ^ 1, game.soundOn);
		press(DOWN);
		press(FIRE);
		waitState(7);
		press(SOFT_RIGHT);
		assertEquals(10, GameBase.state);
		press(SOFT_RIGHT);
		assertEquals(3, GameBase.state);
		// The same player actor after help shows the fight was not rebuilt by leaving it.
		assertSame(p, game.player);
		press(SOFT_LEFT);
		// Reopened in the same fight, options keep the entry chosen last, 2; one down and fire
		// leave for the main menu.
		assertEquals(2, game.menuIndex);
		press(DOWN);
		press(FIRE);
		waitState(2);
	}

	@Test
	public void guardTakesAQuarterAndCombosResetTheirTimer() {
		fight();
		standStill();
		// Action 3 makes o guard, so the key 3 hit of 12 is cut to a quarter: 12 / 4 = 3, health
		// 100 to 97.
		between(() -> game.setAction(o, 3));
		press('3');
		waitFor("the hit", () -> o.health < 100);
		assertEquals(100 - 12 / 4, o.health);
		assertEquals(3, o.moveState);
		// A guarded hit doesn't count toward the player's combo.
		assertEquals(0, p.comboCount);
		between(() -> {
			game.setAction(o, 0);
			o.posX = p.posX + 40;
			// A combo of 1 with 50 ticks left on its timer, so the next hit carries it on.
			p.comboCount = 1;
			p.comboTimer = 50;
		});
		waitFor("the attack's end", () -> p.moveState == 0);
		press('1');
		waitFor("the hit", () -> o.health < 97);
		// Unguarded, key 1 does 6, 97 - 6 = 91; the hit sends o to action 768 with a stun, raises
		// comboCount to 2 and sets comboTimer back to 0.
		assertEquals(97 - 6, o.health);
		assertEquals(768, o.actionInfo[0]);
		assertTrue(o.stunTimer > 0);
		assertEquals(0, p.comboTimer);
		assertEquals(2, p.comboCount);
	}

	@Test
	public void timeOutPutsTheWeakerDown() {
		fight();
		between(() -> {
			p.health = 40;
			o.health = 50;
			game.timeLeft = 0;
		});
		// With timeLeft at 0 the fighter with less health loses: 40 against 50 puts the player
		// down and stops the clock.
		waitFor("the time out", () -> p.actionInfo[0] == 3840);
		assertEquals(16, o.actionInfo[0]);
		assertFalse(game.timerRunning);
	}

	@Test
	public void superNeedsAFullGaugeAndKnocksDown() {
		fight();
		standStill();
		// Key 0 with the gauge below 100 does nothing; at 100 it starts the flash at once, empties
		// anger to 0 and takes 30 from o, 100 to 70.
		press('0');
		assertFalse(game.superFlash);
		between(() -> p.anger = 100);
		press('0');
		assertTrue(game.superFlash);
		assertEquals(0, p.anger);
		assertEquals(70, o.health);
		waitFor("the knock-down", () -> o.actionInfo[0] == 1792);
		assertFalse(game.freezeActors);
	}

	@Test
	public void projectileFromTheKeySequenceHitsFromAfar() {
		fight();
		standStill();
		// 150 units away is out of reach of a plain hit, so only the projectile can land.
		between(() -> o.posX = p.posX + 150);
		press(DOWN);
		release(DOWN);
		press(RIGHT);
		release(RIGHT);
		press('1');
		// Down, right, then 1 puts the player in action 1024 and gives it a projectile actor,
		// which does 10 and then goes inactive.
		assertEquals(1024, p.actionInfo[0]);
		assertNotNull(p.projectile);
		waitFor("the projectile's hit", () -> o.health < 100);
		assertEquals(90, o.health);
		waitFor("its end", () -> p.projectile.inactive);
	}
}
