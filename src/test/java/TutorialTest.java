/*
 * Walks the tutorial by keys, reading its private current step text by reflection. A step moves on
 * only when the player does the action it names; a wrong key, such as 1 on the first step or 3 on
 * the third, leaves it in place. At the end soft right does nothing, and fire starts a fight in
 * mode 3 with the step text cleared.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The tutorial's steps, passed by doing what each says, and its end. */
public class TutorialTest extends GameTest {
	static String step() {
		try {
			java.lang.reflect.Field f = GameBase.class.getDeclaredField("tutorialText");
			f.setAccessible(true);
			return (String) f.get(game);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void eachStepPassesByDoingWhatItSays() {
		enter(2);
		press(FIRE);
		waitState(28);
		press(FIRE);
		waitState(27);
		assertEquals("iori", game.playerName);
		assertEquals("按右键向前走", step());
		press('1');
		frames(10);
		assertEquals("按右键向前走", step());
		hold(RIGHT);
		waitFor("the jump step", () -> "按上键跳起并落地".equals(step()));
		release(RIGHT);
		press(UP);
		waitFor("the small attack step", () -> "按1键轻攻击".equals(step()));
		press('3');
		frames(10);
		assertEquals("按1键轻攻击", step());
		// An attack must end, move state 0, before the next key counts toward a step.
		waitFor("the attack's end", () -> game.player.moveState == 0);
		press('1');
		waitFor("the big attack step", () -> "按3键重攻击".equals(step()));
		waitFor("the attack's end", () -> game.player.moveState == 0);
		press('3');
		waitFor("the OK step", () -> "按确定键完成教程".equals(step()));
		press(SOFT_RIGHT);
		frames(5);
		assertEquals(27, GameBase.state);
		press(FIRE);
		waitState(3);
		assertEquals(3, GameBase.gameMode);
		assertNull(step());
	}
}
