/*
 * Runs the whole game on one full-screen canvas. A thread started by showNotify calls tick and
 * repaints about every 40 ms; tick moves the World only while playing. paint draws the world or a
 * plain background, then the menu rows, an open dialog and the three-label soft-key bar. Key and
 * pointer events are reduced to soft keys 1 to 3 or keypad directions: with a dialog open they go
 * only to its CommandHandler, otherwise onScreenKey acts on the current state. Level unlocks and
 * high scores persist in the LUMALEVELS record store, read in the constructor and rewritten by
 * showResults and confirmAction.
 */
package luma;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * The game's one screen. States: 20 main menu, 40 level list, 30 playing, 31 paused (World draws
 * its PAUSE box), 10 in-game menu (the world is drawn but not updated), 35 achievements list
 * (opened from the in-game menu). A dialog opens over any state; the soft keys then go to its
 * handler.
 */
public final class LumaCanvas extends Canvas implements Runnable
{
	static final int STATE_INGAME_MENU = 10;
	static final int STATE_MAIN_MENU = 20;
	/**
	 * The only state in which tick updates the world and direction keys steer the aim.
	 */
	static final int STATE_PLAYING = 30;
	static final int STATE_PAUSED = 31;
	static final int STATE_ACHIEVEMENTS = 35;
	static final int STATE_LEVELS = 40;

	private static final String LEVEL_STORE = "LUMALEVELS";
	/**
	 * Target frame length for run; a frame that takes longer still sleeps 5 ms.
	 */
	private static final int FRAME_MILLIS = 40;
	/**
	 * Per-frame aim turn from a held 4 or 6. POWER_STEP is the per-frame power change from a held
	 * 2 or 8; a pointer drag adds a quarter of it per pixel.
	 */
	private static final int ANGLE_STEP = 2;
	private static final int POWER_STEP = 140;

	/** Walker sprites (indices 2 to 9) are placed by these offsets from their actor. */
	static int[][] spriteOffsets = {
		{0, 0}, {0, 0}, {-12, -28}, {-12, -28}, {-12, -28}, {-12, -28}, {-12, -28}, {-12, -28},
		{-12, -28}, {-12, -28},
	};
	static int[][] hitOffsets = {{4, 4}, {8, 4}, {12, 4}, {4, 12}, {8, 12}, {12, 12}, {4, 20}};
	static int[][] sparkOffsets = {{2, 2}, {14, 2}, {8, 16}};
	static int[] turretOffsetX = new int[10];
	static int[][] shotFrames = {{0, 1}, {0, 1, 2, 4, 5}, {0, 1, 2, 3, 1}};
	static int[][] fireFrames = {{0, 1, 2}, {3, 4, 5}};
	static int[] restFrames0 = {0};
	static int[] restFrames1 = {0};
	static int[] hitFrames0 = {0, 1};
	static int[] hitFrames1 = {0, 1};
	/** Frame sequences by frame kind (0 to 5) and bullet mode (0 to 2). */
	static int[][][] bulletFrames = new int[6][][];
	/** The tile of each frame kind. */
	static int[] keyTiles = {9, 11, 12, 13, 14, 18};
	static int boxWidth = 120;
	static int boxHeight = 40;

	/** Tiles drawn turned, and the tiles with more than one frame as {index, frames}. */
	private static final int[] ROTATED_TILES = {4, 10, 16, 24, 32, 33, 46, 55, 56, 57, 58, 64,
		65, 66, 67, 68, 69};
	/**
	 * The constructor scans every pair and a tile missing from the list gets one frame; for
	 * example, tile 38 is cut into 6 frames.
	 */
	private static final int[][] TILE_FRAMES = {{2, 2}, {7, 3}, {38, 6}, {63, 3}, {70, 3},
		{9, 2}, {11, 2}, {12, 2}, {13, 2}, {14, 2}, {18, 2}};
	/**
	 * Frame sizes of sprites 0 and 1; sprites 2 to 9 are cut into 24 by 36 frames.
	 */
	private static final int[][] SPRITE_SIZES = {{30, 30}, {20, 30}};

	/**
	 * Static, so each new LumaCanvas rebuilds this list for every holder and re-reads the store
	 * into it.
	 */
	static Level[] levels;
	/**
	 * Length of levels, highScores and the level menu; the stored record count depends on it.
	 */
	static int levelCount = 5;
	/**
	 * True whenever level 2 (index 1) is open; it is recomputed on load, after a win and on reset.
	 */
	static boolean hintsOff;
	private static final Random random = new Random();

