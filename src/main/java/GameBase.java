import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * FightScreen's superclass: the frame loop, states, keys, sprites, text, sound, settings, actors,
 * scripts and fight rules. FightScreen draws and steers each state in render() and sets it up in
 * enterState().
 */
public abstract class GameBase extends Canvas implements Runnable {
	// ---- loop and states ----
	static int state;
	static int returnState = 2;
	static int pausedState;
	int nextState;
	boolean loading;
	LoadTask loadTask;
	/** A state a script or purchase asked for, entered once the frame is drawn. */
	int pendingState = -1;
	private boolean leaving;
	/** The state the last frame showed. */
	private int shownState;
	int animFrame;
	/** Milliseconds a frame: about 30 frames a second. */
	int frameMillis = 33;
	private boolean running;
	private Image buffer;
	private static Random random = new Random();

	// ---- keys ----
	int pressedKey, currentKey, menuIndex;
	boolean keysLocked, leftHeld, rightHeld;
	int heldCount;
	int pointerX = -1, pointerY = -1;
	private int[] keyHistory = new int[3];
	private int[] keyTicks = new int[3];

	// ---- sprites and text ----
	static String[] imageFiles = new String[104];
	private Image[] sprites = new Image[104];
	private Hashtable images = new Hashtable();
	static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	static int textLineHeight = font.getHeight();
	static String[] langText;
	static String[] modeText;

	// ---- sound and settings ----
	int soundOn;
	int currentMusic;
	private Player music;
	String aboutText, downloadUrl, downloadText;
	boolean demoEnabled, fullVersion;
	int splashType, priceDivisor, price;
	int demoStage;
	MenuItem startItem, storyItem, characterItem, noEnemyItem, angerItem, gisItem;

	// ---- game ----
	String playerName = "kyo";
	String enemyName = "terry";
	static byte playerId = 1, enemyId = 2;
	static int gameMode;
	static String[] characterNames = { "", "kyo", "terry", "athean", "kim", "leona", "ryo", "iori", "gis" };
	/**
	 * Indexed by id - 1: characterNames has a blank first entry, this list has none.
	 */
	String[] characterTitles = { "草薙京", "特瑞", "雅典娜", "金家藩", "莉安娜", "坂崎良", "八神庵", "基斯" };
	boolean atheanUnlocked, kimUnlocked, leonaUnlocked, ryoUnlocked, ioriUnlocked, gisUnlocked;
	int pendingCharacter;
	boolean showLockedHint;
	int storyStage;
	int round;
	boolean reloadNeeded;

	// ---- actors ----
	private static ActorList actors = new ActorList();
	private static Hashtable actorData;
	int maxLimited = 4;

	// ---- scripts ----
	static int scriptState;
	private Hashtable variables = new Hashtable();
	private String[][] script;
	private Hashtable labels = new Hashtable();
	private int scriptLine;
	private int waitType = -1;
	private int waitCount;
	private String waitWho;
	private int tutorialKey;

	// ---- dialog, messages and menus ----
	String dialogText;
	boolean dialogActive;
	private String dialogTitle;
	private int dialogPage;
	String[] activeMenu;
	private int menuChoice;
	private String[] messageText = new String[3];
	private int[] messageTime = new int[3];

	// ---- fight ----
	Actor player;
	int tick, timeLeft, hitCount, roundFrames, battlePhase;
	boolean timerRunning, superFlash, freezeActors, showBanner;
	static int cameraX, cameraY;
	static int stageWidth = 480;
	static int offscreenMargin = 30;
	private static boolean invincibleActive;

	// ---- tutorial ----
	Image[] tutorialImages;
	private int tutorialImage;
	private String tutorialText;

	protected GameBase() {
		// sprites.txt maps sprite numbers to image files
		String[] lines = loadStrings("sprites.txt", 2);
		for (int i = 0; i < lines.length; i++) {
			int sp = lines[i].indexOf(' ');
			// Each line is "number file" with a number below 104; a line without a space throws.
			imageFiles[Integer.parseInt(lines[i].substring(0, sp))] = lines[i].substring(sp + 1);
		}
	}

	/** Draws the current state and runs its logic for one frame. */
	public abstract void render(Graphics g);

	/** Sets up a state once on entry. */
	public abstract void enterState(int s);

	// ======== loop and states ========

	/** Starts the frame loop. */
	void start() {
		running = true;
		new Thread(this).start();
	}

	/** Ends the frame loop and the music, and saves the settings. */
	void stop() {
		running = false;
		stopMusic();
		saveSettings();
	}

