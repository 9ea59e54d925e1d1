/**
 * One thing on screen: a fighter, projectile, effect, banner, cut-scene or menu panel. Its
 * actions come from a section of actors.txt; actionInfo is the row of the current action:
 * code, number, first cell, frames, ticks a frame, next action, move state, damage, reach.
 */
public class Actor {
	int type;
	int posX, posY, groundY;
	int velocityX, velocityY;
	int altX, offsetX;
	int width, height;
	int layer, baseLayer;
	int phase, frameCounter, flashCounter;
	boolean inactive, animationEnded;
	/**
	 * This is one of the rows in actions, and that table is shared by every actor of the same
	 * section, so writing into it changes them all.
	 */
	int[] actionInfo;
	int moveState;
	int stunTimer, comboTimer, comboCount;
	Actor opponent, projectile, overlay, superEffect;
	int flags;

	/** The actions of its section, its image strip and where a frame is drawn. */
	int[][] actions;
	String image;
	int cellWidth, cellHeight, drawX, drawY;
	/** The frame of the current action and the ticks spent on it. */
	int frame, frameTick;
	/** Fighters: health and anger from 0 to 100, and whether this attack has hit. */
	int health, anger;
	boolean hitDone;

	/** Bit 0 is "facing left". */
	public int getFlags() {
		return flags;
	}

	/** +1 facing right, -1 facing left. */
	int direction() {
		// Only bit 0 of flags decides the direction; the other bits do not change it.
		return (flags & 1) != 0 ? -1 : 1;
	}
}