	/**
	 * Each of the six kinds gets its own new arrays with equal contents, so changing one kind's
	 * sequence leaves the others alone.
	 */
	static
	{
		for (int k = 0; k < bulletFrames.length; k++)
		{
			bulletFrames[k] = new int[][] {{0}, {0, 1}, {1, 0}};
		}
	}

	final BaseApp midlet;
	final Sound sound;
	/**
	 * Indexed by the number in /t<i>.png; an entry stays null when its image fails to load.
	 */
	final Tile[] tiles = new Tile[71];
	final Sprite[] sprites = new Sprite[10];
	final GameFont font = new GameFont();
	int viewWidth;
	int viewHeight;
	World world;
	final Achievements achievements;

	int state;
	int levelIndex;
	/**
	 * Level-list cursor, kept apart from menuIndex so it survives state changes. It is -1 until
	 * the list is first shown, when setState makes it 0.
	 */
	int selectedIndex = -1;
	/**
	 * One Integer per level, in the order of levels; prepareNext compares against index levelIndex
	 * and recordScore writes it.
	 */
	Vector highScores = new Vector();
	/**
	 * Set by prepareNext: whether the round's score beat the stored high score.
	 */
	boolean won;
	boolean campaignOver;
	int milestoneCount;
	/**
	 * True while a level is running. Back from the level list then returns to the in-game menu,
	 * and the level dialog offers a Menu key.
	 */
	boolean returnToGame;
	/**
	 * Set by dialogs, pauseApp and hiding; closeDialog sets it back to whether the canvas is
	 * hidden.
	 */
	boolean paused;
	private boolean hidden;

	/**
	 * While set, soft keys go to dialogHandler, tick leaves the world still, and paint shows the
	 * labels as given instead of translating them.
	 */
	boolean dialogOpen;
	String leftLabel = "";
	String centerLabel = "";
	String rightLabel = "";
	private String dialogTitle;
	private String dialogText;
	private CommandHandler dialogHandler;

	/**
	 * Counters cleared by confirmAction; progressCount rises once for each prepareNext call.
	 */
	int progressCount;
	int splitCount;
	int sparkSpawns;
	int fireBonusCount;

	/**
	 * Last pointer position; pointerDragged turns the y change since the previous event into aim
	 * or power.
	 */
	int pointerX;
	private int pointerY;
	/**
	 * 0 pan, 1 cannon, 2 power, and -1 for a press on the soft-key bar, which blocks dragging and
	 * launching until the next press.
	 */
	private int dragMode;
	/**
	 * A normalised keypad code held while playing and applied each tick; cleared on release, on
	 * hide and when a game stops.
	 */
	private int heldKey;
	private int menuIndex;
	private boolean running;
	/**
	 * The store opened by openRecord, one at a time; closeRecord sets it back to null.
	 */
	private RecordStore record;

	/**
	 * Loads up to 71 tiles and 10 sprites, rebuilds the static level list with only the first
	 * level open, then lets the store overwrite that before the main menu shows.
	 */
	public LumaCanvas(BaseApp midlet)
	{
		this.midlet = midlet;
		setFullScreenMode(true);
		viewWidth = getWidth();
		viewHeight = getHeight();
		sound = new Sound();
		for (int i = 0; i < tiles.length; i++)
		{
			Image image = loadImage("/t" + i + ".png");
			// A missing tile image leaves tiles[i] null rather than failing the constructor.
			if (image != null)
			{
				int frames = 1;
				for (int f = 0; f < TILE_FRAMES.length; f++)
				{
					if (TILE_FRAMES[f][0] == i)
					{
						frames = TILE_FRAMES[f][1];
					}
				}
				tiles[i] = new Tile(image, frames);
				// A tile listed in ROTATED_TILES is replaced by a RotationRenderer over the same
				// image and frame count.
				for (int r = 0; r < ROTATED_TILES.length; r++)
				{
					if (ROTATED_TILES[r] == i)
					{
						tiles[i] = new RotationRenderer(image, frames);
					}
				}
			}
		}
		for (int i = 0; i < sprites.length; i++)
		{
			Image image = loadImage("/s" + i + ".png");
			int[] size = i < SPRITE_SIZES.length ? SPRITE_SIZES[i] : new int[] {24, 36};
			// Sprite requires the image width and height to be multiples of the frame size.
			sprites[i] = new Sprite(image, size[0], size[1]);
		}
		sprites[0].setFrameSequence(restFrames0);
		sprites[1].setFrameSequence(restFrames1);
		// Every level but the first starts locked and every high score starts at 0; loadLevels may
		// then replace both.
		levels = new Level[levelCount];
		for (int i = 0; i < levelCount; i++)
		{
			levels[i] = new Level(i + 1, i > 0);
			highScores.addElement(new Integer(0));
		}
		loadLevels();
		// Created after loadLevels and before showMenu; the 10 matches the achievements list that
		// menuItems builds.
		achievements = new Achievements(this, 10);
		showMenu();
	}