	/**
	 * Asks for a frame about 30 times a second. The frame is drawn in paint(), where key events
	 * cannot come between its parts.
	 */
	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			repaint();
			// serviceRepaints returns only after paint has run, so the wait takes drawing time
			// into account.
			serviceRepaints();
			// A frame that ran over frameMillis still sleeps 1 ms so other threads get time; a 20
			// ms frame sleeps 13.
			long wait = frameMillis - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(Graphics g) {
		if (buffer == null) {
			buffer = Image.createImage(240, 320);
		}
		Graphics b = buffer.getGraphics();
		b.setClip(0, 0, 240, 320);
		if (state != shownState) {
			// a key that changed the state is not read again by the new one
			pressedKey = currentKey = 0;
			shownState = state;
		}
		render(b);
		// The item box is drawn only when render did not change the state this frame, so a screen
		// that was just left gets no box over it.
		if (state >= 30 && state <= 35 && state == shownState) {
			drawItem(b);
		}
		// a press acts once
		pressedKey = 0;
		animFrame++;
		if (pendingState >= 0) {
			int s = pendingState;
			pendingState = -1;
			// Only leaveFight sets leaving; a script's "state" command keeps the fight's actors
			// and flags.
			if (leaving) {
				// the fight's actors, script and flags go
				leaving = false;
				resetGame();
				player = null;
				clearFightFlags();
			}
			changeState(s, false);
		}
		// A state entered here counts as already shown, so the next frame keeps currentKey and
		// does not clear it.
		shownState = state;
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/** Enters state s, through the loading screen when load is true. */
	void changeState(int s, boolean load) {
		if (load) {
			nextState = s;
			loading = true;
			loadTask = new LoadTask(s);
			state = 21;
		} else {
			state = s;
			enterState(s);
		}
	}

	/** Sets the state without entering it. */
	void setState(int s) {
		state = s;
	}

	/** Goes back to the loading screen. */
	void resumeLoading() {
		state = 21;
	}

	/** Runs a state's enterState on its own thread while state 21 draws the loading screen. */
	class LoadTask implements Runnable {
		Thread thread;
		private int target;

		LoadTask(int target) {
			this.target = target;
		}

		public void run() {
			// loading is cleared only after enterState returns, so the loading screen stays up for
			// all of its work.
			enterState(target);
			loading = false;
		}
	}

	void drawLoading(Graphics g) {
		fillScreen(g, 0);
		g.setFont(font);
		g.setColor(0xffffff);
		// Zero to three dots, changing every 5 frames: animFrame 12 shows "..".
		drawText(g, "载入中" + "...".substring(0, animFrame / 5 % 4), 80, 160, Graphics.LEFT | Graphics.VCENTER);
	}

	static void collectGarbage() {
		System.gc();
	}

	/** A random int in [min, max). a is not used: every caller gives 0. */
	static int randomInt(int a, int min, int max) {
		// The shift clears the sign bit, so the remainder is never negative: randomInt(0, 0, 10)
		// gives 0 to 9. max equal to min divides by zero.
		return min + (random.nextInt() >>> 1) % (max - min);
	}

	/** Sets the frame counter to start from. */
	void initFrames(int start) {
		animFrame = start;
	}

	// ======== keys ========

	static boolean isSelectKey(int k) {
		return k == 5;
	}

	static boolean isBackKey(int k) {
		return k == 7;
	}

	static boolean isLeftSoftKey(int k) {
		return k == 6;
	}

	/** The keypad's digits 2, 8, 4, 6 and 5 as up, down, left, right and select. */
	static int alias(int k) {
		switch (k) {
		case 50:
			return 1;
		case 56:
			return 2;
		case 52:
			return 3;
		case 54:
			return 4;
		case 53:
			return 5;
		}
		return k;
	}

	/** Maps the keypad's aliases in pressedKey onto the small codes. */
	int processKey(int k) {
		pressedKey = alias(k);
		return pressedKey;
	}

	/** Moves menuIndex within 0..max: up and left back, down and right on, wrapping. */
	void navigateMenu(int key, int max, int step) {
		key = alias(key);
		if (key == 1 || key == 3) {
			menuIndex -= step;
			if (menuIndex < 0) {
				menuIndex = max;
			}
		} else if (key == 2 || key == 4) {
			menuIndex += step;
			if (menuIndex > max) {
				menuIndex = 0;
			}
		}
	}

	/** Whether the last pointer press fell on the left soft-key label; uses it up. */
	boolean leftSoftTouched() {
		return softTouched(pointerX < 60);
	}

	boolean rightSoftTouched() {
		return softTouched(pointerX >= 180);
	}

	/**
	 * Only the bottom 30 px count. A hit uses up the pointer; a miss keeps it.
	 */
	private boolean softTouched(boolean side) {
		if (pointerY >= 290 && side) {
			pointerX = pointerY = -1;
			return true;
		}
		return false;
	}

	/** Ends held movement. */
	void releaseKeys() {
		heldCount = 0;
	}

	// ======== sprites and drawing ========

	/** Image "/name", loaded once; null when it is missing. */
	Image loadImage(String name) {
		Image img = (Image) images.get(name);
		if (img == null) {
			try {
				// A failed load is not stored and is tried again on every call.
				img = Image.createImage("/" + name);
				images.put(name, img);
			} catch (Exception e) {
				return null;
			}
		}
		return img;
	}

	void loadSprite(int i) {
		sprites[i] = loadImage(imageFiles[i]);
	}

	void loadSprites(int[] list) {
		for (int i = 0; i < list.length; i++) {
			loadSprite(list[i]);
		}
	}

	Image getSprite(int i) {
		// spriteWidth and spriteHeight need the image to exist.
		if (sprites[i] == null) {
			loadSprite(i);
		}
		return sprites[i];
	}

	int spriteWidth(int i) {
		return getSprite(i).getWidth();
	}

	int spriteHeight(int i) {
		return getSprite(i).getHeight();
	}

	/** Drops sprite i, or every sprite and image for -2. */
	void releaseSprites(int i) {
		if (i == -2) {
			sprites = new Image[sprites.length];
			images.clear();
		} else {
			sprites[i] = null;
		}
	}

	private static final int[] TRANSFORMS = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180,
			Sprite.TRANS_ROT180 };

	/** Transform 0 plain, 1 mirrored, 2 upside down, 3 both. */
	void drawImage(Graphics g, Image img, int x, int y, int transform, int anchor) {
		if (img != null) {
			// transform must be 0 to 3.
			g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORMS[transform], x, y,
					anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
		}
	}

	/** Draws cell i of a strip of w x h cells stacked downwards. */
	void drawFrame(int i, Image img, int x, int y, int transform, Graphics g, int w, int h) {
		if (img == null) {
			return;
		}
		// i wraps by the cells in the strip: 200 px tall at h 40 gives 5 cells, so 7 draws cell 2.
		// An image shorter than h gives cell 0.
		i %= Math.max(1, img.getHeight() / h);
		g.drawRegion(img, 0, i * h, w, h, TRANSFORMS[transform], x, y, Graphics.TOP | Graphics.LEFT);
	}

	void fillScreen(Graphics g, int colour) {
		g.setColor(colour);
		g.fillRect(0, 0, 240, 320);
	}

	/**
	 * Sprite 1 holds four soft-key labels: OK, back, yes, no. Mask bits 1 and 4 pick the left
	 * label, 2 and 8 the right one, on the bottom line ending at y.
	 */
	void drawSoftKeys(Graphics g, int mask, Image img, int y) {
		int h = img.getHeight() / 4;
		for (int bit = 0; bit < 4; bit++) {
			if ((mask & (1 << bit)) != 0) {
				// Bits 0 and 2 draw at x 0, bits 1 and 3 against the right edge; each label is a
				// quarter of the strip, above y.
				drawFrame(bit, img, bit % 2 == 0 ? 0 : 240 - img.getWidth(), y - h, 0, g, img.getWidth(), h);
			}
		}
	}

	// ======== text ========

