import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The game starts on its splash and asks for sound; yes plays music. */
public class StartTest extends GameTest {
	@Test
	public void splashLeadsToTheSoundQuestionAndYesPlaysMusic() {
		// Sound stays off until FIRE answers yes; then music 0 plays and the intro, state 26,
		// begins.
		waitState(1);
		assertEquals(0, game.soundOn);
		press(FIRE);
		assertEquals(1, game.soundOn);
		assertEquals(0, game.currentMusic);
		assertEquals(26, GameBase.state);
	}
}