	/**
	 * Returns null when createImage throws IOException, as for a missing resource.
	 */
	private static Image loadImage(String name)
	{
		try
		{
			return Image.createImage(name);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	static int readInt(DataInputStream stream) throws IOException
	{
		return stream.readInt();
	}

	static float readFloat(DataInputStream stream) throws IOException
	{
		return stream.readFloat();
	}

	/**
	 * A random number from a to b, both included, given in either order.
	 */
	static int randomInt(int a, int b)
	{
		// Example: randomInt(5, 2) takes low 2 and nextInt(4), giving 2 to 5.
		int low = Math.min(a, b);
		return low + random.nextInt(Math.abs(b - a) + 1);
	}

	// ---- levels and results

	static void startLevel(LumaCanvas c, int id)
	{
		// The index is looked up by id; when no level has that id, levelIndex keeps its old value.
		for (int i = 0; i < levelCount; i++)
		{
			if (levels[i].id == id)
			{
				c.levelIndex = i;
			}
		}
		c.selectedIndex = c.levelIndex;
		// Example: index 1 gives player type 1 and a bonus round, and index 3 gives type 0 and
		// also a bonus round.
		World.playerType = c.levelIndex % 3;
		World.bonusRound = (c.levelIndex & 1) == 1;
		World.resetDragFlags();
		c.campaignOver = false;
		// The viewport is set right after construction, so the world's camera limits depend on the
		// screen size.
		c.world = new World(c, "level" + id + ".dat", 0, 0, 0xFF88BBEE, 0xFFCC3333, 0xFFAA9955);
		c.world.setViewport(c.viewWidth, c.viewHeight);
		c.returnToGame = true;
		c.setState(STATE_PLAYING);
	}

	/**
	 * Drops the world, forgets any held key and reports achievements. It is used by leaveGame and
	 * before the next level starts.
	 */
	static void stopCurrent(LumaCanvas c)
	{
		c.world = null;
		c.returnToGame = false;
		c.heldKey = 0;
		c.achievements.reportAll();
	}

	static void leaveGame(LumaCanvas c)
	{
		stopCurrent(c);
	}

	/**
	 * After a won round: the next level opens, and won tells whether the score beats the level's
	 * high score.
	 */
	final void prepareNext()
	{
		// The last level has no next one to open.
		if (levelIndex + 1 < levelCount)
		{
			levels[levelIndex + 1].locked = false;
		}
		// Winning level 1 opens level 2, which turns hints off.
		hintsOff = !levels[1].locked;
		// The comparison is strict, so a score equal to the high score does not set won.
		// recordScore must come after this, or the score would be compared with itself.
		won = world.score > ((Integer) highScores.elementAt(levelIndex)).intValue();
		progressCount++;
	}

	/**
	 * Writes the score over the high score whatever its size; only memory changes until saveLevels
	 * runs in showResults.
	 */
	final void recordScore()
	{
		highScores.setElementAt(new Integer(world.score), levelIndex);
	}

	final void showResults()
	{
		saveLevels();
		achievements.reportAll();
	}

	/**
	 * stopCurrent runs first so achievements are reported and the old world is dropped before the
	 * next level's world is built.
	 */
	final void onRoundEnd()
	{
		stopCurrent(this);
		startLevel(this, levels[levelIndex + 1].id);
	}

	/**
	 * Confirmed reset: levels locked again, high scores, counters and achievements cleared.
	 */
	static void confirmAction(LumaCanvas c)
	{
		// Puts back the constructor's initial state: only the first level open and every score 0.
		for (int i = 0; i < levelCount; i++)
		{
			levels[i].locked = i > 0;
			c.highScores.setElementAt(new Integer(0), i);
		}
		hintsOff = false;
		c.progressCount = 0;
		c.splitCount = 0;
		c.sparkSpawns = 0;
		c.fireBonusCount = 0;
		c.achievements.resetState();
		// Both stores are rewritten at once, so the next launch reads the reset state.
		c.achievements.saveProgress();
		c.saveLevels();
	}

	/** The level store holds the number of open levels, then each level's high score. */
	private void loadLevels()
	{
		openRecord(LEVEL_STORE);
		Vector lines = readRecordLines();
		closeRecord();
		// Only a store with at least levelCount + 1 records is used; a new or short store leaves
		// the defaults. Example: for 5 levels, 6 records starting with "2" open indices 0 and 1.
		if (lines.size() > levelCount)
		{
			int open = Integer.parseInt((String) lines.elementAt(0));
			for (int i = 0; i < levelCount; i++)
			{
				levels[i].locked = i >= open;
				highScores.setElementAt(Integer.valueOf((String) lines.elementAt(i + 1)), i);
			}
		}
		hintsOff = !levels[1].locked;
	}

	private void saveLevels()
	{
		// Counts open levels from the start and stops at the first locked one, so an open level
		// after a locked one is saved as locked.
		int open = 0;
		while (open < levelCount && !levels[open].locked)
		{
			open++;
		}
		// The store is deleted and recreated, so the new records get ids 1 onward, in the order
		// readRecordLines reads them.
		deleteRecord(LEVEL_STORE);
		openRecord(LEVEL_STORE);
		writeRecordLine(String.valueOf(open));
		for (int i = 0; i < levelCount; i++)
		{
			writeRecordLine(highScores.elementAt(i).toString());
		}
		closeRecord();
	}

	// ---- record store, one line a record

	final void openRecord(String name)
	{
		try
		{
			record = RecordStore.openRecordStore(name, true);
		}
		catch (Exception e)
		{
			// With record null, the read, write and close calls fail inside their own catch and do
			// nothing.
			record = null;
		}
	}

	final Vector readRecordLines()
	{
		Vector lines = new Vector();
		try
		{
			// Ids 1 to getNumRecords match the records because saveLevels always writes into a
			// freshly created store. A failure ends the loop and returns the lines read so far.
			for (int id = 1; id <= record.getNumRecords(); id++)
			{
				lines.addElement(new String(record.getRecord(id), "UTF-8"));
			}
		}
		catch (Exception e)
		{
		}
		return lines;
	}

	final void writeRecordLine(String line)
	{
		try
		{
			byte[] bytes = line.getBytes("UTF-8");
			// Each line becomes one record; a failed write is dropped without notice.
			record.addRecord(bytes, 0, bytes.length);
		}
		catch (Exception e)
		{
		}
	}

	final void closeRecord()
	{
		try
		{
			record.closeRecordStore();
		}
		catch (Exception e)
		{
		}
		record = null;
	}

	/**
	 * Fails silently, for example when the store does not exist yet.
	 */
	static void deleteRecord(String name)
	{
		try
		{
			RecordStore.deleteRecordStore(name);
		}
		catch (Exception e)
		{
		}
	}

	// ---- screens and dialogs

	final void setState(int state)
	{
		// Every state change puts menuIndex back on the first row. The level cursor is kept, so
		// the list reopens on the last chosen level.
		this.state = state;
		menuIndex = 0;
		if (state == STATE_LEVELS && selectedIndex < 0)
		{
			selectedIndex = 0;
		}
	}

	final void showMenu()
	{
		setState(STATE_MAIN_MENU);
	}

	/**
	 * Opening a dialog pauses the game: tick stops updating the world and soft keys go to handler
	 * until closeDialog.
	 */
	final void showDialog(String title, String text, int x, int y, int unused, String left,
		String centre, String right, int flags, int returnState, CommandHandler handler)
	{
		dialogTitle = title;
		dialogText = text;
		leftLabel = left;
		centerLabel = centre;
		rightLabel = right;
		dialogHandler = handler;
		dialogOpen = true;
		paused = true;
	}

	/**
	 * Closing a dialog while the canvas is hidden keeps it paused.
	 */
	final void closeDialog()
	{
		dialogOpen = false;
		dialogHandler = null;
		leftLabel = "";
		centerLabel = "";
		rightLabel = "";
		paused = hidden;
	}

	/** A yes/no dialog; in the pause screen the leave dialog has only its centre key. */
	private void ask(int id, String titleKey, String textKey, boolean menuKeys)
	{
		// With menuKeys a MenuKeyHandler is used; otherwise a MenuCommandHandler receives the id.
		CommandHandler handler = menuKeys ? (CommandHandler) new MenuKeyHandler(this)
			: new MenuCommandHandler(this, this, id);
		String yes = Strings.get("LUMA_DIALOGUE_YES");
		// Example: from the pause screen's centre key, yes sits on the centre key and the left is
		// blank. Elsewhere left is yes and centre is no, and the right key is always blank.
		boolean centreOnly = menuKeys && state == STATE_PAUSED;
		showDialog(Strings.get(titleKey), Strings.get(textKey), viewWidth / 2, viewHeight / 2, 0,
			centreOnly ? "" : yes, centreOnly ? yes : Strings.get("LUMA_DIALOGUE_NO"), "", -1, -1,
			handler);
	}

	/**
	 * Rows for the current state, or null while playing or paused, which paint, moveCursor and
	 * pointerPressed take to mean there is no menu.
	 */
	private String[] menuItems()
	{
		String[] keys;
		switch (state)
		{
			case STATE_MAIN_MENU:
				keys = new String[] {"LUMA_MENU_PLAY", "LUMA_MENU_MORE_GAMES", "LUMA_MENU_QUIT"};
				break;
			case STATE_INGAME_MENU:
				keys = new String[] {"LUMA_MENU_RESUME", "LUMA_MENU_RESTART", "LUMA_MENU_LEVELS",
					"LUMA_MENU_ACHIEVEMENTS", "LUMA_MENU_MAIN_MENU"};
				break;
			case STATE_LEVELS:
				// Level and achievement rows are built already translated and return early; main
				// and in-game rows are keys translated after the switch.
				keys = new String[levelCount];
				for (int i = 0; i < levelCount; i++)
				{
					// Example: an open level 2 with score 700 reads as the level text, then 2,
					// then 700; a locked level shows the locked text instead of the score.
					keys[i] = Strings.get("LUMA_MENU_LEVEL") + " " + (i + 1) + "   "
						+ (levels[i].locked ? Strings.get("LUMA_MENU_LOCKED")
						: highScores.elementAt(i).toString());
				}
				return keys;
			case STATE_ACHIEVEMENTS:
				keys = new String[10];
				for (int i = 0; i < 10; i++)
				{
					// Unlocked slots start with "* " and others with "- ".
					keys[i] = (achievements.unlocked[i] ? "* " : "- ") + Achievements.titleFor(i);
				}
				return keys;
			default:
				return null;
		}
		for (int i = 0; i < keys.length; i++)
		{
			keys[i] = Strings.get(keys[i]);
		}
		return keys;
	}

	/** Soft keys of the screen itself, left, centre and right, when no dialog is open. */
	private String[] screenLabels()
	{
		switch (state)
		{
			case STATE_MAIN_MENU:
				return new String[] {"LUMA_MENU_SELECT", "", ""};
			case STATE_LEVELS:
				return new String[] {"LUMA_MENU_SELECT", "", "LUMA_MENU_BACK"};
			case STATE_PLAYING:
				return new String[] {"LUMA_MENU_PAUSE", "", "LUMA_MENU_MENU"};
			case STATE_PAUSED:
				return new String[] {"LUMA_MENU_RESUME", "LUMA_MENU_LEVELS", "LUMA_MENU_MENU"};
			case STATE_INGAME_MENU:
				return new String[] {"LUMA_MENU_SELECT", "", "LUMA_MENU_QUIT"};
			case STATE_ACHIEVEMENTS:
				return new String[] {"LUMA_MENU_RESET", "LUMA_MENU_QUIT", "LUMA_MENU_BACK"};
			default:
				return new String[] {"", "", ""};
		}
	}

	/** A soft key (1 left, 2 centre, 3 right) pressed on a screen with no dialog open. */
	private void onScreenKey(int key)
	{
		switch (state)
		{
			case STATE_MAIN_MENU:
				// The main menu ignores the right key; left and centre both choose the highlighted
				// row.
				if (key == 3)
				{
					return;
				}
				if (menuIndex == 0)
				{
					setState(STATE_LEVELS);
				}
				else if (menuIndex == 1)
				{
					ask(31, "LUMA_MENU_MORE_GAMES", "LUMA_DIALOGUE_MORE_GAMES", false);
				}
				else
				{
					ask(23, "LUMA_MENU_QUIT", "LUMA_DIALOGUE_QUIT_GAME", false);
				}
				break;
			case STATE_LEVELS:
				if (key == 3)
				{
					setState(returnToGame ? STATE_INGAME_MENU : STATE_MAIN_MENU);
				}
				else if (!levels[selectedIndex].locked)
				{
					// The Menu centre label only appears while a level is running. Left or centre
					// on a locked level does nothing.
					showDialog(Strings.get("LUMA_MENU_LEVEL") + " " + (selectedIndex + 1),
						Strings.get("LUMA_MENU_HIGH_SCORE") + "  "
						+ highScores.elementAt(selectedIndex).toString(), viewWidth / 2,
						viewHeight / 2, 0, Strings.get("LUMA_DIALOGUE_PLAY"),
						returnToGame ? Strings.get("LUMA_MENU_MENU") : "",
						Strings.get("LUMA_MENU_BACK"), -1, -1, new ScreenKeyHandler(this, 102));
				}
				break;
			case STATE_PLAYING:
				// Centre fires, left pauses and right opens the in-game menu.
				if (key == 2)
				{
					world.fireSelected();
				}
				else
				{
					setState(key == 1 ? STATE_PAUSED : STATE_INGAME_MENU);
				}
				break;
			case STATE_PAUSED:
				if (key == 1)
				{
					setState(STATE_PLAYING);
				}
				else if (key == 2)
				{
					ask(0, "LUMA_MENU_LEVELS", "LUMA_DIALOGUE_LEVELS", true);
				}
				else
				{
					ask(51, "LUMA_MENU_MENU", "LUMA_DIALOGUE_OPEN_MENU", false);
				}
				break;
			case STATE_INGAME_MENU:
				// Right asks to leave. Left or centre picks the row: 0 resumes, 1 and 4 ask first,
				// 2 opens levels and 3 opens achievements.
				if (key == 3)
				{
					ask(0, "LUMA_MENU_QUIT", "LUMA_DIALOGUE_LEAVE", true);
				}
				else if (menuIndex == 0)
				{
					setState(STATE_PLAYING);
				}
				else if (menuIndex == 1)
				{
					ask(46, "LUMA_MENU_RESTART", "LUMA_DIALOGUE_RESTART", false);
				}
				else if (menuIndex == 4)
				{
					ask(47, "LUMA_MENU_MAIN_MENU", "LUMA_DIALOGUE_MAIN_MENU", false);
				}
				else
				{
					setState(menuIndex == 2 ? STATE_LEVELS : STATE_ACHIEVEMENTS);
				}
				break;
			case STATE_ACHIEVEMENTS:
				if (key == 1)
				{
					ask(35, "LUMA_MENU_RESET", "LUMA_DIALOGUE_RESET", false);
				}
				else if (key == 2)
				{
					ask(0, "LUMA_MENU_QUIT", "LUMA_DIALOGUE_LEAVE", true);
				}
				else
				{
					setState(STATE_INGAME_MENU);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Wraps both ways; adding items.length keeps the sum non-negative before the remainder.
	 * Example: level cursor 0 with step -1 over 5 rows goes to 4.
	 */
	private void moveCursor(int step)
	{
		String[] items = menuItems();
		if (items == null)
		{
			return;
		}
		if (state == STATE_LEVELS)
		{
			selectedIndex = (selectedIndex + step + items.length) % items.length;
		}
		else
		{
			menuIndex = (menuIndex + step + items.length) % items.length;
		}
	}

	// ---- input

	private int softKey(int keyCode)
	{
		// -6 and -7 are taken as the left and right soft keys. Only codes above -6 are asked for a
		// game action, so a code below -7 is never the centre key.
		if (keyCode == -6)
		{
			return 1;
		}
		if (keyCode == -7)
		{
			return 3;
		}
		if (keyCode == KEY_NUM5 || keyCode > -6 && getGameAction(keyCode) == FIRE)
		{
			return 2;
		}
		return 0;
	}

	private int direction(int keyCode)
	{
		// Digit keys pass through unchanged. Other codes except -6 and -7 map by game action onto
		// 2, 8, 4 and 6, so arrows and the keypad act alike.
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
		{
			return keyCode;
		}
		switch (keyCode < -7 || keyCode > -6 ? getGameAction(keyCode) : 0)
		{
			case UP:
				return KEY_NUM2;
			case DOWN:
				return KEY_NUM8;
			case LEFT:
				return KEY_NUM4;
			case RIGHT:
				return KEY_NUM6;
			default:
				return 0;
		}
	}

	protected final void keyPressed(int keyCode)
	{
		int soft = softKey(keyCode);
		// An open dialog takes only soft keys; directions are ignored.
		if (dialogOpen)
		{
			if (soft != 0)
			{
				dialogHandler.onCommand(soft);
			}
			return;
		}
		if (soft != 0)
		{
			onScreenKey(soft);
			return;
		}
		int key = direction(keyCode);
		// While playing, the direction is also held for applyHeldKey each tick.
		if (state == STATE_PLAYING)
		{
			heldKey = key;
			// In mode 0, 2 and 8 step through slots. In other modes they act only through the held
			// key, as power.
			if (world.mode == 0 && key == KEY_NUM2)
			{
				world.selectNextSlot();
			}
			else if (world.mode == 0 && key == KEY_NUM8)
			{
				world.selectPrevSlot();
			}
			else if (key == KEY_NUM1 || key == KEY_NUM3)
			{
				// 1 and 3 nudge by -20 and 20 in any mode.
				world.nudge(key == KEY_NUM1 ? -20 : 20);
			}
		}
		else if (key == KEY_NUM2 || key == KEY_NUM8)
		{
			// Outside play, 2 moves the cursor up and 8 moves it down.
			moveCursor(key == KEY_NUM2 ? -1 : 1);
		}
	}

	/**
	 * Any release clears the held key, even the release of a different key.
	 */
	protected final void keyReleased(int keyCode)
	{
		heldKey = 0;
	}

	/** A held 2 or 8 sets the power while aiming, a held 4 or 6 turns the aim. */
	private void applyHeldKey()
	{
		if (heldKey == KEY_NUM4 || heldKey == KEY_NUM6)
		{
			// Turning works in any mode and wins over power. Example: 10 frames of a held 4 turn
			// the aim by 20.
			world.turnAim(heldKey == KEY_NUM4 ? ANGLE_STEP : -ANGLE_STEP);
		}
		else if (world.mode != 0 && (heldKey == KEY_NUM2 || heldKey == KEY_NUM8))
		{
			// Example: 40 frames of a held 2 add 40 × 140 = 5600.
			world.pullAim(heldKey == KEY_NUM2 ? POWER_STEP : -POWER_STEP);
		}
	}

	private int barHeight()
	{
		return font.getHeight() + 4;
	}

	protected final void pointerPressed(int x, int y)
	{
		pointerX = x;
		pointerY = y;
		dragMode = 0;
		// A press on the bottom bar becomes a soft key by thirds: -6, KEY_NUM5 or -7. dragMode -1
		// then keeps the press from dragging or launching.
		if (y >= viewHeight - barHeight())
		{
			keyPressed(x < viewWidth / 3 ? -6 : x < viewWidth * 2 / 3 ? KEY_NUM5 : -7);
			dragMode = -1;
			return;
		}
		if (dialogOpen)
		{
			return;
		}
		if (state == STATE_PLAYING)
		{
			// A press first stops the camera's glide; it then takes a slot, arms the aim at the
			// sling, or starts turning the cannon or setting the power.
			world.holdCamera();
			if (!world.hitSlot(x, y) && !world.onTouchPress(x, y))
			{
				if (world.onTouchDragCannon(x, y))
				{
					dragMode = 1;
				}
				else if (world.onTouchDragPower(x, y))
				{
					dragMode = 2;
				}
			}
		}
		else if (menuItems() != null)
		{
			// Rows start at y 40 with paint's row height. Example: a 14-pixel font gives 20-pixel
			// rows, so y 85 is row 2.
			int row = (y - 40) / (font.getHeight() + 6);
			if (row >= 0 && row < menuItems().length)
			{
				if (state == STATE_LEVELS)
				{
					selectedIndex = row;
				}
				else
				{
					menuIndex = row;
				}
				// A tap both moves the cursor and selects, as the left key does.
				onScreenKey(1);
			}
		}
	}

	protected final void pointerDragged(int x, int y)
	{
		// onDragAim gets the drag first; only when it returns false does dragMode decide.
		if (state == STATE_PLAYING && !dialogOpen && dragMode >= 0 && !world.onDragAim(x, y))
		{
			if (dragMode == 1)
			{
				// Example: dragging 10 pixels up turns the aim by 10, or in power mode adds 10 ×
				// 140 / 4 = 350.
				world.turnAim(pointerY - y);
			}
			else if (dragMode == 2)
			{
				world.pullAim((pointerY - y) * POWER_STEP / 4);
			}
			else
			{
				// dragMode 0 pans the camera by the pointer x.
				world.onPanDrag(x);
			}
		}
		// The position updates even when the drag is ignored, so the next delta starts here.
		pointerX = x;
		pointerY = y;
	}

	/**
	 * A press that started in the play area launches on release; a press on the bar does not.
	 */
	protected final void pointerReleased(int x, int y)
	{
		if (state == STATE_PLAYING && !dialogOpen && dragMode >= 0)
		{
			world.launchBall();
		}
		World.resetDragFlags();
		dragMode = 0;
	}

	// ---- loop

	protected final void showNotify()
	{
		hidden = false;
		// A dialog still open keeps the game paused on return.
		paused = dialogOpen;
		// running guards against starting a second loop thread.
		if (!running)
		{
			running = true;
			new Thread(this).start();
		}
	}

	protected final void hideNotify()
	{
		hidden = true;
		paused = true;
		heldKey = 0;
		// Play drops to the pause screen, so the player comes back paused.
		if (state == STATE_PLAYING)
		{
			setState(STATE_PAUSED);
		}
	}

	/**
	 * The loop thread ends when it next checks running.
	 */
	final void stop()
	{
		running = false;
	}

	/** One frame: the world moves while playing with no dialog open; queued popups show. */
	final void tick()
	{
		if (state == STATE_PLAYING && world != null && !dialogOpen)
		{
			applyHeldKey();
			world.update();
		}
		// Queued popups are offered every frame, in every state.
		achievements.showNextPopup();
	}

	public final void run()
	{
		while (running)
		{
			long start = System.currentTimeMillis();
			tick();
			repaint();
			serviceRepaints();
			// Sleeps what is left of 40 ms, but at least 5. Example: a 30 ms frame sleeps 10, and
			// a 50 ms frame sleeps 5.
			long left = FRAME_MILLIS - (System.currentTimeMillis() - start);
			try
			{
				Thread.sleep(left > 5 ? left : 5);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	// ---- drawing

	protected final void paint(Graphics g)
	{
		g.setClip(0, 0, viewWidth, viewHeight);
		// The in-game menu, achievements and pause screen draw the world beneath; the main menu
		// and level list use a plain background.
		if (world != null && state != STATE_MAIN_MENU && state != STATE_LEVELS)
		{
			world.render(g);
		}
		else
		{
			g.setColor(0x223344);
			g.fillRect(0, 0, viewWidth, viewHeight);
		}
		String[] items = menuItems();
		if (items != null)
		{
			int cursor = state == STATE_LEVELS ? selectedIndex : menuIndex;
			int rowHeight = font.getHeight() + 6;
			g.setColor(0x112233);
			// The panel starts 6 pixels above the first row and is 12 pixels taller than the rows.
			g.fillRect(10, 34, viewWidth - 20, items.length * rowHeight + 12);
			for (int i = 0; i < items.length; i++)
			{
				g.setColor(i == cursor ? 0xFFEE66 : 0xFFFFFF);
				font.drawString(g, items[i], viewWidth / 2, 40 + i * rowHeight, true);
			}
		}
		String[] labels = dialogOpen ? new String[] {leftLabel, centerLabel, rightLabel}
			: screenLabels();
		if (dialogOpen)
		{
			drawDialog(g);
		}
		else
		{
			// Screen labels are string keys and are translated here; a dialog's labels arrive
			// already translated.
			for (int i = 0; i < 3; i++)
			{
				labels[i] = labels[i].length() > 0 ? Strings.get(labels[i]) : "";
			}
		}
		g.setColor(0x000000);
		g.fillRect(0, viewHeight - barHeight(), viewWidth, barHeight());
		g.setColor(0xFFFFFF);
		// The left label is left-aligned, the centre label centred, and the right label placed by
		// its measured width.
		font.drawString(g, labels[0], 2, viewHeight - barHeight() + 2, false);
		font.drawString(g, labels[1], viewWidth / 2, viewHeight - barHeight() + 2, true);
		font.drawString(g, labels[2], viewWidth - 2 - font.stringWidth(labels[2], 0),
			viewHeight - barHeight() + 2, false);
	}

	private void drawDialog(Graphics g)
	{
		Vector lines = new Vector();
		int start = 0;
		// The added newline lets the last line end the loop like the others.
		String text = dialogText + "\n";
		for (int end = text.indexOf('\n'); end >= 0; end = text.indexOf('\n', start))
		{
			String line = text.substring(start, end);
			start = end + 1;
			// A line wider than the box is cut at the last space where the head fits, or at its
			// first space if none does. The rest loops again. A line with no space after its first
			// character stays whole.
			while (font.stringWidth(line, 0) > viewWidth - 30 && line.indexOf(' ') > 0)
			{
				int cut = line.lastIndexOf(' ');
				while (font.stringWidth(line.substring(0, cut), 0) > viewWidth - 30
					&& line.lastIndexOf(' ', cut - 1) > 0)
				{
					cut = line.lastIndexOf(' ', cut - 1);
				}
				lines.addElement(line.substring(0, cut));
				line = line.substring(cut + 1);
			}
			lines.addElement(line);
		}
		int rowHeight = font.getHeight() + 2;
		// Two rows beyond the text hold the title and a margin. Example: 3 lines of 16-pixel rows
		// give a box 80 pixels high.
		int height = (lines.size() + 2) * rowHeight;
		int top = (viewHeight - height) / 2;
		drawBox(g, 8, top, viewWidth - 16, height, dialogTitle, 2);
		g.setColor(0xFFFFFF);
		for (int i = 0; i < lines.size(); i++)
		{
			font.drawString(g, (String) lines.elementAt(i), viewWidth / 2,
				top + (i + 1) * rowHeight + rowHeight / 2, true);
		}
	}

	/**
	 * A box with a border of the given width and its text centred at its top.
	 */
	final void drawBox(Graphics g, int x, int y, int w, int h, String text, int border)
	{
		// The whole box is filled in the border colour first, and the inner fill leaves a border
		// of the given width.
		g.setColor(0xDDDDDD);
		g.fillRect(x, y, w, h);
		g.setColor(0x203040);
		g.fillRect(x + border, y + border, w - 2 * border, h - 2 * border);
		g.setColor(0xFFEE66);
		font.drawString(g, text, x + w / 2, y + border + 2, true);
	}
}