	/** drawString with VCENTER allowed. */
	void drawText(Graphics g, String s, int x, int y, int anchor) {
		if ((anchor & Graphics.VCENTER) != 0) {
			anchor = anchor - Graphics.VCENTER + Graphics.TOP;
			// With a 16 px font, y 160 becomes a top at 152.
			y -= g.getFont().getHeight() / 2;
		}
		g.drawString(s, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	/** Breaks text into lines at breakChar and where a line would pass width. */
	static ActorList wrapText(String text, Font f, int width, char breakChar) {
		ActorList lines = new ActorList();
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// A breakChar always ends a line, so two in a row give an empty line.
			if (c == breakChar) {
				lines.add(line.toString());
				line.setLength(0);
				continue;
			}
			if (f.stringWidth(line.toString() + c) > width) {
				lines.add(line.toString());
				line.setLength(0);
			}
			line.append(c);
		}
		// A trailing breakChar adds no empty last line.
		if (line.length() > 0) {
			lines.add(line.toString());
		}
		return lines;
	}

	/** The pieces of s between separators, trimmed, without the empty ones. */
	static String[] split(String s, char separator) {
		ActorList pieces = new ActorList();
		int from = 0;
		// i reaches length so the last piece is taken; an empty s gives an empty array.
		for (int i = 0; i <= s.length(); i++) {
			if (i == s.length() || s.charAt(i) == separator) {
				String piece = s.substring(from, i).trim();
				if (piece.length() > 0) {
					pieces.add(piece);
				}
				from = i + 1;
			}
		}
		String[] result = new String[pieces.size()];
		pieces.copyInto(result);
		return result;
	}

	/** The lines of a text file after its first skip lines, which describe it. */
	String[] loadStrings(String file, int skip) {
		// Empty lines are dropped, so skip counts only lines that hold text; fewer lines than skip
		// throws.
		String[] all = split(ResourceLoader.readText(file), '\n');
		String[] lines = new String[all.length - skip];
		System.arraycopy(all, skip, lines, 0, lines.length);
		return lines;
	}

	// ======== sound ========

	/** Plays music n looping when sound is on, and remembers it. */
	void playMusic(int n) {
		currentMusic = n;
		// With sound off, music already playing is not stopped.
		if (soundOn != 1) {
			return;
		}
		stopMusic();
		try {
			music = Manager.createPlayer(getClass().getResourceAsStream("/music" + n + ".mid"), "audio/midi");
			// -1 loops without end.
			music.setLoopCount(-1);
			music.start();
		} catch (Exception e) {
		}
	}

	void stopMusic() {
		if (music != null) {
			try {
				music.close();
			} catch (Exception e) {
			}
			music = null;
		}
	}

	/** The music of the current state: 2 in the fight states, 1 elsewhere. */
	int getStateMusic() {
		return state == 3 || state == 27 || state == 29 ? 2 : 1;
	}

	// ======== saved settings ========

	/** The first record of a record store, or null. */
	static byte[] readRecord(String store) {
		try {
			RecordStore rs = RecordStore.openRecordStore(store, false);
			// Record ids start at 1. The store is not created here, so a first run gives null.
			byte[] data = rs.getRecord(1);
			rs.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	static void writeRecord(String store, byte[] data) {
		try {
			RecordStore rs = RecordStore.openRecordStore(store, true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				// Record 1 is taken to exist once the store holds any record.
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/** Reads the saved settings; they win over /qy. */
	void loadSettings() {
		byte[] data = readRecord("fighter_set");
		if (data == null) {
			return;
		}
		try {
			// The order must match saveSettings: six booleans, then three ints. Short data leaves
			// the rest as they were.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			atheanUnlocked = in.readBoolean();
			kimUnlocked = in.readBoolean();
			leonaUnlocked = in.readBoolean();
			ryoUnlocked = in.readBoolean();
			ioriUnlocked = in.readBoolean();
			gisUnlocked = in.readBoolean();
			demoStage = in.readInt();
			storyStage = in.readInt();
			soundOn = in.readInt();
		} catch (Exception e) {
		}
	}

	void saveSettings() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeBoolean(atheanUnlocked);
			out.writeBoolean(kimUnlocked);
			out.writeBoolean(leonaUnlocked);
			out.writeBoolean(ryoUnlocked);
			out.writeBoolean(ioriUnlocked);
			out.writeBoolean(gisUnlocked);
			out.writeInt(demoStage);
			out.writeInt(storyStage);
			out.writeInt(soundOn);
			writeRecord("fighter_set", bytes.toByteArray());
		} catch (Exception e) {
		}
	}

	// ======== game ========

	void setFighters(String p, String e) {
		playerName = p;
		enemyName = e;
		playerId = characterId(p);
		enemyId = characterId(e);
		imageFiles[4] = "u_h_" + p + ".png";
		imageFiles[5] = "u_h_" + e + ".png";
		// Clearing them makes getSprite load the new heads.
		sprites[4] = sprites[5] = null;
	}

	private static byte characterId(String name) {
		for (byte i = 1; i < characterNames.length; i++) {
			if (characterNames[i].equals(name)) {
				return i;
			}
		}
		// 0 means no character; index 0 of characterNames is a blank.
		return 0;
	}

	/** Drops the actors, the script and this fight's bought invincibility. */
	static void resetGame() {
		actors.clear();
		scriptState = 0;
		invincibleActive = false;
		cameraX = cameraY = 0;
	}

	/** Leaves a fight for state s once the frame is drawn. */
	private void leaveFight(int s) {
		pendingState = s;
		leaving = true;
	}

	static boolean isInvincibleActive() {
		return invincibleActive;
	}

	// ======== actors ========

	/**
	 * actors.txt: a section "[NAME width height offsetX image cellWidth cellHeight drawX drawY]"
	 * and then one action a line in number order, as Actor's actionInfo.
	 */
	private static void loadActorData() {
		actorData = new Hashtable();
		String[] lines = split(ResourceLoader.readText("actors.txt"), '\n');
		Object[] section = null;
		ActorList rows = null;
		for (int i = 0; i <= lines.length; i++) {
			// i reaches lines.length so the last section's rows are stored. A row before the first
			// header throws.
			if (i == lines.length || lines[i].startsWith("[")) {
				if (section != null) {
					int[][] table = new int[rows.size()][];
					rows.copyInto(table);
					section[2] = table;
				}
				if (i == lines.length) {
					break;
				}
				String[] head = split(lines[i].substring(1, lines[i].length() - 1), ' ');
				int[] numbers = new int[7];
				for (int n = 0; n < 7; n++) {
					// Head words: 0 name, 1-3 width, height, offsetX, 4 image, 5-8 cell and draw
					// values; n 3 onwards skips the image, so n = 3 reads head[5].
					numbers[n] = Integer.parseInt(head[n < 3 ? n + 1 : n + 2]);
				}
				// The row table is filled in when the next header or the end of the file comes.
				section = new Object[] { numbers, head[4], null };
				rows = new ActorList();
				actorData.put(head[0], section);
			} else if (!lines[i].startsWith("#")) {
				String[] cells = split(lines[i], ' ');
				int[] row = new int[cells.length];
				for (int n = 0; n < row.length; n++) {
					row[n] = Integer.parseInt(cells[n]);
				}
				rows.add(row);
			}
		}
	}

	/** A new actor from the data named name, in action 0; not in the list. */
	Actor newActor(int type, int x, int y, int flags, int layer, String name) {
		if (actorData == null) {
			loadActorData();
		}
		// name must be a section of actors.txt; an unknown one throws.
		Object[] section = (Object[]) actorData.get(name);
		int[] n = (int[]) section[0];
		Actor a = new Actor();
		a.type = type;
		a.posX = x;
		a.posY = a.groundY = y;
		a.layer = a.baseLayer = layer;
		a.width = n[0];
		a.height = n[1];
		a.offsetX = n[2];
		a.image = (String) section[1];
		a.cellWidth = n[3];
		a.cellHeight = n[4];
		a.drawX = n[5];
		a.drawY = n[6];
		a.actions = (int[][]) section[2];
		playAction(a, 0, flags, true);
		return a;
	}

	/** Adds an actor whose animations come from the data named name. */
	Actor spawnActor(int type, int x, int y, int flags, int layer, String name) {
		Actor a = newActor(type, x, y, flags, layer, name);
		actors.add(a);
		return a;
	}

	Actor getActor(int i) {
		return (Actor) actors.get(i);
	}

	int actorCount() {
		return actors.size();
	}

	/** Hit effects: at most maxLimited of them are drawn. */
	static boolean isLimitedType(int type) {
		return type == 6;
	}

	/**
	 * Advances a's frame. At the end of an action that does not loop it sets animationEnded and
	 * goes on to the next action, or makes the actor inactive where there is none.
	 */
	void animate(Actor a) {
		// Only types 0 and 1, the fighters spawned by startFight, freeze; effects go on animating
		// during the flash.
		if (a == null || a.inactive || freezeActors && a.type < 2) {
			return;
		}
		int[] info = a.actionInfo;
		// info[4] 3 moves the frame every third call; 1 or less moves it every call.
		if (++a.frameTick < info[4]) {
			return;
		}
		a.frameTick = 0;
		if (++a.frame < info[3]) {
			return;
		}
		// A next action equal to the action's own number loops. A negative one holds the last
		// frame and makes the actor inactive.
		if (info[5] == info[1]) {
			a.frame = 0;
		} else {
			if (info[5] < 0) {
				a.frame = info[3] - 1;
				a.inactive = true;
			} else {
				// playAction clears animationEnded, so the flag is set after it and stays true
				// into the next action.
				playAction(a, info[5], a.flags, true);
			}
			a.animationEnded = true;
		}
	}

	/** Starts action number n; without restart an action already playing goes on. */
	void playAction(Actor a, int n, int flags, boolean restart) {
		a.flags = flags;
		// The same row already playing is not restarted, but flags are updated before this check
		// either way.
		if (!restart && a.actionInfo == a.actions[n]) {
			return;
		}
		a.actionInfo = a.actions[n];
		a.frame = a.frameTick = 0;
		a.moveState = a.actionInfo[6];
		a.hitDone = a.animationEnded = a.inactive = false;
	}

	/** Starts the action whose code is code. */
	void setAction(Actor a, int code) {
		for (int i = 0; i < a.actions.length; i++) {
			if (a.actions[i][0] == code) {
				// With no restart, a held key does not set the action back to frame 0 on every
				// frame.
				playAction(a, i, a.flags, false);
				return;
			}
		}
	}

	/** Draws a's current frame at (x, y), mirrored or not. */
	void drawActor(Graphics g, Actor a, int x, int y, boolean unused, boolean mirrored, boolean unused2) {
		if (a.inactive) {
			return;
		}
		x += a.offsetX;
		// The cell is the first cell plus frame. Mirrored, drawX counts from the other side: x
		// 100, drawX 10, width 50 draws at 110 plainly and at 40 mirrored.
		drawFrame(a.actionInfo[2] + a.frame, loadImage(a.image), mirrored ? x - a.drawX - a.cellWidth : x + a.drawX,
				y + a.drawY, mirrored ? 1 : 0, g, a.cellWidth, a.cellHeight);
	}

	/** Orders index by key, ascending. */
	static void sortByDepth(int[] keys, int[] index) {
		// An insertion sort: equal keys keep their order, and the caller's keys end up sorted too.
		for (int i = 1; i < keys.length; i++) {
			for (int j = i; j > 0 && keys[j - 1] > keys[j]; j--) {
				int k = keys[j];
				keys[j] = keys[j - 1];
				keys[j - 1] = k;
				k = index[j];
				index[j] = index[j - 1];
				index[j - 1] = k;
			}
		}
	}

	// ======== scripts ========

	void defineVariable(String name, String value) {
		variables.put(name, value);
	}

	void setVariable(String name, String value) {
		variables.put(name, value);
	}

	/** The key of the script of that name. */
	String findScript(String name) {
		return "/script/" + name + ".txt";
	}

	/** Reads a script: one command a line, "#" a comment, ":name" a label. */
	void loadScript(String key) {
		String[] lines = split(ResourceLoader.readText(key), '\n');
		ActorList commands = new ActorList();
		labels.clear();
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			if (line.startsWith(":")) {
				// A label stores the index of the next command, because comments and labels are
				// not stored; with a duplicate label, the later one wins.
				labels.put(line.substring(1), new Integer(commands.size()));
			} else if (!line.startsWith("#")) {
				// Words are split at spaces, so a word cannot hold one.
				commands.add(split(line, ' '));
			}
		}
		script = new String[commands.size()][];
		commands.copyInto(script);
	}

	void startScript() {
		scriptLine = 0;
		waitType = -1;
		scriptState = 1;
	}

	/** Runs the script a step: when what it waits on has come, on to its next wait. */
	void updateScript() {
		if (script == null) {
			// Without a script, the state stays at waiting.
			scriptState = 5;
			return;
		}
		// Any state other than 5, such as 1 after startScript, runs at once without a trigger.
		if (scriptState == 5 && !triggered()) {
			return;
		}
		scriptState = 1;
		// Commands run until one waits or the script ends, so a goto loop with no wait in it never
		// returns.
		while (scriptState == 1 && scriptLine < script.length) {
			runCommand(script[scriptLine++]);
		}
		if (scriptState == 1) {
			// the end: waits for good
			scriptState = 5;
			waitType = -2;
		}
	}

	/**
	 * Triggers: 0 at the next step, 3 after waitCount steps, 4 when the fighter waitWho is in
	 * action code waitCount; 10 until the dialog closes; -1 at once; -2 never.
	 */
	private boolean triggered() {
		switch (waitType) {
		case -1:
		case 0:
			return true;
		case 3:
			// Counts down once a step: wait 3 5 goes on at the fifth step, and 1 or less at the
			// next one.
			return --waitCount <= 0;
		case 4:
			return value(waitWho) == waitCount || waitWho.equals("any") && (value("player") == waitCount || value("enemy") == waitCount);
		case 10:
			return !dialogActive;
		}
		// Other types, -2 among them, never go on by themselves; a menu is released by
		// handleMenuKey.
		return false;
	}

	private void waitFor(int type) {
		waitType = type;
		scriptState = 5;
	}

	/** A variable's value, a fighter's action code ("player", "enemy"), the last tutorial key or the word itself. */
	private String resolve(String word) {
		// A variable wins over "player", "enemy" and "key".
		String v = (String) variables.get(word);
		if (v != null) {
			return v;
		}
		// "enemy" needs player; before startFight both words resolve to themselves, and value
		// gives -1.
		Actor a = word.equals("player") ? player : word.equals("enemy") && player != null ? player.opponent : null;
		if (a != null) {
			return String.valueOf(a.actionInfo[0]);
		}
		return word.equals("key") ? String.valueOf(tutorialKey) : word;
	}

	private int value(String word) {
		try {
			return Integer.parseInt(resolve(word));
		} catch (NumberFormatException e) {
			// A missing variable or word counts as -1.
			return -1;
		}
	}

	/** Words from index from on, resolved and joined. */
	private String text(String[] c, int from) {
		StringBuffer sb = new StringBuffer();
		for (int i = from; i < c.length; i++) {
			// Words are joined with no space between them: "say player Hello world" shows
			// "Helloworld".
			sb.append(resolve(c[i]));
		}
		return sb.toString();
	}

	private void jump(String label) {
		// An unknown label throws.
		scriptLine = ((Integer) labels.get(label)).intValue();
	}

	private void runCommand(String[] c) {
		String op = c[0];
		if (op.equals("wait")) {
			// wait <trigger> [ticks | fighter code]
			int type = value(c[1]);
			if (type == 3) {
				waitCount = value(c[2]);
			} else if (type == 4) {
				waitWho = c[2];
				waitCount = value(c[3]);
			}
			waitFor(type);
		} else if (op.equals("goto")) {
			jump(c[1]);
		} else if (op.equals("if")) {
			// if <a> = | != | < | > <b> <label>
			int a = value(c[1]);
			int b = value(c[3]);
			String cmp = c[2];
			// Any other operator is taken as ">".
			if (cmp.equals("=") ? a == b : cmp.equals("!=") ? a != b : cmp.equals("<") ? a < b : a > b) {
				jump(c[4]);
			}
		} else if (op.equals("set")) {
			setVariable(c[1], resolve(c[2]));
		} else if (op.equals("add")) {
			// An unset variable starts from -1: "add n 1" gives 0.
			setVariable(c[1], String.valueOf(value(c[1]) + value(c[2])));
		} else if (op.equals("field")) {
			setField(c[1], value(c[2]));
		} else if (op.equals("fighters")) {
			startFight();
		} else if (op.equals("reset")) {
			resetRound();
		} else if (op.equals("spawn")) {
			// spawn <type> <x> <y> <flags> <layer> <name>
			spawnActor(value(c[1]), value(c[2]), value(c[3]), value(c[4]), value(c[5]), c[6]);
		} else if (op.equals("say") || op.equals("show")) {
			// say <speaker> <text>: a dialog the player closes; show: one that stays
			int id = c[1].equals("player") ? playerId : c[1].equals("enemy") ? enemyId : 0;
			// Another speaker is shown as the word itself, without being resolved.
			showConfirm(id > 0 ? characterTitles[id - 1] : c[1], text(c, 2));
			if (op.equals("say")) {
				waitFor(10);
			}
		} else if (op.equals("hide")) {
			dialogActive = false;
		} else if (op.equals("msg")) {
			addMessage(text(c, 1));
		} else if (op.equals("menu")) {
			// menu <text> <label> <text> <label>: waits for the choice, then jumps to its label
			activeMenu = c;
			menuChoice = 0;
			// -2 never triggers; handleMenuKey sets waitType to -1.
			waitFor(-2);
		} else if (op.equals("music")) {
			playMusic(value(c[1]));
		} else if (op.equals("state")) {
			// The script goes on running after "state" or "end"; the change comes after the frame.
			pendingState = value(c[1]);
		} else if (op.equals("end")) {
			leaveFight(value(c[1]));
		} else if (op.equals("save")) {
			saveSettings();
		} else if (op.equals("teach")) {
			// teach <image> <text>: the tutorial's step
			tutorialImage = value(c[1]);
			tutorialText = text(c, 2);
		} else if (op.equals("endteach")) {
			endTutorial();
		}
	}

	/** The fields a script sets. */
	private void setField(String name, int v) {
		if (name.equals("timerRunning")) {
			timerRunning = v != 0;
		} else if (name.equals("showBanner")) {
			showBanner = v != 0;
		} else if (name.equals("battlePhase")) {
			battlePhase = v;
		} else if (name.equals("keysLocked")) {
			keysLocked = v != 0;
		} else if (name.equals("demoStage")) {
			demoStage = v;
		} else if (name.equals("storyStage")) {
			storyStage = v;
		} else if (name.equals("returnState")) {
			returnState = v;
		}
	}

	// ======== dialog, messages and menus ========

	void showConfirm(String title, String text) {
		dialogTitle = title;
		dialogText = text;
		dialogPage = 0;
		dialogActive = true;
	}

	/** The dialog box, or the script's menu, on the lower part of the screen; n moves it up. */
	void drawDialog(Graphics g, int n) {
		int y = 200 - n;
		if (activeMenu != null) {
			boxAt(g, y);
			// c[0] is "menu", texts are at the odd indices.
			for (int i = 0; i * 2 + 1 < activeMenu.length; i++) {
				g.setColor(i == menuChoice ? 0xffff00 : 0xffffff);
				drawText(g, activeMenu[i * 2 + 1], 120, y + 8 + i * textLineHeight, Graphics.TOP | Graphics.HCENTER);
			}
			return;
		}
		if (!dialogActive || dialogText == null) {
			return;
		}
		boxAt(g, y);
		g.setFont(font);
		g.setColor(0xffff00);
		drawText(g, dialogTitle, 8, y + 4, 0);
		g.setColor(0xffffff);
		ActorList lines = wrapText(dialogText, font, 220, '\n');
		// The title takes the first line and three text lines follow, which fills boxAt's four
		// lines.
		for (int i = dialogPage; i < lines.size() && i < dialogPage + 3; i++) {
			drawText(g, (String) lines.get(i), 8, y + 4 + (i - dialogPage + 1) * textLineHeight, 0);
		}
	}

	private void boxAt(Graphics g, int y) {
		g.setColor(0x000040);
		g.fillRect(2, y, 236, textLineHeight * 4 + 8);
		g.setColor(0xffffff);
		g.drawRect(2, y, 235, textLineHeight * 4 + 8);
	}

	/** Select or a soft key turns the dialog's page, and closes it after the last. */
	void handleDialogKey(int k) {
		k = alias(k);
		if (k == 5 || k == 6 || k == 7) {
			dialogPage += 3;
			// The same wrap width as drawDialog, so pages match what was shown.
			if (dialogPage >= wrapText(dialogText, font, 220, '\n').size()) {
				dialogActive = false;
			}
		}
	}

	/** Up and down move the choice; select or the left soft key takes it. */
	void handleMenuKey(int k) {
		k = alias(k);
		int count = (activeMenu.length - 1) / 2;
		if (k == 1 || k == 2) {
			// Adding count - 1 steps back without going negative: with 3 choices, 0 goes to 2. A
			// menu needs at least one text and label pair.
			menuChoice = (menuChoice + (k == 1 ? count - 1 : 1)) % count;
		} else if (k == 5 || k == 6) {
			// Labels sit at the even indices after the texts, so choice 1 jumps to activeMenu[4].
			// waitType -1 lets the next step run.
			jump(activeMenu[menuChoice * 2 + 2]);
			activeMenu = null;
			waitType = -1;
		}
	}

	void addMessage(String text) {
		int slot = 0;
		// The slot with the least time left takes the new text: a free slot first, otherwise the
		// oldest; on a tie, the lowest index.
		for (int i = 1; i < messageTime.length; i++) {
			if (messageTime[i] < messageTime[slot]) {
				slot = i;
			}
		}
		messageText[slot] = text;
		messageTime[slot] = 45;
	}

	/** Short texts such as combo counts, each for 45 frames. */
	void drawMessages(Graphics g) {
		g.setFont(font);
		g.setColor(0xffff00);
		for (int i = 0; i < messageTime.length; i++) {
			if (messageTime[i] > 0) {
				// Time passes only in frames that call drawMessages.
				messageTime[i]--;
				drawText(g, messageText[i], 120, 60 + i * textLineHeight, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	// ======== purchases ========

	private MenuItem itemOf(int s) {
		switch (s) {
		case 30:
			return startItem;
		case 31:
			return storyItem;
		case 32:
			return characterItem;
		case 33:
			return noEnemyItem;
		case 34:
			return angerItem;
		}
		// Any other state gets gisItem.
		return gisItem;
	}

	/** The item of states 30 to 35 with yes and no, over the current screen. */
	private void drawItem(Graphics g) {
		MenuItem item = itemOf(state);
		g.setFont(font);
		g.setColor(0x052f5f);
		g.fillRect(0, 60, 240, 200);
		g.setColor(0xffffff);
		g.drawRect(0, 60, 239, 199);
		ActorList lines = wrapText(item.text, font, 230, '\n');
		for (int i = 0; i < lines.size(); i++) {
			drawText(g, (String) lines.get(i), 5, 70 + i * textLineHeight, 0);
		}
		// Mask 12 is bits 2 and 3: yes on the left, no on the right.
		drawSoftKeys(g, 12, getSprite(1), 320);
		if (isSelectKey(pressedKey) || isLeftSoftKey(pressedKey) || leftSoftTouched()) {
			buy(item);
		} else if (isBackKey(pressedKey) || rightSoftTouched()) {
			// the character stays locked
			showLockedHint = state == 32 || state == 35;
			backFromItem();
		}
	}

	/** Paid: activates and applies the item. Unpaid: state 36. */
	private void buy(MenuItem item) {
		if (!item.buy()) {
			leaveFight(36);
			return;
		}
		switch (item.state) {
		case 30:
			leaveFight(22);
			// 30 and 31 leave the fight at once and skip backFromItem.
			return;
		case 31:
			leaveFight(25);
			return;
		case 32:
			unlock(pendingCharacter);
			break;
		case 33:
			invincibleActive = true;
			break;
		case 34:
			player.anger = 100;
			break;
		case 35:
			unlock(7);
			break;
		}
		backFromItem();
	}

	/** Back to returnState: the fight's pause or opponent select as it was, any other state entered anew. */
	private void backFromItem() {
		// 9 and 24 only set the state, so enterState does not run again and the fight stays as it
		// was.
		if (returnState == 9 || returnState == 24) {
			setState(returnState);
		} else {
			leaveFight(returnState);
		}
	}

	/** Unlocks the character at menu index i and tells the scripts. */
	private void unlock(int i) {
		String[] flags = { "Athean", "Kim", "Leona", "Ryo", "Iori", "Gis" };
		switch (i) {
		case 2:
			atheanUnlocked = true;
			break;
		case 3:
			kimUnlocked = true;
			break;
		case 4:
			leonaUnlocked = true;
			break;
		case 5:
			ryoUnlocked = true;
			break;
		case 6:
			ioriUnlocked = true;
			break;
		case 7:
			gisUnlocked = true;
			break;
		}
		// i must be 2 to 7; 7 sets "isGis".
		setVariable("is" + flags[i - 2], "1");
		saveSettings();
	}

	// ======== fight ========

	/** Puts the two fighters on the stage, player first, for a new fight. */
	private void startFight() {
		// The player is added first, so the fighters are always at list indices 0 and 1;
		// updateEffects relies on this and never removes them.
		actors.clear();
		setFighters(playerName, enemyName);
		invincibleActive = false;
		clearFightFlags();
		player = spawnActor(0, 0, 230, 0, 1, "FIGHTER");
		player.opponent = spawnActor(1, 0, 230, 1, 1, "FIGHTER");
		player.opponent.opponent = player;
		resetRound();
	}

	/** No lock, clock, banner, flash, dialog, menu or result. */
	private void clearFightFlags() {
		keysLocked = timerRunning = showBanner = superFlash = freezeActors = dialogActive = false;
		activeMenu = null;
		battlePhase = 0;
	}

	/** Full health, both standing at their places, the clock at 99. */
	private void resetRound() {
		Actor[] f = { player, player.opponent };
		for (int i = 0; i < 2; i++) {
			// With stageWidth 480 the fighters start at 180 and 300.
			f[i].posX = stageWidth / 2 + (i == 0 ? -60 : 60);
			f[i].posY = f[i].groundY;
			f[i].health = 100;
			f[i].stunTimer = f[i].velocityX = f[i].velocityY = 0;
			f[i].projectile = null;
			// flags equal to i: the player faces right, the opponent left.
			playAction(f[i], 0, i, true);
		}
		timeLeft = 99;
		battlePhase = 0;
	}

	/** Key codes 2, 4, 6, 8 and 5 on the keypad act as the arrows and select. */
	void handleFightKey(int k) {
		Actor p = player;
		k = alias(k);
		// Keys are ignored while stunned or in any move state above 3.
		if (p == null || p.moveState > 3 || p.stunTimer > 0) {
			return;
		}
		if (k == 3 || k == 4) {
			// towards the opponent walks, away from it guards while stepping back
			heldCount++;
			// Facing right, key 4 walks (action 1) and key 3 guards (action 3); facing left, the
			// two swap.
			setAction(p, (k == 4) == (p.direction() > 0) ? 1 : 3);
		} else if (k == 1) {
			setAction(p, 256);
			p.velocityY = -14;
			p.velocityX = leftHeld ? -4 : rightHeld ? 4 : 0;
		} else if (k == 2) {
			heldCount++;
			setAction(p, 2);
		} else if (k == 49) {
			// There is one projectile at a time. It is not put in the list; updateEffects animates
			// it.
			if (isSpecialSequence(p) && (p.projectile == null || p.projectile.inactive)) {
				setAction(p, 1024);
				p.projectile = newActor(5, p.posX + p.direction() * 30, p.posY - 30, p.flags, 1, "BALL");
				p.projectile.velocityX = p.direction() * 8;
			} else {
				setAction(p, 512);
			}
		} else if (k == 51) {
			setAction(p, 513);
		} else if (k == 48 && p.anger >= 100) {
			// the super: the screen flashes, then FightScreen knocks the opponent down
			setAction(p, 1280);
			// With hurt false the opponent gets no stun action here, only the damage.
			damage(p, p.opponent, 30, false);
			p.anger = 0;
			superFlash = freezeActors = true;
			p.frameCounter = 0;
			p.superEffect = newActor(7, 0, 0, 0, 0, "SUPER");
			p.layer = 2;
		}
	}

	/** Keeps the last three keys and their ticks, for the special. */
	void recordKey(int k) {
		for (int i = 0; i < 2; i++) {
			// The oldest key drops out; the newest, aliased, goes to index 2.
			keyHistory[i] = keyHistory[i + 1];
			keyTicks[i] = keyTicks[i + 1];
		}
		keyHistory[2] = alias(k);
		keyTicks[2] = tick;
	}

	/** Down, forward, then the small attack within 30 ticks. */
	private boolean isSpecialSequence(Actor p) {
		// The 30 ticks count from the down press to the moment of this check.
		return keyHistory[0] == 2 && keyHistory[1] == (p.direction() > 0 ? 4 : 3) && keyHistory[2] == 49
				&& tick - keyTicks[0] <= 30;
	}

	/** Movement, jumps and gravity, facing, stage bounds, time out and the computer's fighter. */
	void updateActors() {
		// States above 29 are the purchase items, which hold the fight still.
		if (player == null || freezeActors || state > 29) {
			return;
		}
		// With equal health the player loses. ko stops the clock, so this happens once.
		if (timerRunning && timeLeft <= 0) {
			// time out: the lower health loses
			ko(player.health > player.opponent.health ? player.opponent : player);
		}
		if (timerRunning) {
			updateComputer(player.opponent);
		}
		if (angerItem.isActivated()) {
			player.anger = 100;
		}
		// Walking or guarding stops as soon as neither side is held.
		if ((player.moveState == 1 || player.moveState == 3) && !leftHeld && !rightHeld) {
			setAction(player, 0);
		}
		Actor[] f = { player, player.opponent };
		for (int i = 0; i < 2; i++) {
			Actor a = f[i];
			if (a.moveState == 1) {
				a.posX += a.direction() * 4;
			} else if (a.moveState == 3) {
				a.posX -= a.direction() * 2;
			} else if (a.moveState == 4) {
				a.posX += a.velocityX;
				a.posY += a.velocityY;
				// Gravity is 1 a frame: a jump at -14 rises 105 px over 14 frames and is back on
				// the ground after 29.
				a.velocityY++;
				if (a.posY >= a.groundY) {
					a.posY = a.groundY;
					a.velocityX = 0;
					setAction(a, 259);
				}
			}
			if (a.moveState != 4 && a.posY < a.groundY) {
				// hit in the air: falls
				a.posY = Math.min(a.groundY, a.posY + 6);
			}
			if (a.moveState <= 3) {
				// Only in move states 0 to 3 does a fighter turn to face the opponent.
				a.flags = a.opponent.posX < a.posX ? 1 : 0;
			}
			// Clamped to 30..450 on the 480 stage.
			a.posX = Math.max(offscreenMargin, Math.min(stageWidth - offscreenMargin, a.posX));
		}
		// fighters on the ground do not pass through each other
		int gap = player.opponent.posX - player.posX;
		if (Math.abs(gap) < player.width && player.moveState != 4 && player.opponent.moveState != 4) {
			// Each fighter moves half the overlap plus 1: width 40 and gap 30 push 6 each, leaving
			// 42. This runs after the clamp, so for one frame a fighter can end up past the
			// margin.
			int push = (gap >= 0 ? 1 : -1) * ((player.width - Math.abs(gap)) / 2 + 1);
			player.posX -= push;
			player.opponent.posX += push;
		}
		roundFrames++;
	}

	/** The computer's fighter: approaches, attacks, guards and jumps by chance. */
	private void updateComputer(Actor c) {
		// The computer decides once every 8 ticks.
		if (c.moveState > 3 || c.stunTimer > 0 || tick % 8 != 0) {
			return;
		}
		int distance = Math.abs(c.posX - player.posX);
		int r = randomInt(0, 0, 10);
		if (player.moveState == 5 && distance < 80 && r < 5) {
			setAction(c, 3);
		} else if (distance > 70) {
			setAction(c, r < 7 ? 1 : 0);
		} else {
			// r 0-3 attack 512, 4-5 attack 513, 6 jump, 7 guard, 8-9 stand.
			setAction(c, r < 4 ? 512 : r < 6 ? 513 : r < 7 ? 256 : r < 8 ? 3 : 0);
			if (c.moveState == 4) {
				// The jump speed is set only if action 256 really put the fighter in move state 4.
				c.velocityY = -14;
			}
		}
	}

	/** Attacks and projectiles against the other's body, then KO. */
	void updateCollision() {
		if (player == null || state > 29) {
			return;
		}
		Actor[] f = { player, player.opponent };
		for (int i = 0; i < 2; i++) {
			Actor a = f[i];
			Actor o = a.opponent;
			int[] info = a.actionInfo;
			// An attack hits once per action, because playAction resets hitDone. It needs frame 1
			// or later and centres within the reach in info[8].
			if (info[7] > 0 && !a.hitDone && a.frame >= 1 && Math.abs(a.posX - o.posX) <= info[8] && o.moveState < 7) {
				a.hitDone = true;
				damage(a, o, info[7], true);
			}
			Actor p = a.projectile;
			// Only a projectile in action 0 hits, and a hit switches it to action 1, so it cannot
			// hit twice. An opponent in move state 4 is not hit.
			if (p != null && !p.inactive && p.actionInfo[1] == 0 && o.moveState != 4 && o.moveState < 7
					&& Math.abs(p.posX - o.posX) <= p.actionInfo[8] + o.width / 2) {
				playAction(p, 1, p.flags, true);
				damage(a, o, p.actionInfo[7] > 0 ? p.actionInfo[7] : 10, true);
			}
		}
		// No KO is taken while the super flashes.
		for (int i = 0; i < 2 && !superFlash; i++) {
			if (f[i].health <= 0 && f[i].moveState < 7) {
				ko(f[i]);
			}
		}
	}

	/**
	 * A hit of a on o. Guarding facing the attacker takes a quarter and no stun; otherwise o is
	 * hurt and stunned and a's combo goes on, its timer reset. Anger grows on both sides.
	 */
	private void damage(Actor a, Actor o, int amount, boolean hurt) {
		// Guarding with your back to the attacker takes the full hit.
		if (o.moveState == 3 && o.direction() != a.direction()) {
			// Integer division: 30 becomes 7.
			amount /= 4;
			o.posX -= o.direction() * 6;
			o.overlay = newActor(8, 0, o.posY - 40, 0, 0, "GUARD");
		} else {
			if (hurt) {
				setAction(o, 768);
				o.stunTimer = 6;
			}
			a.comboCount++;
			a.comboTimer = 0;
			if (a == player) {
				hitCount++;
			}
			if (a.comboCount > 1) {
				addMessage(a.comboCount + "连击");
			}
		}
		// Invincibility zeroes only the damage; stun, combo and anger still apply.
		if (o == player && invincibleActive) {
			amount = 0;
		}
		o.health -= amount;
		// Anger grows on guarded hits too, and is capped at 100.
		a.anger = Math.min(100, a.anger + 10);
		o.anger = Math.min(100, o.anger + 5);
		spawnActor(6, o.posX, o.posY - 40, 0, 2, "HIT");
	}

	/** The loser in DEAD, the winner in WIN; the clock stops. */
	private void ko(Actor loser) {
		loser.health = Math.max(0, loser.health);
		loser.posY = loser.groundY;
		loser.opponent.posY = loser.opponent.groundY;
		// drawOverlay reads codes 3840 and 16 to tell the result.
		setAction(loser, 3840);
		setAction(loser.opponent, 16);
		timerRunning = false;
	}

	/** The camera follows the fighters within the stage. */
	void updateCamera() {
		if (player != null) {
			// Fighters at 180 and 300 give 120; the result is clamped to 0..240, so the screen
			// stays on the stage.
			int mid = (player.posX + player.opponent.posX) / 2 - 120;
			cameraX = Math.max(0, Math.min(stageWidth - 240, mid));
		}
	}

	/** Animates the fighters' projectiles and effects, and drops the ended ones from the list. */
	void updateEffects() {
		if (player != null) {
			Actor[] f = { player, player.opponent };
			for (int i = 0; i < 2; i++) {
				animate(f[i].projectile);
				animate(f[i].superEffect);
				animate(f[i].overlay);
			}
		}
		// The loop stops above index 1 so the fighters stay. It runs from the end so a removal
		// does not skip the next actor.
		for (int i = actors.size() - 1; i > 1; i--) {
			Actor a = getActor(i);
			if (a.inactive && (isLimitedType(a.type) || a.type == 9 || a.type == 10)) {
				actors.remove(i);
			}
		}
	}

	/** The stage, wider than the screen, and its floor. */
	void drawBackground(Graphics g) {
		fillScreen(g, 0x203050);
		g.drawImage(getSprite(50), -cameraX, 0, Graphics.TOP | Graphics.LEFT);
		g.setColor(0x504030);
		// The floor starts 48 px below the ground line at 230.
		g.fillRect(0, 230 + 48 - cameraY, 240, 320);
	}

	/** Health bars with the heads in sprites 4 and 5, and the clock. */
	void drawBars(Graphics g) {
		if (player == null) {
			return;
		}
		drawImage(g, getSprite(4), 2, 2, 0, 0);
		drawImage(g, getSprite(5), 238, 2, 1, Graphics.TOP | Graphics.RIGHT);
		bar(g, 38, 8, 70, player.health, 0xffcc00, false);
		bar(g, 132, 8, 70, player.opponent.health, 0xffcc00, true);
		g.setFont(font);
		g.setColor(0xffffff);
		drawText(g, String.valueOf(timeLeft), 120, 4, Graphics.TOP | Graphics.HCENTER);
	}

	/** The anger gauges under the health bars. */
	void drawGauges(Graphics g) {
		if (player != null) {
			bar(g, 38, 22, 70, player.anger, player.anger >= 100 ? 0xff0000 : 0x3080ff, false);
			bar(g, 132, 22, 70, player.opponent.anger, 0x3080ff, true);
		}
	}

	/** A bar of width w filled to value of 100, from the right when fromRight. */
	private void bar(Graphics g, int x, int y, int w, int value, int colour, boolean fromRight) {
		// 50 of 70 fills 35.
		int fill = w * Math.max(0, value) / 100;
		g.setColor(0x400000);
		g.fillRect(x, y, w, 8);
		g.setColor(colour);
		g.fillRect(fromRight ? x + w - fill : x, y, fill, 8);
		g.setColor(0xffffff);
		g.drawRect(x, y, w, 8);
	}

	/** KO or time out over the fight; battle phase 5 is the result. */
	void drawOverlay(Graphics g) {
		if (player == null) {
			return;
		}
		g.setFont(font);
		// The result is read from the player's action code 16.
		boolean won = player.actionInfo[0] == 16;
		if (battlePhase == 5) {
			fillScreen(g, 0);
			g.setColor(0xffffff);
			drawText(g, won ? "胜利" : "失败", 120, 160, Graphics.HCENTER | Graphics.VCENTER);
		} else if (won || player.actionInfo[0] == 3840) {
			g.setColor(0xff0000);
			// timeLeft at or below 0 tells a time out from a KO.
			drawText(g, timeLeft <= 0 ? "时间到" : "击倒", 120, 120, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	// ======== tutorial ========

	/** The step's picture, its key pressed and let go, and its line of text. */
	void drawTutorial(Graphics g) {
		if (tutorialText == null) {
			return;
		}
		g.drawImage(tutorialImages[0], 120, 40, Graphics.TOP | Graphics.HCENTER);
		int i = tutorialImage;
		// From image 6 on, the picture alternates with the next one every 8 frames; images 1 and 2
		// alternate as the key goes down and up.
		if (i >= 6 && animFrame / 8 % 2 == 1) {
			i++;
		}
		g.drawImage(tutorialImages[i], 120, 60, Graphics.TOP | Graphics.HCENTER);
		g.drawImage(tutorialImages[1 + animFrame / 8 % 2], 160, 90, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xffffff);
		drawText(g, tutorialText, 120, 140, Graphics.TOP | Graphics.HCENTER);
	}

	/** The fighter does what the key says; the teach script waits for it. */
	void handleTutorialKey(int k) {
		if (k != 0) {
			tutorialKey = alias(k);
			handleFightKey(k);
		}
	}

	/** Goes on as declining the tutorial does. */
	private void endTutorial() {
		tutorialText = null;
		tutorialImages = null;
		// Without the full version, the demo fight runs once, while demoStage is 0.
		if (!fullVersion && demoStage == 0 && demoEnabled) {
			gameMode = 3;
			setFighters("ryo", "terry");
			leaveFight(3);
		} else {
			leaveFight(fullVersion || startItem.isActivated() ? 22 : 23);
		}
	}
}
