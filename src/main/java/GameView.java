/*
 * Runs an isometric slot-racing game on a full-screen MIDP GameCanvas. One thread loops about
 * every 66 ms: it latches key input, advances a screen state machine held in gameState, and
 * repaints. The track is a byte grid of cells (tileMap) plus a one-tile-per-column floor layer. It
 * is drawn through an off-screen buffer that wraps as it scrolls, so only newly exposed strips and
 * queued cells are redrawn, and up to 30 depth-sorted units are drawn on top. Sprites come from
 * packs whose tables and palette images load on demand, and all text is read from one byte table.
 * Cars follow per-tile routes from a resource, choosing the next route each time they enter a
 * cell, and share fuel, pit and lap state with the HUD and result screens. A track editor encodes
 * maps as chunks into a record store, next to a fixed save block holding slots, best laps and
 * championship progress.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class GameView extends GameCanvas implements Runnable
{
	/**
	 * Ends a child list in a sprite descriptor (drawSprite and computeSpriteBounds stop there),
	 * and marks a hidden child offset in pack.hd, which is skipped.
	 */
	public static final int INVISIBLE_CELL = -1;
	/**
	 * Font height in pixels. The constructor first sets it from the baseline; initGame and every
	 * setTextFont call then reset it from getHeight, so layout code sees the full height.
	 */
	public static byte lineHeight;
	/**
	 * Indexed by textColorIndex through setTextColor: 0 is the plain text colour, and 1 and 2 are
	 * the two highlight colours used for selected rows and active choices.
	 */
	public static final int[] textColors = { 0xFFFFFF, 0xFF0000, 0xFF0000 };
	/**
	 * Pack names in the same order as the packs array. loadPack logs them, and createPackImage
	 * reads the palette file "/<name>.pal" for recoloured variants.
	 */
	public static final String[] packNames = { "cocheF1", "pack", "editor", "f" };
	public static final byte[] packPaletteCounts = { 7, 0, 0, 2 };
	/**
	 * Image files for loadImage and showIntroImage. updateIntro shows the indexes below 3 and then
	 * 3 for the sound question, screen 17 shows 4, and the menu and list screens use 5 as their
	 * backdrop.
	 */
	public static final String[] imageNames = { "logolq", "portada", "logocom", "portada", "tec", "fondo" };
	public static M controller;
	private static Thread gameThread;
	/**
	 * Cleared to end the loop in run(); the game thread then leaves its loop. updateIntro clears
	 * it after screen 17.
	 */
	public static boolean running = false;
	/**
	 * Counts loop passes within the current second; run() resets it once more than 1000 ms have
	 * passed since frameStartTime.
	 */
	private static int animTick = 0;
	private static long frameStartTime = 0L;
	/**
	 * Time the current pass took before its sleep, measured from the end of the previous sleep.
	 * scaleSpeed stretches movement when it passes 66 ms, so slow devices keep the same speed on
	 * screen.
	 */
	public static long elapsedTime = 0L;
	private static long startTime = 0L;
	private static Random random;
	/**
	 * Target of all sprite and text drawing. It is non-null only while renderFrame paints, and
	 * pushGraphics swaps it to mapGraphics while the map buffer is drawn. drawSprite does nothing
	 * while it is null.
	 */
	public static Graphics screenGraphics;
	/**
	 * The graphics replaced by pushGraphics. Only one level is kept: graphicsSwapped stops a
	 * second push from overwriting it, so popGraphics always returns to the first target.
	 */
	private static Graphics savedGraphics;
	private static boolean graphicsSwapped = false;
	private static byte textColorIndex = 0;
	/**
	 * The loaded text table. Every text id in this class is a byte offset into it, and each text
	 * ends at a carriage return (13).
	 */
	public static byte[] textData;
	/**
	 * Bits of PackInfo.flags. Each one tells loadPack that the matching optional table follows in
	 * the pack's .bin header, in the order the bits are tested there.
	 */
	public static final int PACKINFO_ORIG_X = 0x0001;
	public static final int PACKINFO_ORIG_Y = 0x0002;
	public static final int PACKINFO_DIM_X = 0x0004;
	public static final int PACKINFO_DIM_Y = 0x0008;
	public static final int PACKINFO_CENTER_X = 0x0010;
	public static final int PACKINFO_CENTER_Y = 0x0020;
	public static final int PACKINFO_SSD_POINTER = 0x0040;
	public static final int PACKINFO_FRAMES = 0x0080;
	public static final int PACKINFO_HD_CHILDREN = 0x0100;
	public static final int PACKINFO_HD_POINTER = 0x0200;
	/**
	 * Also makes loadPack read one extra header short (the manipulation count, doubled) and two
	 * tables that are read only to skip past them.
	 */
	public static final int PACKINFO_MANIPULATION = 0x8000;
	public static Font font = null;
	/**
	 * Queue of visibility events from the UI callbacks: 1 for hide, 2 for show. The game thread
	 * drains it at the start of each pass, so pausing and resuming run on the same thread as the
	 * game logic.
	 */
	private static Vector visibilityEvents = new Vector( 1, 1 );
	/**
	 * Key state as bit masks from getKeyMask. heldKeys and triggeredKeys are the per-frame
	 * snapshot read by the game code; downKeys, newKeys and pressedKeys are written by the key
	 * callbacks and copied by latchInput.
	 */
	private static int heldKeys;
	private static int triggeredKeys;
	private static int downKeys;
	private static int newKeys;
	private static int pressedKeys;
	/**
	 * Mask of the last key pressed. No latch clears it, so it stays set across frames until code
	 * such as handleRaceInput clears it after acting on it.
	 */
	public static int lastKey;
	/**
	 * Transform codes written as rotation | flip bits: 0 or 90 for the quarter turn, plus FLIP_H
	 * (0x2000) and FLIP_V (0x4000). transformIndex returns a code's position here, and
	 * regionTransforms is indexed by that same position.
	 */
	public static final int[] orientationCodes =
	{
		0, 90, 0x6000, 90 | 0x6000, 0x2000, 90 | 0x4000, 0x4000, 90 | 0x2000
	};
	/**
	 * For each position in orientationCodes, the value drawPart passes to Graphics.drawRegion as
	 * its transform argument.
	 */
	public static final int[] regionTransforms = { 0, 5, 3, 6, 2, 7, 1, 4 };
	private static int[] transformState = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Image chosen by selectPartImage for the next drawRegion; drawRegion and computeSpriteBounds
	 * set it back to null.
	 */
	private static Image partImage;
	public static PackInfo[] packs;
	/**
	 * Index of the selected pack, or -1 when none is selected or the selected pack was unloaded.
	 * drawSprite, drawPart and computeSpriteBounds index packs with it directly, so a selectPack
	 * call must come first.
	 */
	public static byte currentPackIndex = -1;
	/**
	 * Flip bits combined with the rotation part of a transform code; FLIP_HV is both at once.
	 */
	public static final int FLIP_H = 8192;
	public static final int FLIP_V = 16384;
	public static final int FLIP_HV = 24576;
	/**
	 * Car images. loadCarImage(i, pack) puts entry i into image slot i + 1 of the pack, next to
	 * the plain image in slot 0.
	 */
	public static final String[] carImageFiles =
	{
		"/cocheF12.png", "/cocheF13.png", "/cocheF14.png", "/cocheF15.png", "/cocheF16.png", "/cocheF17.png", "/cocheF18.png"
	};
	/**
	 * Scratch buffer shared by the text measuring and drawing helpers; each helper clears it
	 * before use.
	 */
	private static StringBuffer charBuffer = new StringBuffer();
	/**
	 * Per-sound tables indexed by sound id: resource path, content type for Manager.createPlayer,
	 * and the play time in ms that updateSoundTimer counts down for non-looping sounds.
	 */
	private static final String[] soundFiles = { "/s0.bin", "/s1.bin", "/s2.bin" };
	private static final String[] soundTypes = { "audio/midi", "audio/midi", "audio/midi" };
	private static final int[] soundDurations = { 500, 200, 200 };
	public static boolean soundOn;
	/**
	 * Id of the sound now playing, or -1 when none is.
	 */
	private static int currentSound;
	/**
	 * Milliseconds left for the current non-looping sound, and the time stamp of the last
	 * countdown step.
	 */
	private static long soundTimeLeft;
	private static long soundLastTick;
	/**
	 * 1 while that sound is the current one; updateSoundTimer counts down only for such a sound.
	 */
	private static byte[] soundPlaying;
	public static boolean[] soundLoops;
	/**
	 * playSound replaces a sound that is playing only when the requested sound is marked here.
	 */
	public static boolean[] soundInterruptible;
	private static Player[] players;
	/**
	 * Record 1 holds saveData. Other records hold saved tracks, and each save slot points at one
	 * of them by record id.
	 */
	public static RecordStore recordStore;
	/**
	 * Save block layout: 20 slots of 19 bytes (state byte: 0 empty, colour + 1 for a valid track,
	 * its negative for an invalid one; record id at +1; best lap at +5; 10-byte name at +9). Then
	 * 380 championship level, 381 lap count, 382 colour style, 383..388 points, 389..394 car
	 * models, and 395..434 ten 4-byte best laps for the built-in tracks.
	 */
	public static byte[] saveData;
	/**
	 * Screen offset added to map-space positions when drawing. updateCamera recomputes it every
	 * paint from the camera point and the map bounds.
	 */
	public static int offsetX;
	public static int offsetY;
	/**
	 * Map-space screen point that the view centres on, set by setCameraOnUnit or setCameraPos.
	 */
	private static int cameraX;
	private static int cameraY;
	/**
	 * When set, updateCamera keeps the view inside the bound* rectangle instead of centring freely
	 * on the camera.
	 */
	private static boolean clampCamera;
	/**
	 * Extra space kept above the map's top. It is subtracted into boundTop, and drawLayer adds it
	 * to its row count so tall content above the top is reached.
	 */
	private static int headroom;
	/**
	 * The map is mapWidth x mapHeight columns of mapDepth layers. Cell (x, y, z) lives at
	 * y*rowStride + x*mapDepth + z, so the layers of one column are adjacent in tileMap.
	 */
	public static int mapWidth;
	public static int mapHeight;
	public static int mapDepth;
	public static int cellsPerLayer;
	public static int rowStride;
	/**
	 * Cells store tile code - 128. Stored values of 125 and above (codes 253..255) count as empty:
	 * 127 is a cleared cell, 125 marks a column with no tile at all, and 126 (code 254) fills the
	 * layers above a tall tile.
	 */
	public static byte[] tileMap;
	/**
	 * Screen-space rectangle around the map's drawn content, from estimateBounds or computeBounds;
	 * updateCamera clamps the view to it.
	 */
	public static int boundRight;
	public static int boundLeft;
	public static int boundBottom;
	public static int boundTop;
	/**
	 * Top of the content before headroom is subtracted into boundTop.
	 */
	public static int contentTop;
	/**
	 * Extra cells that drawLayer starts before the first visible one.
	 */
	private static int drawMargin = 0;
	/**
	 * Number of half-rows redrawTilesInFront walks in front of a unit; initGame sets it to 4.
	 */
	private static int redrawRows = 0;
	/**
	 * Floor layer with one tile per column at index y*mapWidth + x (tile - 128), drawn at layer
	 * floorLevels with subframe floorFrames. placeOverlays and the editor fill it with overlay
	 * tiles.
	 */
	private static byte[] floorTiles;
	private static byte[] floorLevels;
	private static byte[] floorFrames;
	/**
	 * Per tile type, from loadTileDefinitions. flags bits 0..2 are the height in layers; 0x08
	 * keeps the tile out of the redraw in front of units; 0x10 fills the layers above it; 0x20
	 * turns it into a unit when a level loads; 0x40 mirrors it and 0x80 flips it vertically.
	 */
	public static byte[] tileFlags;
	public static byte[] tileOffsetX;
	public static byte[] tileOffsetY;
	public static byte[] tileSizeX;
	public static byte[] tileSizeY;
	/**
	 * Sprite frame of each tile type in its pack; a negative value means the tile draws nothing.
	 */
	public static short[] tileSprites;
	public static byte[] tilePacks;
	/**
	 * 30 unit slots. unitFlags: bit 0 mirrored, bit 1 vertically flipped, 4 hidden, 8 keeps the
	 * drawParams already set, 0x10 in use, 0x20 no redraw of tiles in front, 0x40 sorted by its
	 * cell, and bit 7 makes swapUnitTiles swap unitSavedTiles into its cell.
	 */
	public static short[] unitSprites;
	public static byte[] unitPacks;
	public static byte[] unitPalettes;
	public static byte[] unitFrames;
	public static byte[] unitFlags;
	/**
	 * Unit position in world pixels, 12 per cell; unitZ is height, which raises the sprite on
	 * screen.
	 */
	public static short[] unitX;
	public static short[] unitY;
	public static short[] unitZ;
	/**
	 * Footprint stored as size - 128, so size + 128 gives the real 0..255 value.
	 */
	public static byte[] unitSizeX;
	public static byte[] unitSizeY;
	public static byte[] unitHeights;
	public static byte[] unitOffsetX;
	public static byte[] unitOffsetY;
	/**
	 * Draw rank used by sortSprites before any depth test: a lower rank is drawn first and so ends
	 * up behind.
	 */
	public static byte[] unitLayers;
	/**
	 * Tile that swapUnitTiles exchanges with the map cell under the unit around each paint.
	 */
	private static byte[] unitSavedTiles;
	/**
	 * Draw order built by sortSprites: unit index with its screen position, for the first
	 * sortedCount entries.
	 */
	private static short[] sortedUnits;
	private static short[] sortedX;
	private static short[] sortedY;
	private static short sortedCount;
	/**
	 * Strips of mapBuffer that scrollBuffer marks for redraw: buffer position (BufX/BufY), size,
	 * the view coordinate drawn there (ViewX/ViewY) and a pending flag. The Wrap variants are the
	 * part that wraps past the buffer's edge.
	 */
	private static int colBufX;
	private static int colBufY;
	private static int colWidth;
	private static int colHeight;
	private static int colViewX;
	private static boolean colPending;
	private static int colWrapBufX;
	private static int colWrapBufY;
	private static int colWrapWidth;
	private static int colWrapHeight;
	private static int colWrapViewX;
	private static int rowBufX;
	private static int rowBufY;
	private static int rowWidth;
	private static int rowHeight;
	private static int rowViewY;
	private static int rowWrapBufX;
	private static int rowWrapBufY;
	private static int rowWrapWidth;
	private static int rowWrapHeight;
	private static int rowWrapViewY;
	private static boolean colWrapPending;
	private static boolean rowPending;
	private static boolean rowWrapPending;
	/**
	 * Where view point (0, 0) lies inside the wrapping mapBuffer; the image data wraps around at
	 * this point.
	 */
	private static int bufferScrollX;
	private static int bufferScrollY;
	/**
	 * Offsets of the previous paint; updateCamera scrolls the buffer by the difference.
	 */
	private static int lastOffsetX;
	private static int lastOffsetY;
	/**
	 * Makes updateCamera reset the whole buffer instead of scrolling it. Set after a level load
	 * and when the camera target changes.
	 */
	private static boolean bufferInvalid;
	/**
	 * Off-screen image of the map without units, viewWidth x viewHeight, created by resetView.
	 */
	private static Image mapBuffer;
	private static Graphics mapGraphics;
	/**
	 * Cells changed since the last paint, queued by queueTile. repaintQueued redraws their screen
	 * boxes into mapBuffer. The arrays hold 30 entries between paints.
	 */
	private static int queuedCount = 0;
	private static byte[] queuedX;
	private static byte[] queuedY;
	private static byte[] queuedLevel;
	private static byte[] queuedTile;
	private static byte[] queuedFrame;
	/**
	 * Set by requestFullRedraw; the next paintMap resets and redraws the whole buffer and drops
	 * the queue.
	 */
	private static boolean fullRedraw;
	/**
	 * Result registers: the coordinate helpers write their results here instead of returning them,
	 * so callers read them right after the call, before any other helper overwrites them.
	 */
	public static int curX;
	public static int curY;
	public static int curZ;
	public static int outX;
	public static int outY;
	public static int outZ;
	/**
	 * Screen point written by isoToScreen, cellToScreen and projectUnit.
	 */
	public static int baseX;
	public static int baseY;
	/**
	 * Written by computeSpriteBounds: width, height, and the anchor's distance from the box's left
	 * and top.
	 */
	public static int[] drawBounds = new int[] { 0, 0, 0, 0 };
	/**
	 * RGB painted under the map by drawLayer, set from backgroundColors by setBackgroundColor.
	 */
	private static int[] fillColor = new int[] { 0, 0, 0 };
	/**
	 * Where the map view sits on the screen and its size; mapBuffer is created at this size.
	 */
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	/**
	 * When set, drawLayer outlines every cell at layer gridLevel in gridColor.
	 */
	private static boolean gridShown = true;
	private static int[] gridColor = new int[] { 0xFF, 0, 0 };
	private static int gridLevel;
	/**
	 * In encodeChunk: first the count of each cell value in a block, then reused as the next write
	 * position for that value's packed positions.
	 */
	private static short[] colorHistogram;
	/**
	 * Shared sprite descriptor: [0] frame, [1] subframe, [2] transform, [3] first child id or -1.
	 * initGame sizes it to 6, which leaves room for one child entry.
	 */
	public static int[] drawParams;
	/**
	 * Resource files indexed by openResource, loadResourceBytes and loadResourceImage. Index 0 is
	 * the level data, 1 the text table, and packImageIds points at each pack's image, with its
	 * .bin right after it.
	 */
	public static final String[] resourceFiles =
	{
		"iso_map.bin", "textos.tx", "textosh.tx", "textose.tx", "cocheF1.png", "cocheF1.bin", "pack.png", "pack.bin",
		"pack_01.png", "pack_02.png", "pack_03.png", "pack_04.png", "pack_05.png", "pack_06.png", "pack_07.png",
		"pack_08.png", "editor.png", "editor.bin", "f.png", "f.bin"
	};
	/**
	 * Graphics of the current paintScreen call; most screen painting helpers draw to it.
	 */
	private static Graphics frameGraphics;
	/**
	 * Current screen: 0 intro, 1 main menu, 2 pause, 3 editor, 4 race, 5 track or slot list, 6 car
	 * list, 7 countdown, 8 run-out after the finish, 9 mode choice, 10 results, 11 and 18 text
	 * pages, 12 debug menu, 13 fuel choice, 14 lap count, 15 car count, 17 exit image, 19 paused,
	 * 21 confirm. changeScreen(16) rebuilds and enters 1.
	 */
	private static byte gameState = -1;
	private static int subState = 0;
	/**
	 * Highlighted row of the current menu. Some screens use it for other values, such as the
	 * countdown number on screen 7.
	 */
	private static int selection;
	/**
	 * Main menu row saved when a text page (11 or 18) opens, and restored on return to the menu.
	 */
	private static int savedSelection;
	/**
	 * Non-zero while a staged load runs: 1..50 through stepLoading and 51..100 through
	 * stepTrackLoad. While it is set, updateGame only advances the load and paintScreen only draws
	 * the progress box.
	 */
	private static byte loadStage;
	/**
	 * Set when a menu-style screen must repaint. The paint code clears it, so static screens are
	 * drawn once and then left on screen.
	 */
	private static boolean redraw = true;
	public static Image backgroundImage;
	/**
	 * Frame counter shared by several screens: the intro timer, the race counter that triggers
	 * rival skill rerolls, and the editor's placement highlight.
	 */
	private static byte ticks;
	/**
	 * Championship points by finishing place (first 14 down to sixth 4), added in the results
	 * screen.
	 */
	public static final byte[] positionPoints = { 14, 12, 10, 8, 6, 4 };
	public static final int[] carPoints = { 0, 0, 0, 0, 0, 0 };
	/**
	 * Text offsets of the main menu rows. Entry 0 is -1, so it is skipped and row 1 is the first
	 * one that can be selected.
	 */
	public static int[] mainMenuItems = { -1, 34, 39, 46, 264, 60, 54, 90 };
	public static final int[] pauseMenuItems = { 95, 104, 117 };
	public static int titleY;
	public static int listTop;
	public static int headerHeight;
	public static int softKeyHeight;
	public static int firstRowY;
	public static final int[] confirmOptions = { 29, 22 };
	public static final int[] carMenuItems = { 843, 852, 857, 864, 870, 878, 886, 894 };
	/**
	 * Race mode, the row chosen from raceModeItems: 0 time trial, 1 quick race, 2 championship
	 * with saved progress.
	 */
	public static byte raceMode = 0;
	public static int lapCount = 6;
	public static final int[] raceModeItems = { 182, 177, 155 };
	public static final int[] fuelMenuItems = { 997, 1008, 1017, 1027 };
	/**
	 * 0xRRGGBB map background colours, picked by trackColors for built-in tracks and by trackColor
	 * in the editor.
	 */
	public static final int[] backgroundColors = { 0x08983D, 0x1C67AB, 0xD5CC85, 0xF4F2F2, 0x87AC87 };
	/**
	 * Track index: 0..9 are built-in tracks, 10 and up are saved tracks by their rank among valid
	 * slots, and -1 asks prepareRace to resume the saved championship. In the editor it is a slot
	 * number.
	 */
	private static byte currentLevel;
	public static final int[] trackNameIds = { 584, 592, 600, 606, 613, 621, 627, 633, 641, 648 };
	/**
	 * backgroundColors index for each built-in track.
	 */
	public static final short[] trackColors = { 1, 2, 0, 4, 3, 2, 4, 3, 1, 0 };
	public static final int[] countdownTexts = { 952, 954, 956, 958 };
	public static final int[] resultTitles = { 962, 978, 987 };
	/**
	 * Widths of single digits in the current font, used to line up numbers in the HUD and lists.
	 */
	public static byte digitWidth;
	public static byte itemSpacing;
	public static byte itemPadding;
	public static int footerY;
	/**
	 * Lap time of the latest record, drawn while newRecord is set.
	 */
	private static int recordTime;
	/**
	 * From findStartCells: three map indexes along the start piece. placeCars gives each pair of
	 * grid slots one of them, and index 0 is the finish cell.
	 */
	private static int[] goalTiles;
	/**
	 * Set by lapFinished on a new best lap; the race screen shows the record for 30 frames.
	 */
	private static boolean newRecord;
	/**
	 * Debug menu toggles switched in handleDebugInput and drawn by drawDebugMenu.
	 */
	public static boolean aiDrivers = true;
	public static boolean infiniteFuel = false;
	public static boolean playerProtected = false;
	public static boolean showRoutes = false;
	public static boolean showBoxes = false;
	public static boolean spinsDisabled = false;
	private static byte debugKeyStep = 0;
	/**
	 * Key masks 4, 2048, 128, 8, 128, typed in order in the pause menu to open the debug menu
	 * (matchKeySequence).
	 */
	private static final int[] debugKeys = { 4, 2048, 128, 8, 128 };
	public static final int[] debugMenuItems = { 223, 194, 202, 207, 218, 235, 242, 248 };
	/**
	 * scanPath bits for the player's car this frame, drawn as icons by drawHud and read by
	 * handleRaceInput.
	 */
	private static byte pathFlags;
	private static byte raceCarCount;
	public static final int[] carCountOptions = { 2, 3, 4, 5, 6 };
	public static final int[] lapCountOptions = { 6, 8, 10, 12 };
	/**
	 * 20-byte buffer that buildText fills for drawTime and drawRaceCounter.
	 */
	private static byte[] textLine;
	/**
	 * Model of each car. setupCar passes it to setUnitPalette, so it picks the car's image slot.
	 */
	private static byte[] carModels = new byte[] { 0, 1, 2, 3, 4, 5 };
	/**
	 * Direction 0..3 the car leaves its cell by, used as an index into stepX and stepY.
	 */
	private static byte[] carHeading;
	private static byte[] models = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7 };
	private static int[] modelNameIds = new int[] { 843, 852, 857, 864, 870, 878, 886, 894 };
	/**
	 * routeRole of the car's cell, which selects its entry in routes.bin; -1 before the car is
	 * placed.
	 */
	private static byte[] carRole;
	private static byte[] carRoute;
	private static byte[] carSegment;
	private static byte[] carSegmentPos;
	private static byte[] carSegmentLength;
	private static int[] carCellX;
	private static int[] carCellY;
	private static int[] carCellZ;
	/**
	 * Tile code of the cell the car is in.
	 */
	private static int[] carTile;
	/**
	 * Unit slot drawing the car.
	 */
	private static int[] carUnit;
	/**
	 * Requests set by the player's keys or by rival logic, used by pickRoute when the car enters
	 * the next cell.
	 */
	private static boolean[] carLaneChange;
	/**
	 * Speed in 1/256 route pixels per update; 2232 is the player's top speed.
	 */
	private static int[] carSpeed;
	/**
	 * 0 for the player; rivals get 1..3, the index into speedLimits for their speed cap.
	 */
	private static byte[] carSkill;
	/**
	 * Fuel left in cells: enterNextCell takes one per cell entered.
	 */
	private static int[] carFuel;
	/**
	 * Fuel amounts for the three fuel choices, set per track by prepareRace. fuelMax is a divisor
	 * in the fuel ratios, so it must be non-zero before a race runs.
	 */
	private static int fuelMin;
	private static int fuelMedium;
	private static int fuelMax = 0;
	/**
	 * Fuel added each update while the car holding the pit stands still on a code 21 cell.
	 */
	private static int refuelStep = 10;
	private static boolean[] carPitRequest;
	/**
	 * Number of cars set up so far; car loops run over indexes 0..placedCars-1.
	 */
	private static byte placedCars;
	private static byte[] carState;
	/**
	 * Cells each car has moved through in the race; it decides the position shown in the HUD and
	 * the order in rankCars mode 0.
	 */
	private static int[] carDistance;
	private static int[] carLastX;
	private static int[] carLastY;
	private static byte[] carLap;
	/**
	 * Time-trial lap times by lap number, Integer.MAX_VALUE when unset; there are 12 entries, the
	 * largest lap count offered.
	 */
	private static int[] lapTimes;
	/**
	 * Update counts of the current lap and of the whole race.
	 */
	private static int[] carLapTime;
	private static int[] carRaceTime;
	/**
	 * Car number for each grid slot or finishing place, depending on which of orderCars or
	 * rankCars filled it last.
	 */
	private static byte[] carOrder;
	/**
	 * Countdown of the spin, stop or recovery phase, depending on carState.
	 */
	private static byte[] carTimer;
	/**
	 * Direction a spinning car slides in.
	 */
	private static byte[] carSpinHeading;
	/**
	 * Car holding the pit lane, or -1 when the pit is free; only one car may use it at a time.
	 */
	private static int pitCar;
	public static final int[] curveTiles = { 4, 41, 6, 44, 10, 48, 23, 54, 27, 55, 31, 59 };
	/**
	 * 1 or 2 from the main menu. stepTrackLoad uses it as the colour style, and in championship
	 * mode 2 also makes rerolled rivals take skill 3.
	 */
	private static int difficulty = 1;
	/**
	 * Indexed by carSkill for rival speed caps (1..3). speedThreshold also reads [2] and [3] as
	 * the speeds that spin a car at a curve. stepTrackLoad sets [1]..[3] per style.
	 */
	private static final int[] speedLimits = { 2232, 0, 0, 0 };
	/**
	 * Cell step for directions 0..3: -x, -y, +x, +y.
	 */
	public static final byte[] stepX = { -1, 0, 1, 0 };
	public static final byte[] stepY = { 0, -1, 0, 1 };
	/**
	 * First tile code of each rotation block; tileFor adds the category to it.
	 */
	private static byte[] rotationStarts = new byte[] { 0, 19, 37, 50 };
	/**
	 * Tile codes up to lastPlainTile form the rotation blocks. Codes
	 * firstSpecialTile..lastSpecialTile hold specialTileCount special tiles in each of two
	 * rotations.
	 */
	private static int lastPlainTile = 62;
	private static int specialTileCount = 5;
	private static int firstSpecialTile = 79;
	private static int lastSpecialTile = firstSpecialTile + ( specialTileCount << 1 ) - 1;
	/**
	 * Per-car route pointers into routeData, set by loadRouteData; routeLengthOffsets points at
	 * the car's route's point count, and routePointOffsets at its first point.
	 */
	private static byte[] routeOffsets;
	private static byte[] routeCounts;
	private static int[] routeLengthOffsets;
	private static int[] routePointOffsets;
	/**
	 * Whole contents of routes.bin.
	 */
	private static byte[] routeData;
	/**
	 * Start of each role's entry in routeData, indexed by routeRole.
	 */
	private static final short[] routeHeaderOffsets =
	{
		0, 11, 22, 35, 50, 75, 96, 107, 118, 129, 148, 167, 182, 195, 214, 227, 238, 257, 276, 287, 306, 314, 320, 328
	};
	/**
	 * Editor sub-state: 0 editing, 1 editor menu, 2 slot list, 3 notice, 5 help text opened from
	 * the editor; 4 outside the editor.
	 */
	private static byte editorState = 4;
	/**
	 * When set, drawEditor draws the key hint icons and labels.
	 */
	public static boolean showEditorIcons = true;
	/**
	 * Which notice setEditorState(3, n) shows: 8 is the name entry, other values index
	 * noticeTextStart and noticeTextEnd.
	 */
	private static byte notice;
	public static final int[] noticeTextStart = { 685, 717, 729, 741, 760, 777, 792, 803 };
	public static final int[] noticeTextEnd = { 715, 727, 739, 758, 775, 790, 801, 814 };
	/**
	 * Name being typed: 10 bytes, nameCursor the letter position, and currentLetter the letter
	 * code (65..90) written at the cursor each frame.
	 */
	private static byte[] nameBuffer;
	private static byte currentLetter;
	private static byte nameCursor;
	private static boolean gridOn;
	/**
	 * Cursor cell and its screen point. The screen point moves in pixels, and the cell follows it
	 * through screenToIso.
	 */
	private static int cursorX;
	private static int cursorY;
	private static int cursorScreenX;
	private static int cursorScreenY;
	/**
	 * Editor piece kind 0..12; kinds 12 and 20 erase instead of placing.
	 */
	private static byte pieceKind;
	private static byte pieceRotation;
	/**
	 * backgroundColors index of the edited track, stored in its slot as trackColor + 1.
	 */
	private static byte trackColor;
	/**
	 * Whether the map holds a start piece; placePiece refuses a second one.
	 */
	private static boolean startPlaced;
	/**
	 * Set after placing a piece; the cursor is drawn in another colour until ticks runs out or the
	 * cursor moves.
	 */
	private static boolean justPlaced;
	/**
	 * Unsaved changes; leaving the editor asks first (notice 1) while this is set.
	 */
	private static boolean modified;
	/**
	 * Which list the choice keys cycle: 0 pieces, 2 track colours.
	 */
	private static byte submenu;
	/**
	 * 1024-byte buffer for reading and writing a track record. It is allocated only around slot
	 * loads and while the editor runs.
	 */
	private static byte[] recordBuffer;
	/**
	 * Titles of the 13 piece kinds, followed by one for each of the 5 track colours.
	 */
	public static final int[] editorTitleIds =
	{
		352, 359, 370, 382, 390, 407, 413, 427, 436, 446, 461, 468, 478, 558, 563, 573, 568, 578
	};
	/**
	 * Range that cycleChoice wraps pieceKind or trackColor in.
	 */
	private static byte choiceMin;
	private static byte choiceMax;
	private static byte visibleChoices;
	public static final int[] editorMenuItems = { 130, 145, 150, 60, 117 };
	/**
	 * Screen the confirm dialog (21) opens on accept, and the screen it returns to.
	 */
	private static byte nextScreen;
	private static byte lastScreen;
	/**
	 * resultTitles index shown on the results screen.
	 */
	public static int resultTitle;
	/**
	 * Byte codes of the characters '0'..'9' that buildText writes.
	 */
	private static final byte[] digitChars = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57 };
	/**
	 * buildText arguments for drawTime: minutes, text 925, seconds, text 925, fraction. Negative
	 * entries are text offsets.
	 */
	private static int[] timeFields = new int[] { 0, -925, 0, -925, 0 };
	/**
	 * buildText arguments for drawRaceCounter: text, value, text 923, total.
	 */
	private static int[] lapFields = new int[] { -908, 0, -923, 0 };
	private static byte pausedState = 19;
	public static final int[] screenTitleIds = { 1043, 1052, 1057, 1068, 1073, 1078, 1085, 1085, 1092, 1098, 1106, 1114 };
	/**
	 * Set when the intro screen must repaint; paintIntro draws only then.
	 */
	private static boolean introDirty = true;
	/**
	 * Six-key sequence typed in the main menu that sets cheatUnlocked.
	 */
	public static final int[] cheatKeys = { 16384, 64, 16384, 2048, 4096, 128 };
	public static int cheatStep = 0;
	public static boolean cheatUnlocked = false;
	private static int menuSwing;
	private static int menuSwingStep;
	/**
	 * Two collision points per car frame, four bytes each (x1, y1, x2, y2), in frame order.
	 * initCars scales them once at start-up.
	 */
	private static byte[] collisionOffsets = new byte[]
	{
		1, -8, 1, 3, -5, -7, 3, 4, -10, -7, 1, 1, -11, -3, 3, 1, -14, 0, 3, 0, -11, 2, 3, -1, -11, 6,
		1, 0, -7, 8, 0, 0, 1, 0, 1, 8, -9, 0, 5, 0, -3, 0, 9, 0, -7, -7, 5, 4, -5, -4, 6, 6
	};
	/**
	 * Sprite numbers of the tiles isStraightNode treats as straights; every other tile counts as a
	 * curve.
	 */
	private static final int[] straightSprites = { 0, 6, 7, 8, 27, 28, 29, 30, 31, 23, 1, 2, 3, 4, 5 };
	/**
	 * fireLocked keeps fire from driving the player out of the pit until it is released;
	 * pitStopped marks that the player has stopped at the pit cell.
	 */
	public static boolean fireLocked = false;
	public static boolean pitStopped = false;
	/**
	 * Frames a direction has been held in the editor; it sets the cursor speed.
	 */
	private static int holdFrames;
	/**
	 * One bit per map column, 32 bytes, written by computeMinimap and read by drawMinimap.
	 */
	private static byte[] minimap;
	/**
	 * resourceFiles index of each pack's image; the next index is its .bin.
	 */
	public static final int[] packImageIds = { 4, 6, 16, 18 };

	/**
	 * Builds the game state in dependency order and then starts the game thread. After this the
	 * thread drives all input handling, updates and painting.
	 */
	public GameView( M c )
	{
		super( false );
		setFullScreenMode( true );
		controller = c;
		font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
		lineHeight = ( byte ) font.getBaselinePosition();
		// The save store opens before initGame, because initSaveData checks whether saveData
		// already holds a full block loaded from the store.
		openSaveStore();
		random = new Random( System.currentTimeMillis() );
		initPacks();
		// Sound arrays must exist before initGame marks sound 0 as looping and loads the players.
		initSoundState();
		initGame();
		frameStartTime = System.currentTimeMillis();
		System.gc();
		// The thread starts only after every table is built, so run() never sees half-built state.
		gameThread = new Thread( this );
		if ( gameThread != null )
		{
			running = true;
			gameThread.start();
		}
	}

	/**
	 * Only queues the event. The game thread applies it at the start of its next pass, so the
	 * pause never runs in the middle of an update.
	 */
	public final synchronized void hideNotify()
	{
		visibilityEvents.addElement( new Integer( 1 ) );
	}

	/**
	 * A hide pauses: sound stops and a race or the editor drops into its menu first (setPaused).
	 */
	private void handleHide()
	{
		setPaused( 0 );
	}

	public final synchronized void showNotify()
	{
		visibilityEvents.addElement( new Integer( 2 ) );
	}

	/**
	 * A show resumes the screen saved by the last pause; a show with no pause before it is
	 * ignored.
	 */
	private void handleShow()
	{
		setPaused( 1 );
	}

	/**
	 * Main loop: apply visibility events, update and paint while shown, then sleep the rest of
	 * about 66 ms. It runs until running is cleared.
	 */
	public final void run()
	{
		while ( running )
		{
			// Events are applied before painting, so a hide pauses the game before another update
			// runs.
			while ( visibilityEvents.size() > 0 )
			{
				final int event = ( ( Integer )visibilityEvents.elementAt( 0 ) ).intValue();
				visibilityEvents.removeElementAt( 0 );
				if ( event == 1 )
				{
					handleHide();
				}
				else if ( event == 2 )
				{
					handleShow();
				}
			}
			// Nothing updates while the canvas is hidden, because stepFrame runs only inside
			// renderFrame.
			if ( isShown() )
			{
				renderFrame();
				flushGraphics();
			}
			if ( ( System.currentTimeMillis() - frameStartTime ) > 1000L )
			{
				frameStartTime = System.currentTimeMillis();
				animTick = 0;
			}
			else
			{
				animTick++;
			}
			// elapsedTime is the work time since the last sleep ended, and the sleep fills the
			// pass up to 66 ms. startTime is taken after the sleep, so the next measurement leaves
			// it out.
			elapsedTime = System.currentTimeMillis() - startTime;
			if ( elapsedTime < 66L )
			{
				try
				{
					Thread.sleep( 66L - elapsedTime );
				}
				catch ( InterruptedException ex )
				{
				}
			}
			startTime = System.currentTimeMillis();
		}
		controller.exitApp();
	}

	/**
	 * Latching input first gives the whole update one consistent key snapshot.
	 */
	private static void stepFrame()
	{
		latchInput();
		updateGame();
		updateSoundTimer();
	}

	/**
	 * Updates one frame and paints it into the canvas's off-screen graphics; run() then flushes
	 * it. screenGraphics is also a busy flag, so this returns at once while a paint is still in
	 * progress.
	 */
	private final void renderFrame()
	{
		if ( screenGraphics != null )
		{
			return;
		}
		stepFrame();
		screenGraphics = getGraphics();
		// All layout in this class assumes a 176 x 205 screen.
		screenGraphics.setClip( 0, 0, 176, 205 );
		setTextFont();
		paintScreen( screenGraphics );
		screenGraphics = null;
	}

	public static final void shutdown()
	{
		closeSaveStore();
		releaseAllSounds();
	}

	/**
	 * Maps a device key code to one bit of the game's key mask. Codes 21/-21 and 22/-22 give
	 * 0x20000 and 0x40000. Game actions give up 1, down 2, left 4, right 8, fire 0x10, and other
	 * keypad keys get bits of their own. Unknown keys give 0 and are ignored.
	 */
	private final int getKeyMask( int keyCode )
	{
		// soft keys
		if ( keyCode == 21 )
		{
			return 0x20000;
		}
		if ( keyCode == 22 )
		{
			return 0x40000;
		}
		if ( keyCode == -21 )
		{
			return 0x20000;
		}
		if ( keyCode == -22 )
		{
			return 0x40000;
		}
		switch ( getGameAction( keyCode ) )
		{
			case Canvas.UP:
				return 0x01;
			case Canvas.LEFT:
				return 0x04;
			case Canvas.RIGHT:
				return 0x08;
			case Canvas.DOWN:
				return 0x02;
			case Canvas.FIRE:
				return 0x10;
			default:
				break;
		}
		switch ( keyCode )
		{
			case Canvas.KEY_POUND:
				return 0x10000;
			case Canvas.KEY_STAR:
				return 0x8000;
			case Canvas.KEY_NUM0:
				return 0x4000;
			case Canvas.KEY_NUM1:
				return 0x20;
			case Canvas.KEY_NUM2:
				return 0x01;
			case Canvas.KEY_NUM3:
				return 0x80;
			case Canvas.KEY_NUM4:
				return 0x04;
			case Canvas.KEY_NUM5:
				return 0x10;
			case Canvas.KEY_NUM6:
				return 0x08;
			case Canvas.KEY_NUM7:
				return 0x800;
			case Canvas.KEY_NUM8:
				return 0x02;
			case Canvas.KEY_NUM9:
				return 0x2000;
		}
		return 0;
	}

	public void keyPressed( int key )
	{
		int code = getKeyMask( key );
		if ( code == 0 )
		{
			return;
		}
		// Only counts as newly pressed if not already held, so key auto-repeat does not trigger
		// again. The lock keeps latchInput from clearing a bit set between its copy and its clear.
		synchronized ( GameView.class )
		{
			if ( ( downKeys & code ) == 0 )
			{
				newKeys |= code;//newly pressed
			}
			pressedKeys |= code;//pressed since the last latch
			downKeys |= code;//held
		}
		lastKey = code;//last key
	}

	/**
	 * Only the held bit is cleared. pressedKeys keeps the key until the next latch, so a press and
	 * release between two frames still shows as held for one frame.
	 */
	public void keyReleased( int key )
	{
		int code = getKeyMask( key );
		if ( code == 0 )
		{
			return;
		}
		synchronized ( GameView.class )
		{
			downKeys &= ~code;
		}
	}

	// snapshot of the key state for the current frame
	private static synchronized void latchInput()
	{
		heldKeys = pressedKeys;
		triggeredKeys = newKeys;
		newKeys = 0;
		// heldKeys got every key down at any time since the last latch; pressedKeys now keeps only
		// the keys still down, ready for the next frame.
		pressedKeys &= downKeys;
	}

	/**
	 * True when any bit of key is in the snapshot, so callers can pass several bits to accept any
	 * of them (15 for any direction).
	 */
	public static boolean isKeyHeld( int key )
	{
		if ( ( heldKeys & key ) != 0 )
		{
			return true;
		}
		return false;
	}

	/**
	 * Compares the whole mask, so only a single exact key matches.
	 */
	public static boolean isLastKey( int key )
	{
		if ( lastKey == key )
		{
			return true;
		}
		return false;
	}

	/**
	 * Any bit of key newly pressed this frame. Common masks: 131088 is 0x20000 | fire, 393232 adds
	 * 0x40000, and 3 is up or down.
	 */
	public static boolean isKeyTriggered( int key )
	{
		if ( ( triggeredKeys & key ) != 0 )
		{
			return true;
		}
		return false;
	}

	public static boolean anyKeyTriggered()
	{
		if ( triggeredKeys != 0 )
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns the lowest newly pressed bit. Example: triggeredKeys 0x18 gives 0x08.
	 */
	public static int getFirstTriggeredKey()
	{
		if ( triggeredKeys == 0 )
		{
			return 0;
		}
		for ( int i = 1, j = 0; j < 31; i <<= 1, j++ )
		{
			if ( ( triggeredKeys & i ) != 0 )
			{
				return i;
			}
		}
		return 0;
	}

	/**
	 * Draws the region loaded by selectPartImage() and then drops it, so selectPartImage() must
	 * come first. State slots: 0,1 destination point, 2,3 source origin, 4,5 source size, 6,7
	 * offset of the anchor inside the region, 8 drawRegion transform.
	 */
	private static final void drawRegion()
	{
		// Draws the part with its anchor at slots 0 and 1: the destination's top-left is the point
		// minus the anchor offset held in slots 6 and 7.
		screenGraphics.drawRegion( partImage, transformState[ 2 ], transformState[ 3 ], transformState[ 4 ], transformState[ 5 ], transformState[ 8 ], transformState[ 0 ] - transformState[ 6 ], transformState[ 1 ] - transformState[ 7 ], Graphics.TOP | Graphics.LEFT );
		partImage = null;
	}

	/**
	 * Takes the palette slot chosen by the last selectPack (selectedFrame), so a pack must be
	 * selected.
	 */
	private static final void selectPartImage()
	{
		final PackInfo pack = packs[ currentPackIndex ];
		partImage = packs[ currentPackIndex ].images[ pack.selectedFrame ];
	}

	/**
	 * Moves the anchor offset (slots 6, 7) so the anchor stays on the same pixel once the part is
	 * transformed. A 90 code swaps the size and rotates the anchor; the flips then mirror it
	 * inside that size; and the size is swapped back, since drawRegion wants the source size.
	 * Example: a 20 x 10 part with anchor (4, 3) under FLIP_H gets anchor x 20 - 4 = 16.
	 */
	private static final void applyPartTransform( final int type )
	{
		int swapped = 0;
		final int code = orientationCodes[ type ];
		if( ( code & 0x1FF ) == 90 )
		{
			int aux = transformState[ 6 ];
			transformState[ 6 ] = transformState[ 5 ] - transformState[ 7 ];
			transformState[ 7 ] = aux;
			aux = transformState[ 4 ];
			transformState[ 4 ] = transformState[ 5 ];
			transformState[ 5 ] = aux;
			swapped = 1;
		}
		if( ( code & FLIP_V ) == FLIP_V )
		{
			transformState[ 7 ] = transformState[ 5 ] - transformState[ 7 ];
		}
		if( ( code & FLIP_H ) == FLIP_H )
		{
			transformState[ 6 ] = transformState[ 4 ] - transformState[ 6 ];
		}
		if ( swapped != 0 )
		{
			int aux = transformState[ 4 ];
			transformState[ 4 ] = transformState[ 5 ];
			transformState[ 5 ] = aux;
		}
	}

	/**
	 * Reduces any code to one in orientationCodes and returns its position, or 0 when none
	 * matches. Turning by 180 equals flipping both ways, so 180 becomes 0 with both flips toggled,
	 * and 270 becomes 90 with FLIP_HV.
	 */
	private static final int transformIndex( int code )
	{
		int tilePart = code & 0x1FF;
		if( tilePart > 90 )
		{
			// rotations past 90 become a mirrored rotation
			final int flipped = code ^ FLIP_V;
			int bits = ( flipped ^ FLIP_H ) & FLIP_HV;
			tilePart -= 180;
			code = bits | tilePart;
		}
		for ( int i = 0; i < orientationCodes.length; i++ )
		{
			if ( code == orientationCodes[ i ] )
				return i;
		}

		return 0;
	}

	/**
	 * Sends later drawing to g. Only the first push saves the old target, so any number of pushes
	 * is undone by a single popGraphics.
	 */
	public static final void pushGraphics( final Graphics g )
	{
		if ( !graphicsSwapped )
		{
			savedGraphics = screenGraphics;
			graphicsSwapped = true;
		}
		screenGraphics = g;
	}

	public static final void popGraphics()
	{
		if ( graphicsSwapped )
		{
			screenGraphics = savedGraphics;
			graphicsSwapped = false;
		}
	}

	private void initPacks()
	{
		// One entry per packNames item, in the same order.
		packs = new PackInfo[ packNames.length ];
		for ( int i = 0; i < packNames.length; i++ )
		{
			packs[ i ] = new PackInfo();
		}
	}

	/**
	 * Sprite tables of one pack, read by loadPack. images holds the plain image in slot 0 and
	 * palette variants after it. origX, origY, dimX, dimY, centerX and centerY are indexed by part
	 * number. ssdPointer (a frame's first part), frames (its subframe count), hdChildren and
	 * hdPointer are indexed by frame number, and hd holds the child lists and offsets.
	 */
	public static class PackInfo
	{
		public Image[] images;
		/**
		 * Palette slot chosen by the last selectPack; selectPartImage draws from it.
		 */
		public byte selectedFrame;
		public byte imageCount;
		public boolean loaded;
		public short flags;
		public short[] origX;
		public short[] origY;
		public short[] dimX;
		public short[] dimY;
		public short[] centerX;
		public short[] centerY;
		public short[] ssdPointer;
		public short[] frames;
		public short[] hdChildren;
		public short[] hdPointer;
		public short[] hd;
	}

	// cargar mapa desde el flujo de datos de entrada
	public static boolean readLevel(int levelId, DataInputStream stream) {
		// Level blocks start with a short length, which counts the id byte and the data, and an id
		// byte stored as id - 128. Blocks with another id are skipped. A zero length ends the
		// list, and any read error, including the end of the stream, returns false.
		try {
			// buscar el bloque del nivel pedido
			while (true) {
				short length;
				if ((length = stream.readShort()) == 0) {
					return false;
				}
				if (stream.readByte() + 128 == levelId) {
					break;
				}
				stream.skip(length - 1);
			}
			// The size byte holds blocksX in the low nibble and blocksY in the high one; each
			// block is 8 x 8 columns. The depth byte holds the layer count shifted left by one.
			byte size = stream.readByte();
			int blocksX = size & 15;
			int blocksY = size >> 4 & 15;
			int depth = stream.readByte() >> 1;
			initMap(blocksX, blocksY, depth);
			int groups;
			// Layers are stored in groups of 4, rounded up: depth 6 gives 2 groups.
			if ((depth & 3) != 0) {
				groups = (depth >> 2) + 1;
			} else {
				groups = depth >> 2;
			}
			for (int y = 0; y < blocksY; y++) {
				for (int x = 0; x < blocksX; x++) {
					for (int group = 0; group < groups; group++) {
						readBlock(stream, x, y, group);
					}
				}
			}
			// Columns left empty are marked 125, so later scans can tell them apart from cleared
			// cells.
			markEmptyColumns();
			bufferInvalid = true;
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * A group lists tile types, each followed by a count and that many packed positions: bits 0..2
	 * x, bits 3..5 y, bits 6..7 the layer inside the group. Example: 83 (0b01010011) gives x 3, y
	 * 2, layer 1. The & 3 also keeps negative bytes right.
	 */
	private static void readBlock(DataInput input, int cellX, int cellY, int group) throws IOException {
		int originX = cellX << 3;
		int originY = cellY << 3;
		int originZ = group << 2;
		for (int count = input.readByte() + 128; count > 0; count--) {
			int tileType = input.readByte() + 128;
			// leer la cantidad de elementos
			for (int n = input.readByte() + 128; n > 0; n--) {
				final int loc = input.readByte();
				int x = (loc & 7) + originX;
				int y = ((loc >> 3) & 7) + originY;
				int z = ((loc >> 6) & 3) + originZ;
				// Types with flag 0x20 become units in the unit table instead of map cells.
				if ((tileFlags[tileType] & 0x20) > 0) {
					addUnit(tileType, x, y, z);
				} else {
					setCellTile(tileType, x, y, z);
				}
			}
		}
	}
	// inicializar datos relacionados a las dimensiones del mapa
	public static void initMap(int xLen, int yLen, int zLen) {
		// Sizes come in blocks of 8 columns and depth in layers. Every array is reallocated, every
		// cell is emptied, and first bounds are estimated from the size alone.
		mapWidth = xLen << 3;
		mapHeight = yLen << 3;
		mapDepth = zLen;
		cellsPerLayer = mapWidth * mapHeight;
		rowStride = mapWidth * mapDepth;
		tileMap = new byte[cellsPerLayer * mapDepth];
		floorTiles = new byte[cellsPerLayer];
		floorLevels = new byte[cellsPerLayer];
		floorFrames = new byte[cellsPerLayer];
		clearCells();
		estimateBounds(false);
	}

	/**
	 * 127 is stored for empty, which is code 255 once 128 is added. floorLevels and floorFrames
	 * keep their new-array zeros.
	 */
	private static void clearCells() {
		for (int i = 0; i < tileMap.length; i++) {
			tileMap[i] = 127;
		}
		for (int i = 0; i < floorTiles.length; i++) {
			 floorTiles[i] = 127;
		}
	}
	// marcar con 125 las columnas del mapa totalmente vacías
	private static void markEmptyColumns() {
		// row walks each (x, y) column in map order. The column's layers are adjacent, so rowStart
		// steps by mapDepth. Only columns whose every layer is 127 become 125.
		int rowStart = 0;
		int row = 0;
		while (row < cellsPerLayer) {
				boolean empty = true;
				for (int z = 0; z < mapDepth; ++z) {
						if (tileMap[(rowStart + z)] != 127) {
								empty = false;
								break;
						}
				}
				if (empty) {
						for (int z = 0; z < mapDepth; ++z) {
								tileMap[(rowStart + z)] = 125;
						}
				}
				++row;
				rowStart += mapDepth;
		}
	}
	// dibuja el mapa isométrico dentro del área de recorte
	private static void drawLayer(Graphics graphics, int clipX, int clipY, int anchorX, int anchorY, int clipW, int clipH) {
		byte lastPack = -1;
		graphics.setClip(clipX, clipY, clipW, clipH);
		// pintar toda el área con color de fondo
		graphics.setColor(fillColor[0], fillColor[1], fillColor[2]);
		graphics.fillRect(clipX, clipY, clipW, clipH);
		graphics.setColor(gridColor[0], gridColor[1], gridColor[2]);
		// screenToIso finds the cell under the view point mapped to the clip's anchor. Drawing
		// starts a few columns left of it and drawMargin rows back, so sprites that overhang into
		// the clip are included.
		screenToIso(anchorX - offsetX, anchorY - offsetY);
		int firstCol = curX - drawMargin - 2;
		int firstRow = curY - drawMargin;
		// colSpan is the clip width in 48-pixel diamonds plus slack. rowCount covers the clip
		// height in 12-pixel half-rows, plus 12 pixels per layer and the headroom, so tall tiles
		// based below the clip still get drawn.
		int colSpan = clipW / 48 + 2 + 2;
		int rowCount = (clipH + 12 * mapDepth + headroom) / 12 + 3 + drawMargin;
		cellToScreen(firstCol, firstRow);
		int screenBaseX = baseX + offsetX - (anchorX - clipX);
		int screenBaseY = baseY + 12 + offsetY - (anchorY - clipY);
		int parity = 1;
		int clipRight = clipX + clipW;
		int clipBottom = clipY + clipH;
		int col = firstCol;
		int row = firstRow;
		int sx = screenBaseX;
		int sy = screenBaseY;
		// Going one diamond right on screen is col + 1, row - 1, so the map index moves by
		// mapDepth - rowStride and the floor index by 1 - mapWidth.
		int idxStep = mapDepth - rowStride;
		int startIndex = (row * rowStride + col * mapDepth);
		int index = startIndex;
		int colStep = 1 - mapWidth;
		int startBuf = (row * mapWidth + col);
		int bufIndex = startBuf;

		// Each pass draws one screen row of diamonds. Passes alternate between starting one column
		// on and one map row on; the second shifts 24 pixels left, so the walk zigzags down the
		// grid.
		for (int rowNum = 0; rowNum < rowCount; rowNum++) {
			int savedCol = col;
			int savedRow = row;
			int savedIndex = index;
			int savedBuf = bufIndex;

			// The walk stops once it leaves the map at the top or the right. Cells beyond the
			// bottom or left edge are skipped but still stepped over, so the screen positions stay
			// right.
			for (int step = 0; step < colSpan && row >= 0 && col < mapWidth; step++) {
				if (col >= 0 && row < mapHeight) {
					for (int z = 0; z < mapDepth; z++) {
						// Resaltar el cursor si se selecciona una fila en particular
						if (gridShown && z == gridLevel) {
							graphics.setClip(clipX, clipY, clipW, clipH);
							int lift = z * 12;
							int px = sx;
							int py = sy - lift;
							// Outlines the cell's diamond, 48 pixels wide and 24 tall, raised 12
							// pixels per layer.
							graphics.drawLine(px + 1, py - 12, px + 24, py);
							graphics.drawLine(px + 24, py, px + 1, py + 12);
							graphics.drawLine(px, py + 12, px - 24, py);
							graphics.drawLine(px - 24 + 1, py, px, py - 12);
						}

						// los valores 125 o mayores son celdas vacías
						byte tile = tileMap[index + z];
						if (tile < 125) { //o sea que exista
							int type = tile + 128;
							short sprite = tileSprites[type];
							if (sprite >= 0) {
								int lift = z * 12;
								int spriteX = sx + tileOffsetX[type];
								int spriteY = sy + tileOffsetY[type] - lift;
								drawParams[0] = tileSprites[type];
								drawParams[1] = 0;
								byte flags = tileFlags[type];
								int flip = 0;
								// Mirrored tiles are drawn 2 pixels further right and vertically
								// flipped ones 1 pixel lower; every place that draws tiles uses
								// the same shifts.
								if ((flags & 0x40) > 0) {
									flip = FLIP_H;
									spriteX += 2;
								}
								if ((flags & 0x80) > 0) {
									flip |= FLIP_V;
									spriteY++;
								}
								drawParams[2] = flip;
								drawParams[3] = -1;
								// The pack is switched only when it changes, because selectPack
								// resets the palette to 0.
								if (lastPack != tilePacks[type]) {
									selectPack(lastPack = tilePacks[type], (byte) 0);
								}

								// The sprite is drawn only when its box overlaps the clip;
								// computeSpriteBounds gives the box relative to the anchor.
								computeSpriteBounds(drawParams, drawBounds);
								int left, top;
								if ((left = (spriteX - drawBounds[2])) < clipRight && (top = (spriteY - drawBounds[3])) < clipBottom && left
								 + drawBounds[0] > clipX && top + drawBounds[1] > clipY) {
									graphics.setClip(clipX, clipY, clipW, clipH);
									drawSprite(spriteX, spriteY, drawParams);
								}
							}
						}

						// The floor tile is drawn inside the same layer loop at its own layer, so
						// it falls between the column's stacked tiles in the right order.
						byte bufCell = floorTiles[bufIndex];
						if (bufCell < 125 && z == floorLevels[bufIndex]) {
							int type = bufCell + 128;
							short sprite = tileSprites[type];
							if (sprite >= 0) {
								int lift = z * 12;
								int spriteX = sx + tileOffsetX[type];
								int spriteY = sy + tileOffsetY[type] - lift;
								drawParams[0] = tileSprites[type];
								drawParams[1] = floorFrames[bufIndex];
								byte flags2 = tileFlags[type];
								int flip2 = 0;
								if ((flags2 & 0x40) > 0) {
									flip2 = FLIP_H;
									spriteX += 2;
								}
								if ((flags2 & 0x80) > 0) {
									flip2 |= FLIP_V;
									spriteY++;
								}
								drawParams[2] = flip2;
								drawParams[3] = -1;
								if (lastPack != tilePacks[type]) {
									selectPack(lastPack = tilePacks[type], (byte) 0);
								}
								computeSpriteBounds(drawParams, drawBounds);
								int left, top;
								if ((left = (spriteX - drawBounds[2])) < clipRight && (top = (spriteY - drawBounds[3])) < clipBottom && left
								 + drawBounds[0] > clipX && top + drawBounds[1] > clipY) {
									graphics.setClip(clipX, clipY, clipW, clipH);
									drawSprite(spriteX, spriteY, drawParams);
								}
							}
						}
					}
				}

				col++;
				row--;
				sx += 48;
				index += idxStep;
				bufIndex += colStep;
			}

			// After each row the start switches between the next column (same screen x) and the
			// next map row (24 pixels left), with one index adjusted to match.
			parity = (parity == 0 ? 1 : 0);
			sy += 12;
			sx = screenBaseX;

			if (parity != 0) {
				col = savedCol + 1;
				row = savedRow;
				index = savedIndex + mapDepth;
				bufIndex = savedBuf + 1;
			} else {
				col = savedCol;
				row = savedRow + 1;
				index = savedIndex + rowStride;
				bufIndex = savedBuf + mapWidth;
				sx -= 24;
			}
		}
	}
	// vuelve a dibujar los tiles cercanos que quedan delante del sprite
	private static void redrawTilesInFront(Graphics graphics, int clipX, int clipY, int destX, int destY, int destW, int destH, int cellX, int cellY, int cellZ, int cellOffX, int cellOffY, int cellOffZ) {
		byte lastPack = -1;

		// Starts one column left of and one row below the unit's cell (its world pixels / 12,
		// floored for negatives) and walks redrawRows half-rows of 3 cells.
		int minCol = cellX / 12 - 1;
		int maxRow = cellY / 12 + 1;
		if (cellX < 0) minCol--;
		if (cellY < 0) maxRow--;
		int passCount = redrawRows;

		cellToScreen(minCol, maxRow);
		int baseSx = baseX + offsetX;
		int sy = baseY + 12 + offsetY;
		int destRight = destX + destW;
		int destBottom = destY + destH;
		// lim* is the unit's far corner: its position plus footprint and height.
		int limX = cellX + cellOffX;
		int limY = cellY + cellOffY;
		int limZ = cellZ + cellOffZ;

		int parity = 0;
		int col = minCol;
		int row = maxRow;
		int sx = baseSx;
		int startIndex = (row * rowStride + col * mapDepth);
		int index = startIndex;
		int idxStep = mapDepth - rowStride;
		int colStep = 1 - mapWidth;
		int startBuf = (row * mapWidth + col);
		int bufIndex = startBuf;

		for (int pass = 0; pass < passCount; pass++) {
			int savedCol = col;
			int savedRow = row;
			int savedIndex = index;
			int savedBuf = bufIndex;

			for (int step = 0; step < 3 && row >= 0 && col < mapWidth; step++) {
				if (col >= 0 && row < mapHeight) {
					for (int z = 0; z < mapDepth; z++) {
						byte tileVal = tileMap[index + z];
						if (tileVal < 125) {
							int type = tileVal + 128;
							short sprite = tileSprites[type];
							// Tiles with flag 8 are never redrawn over units.
							if (sprite >= 0 && (tileFlags[type] & 8) <= 0) {
								int zPx = z * 12;
								int height = (tileFlags[type] & 7) * 12;
								int px = (col * 12);
								int py = row * 12;


								// A tile is redrawn when its box overlaps the unit's and it starts
								// past the unit's far corner on at least one axis, which means it
								// stands in front of the unit.
								if (cellZ < zPx + height && cellX < px + 12 && cellY < py + 12
										&& (px >= limX || py >= limY || zPx >= limZ)) {
									int spriteX = sx + tileOffsetX[type];
									int spriteY = sy + tileOffsetY[type] - zPx;
									drawParams[0] = tileSprites[type];
									drawParams[1] = 0;
									byte flags = tileFlags[type];
									int flip = 0;
									if ((flags & 0x40) > 0) {
										flip = FLIP_H;
										spriteX += 2;
									}
									if ((flags & 0x80) > 0) {
										flip |= FLIP_V;
										spriteY++;
									}
									drawParams[2] = flip;
									drawParams[3] = -1;
									if (lastPack != tilePacks[type]) {
										selectPack(lastPack = tilePacks[type], (byte) 0);
									}

									computeSpriteBounds(drawParams, drawBounds);
									int left = spriteX - drawBounds[2];
									int top = spriteY - drawBounds[3];
									int right, bottom;
									// clipX and clipY carry the view width and height here
									// (drawSprites passes them). The tile must overlap the
									// sprite's rectangle, and drawing is clipped to that
									// rectangle.
									if (left < clipX && top < clipY && (right = left + drawBounds[0]) > 0 && (bottom = top + drawBounds[1]) > 0 && destX < right && left < destRight && destY < bottom && top < destBottom) {
										graphics.setClip(destX, destY, destW, destH);
										drawSprite(spriteX, spriteY, drawParams);
									}
								}
							}
						}

						byte bufCell = floorTiles[bufIndex];
						if (bufCell < 125 && z == floorLevels[bufIndex]) {
							int type = bufCell + 128;
							short sprite = tileSprites[type];
							if (sprite >= 0) {
								if ((tileFlags[type] & 8) > 0) continue;
								int zPx = z * 12;
								int height = (tileFlags[type] & 7) * 12;
								int px = (col * 12);
								int py = row * 12;
								if (!(cellZ < zPx + height && cellX < px + 12 && cellY < py + 12)) continue;
								if (!(px >= limX || py >= limY || zPx >= limZ)) continue;
								int spriteX = sx + tileOffsetX[type];
								int spriteY = sy + tileOffsetY[type] - zPx;
								drawParams[0] = tileSprites[type];
								drawParams[1] = floorFrames[bufIndex];
								byte flags2 = tileFlags[type];
								int flip2 = 0;
								if ((flags2 & 0x40) > 0) {
									flip2 = FLIP_H;
									spriteX += 2;
								}
								if ((flags2 & 0x80) > 0) {
									flip2 |= FLIP_V;
									spriteY++;
								}
								drawParams[2] = flip2;
								drawParams[3] = -1;
								if (lastPack != tilePacks[type]) {
									selectPack(lastPack = tilePacks[type], (byte) 0);
								}
								computeSpriteBounds(drawParams, drawBounds);
								int left = (spriteX - drawBounds[2]), top = (spriteY - drawBounds[3]);
								int right, bottom;
								if (left < clipX && top < clipY && (right = left + drawBounds[0]) > 0 && (bottom = top + drawBounds[1]) > 0 && destX < right && left < destRight && destY < bottom && top < destBottom) {
									graphics.setClip(destX, destY, destW, destH);
									drawSprite(spriteX, spriteY, drawParams);
								}
							}
						}
					}
				}

				col++;
				row--;
				sx += 48;
				index += idxStep;
				bufIndex += colStep;
			}

			parity = (parity == 0 ? 1 : 0);
			sy += 12;
			if (parity != 0) {
				col = savedCol + 1;
				row = savedRow;
				sx = baseSx + 24;
				index = savedIndex + mapDepth;
				bufIndex = savedBuf + 1;
			} else {
				col = savedCol;
				row = savedRow + 1;
				sx = baseSx;
				index = savedIndex + rowStride;
				bufIndex = savedBuf + mapWidth;
			}
		}
	}

	// ordenar objetos en pantalla según posiciones combinadas (Z, Y, X) para render isométrico
	private static void sortSprites() {
		// Builds the draw order of the visible units into sortedUnits, sortedX and sortedY, using
		// a selection sort over at most 30 entries.
		sortedCount = 0;

		// extraer los objetos con el bit 0x10 activado y ubicación válida
		for (int idx = 0; idx < 30 && sortedCount < 30; idx++) {
				// A unit is sorted only when it is in use (0x10), has a sprite and is not hidden
				// (4).
				if ((unitFlags[idx] & 0x10) == 0 || unitSprites[idx] < 0 || 
				( (unitFlags[idx] & 0x4) > 0 ) ) continue;

				// Units with flag 0x40 are sorted by their cell's screen point; the last loop
				// below then puts their exact position back.
				if ((unitFlags[idx] & 0x40) > 0) {
						locateUnit(idx);
						cellToScreen(curX, curY);
						sortedUnits[sortedCount] = (short)idx; 
						sortedX[sortedCount] = (short) baseX;
						sortedY[sortedCount] = (short) baseY;
						sortedCount++;
				} else {
						isoToScreen(unitX[idx], unitY[idx]);
						sortedUnits[sortedCount] = (short) idx;
						sortedX[sortedCount] = (short) baseX;
						sortedY[sortedCount] = (short) baseY;
						sortedCount++;
				}
		}

		// ordenar los objetos en pantalla usando selección ascendente según unitLayers[] + comparaciones de profundidad
		for (int i = 0; i < sortedCount; i++) {
				int best = i;
				for (int j = i + 1; j < sortedCount; j++) {
					byte rankJ, rankBest;
					// Lower unitLayers rank is drawn first, and so ends up behind.
					if ((rankJ = unitLayers[sortedUnits[j]]) < (rankBest = unitLayers[sortedUnits[best]])) {
							best = j;
					} else {
							// con el mismo ranking se desempata por profundidad
							if (rankJ != rankBest) continue;

							// objetos a menos de una celda (12) de distancia en pantalla
							int dz = sortedY[j] - sortedY[best];
							int absDz = dz < 0 ? -dz : dz;
							if (absDz < 12) {
								int dScore;
								if ((dScore = unitZ[sortedUnits[j]] - unitZ[sortedUnits[best]]) > 0) {
										if (unitZ[sortedUnits[best]] + unitHeights[sortedUnits[best]] * 12 > unitZ[sortedUnits[j]]) {
												best = j;
										}
										continue;
								}
								if (dScore < 0) {
										if (!(unitZ[sortedUnits[j]] + unitHeights[sortedUnits[j]] * 12 > unitZ[sortedUnits[best]])) {
												best = j;
										}
										continue;
								}
							}
							// Otherwise the unit higher on screen (smaller y) goes first. Equal y
							// falls back to y plus height and then to the lower unit index, so the
							// order never depends on the array order.
							if (dz < 0) {
								best = j;
							} else if (dz == 0) {
								if (sortedY[j] + unitZ[sortedUnits[j]] < sortedY[best] + unitZ[sortedUnits[best]]) {
										best = j;
								} else if (sortedY[j] + unitZ[sortedUnits[j]] == sortedY[best] + unitZ[sortedUnits[best]]
								 && sortedUnits[j] < sortedUnits[best]) {
										best = j;
								}
							}
					}
				}
				if (best != i) {
						short swapX = sortedUnits[i];
						sortedUnits[i] = sortedUnits[best];
						sortedUnits[best] = swapX;

						short swapY = sortedX[i];
						sortedX[i] = sortedX[best];
						sortedX[best] = swapY;

						short swapZ = sortedY[i];
						sortedY[i] = sortedY[best];
						sortedY[best] = swapZ;
				}
		}

		for (int i = 0; i < sortedCount; i++) {
				int realIdx = sortedUnits[i];
				if ((unitFlags[realIdx] & 0x40) > 0) {
						isoToScreen(unitX[realIdx], unitY[realIdx]);
						sortedX[i] = (short) baseX;
						sortedY[i] = (short) baseY;
				}
		}
	}
	/**
	 * Draws the units in sortSprites order, each with its own pack and palette. After each, map
	 * tiles standing in front of it are redrawn over it, unless the unit has flag 0x20.
	 */
	private static void drawSprites(Graphics graphics, int viewW, int viewH) {
		for (int slot = 0; slot < sortedCount; slot++) {

				short unit = sortedUnits[slot];

				selectPack(unitPacks[unit], unitPalettes[unit]);

				int px = sortedX[slot] + unitOffsetX[unit] + offsetX;
				int py = sortedY[slot] + unitOffsetY[unit] + offsetY - unitZ[unit];

				int offX = unitSizeX[unit] + 128;
				int offY = unitSizeY[unit] + 128;

				// The footprint (unitSizeX and unitSizeY read as unsigned) shifts the sprite
				// isometrically. Example: offX=5, offY=2 gives x+3 and y+(2+1)+1=y+4. Only an odd
				// offX adds the extra pixel.
				int sx = px + (offX - offY);
				int sy = py + ((offX >> 1) + (offY >> 1));
				if ((offX & 1) > 0) {
					sy++;
				}

				// With flag 8 the descriptor is not rebuilt from the unit's fields, so drawParams
				// is used as it stands.
				if ((unitFlags[unit] & 8) <= 0) {
					drawParams[0] = unitSprites[unit];
					drawParams[1] = unitFrames[unit];
					byte flags = unitFlags[unit];
					int flip = 0;
					if ((flags & 1) > 0) {
						flip = FLIP_H;
						sx += 2;
					}
					if ((flags & 2) > 0) {
						flip |= FLIP_V;
						sy++;
					}
					drawParams[2] = flip;
					drawParams[3] = -1;
				}
				computeSpriteBounds(drawParams, drawBounds);

				// tamaño y esquina superior izquierda del sprite
				int spriteW = drawBounds[0];
				int spriteH = drawBounds[1];
				int left = (sx - drawBounds[2]);
				int top = (sy - drawBounds[3]);

				// Units entirely outside the view are skipped, including their front-tile redraw.
				if (left < viewW && top < viewH && (left + spriteW) > 0 && (top + spriteH) > 0) {
					graphics.setClip(0, 0, viewW, viewH);
					drawSprite(sx, sy, drawParams);
					if ((unitFlags[unit] & 32) <= 0) {
						redrawTilesInFront(graphics, viewW, viewH, left, top, spriteW, spriteH, unitX[unit],
						 unitY[unit], unitZ[unit], offX, offY, unitHeights[unit] * 12);
					}
				}
		}
	}

	// convierte coordenadas del mundo (x, y) a posición de pantalla isométrica (baseX, baseY)
	public static void isoToScreen(int worldX, int worldY) {
		// Splitting into whole cells and remainders gives the same as 2*(x - y), x + y. Example:
		// world (30, 6) gives screen (48, 36).
		int snapX = worldX / 12 * 12;
		int snapY = worldY / 12 * 12;
		int remX = worldX - snapX;
		int remY = worldY - snapY;
		baseX = (snapX << 1) - (snapY << 1) + (remX << 1) - (remY << 1);
		baseY = snapX + snapY + remX + remY;
	}

	// convierte coordenadas de pantalla a coordenadas de celda enteras (curX, curY)
	public static void screenToIso(int screenX, int screenY) {
		// Inverse of cellToScreen: cells are 48 pixels apart along x + 2y and along x - 2y.
		// Example: screen (48, 24) gives curX 96 / 48 = 2 and curY 0, the cell cellToScreen(2, 0)
		// places there.
		int doubleY = screenY << 1;
		curX = (screenX + doubleY) / 48;
		curY = (screenX - doubleY) / -48;

		// corrección de redondeo hacia negativos
		if (curX <= 0 && (screenX + doubleY) < 0) {
			curX--;
		}
		if (curY <= 0 && (doubleY - screenX) < 0) {
			curY--;
		}
	}

	// convierte coordenadas de celdas (x, y) a posición isométrica en pantalla (baseX, baseY)
	public static void cellToScreen(int cellX, int cellY) {
		// Each x step moves 24 pixels right and 12 down, and each y step 24 left and 12 down.
		// Example: cell (3, 1) gives (48, 48).
		baseX = (cellX * 24) - (cellY * 24);
		baseY = (cellX * 12) + (cellY * 12);
	}

	// ubica al sprite indicado por índice en coordenadas celda (curX, curY, curZ)
	public static void locateUnit(int unit) {
		// Writes the unit's cell to curX, curY, curZ.
		setIsoFromWorld(unitX[unit], unitY[unit], unitZ[unit]);
	}

	// ubica coordenadas celda desde valores en píxeles (px, py, pz)
	public static void setIsoFromWorld(int worldX, int worldY, int worldZ) {
		// 12 world pixels per cell. x and y are floored for negative values (-5 gives -1); z is
		// only truncated.
		curX = worldX / 12;
		curY = worldY / 12;
		curZ = worldZ / 12;

		// corrección para valores negativos que deberían redondear hacia abajo
		if (worldX < 0 && worldX % 12 != 0) {
			curX--;
		}
		if (worldY < 0 && worldY % 12 != 0) {
			curY--;
		}
	}

	//ubica coordenadas de píxeles (outX, outY, outZ) según posiciones de celda
	public static void setWorldPos(int cellX, int cellY, int cellZ) {
		// Pixel position of a cell's corner, written to outX, outY, outZ.
		outX = cellX * 12;
		outY = cellY * 12;
		outZ = cellZ * 12;
	}

	// calcula la posición del sprite proyectada en pantalla (baseX, baseY)
	public static void projectUnit(int unit) {
		// Same placement as drawSprites, so the collision points of carsCollide and
		// paintCollisionBoxes line up with the drawn sprite.
		isoToScreen(unitX[unit], unitY[unit]);

		int x = baseX + unitOffsetX[unit] + offsetX;
		int y = baseY + unitOffsetY[unit] + offsetY - unitZ[unit];

		int offX = unitSizeX[unit] + 128;
		int offY = unitSizeY[unit] + 128;

		int px = x + (offX - offY);
		int py = y + ((offX >> 1) + (offY >> 1));
		if ((offX & 1) > 0) py++;

		baseX = px;
		baseY = py;
	}

	// coloca el tile en el mapa y marca las celdas que ocupa si corresponde
	public static void setCellTile(int tileType, int x, int y, int z) {
		// marca el tile en la celda dada
		int index = cellIndex(x, y, z);
		// Stored as code - 128, the form every reader of tileMap undoes by adding 128.
		tileMap[index] = (byte)(tileType - 128);

		byte flags;
		if (((flags = tileFlags[tileType]) & 0x10) == 0) {
			return;
		}

		// si el tile tiene el bit 0x10, marca con 254 las celdas desde z + 1 según su altura
		setVoxelsIfEmpty(x, y, z + 1, (flags & 7) - 1, 254);
	}

    /**
     * Writes value into up to length layers of one column from layer z, cut at the map's depth.
     * Example: depth 4, z 1, length 5 writes layers 1..3.
     */
    public static void setVoxels(int x, int y, int z, int length, int value) {
        int start = cellIndex(x, y, z);
      int count = mapDepth - z;
      if(length <= count) {
         count = length;
      }

      for(int index = start; index < start + count; ++index) {
         tileMap[index] = (byte) (value - 128);
      }

    }

    /**
     * Same as setVoxels, but it stops at the first occupied layer, so filling never overwrites a
     * tile.
     */
    private static void setVoxelsIfEmpty(int x, int y, int z, int length, int value) {
        int start = cellIndex(x, y, z);
      int count = mapDepth - z;
      if(length <= count) {
         count = length;
      }

      for(int index = start; index < start + count; ++index) {
         // stored values below 125 are occupied cells (253 and up mean empty)
         if(tileMap[index] < 125) {
            return;
         }

         tileMap[index] = (byte) (value - 128);
      }

    }

    private static boolean isInside(int x, int y, int z) {
        if(x >= 0 && x < mapWidth && y >= 0 && y < mapHeight && z >= 0 && z < mapDepth) {
         return true;
      } else {
         return false;
      }

    }

    /**
     * Creates a unit from a tile type's definition in the first free slot and returns the slot.
     * The unit's corner is the cell centre (x*12 + 6) minus half its footprint: footprint 8 in
     * cell 2 gives 24 + 6 - 4 = 26. It needs a free slot among the 30.
     */
    public static int addUnit(int type, int x, int y, int z) {
        int unit = findFreeUnit();
        unitSprites[unit] = tileSprites[type];
        unitPacks[unit] = tilePacks[type];
        unitSizeX[unit] = tileSizeX[type];
        unitSizeY[unit] = tileSizeY[type];
        unitOffsetX[unit] = tileOffsetX[type];
        unitOffsetY[unit] = tileOffsetY[type];
        unitPalettes[unit] = 0;
        unitFrames[unit] = 0;
        unitZ[unit] = (short)(z * 12);
        unitLayers[unit] = 0;
        unitX[unit] = (short)(x * 12 + 6 - (tileSizeX[type] + 128 >> 1));
        unitY[unit] = (short)(y * 12 + 6 - (tileSizeY[type] + 128 >> 1));
        byte flags = tileFlags[type];
        // Marks the slot in use and turns tile flags 0x40 and 0x80 into unit flags 1 and 2 (mirror
        // and vertical flip).
        unitFlags[unit] = (byte)(16 | flags >> 6 & 3);
        unitHeights[unit] = (byte)(flags & 7);
      // A tile with flag 0x10 also fills its layers in the map (code 254), so the unit's space
      // counts as occupied.
      if((flags & 16) > 0) {
         setVoxels(x, y, z, unitHeights[unit], 254);
      }

        return unit;

    }

    /**
     * A slot is free when its in-use bit 0x10 is clear; returns -1 when all 30 are used.
     */
    public static int findFreeUnit() {
        for(int unit = 0; unit < 30; ++unit) {
         if((unitFlags[unit] & 16) == 0) {
            return unit;
         }
      }

        return -1;

    }

    public static void translateUnit(int unit, int dx, int dy, int dz) {
        unitX[unit] += dx;
        unitY[unit] += dy;
        unitZ[unit] += dz;

    }

   /**
    * Moves a unit one way by distance: 0 -y, 1 -x, 2 +y, 3 +x, 4 up, anything else down.
    */
   public static void stepUnit(int unit, int direction, int distance) {
      if(direction == 0) {
         translateUnit(unit, 0, -distance, 0);
      } else if(direction == 2) {
         translateUnit(unit, 0, distance, 0);
      } else if(direction == 3) {
         translateUnit(unit, distance, 0, 0);
      } else if(direction == 1) {
         translateUnit(unit, -distance, 0, 0);
      } else if(direction == 4) {
         translateUnit(unit, 0, 0, distance);
      } else {
         translateUnit(unit, 0, 0, -distance);
      }

   }

    /**
     * Layout y, x, z: the layers of a column are adjacent, and a map row is rowStride bytes.
     */
    public static int cellIndex(int x, int y, int z) {
        return y * rowStride + x * mapDepth + z;

    }

    /**
     * Inverse of cellIndex into curX, curY, curZ. Example: depth 4, width 16, index 70 gives z 2,
     * x 1, y 1.
     */
    public static void decodeIndex(int index) {
      curZ = index % mapDepth;
      int rest = index / mapDepth;
      curX = rest % mapWidth;
      rest /= mapWidth;
      curY = rest;
   }

   // out-of-bounds cells read as 253
   public static int getVoxel(int x, int y, int z) {
      // Returns the tile code 0..255, so any value of 253 or above means empty or outside the map.
      return x >= 0 && y >= 0 && z >= 0 && x < mapWidth && y < mapHeight && z < mapDepth?tileMap[cellIndex(x, y, z)] + 128:253;
   }

    /**
     * Height is subtracted from screen y, so a raised unit is drawn higher. Results go to cameraX
     * and cameraY.
     */
    public static void setCameraOnUnit(int unit) {
        // The unit's offsets are added in the same way drawSprites adds them.
        isoToScreen(unitX[unit], unitY[unit]);
      cameraX = baseX + unitOffsetX[unit];
      cameraY = baseY + unitOffsetY[unit] - unitZ[unit];
   }

   public static void setCameraPos(int x, int y) {
      cameraX = x;
      cameraY = y;
   }

   public static void setGridShown(boolean locked) {
      gridShown = locked;
   }

   public static void setGridColor(int[] color) {
      gridColor[0] = color[0];
      gridColor[1] = color[1];
      gridColor[2] = color[2];
   }

   // chunks are stored as a 2-byte big-endian length, then the id byte; a zero length ends the list
   public static void removeChunk(int chunkId, byte[] buffer, int offset) {
      // Removes only the first chunk with that id. The rest of the buffer moves down over it; the
      // length counts the id byte and the data, so the next chunk starts length bytes after the
      // id.
      int length;
      while((length = (buffer[offset] & 255) << 8 | buffer[offset + 1] & 255) != 0) {
         offset += 2;
         if(buffer[offset] + 128 == chunkId) {
            int next = offset + length;
            System.arraycopy(buffer, next, buffer, offset - 2, buffer.length - next);
            break;
         }

         offset += length;
      }

   }

   // writes the map as blocks of 8x8x4 cells: per block a palette of cell values,
   // each followed by the packed positions of the cells holding that value
   public static int encodeChunk(int chunkId, byte[] buffer, int offset) {
        // Removes every chunk with this id, then stops at the list's zero terminator, which leaves
        // position pointing at it.
        int position = offset;

      int chunkLength;
      while((chunkLength = (buffer[position] & 255) << 8 | buffer[position + 1] & 255) != 0) {
         position += 2;
         if(buffer[position] + 128 != chunkId) {
            position += chunkLength;
            continue;
         }

         position -= 2;
         removeChunk(chunkId, buffer, position);
      }

        int blocksY = mapHeight >> 3;
      int blocksX = mapWidth >> 3;
      int blocksZ = mapDepth >> 2;
      // The new chunk goes at the list end that the scan above stopped on.
      int out = position + 2;
      // The header readLevel expects: id - 128, blocksY << 4 | blocksX, and mapDepth << 1.
      buffer[out++] = (byte)(chunkId - 128);
      buffer[out++] = (byte)(blocksY << 4 | blocksX);
      buffer[out++] = (byte)(mapDepth << 1);
        // Strides: columnStep moves 8 columns in x, rowStep one map row, and blockRowStep 8 map
        // rows.
        int columnStep = mapDepth << 3;
      int blockRowStep = blocksX * (mapDepth << 6);
      int rowStep = blocksX * columnStep;
      int blockRowStart = 0;

      for(int blockY = 0; blockY < blocksY; ++blockY) {
         int blockColumnStart = blockRowStart;

         for(int blockX = 0; blockX < blocksX; ++blockX) {
            int blockStart = blockColumnStart;

            // Each group covers 4 layers, and mapDepth >> 2 groups are written, so only whole
            // groups of 4 layers are saved.
            for(int blockZ = 0; blockZ < blocksZ; ++blockZ) {
               for(int value = 0; value < 256; ++value) {
                  colorHistogram[value] = 0;
               }

               int rowStart = blockStart;

               for(int dy = 0; dy < 8; ++dy) {
                  int cell = rowStart;

                  for(int dx = 0; dx < 8; ++dx) {
                     for(int dz = 0; dz < 4; ++dz) {
                        int value;
                        // Counts each value below 253, that is, each cell holding a tile.
                        if((value = tileMap[cell + dz] + 128) < 253) {
                           ++colorHistogram[value];
                        }
                     }

                     cell += mapDepth;
                  }

                  rowStart += rowStep;
               }

               int distinct = 0;

               for(int value = 0; value < 256; ++value) {
                  if(colorHistogram[value] > 0) {
                     ++distinct;
                  }
               }

               // Writes each value and its count, then reserves count bytes for its positions and
               // turns colorHistogram[value] into the first of them. Example: value 5 with 3 cells
               // at out 100 gives bytes 100 and 101, positions 102..104, histogram 102 and out
               // 105.
               buffer[out++] = (byte)(distinct - 128);
               if(distinct > 0) {
                  for(int value = 0; value < 256; ++value) {
                     if(colorHistogram[value] > 0) {
                        buffer[out++] = (byte)(value - 128);
                        buffer[out] = (byte)(colorHistogram[value] - 128);
                        out += colorHistogram[value] + 1;
                        colorHistogram[value] = (short)(out - colorHistogram[value]);
                     }
                  }
               }

               rowStart = blockStart;

               for(int dy = 0; dy < 8; ++dy) {
                  int cell = rowStart;

                  for(int dx = 0; dx < 8; ++dx) {
                     for(int dz = 0; dz < 4; ++dz) {
                        int value;
                        if((value = tileMap[cell + dz] + 128) < 253) {
                           // Positions are packed the way readBlock unpacks them: layer << 6 | y
                           // << 3 | x.
                           buffer[colorHistogram[value]++] = (byte)(dz << 6 | dy << 3 | dx);
                        }
                     }

                     cell += mapDepth;
                  }

                  rowStart += rowStep;
               }

               blockStart += 4;
            }

            blockColumnStart += columnStep;
         }

         blockRowStart += blockRowStep;
      }

      // The returned length spans the list from offset; the stored one, like the readers', leaves
      // out the chunk's two length bytes.
      int length = out - offset;
      chunkLength = out - position - 2;
      buffer[position] = (byte)(chunkLength >> 8);
      buffer[position + 1] = (byte)(chunkLength & 255);
      // Two zero bytes after the chunk end the list again, so the buffer needs room past out.
      buffer[out] = 0;
      buffer[out + 1] = 0;
        return length;

    }

    /**
     * Any exception while reading, including one from readLevel, returns false.
     */
    public static boolean loadChunk(int chunkId, byte[] buffer, int offset) {
      try {
            DataInputStream stream;
         (stream = new DataInputStream(new ByteArrayInputStream(buffer))).skip(offset);
         // The stream starts at offset, which must point at a chunk list as encodeChunk writes it.
         boolean loaded = readLevel(chunkId, stream);
         stream.close();
         return loaded;
      } catch (Exception e) {
         return false;
      }

    }

   /**
    * One-time set-up after the constructor's stores: map and unit arrays, routes, cars, text, save
    * data and the intro screen, then text metrics and sounds.
    */
   public static final void initGame() {
      drawParams = new int[6];
      initMinimap();
      initWorld();
      // initWorld sets headroom to 96 and this call then lowers it to 0, so the order of the two
      // matters.
      setRedrawRows(4);
      setHeadroom(0);
      initRoutes();
      initCars();
      // Resource 1 is the text table that every text id points into; the text metrics below need
      // it.
      loadText(1);
      initSaveData();
      changeScreen((byte)0);

        Font font;
      lineHeight = (byte)(font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)).getHeight();
      softKeyHeight = lineHeight;
      footerY = (byte)(lineHeight + 7);
      digitWidth = (byte)font.stringWidth("4");
      itemSpacing = (byte)font.stringWidth("0");
      itemPadding = (byte)font.stringWidth("1");
      titleY = 62;
      headerHeight = titleY;
      firstRowY = titleY + lineHeight + 4;
      listTop = firstRowY;
      textLine = new byte[20];
      // Sound 0 is marked as looping before its player is created; changeScreen(16) and the sound
      // toggle start it with playSound(0).
      soundLoops[0] = true;
      loadSound(0);
      loadSound(1);
      loadSound(2);
   }

   /**
    * The map, HUD and box are drawn only when redraw is set, so the box stays on a still map
    * between changes.
    */
   private static void drawPauseMenu() {
      if(redraw) {
         paintMap(frameGraphics);
         drawHud();
         paintListBox(pauseMenuItems);
      }

   }

        /**
         * Mask 131088, which state 9 also selects with, returns to lastScreen and opens nextScreen.
         * Mask 262144 returns to lastScreen and only forces a redraw.
         */
        private static void handleConfirmInput() {
        if(isKeyTriggered(131088)) {
            gameState = lastScreen;
         changeScreen(nextScreen);
      } else {
        if(isKeyTriggered(262144)) {
            redraw = true;
            gameState = lastScreen;
         }
      }

   }

    /**
     * Draws the screen the dialog came from as a backdrop, then the question and the soft keys.
     * From screens 1 and 3 it paints the backdrop image; from 2 it paints the race map and HUD.
     */
    private static void drawConfirm() {
        if(lastScreen != 1 && lastScreen != 3) {
         if(lastScreen == 2) {
            paintMap(frameGraphics);
            drawHud();
         }
        } else {
        frameGraphics.setColor(1252391);
         frameGraphics.fillRect(0, 0, 176, 205);
         if(backgroundImage != null) {
            // The image is centred across the 176-pixel width.
            frameGraphics.drawImage(backgroundImage, 176 - backgroundImage.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
         }
      }

        // Text 4034..4046 wraps at 156 pixels, and the box adds one line of padding above and
        // below.
        int boxHeight = textHeight(156, 4034, 4046, 0) + (lineHeight << 1);
        int boxY = 205 - boxHeight >> 1;
      drawRoundPanel(3, boxY, 170, boxHeight);
      setTextColor((byte)0);
      textFits(13, boxY + lineHeight, 150, 1000, 4034, 4046, 0);
      frameGraphics.setColor(1252391);
      // The soft key bar is cleared to the backdrop colour before the labels are drawn.
      frameGraphics.fillRect(0, 205 - softKeyHeight - 2, 176, softKeyHeight + 2);
      drawSoftKeyLabels((byte)12);
      redraw = false;
   }

    /**
     * Per-frame logic by gameState. While paused (19) nothing runs; while a load is staged only
     * the loader advances, one stage per frame.
     */
    public static final void updateGame() {
      if(gameState == 19) {
         return;
      } else {
         if(loadStage > 0 && loadStage <= 50) {
            stepLoading();
            return;
         }

         if(loadStage > 50) {
            stepTrackLoad(false);
         } else {
            switch(gameState) {
            case 0:
            case 17:
               updateIntro();
               break;
            case 1:
               // The main menu resets currentLevel every frame, so every path out of it starts
               // from track 0.
               moveSelection(mainMenuItems);
               handleMainMenuInput();
               currentLevel = 0;
               break;
            case 2:
               moveSelection(pauseMenuItems);
               handlePauseInput();
               break;
            case 3:
               handleEditorInput();
               break;
            case 4:
               // A race frame: player input and speed, rival speeds, movement and collisions, then
               // the player's look-ahead flags for the HUD.
               handleRaceInput();
               updateRivals(true);
               updateCars(true);
               pathFlags = scanPath((byte)5, (byte)0);
               if(newRecord) {
                  // The flash lasts 30 frames after newRecord is set.
                  if(subState < 30) {
                     ++subState;
                  } else {
                     newRecord = false;
                     subState = 0;
                  }
               }

               // The race ends when the player's lap count reaches lapCount; state 8 lets the cars
               // coast to a stop first.
               if(carLap[0] == lapCount) {
                  changeScreen((byte)8);
               }

               ++ticks;
               break;
            case 5:
               handleLevelSelectInput();
               break;
            case 6:
               handleListMenuInput(0);
               break;
            case 7:
               updatePlayerSpeed(true);
               // subState climbs by 10 and clamps at 88, playing a sound when it gets there.
               // selection then counts down to 9, jumps to 12 for a last pass with sound 2, and
               // then play starts in state 4. From 11 the passes are 11, 10, 9, 12, then state 4.
               if(subState < 88) {
                  subState += 10;
                  if(subState >= 88) {
                     subState = 88;
                     playSound(selection != 12?1:2);
                  }
               } else if(selection > 9 && selection != 12) {
                  --selection;
                  subState = 0;
               } else if(selection == 9) {
                  selection = 12;
                  subState = 0;
               } else {
                  carSpeed[0] = 0;
                  changeScreen((byte)4);
               }
               break;
            case 8:
               // Units keep moving without input until carSpeed[0] runs out, then the results
               // show in state 10.
               if(carSpeed[0] > 0) {
                  updatePlayerSpeed(false);
                  updateRivals(false);
                  updateCars(false);
               } else {
                  changeScreen((byte)10);
               }
               break;
            case 9:
               // Up and down cycle raceMode. They do nothing while currentLevel is negative (the
               // resume prompt).
               if(isKeyTriggered(1)) {
                  if(currentLevel < 0) {
                     break;
                  }

                  // raceMode wraps around the raceModeItems array in both directions.
                  --raceMode;
                  if(raceMode < 0) {
                     raceMode = (byte)(raceModeItems.length - 1);
                  }

                  redraw = true;
               } else if(isKeyTriggered(2)) {
                  if(currentLevel < 0) {
                     break;
                  }

                  ++raceMode;
                  if(raceMode >= raceModeItems.length) {
                     raceMode = 0;
                  }

                  selection = raceMode;
                  redraw = true;
               } else if(isKeyTriggered(131088)) {
                  // Accept sets the number of cars for each mode. In mode 2 with a saved
                  // championship level, the first accept shows the resume prompt by setting
                  // currentLevel to -1, and accepting that goes to the fuel screen, which resumes.
                  if(raceMode == 0) {
                     raceCarCount = 1;
                  } else if(raceMode == 1) {
                     raceCarCount = 2;
                  } else if(raceMode == 2) {
                     raceCarCount = 6;
                  }

                  if(raceMode != 2) {
                     changeScreen((byte)6);
                  } else if(currentLevel == 0 && saveData[380] != 0) {
                     currentLevel = -1;
                     redraw = true;
                  } else if(currentLevel == -1) {
                     changeScreen((byte)13);
                  } else {
                     changeScreen((byte)6);
                  }
               } else if(isKeyTriggered(262144)) {
                  // This reduces to raceMode == 2 && currentLevel != 0, so backing out of the
                  // resume prompt returns to state 6 and anything else goes to 16.
                  if(raceMode == 2 && (raceMode != 2 || currentLevel != 0)) {
                     changeScreen((byte)6);
                     currentLevel = 0;
                  } else {
                     changeScreen((byte)16);
                     currentLevel = 0;
                  }
               }
               break;
            // Results. In mode 0, any key first shows the lap times list and the next key returns
            // to the menu. In other modes: subState 0 title, 1 finishing order, 2 points table
            // (championship), 3 final title, then the menu.
            case 10:
               if(anyKeyTriggered()) {
                  if(isKeyTriggered(3) && (subState == 1 || subState == 2)) {
                     int menu = 6;
                     if(raceMode != 0) {
                        if(subState == 1) {
                           menu = 4;
                        } else {
                           menu = 5;
                        }
                     }

                     handleListMenuInput(menu);
                  } else if(raceMode != 0) {
                     if(isKeyTriggered(131072) || isKeyTriggered(262144) || isKeyTriggered(16)) {
                        int index;
                        // Each step runs on a soft key or fire, and stores what the next step
                        // shows.
                        switch(subState) {
                        case 0:
                           rankCars((byte)0);
                           ++subState;
                           break;
                        case 1:
                           // Each finishing place earns its positionPoints entry.
                           for(index = 0; index < placedCars; ++index) {
                              carPoints[carOrder[index]] += positionPoints[index];
                           }

                           if(raceMode == 2) {
                              rankCars((byte)1);
                              ++subState;
                              selection = 0;
                              resultTitle = carOrder[0] == 0?1:2;
                           } else {
                              subState += 2;
                              resultTitle = carOrder[0] == 0?1:2;
                           }
                           break;
                        case 2:
                           // Only championship mode goes on to the next track from here, loading
                           // it while the fuel screen opens.
                           ++currentLevel;
                           resultTitle = carOrder[0] == 0?1:2;
                           if(raceMode == 2) {
                              // In mode 2, levels below 10 save progress: the level goes in
                              // saveData[380], which state 9 reads, and the six carPoints values go
                              // in 383 to 388, each cut to its low 8 bits. After the tenth level
                              // the saved level is cleared.
                              if(currentLevel < 10) {
                                 prepareRace(currentLevel, false);
                                 changeScreen((byte)13);
                                 saveData[380] = currentLevel;

                                 for(index = 0; index < 6; ++index) {
                                    saveData[383 + index] = (byte)carPoints[index];
                                 }
                              } else {
                                 ++subState;
                                 saveData[380] = 0;
                              }
                           } else if(raceMode == 1) {
                              ++subState;
                           }
                           break;
                        case 3:
                           changeScreen((byte)16);
                        }
                     }
                  } else if(subState == 0) {
                     ++subState;
                  } else {
                     changeScreen((byte)16);
                  }
               }
               break;
            case 12:
               moveSelection(debugMenuItems);
               handleDebugInput();
               break;
            case 11:
            case 18:
               // Up and down are read as held keys, so the text scrolls every frame a key is down.
               if(isKeyHeld(1)) {
                  if(selection > 0) {
                     redraw = true;
                     --selection;
                  }
               } else if(isKeyHeld(2)) {
                  // Down moves only while subState is 0, and there is no upper bound here.
                  if(subState == 0) {
                     ++selection;
                     redraw = true;
                  }
               } else if(isKeyTriggered(262144)) {
                  // Text opened from the editor menu (editorState 5) returns to the editor; other
                  // text pages return to the main menu.
                  if(editorState == 5) {
                     changeScreen((byte)3);
                     setEditorState((byte)0, (byte)-1);
                  } else {
                     changeScreen((byte)16);
                  }
               }
               break;
            case 13:
               // Rows 1..3 wrap around; row 0 is the title and cannot be selected.
               if(isKeyTriggered(1)) {
                  --selection;
                  if(selection < 1) {
                     selection = 3;
                  }
               } else if(isKeyTriggered(2)) {
                  ++selection;
                  if(selection > 3) {
                     selection = 1;
                  }
               } else if(isKeyTriggered(131088)) {
                  changeScreen((byte)7);
               }

               // This runs every frame, so carFuel[0] always follows the highlighted option 1 to
               // 3.
               if(selection == 1) {
                  carFuel[0] = fuelMin;
               } else if(selection == 2) {
                  carFuel[0] = fuelMedium;
               } else if(selection == 3) {
                  carFuel[0] = fuelMax;
               }
               break;
            case 14:
               handleListMenuInput(3);
               break;
            case 15:
               handleListMenuInput(1);
               break;
            case 21:
               handleConfirmInput();
            }

         }
      }
   }

  /**
   * Paints the current screen through frameGraphics. During a staged load only the progress box is
   * drawn. Screens 4 and 8 leave the switch and get the HUD drawn after the map.
   */
  public static final void paintScreen(Graphics g2) {
    if (gameState == 19)
      return;
    frameGraphics = g2;
    if (loadStage > 0) {
      paintProgressBar();
      return;
    }
    int x = 0;
    int t = 0;
    switch (gameState) {
      case 1:
        paintMainMenu();
        return;
      case 2:
        drawPauseMenu();
        return;
      case 3:
        paintEditor();
        return;
      case 4:
        // The camera follows the player's unit before the map is painted.
        setCameraOnUnit(carUnit[0]);
        paintMap(frameGraphics);
        if (showRoutes)
          drawRoutes();
        if (showBoxes)
          paintCollisionBoxes(frameGraphics);
        break;
      case 5:
        drawLevelSelect();
        return;
      case 6:
        drawListMenu(0);
        return;
      case 8:
        setCameraOnUnit(carUnit[0]);
        paintMap(frameGraphics);
        break;
      case 0:
      case 17:
        paintIntro();
        return;
      case 7:
        setCameraOnUnit(carUnit[0]);
        paintMap(frameGraphics);
        drawHud();
        // In mode 2 a panel shows the track name and a "level n of 10" line. A one-digit level is
        // shifted right by itemPadding; for a two-digit level the padding goes after the number
        // instead.
        if (raceMode == 2) {
          int i = measureTextAt(923);
          int w = measureTextAt(trackNameIds[currentLevel]);
          t = currentLevel + 1;
          String level = String.valueOf(t);
          x = 176 - ((itemPadding + itemSpacing << 1) + i) >> 1;
          setTextColor((byte) 0);
          drawRoundPanel((176 - w >> 1) - lineHeight, 51 - lineHeight - (lineHeight >> 1), w + (lineHeight << 1), lineHeight * 3);
          drawTextAt(176 - w >> 1, 49 - lineHeight, trackNameIds[currentLevel]);
          if (currentLevel < 9)
            x += itemPadding;
          drawString(x, 51, level, Graphics.TOP | Graphics.LEFT);
          if (currentLevel >= 9)
            x += itemPadding;
          drawTextAt(t = x + itemSpacing, 51, 923);
          drawString(t + i, 51, String.valueOf(10), Graphics.TOP | Graphics.LEFT);
        }
        // countdownTexts is indexed from 9, so selection must be at least 9 here. changeScreen sets
        // it to 11 when entering screen 7.
        drawTextAt(subState, 205 - lineHeight >> 1, countdownTexts[selection - 9]);
        return;
      case 9: {
        frameGraphics.setColor(0, 0, 0);
        frameGraphics.fillRect(0, 0, 176, 205);
        frameGraphics.drawImage(backgroundImage, 176 - backgroundImage.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
        int[] lines = { 662, 671 };
        int width;
        int height;
        // A negative level shows the two fixed lines. Otherwise the choice list is shown with
        // entry raceMode highlighted, so raceMode must be a valid index into raceModeItems.
        if (currentLevel < 0) {
          width = maxTextWidth(lines) + (lineHeight << 1);
          height = lineHeight * 4 + 4;
        } else {
          width = maxTextWidth(raceModeItems) + (lineHeight << 1);
          height = (raceModeItems.length + 2) * lineHeight + raceModeItems.length * 2;
        }
        int left = 176 - width >> 1;
        int top = 205 - height - softKeyHeight >> 1;
        drawRoundPanel(left, top, width, height);
        drawSoftKeyLabels(currentLevel < 0 ? (byte) 12 : (byte) 0);
        redraw = false;
        setTextColor((byte) 0);
        if (currentLevel < 0) {
          for (int i = 0; i < lines.length; i++)
            drawTextAt(176 - measureTextAt(lines[i]) >> 1, top + (i == 0 ? lineHeight : (lineHeight << 1) + 2), lines[i]);
          return;
        }
        // the selected entry is drawn last, in the highlight colour
        int selectedY = 0;
        int lineY = top + lineHeight;
        for (int i = 0; i < raceModeItems.length; i++) {
          if (i == raceMode) {
            selectedY = lineY;
          } else {
            drawTextAt(176 - measureTextAt(raceModeItems[i]) >> 1, lineY, raceModeItems[i]);
          }
          lineY += lineHeight + 2;
        }
        setTextColor((byte) 2);
        drawTextAt(176 - measureTextAt(raceModeItems[raceMode]) >> 1, selectedY, raceModeItems[raceMode]);
        return;
      }
      case 10:
        // subStates 1 and 2 show lists. 0 and 3 show a centred title, 3 over the screen frame.
        if (subState != 0 && subState != 3) {
          drawListMenu((raceMode == 0) ? 6 : ((subState == 1) ? 4 : 5));
          return;
        }
        if (subState == 3)
          drawScreenFrame((byte) 2);
        // Entering this screen with subState 0 resets the title cursor.
        if (subState == 0)
          resultTitle = 0;
        drawTextAt(176 - measureTextAt(resultTitles[resultTitle]) >> 1, 205 - lineHeight >> 1, resultTitles[resultTitle]);
        return;
      case 11:
      case 18: {
        drawScreenFrame((gameState == 11) ? (byte) 3 : (byte) 8);
        int firstText = 2161;
        int lastText = 2787;
        if (editorState == 5) {
          firstText = 2789;
          lastText = 3223;
        } else if (gameState == 18) {
          firstText = 3225;
          lastText = 4032;
        }
        setTextColor((byte) 0);
        // Each range runs from its first text to the start of the next block, so lastText - 1 is
        // passed as the last index. A true result sets subState to 1, and the lower marker is
        // drawn only when it is 0.
        subState = textFits(lineHeight, firstRowY + lineHeight - 3, 160 - (lineHeight << 1),
            205 - softKeyHeight - lineHeight * 2 - firstRowY, firstText, lastText - 1, selection) ? 1 : 0;
        selectPack((byte) 2, (byte) 0);
        drawParams[0] = 4;
        drawParams[1] = 0;
        drawParams[2] = 0;
        if (selection != 0) {
          // The upper marker is drawn with drawParams[2] set to FLIP_V, then reset so the lower
          // marker uses 0.
          drawParams[2] = FLIP_V;
          drawSprite(176 - lineHeight - 16, firstRowY + getPackDimY(4, 0), drawParams);
          drawParams[2] = 0;
        }
        if (subState == 0)
          drawSprite(176 - lineHeight - 16, 205 - softKeyHeight - (lineHeight >> 1) - getPackDimY(4, 0), drawParams);
        redraw = false;
        return;
      }
      case 12:
        drawDebugMenu();
        return;
      case 13: {
        setCameraOnUnit(carUnit[0]);
        paintMap(frameGraphics);
        drawHud();
        int width = maxTextWidth(fuelMenuItems) + (lineHeight << 1);
        int height = (fuelMenuItems.length + 2) * lineHeight + fuelMenuItems.length * 2;
        int left = 176 - width >> 1;
        int top = 205 - height >> 1;
        drawRoundPanel(left, top, width, height);
        int lineY = top + lineHeight;
        for (int i = 0; i < fuelMenuItems.length; i++) {
          // Row 0 always takes colour 1 and is never highlighted; selection selects among the
          // other rows.
          if (i == 0) {
            setTextColor((byte) 1);
          } else if (i == selection) {
            setTextColor((byte) 2);
          } else {
            setTextColor((byte) 0);
          }
          drawTextAt(176 - measureTextAt(fuelMenuItems[i]) >> 1, lineY, fuelMenuItems[i]);
          lineY += lineHeight + 2;
        }
        return;
      }
      case 14:
        drawListMenu(3);
        return;
      case 15:
        drawListMenu(1);
        return;
      case 21:
        drawConfirm();
        return;
      default:
        return;
    }
    drawHud();
  }

  /**
   * Draws the fuel and speed bars, the look-ahead icons during a race, the position and lap
   * counters, and the minimap.
   */
  private static void drawHud() {
    drawFuelBar(frameGraphics, 1);
    drawSpeedBar(frameGraphics, 6);
    if (gameState == 4 && pathFlags != 0) {
      drawParams[1] = 0;
      drawParams[2] = 0;
      selectPack((byte) 1, (byte) 0);
      // Bit 0 of pathFlags selects sprite 25. For the centre sprite, bit 1 (sprite 24) wins over bit
      // 2 (sprite 26).
      drawParams[0] = ((pathFlags & 0x1) > 0) ? 25 : -1;
      if (drawParams[0] != -1)
        drawSprite(176 - scaleCoord(8, 0) - 16, 9, drawParams);
      if ((pathFlags & 0x2) > 0) {
        drawParams[0] = 24;
      } else if ((pathFlags & 0x4) > 0) {
        drawParams[0] = 26;
      } else {
        drawParams[0] = -1;
      }
      if (drawParams[0] != -1)
        drawSprite(88, 51, drawParams);
    }
    setTextColor((byte) 0);
    // While newRecord with a positive count, only text 816 and the time are drawn and the map is
    // skipped.
    if (newRecord && carSpeed[0] > 0) {
      drawTextAt(2, 205 - lineHeight - 5, 816);
      drawTime(recordTime, -2, -1);
      return;
    }
    // The minimap is centred in the gap after the lap counter: between the two counters, or in the
    // rest of the line when there is only one. Example: counters 40 and 50 pixels wide and a
    // 16-column map: 40 + (176 - 50 - 40) / 2 = 83, minus 8 gives x 75.
    int x = 0;
    if (raceMode != 0) {
      int j = drawRaceCounter(908, (byte) -1, (byte) -1);
      x = 176 - drawRaceCounter(918, (byte) -2, (byte) -1) - j >> 1;
      x = j + x;
      x -= mapWidth * 1 >> 1;
    } else {
      int i = drawRaceCounter(908, (byte) -1, (byte) -1);
      x = 176 - i >> 1;
      x += i;
      x -= mapWidth * 1 >> 1;
    }
    // One pixel per cell, bottom-aligned to the screen.
    drawMinimap(x, 205 - mapHeight * 1);
    // small downward arrow in the lower right corner
    frameGraphics.setColor(14540032);
    frameGraphics.drawLine(154, 198, 164, 198);
    frameGraphics.drawLine(154, 198, 159, 203);
    frameGraphics.drawLine(159, 203, 164, 198);
  }

  // Negative entries are offsets of 13-terminated text in textData, the others are printed as numbers.
  private static final int buildText(byte[] out, int[] args, boolean padZero) {
    // Returns the index of the last byte written, the inclusive end that drawTextLine expects.
    // padZero writes one-digit numbers with a leading zero, so 7 becomes 07.
    int outIdx = 0;
    for (int i = 0; i < args.length; i++) {
      int code = args[i];
      if (code < 0) {
        int v = -code;
        while (textData[v] != 13) {
          out[outIdx] = textData[v];
          v++;
          outIdx++;
        }
        continue;
      }
      char[] str = Integer.toString(code).toCharArray();
      if (padZero && str.length < 2 && code < 10) {
        out[outIdx] = digitChars[0];
        outIdx++;
      }
      for (int j = 0; j < str.length; j++, outIdx++)
        out[outIdx] = digitChars[str[j] - 48];
    }
    return outIdx - 1;
  }

  /**
   * value counts updates, and value / 15 is taken as seconds. The fraction is (value mod 15) * 6.
   * Example: 1000 gives 66 s, shown as 01, 06 and 60.
   */
  private static final void drawTime(int value, int x, int y) {
    int seconds = value / 15;
    timeFields[4] = value % 15 * 6;
    timeFields[0] = seconds / 60;
    timeFields[2] = seconds % 60;
    int textLen = buildText(textLine, timeFields, true);
    int w2 = measureTextAt(925);
    int left = 1;
    // x -1 is the left margin, -2 right-aligns a width of six digits and two separators, and -3
    // centres it; any other value is used as given.
    if (x == -1) {
      left += 2;
    } else if (x == -2) {
      left = 1 + (174 - digitWidth * 6 - (w2 << 1));
    } else if (x == -3) {
      left = 1 + (174 - digitWidth * 6 - (w2 << 1) >> 1);
    } else {
      left = x;
    }
    int y2 = 0;
    // y -1 is just above the bottom line and -2 the footer row; any other value is used as given.
    if (y == -1) {
      y2 = 205 - lineHeight - 4;
    } else if (y == -2) {
      y2 = 205 - footerY;
    } else {
      y2 = y;
    }
    drawTextLine(textLine, left, y2, 0, textLen);
  }

  /**
   * Builds "text, value, total" into textLine, draws it and returns its pixel width. For text 918
   * the value counts down from raceCarCount by one for each piece with a smaller carDistance than
   * piece 0. For other texts it is carLap[0] + 1, clamped to 1..lapCount.
   */
  private static final int drawRaceCounter(int text, byte x, byte y) {
    // lapFields[0] holds the negated text id, which buildText reads as a text offset. Lap numbers
    // (text 908) get a leading zero.
    byte level = 0;
    lapFields[0] = -text;
    int width = 0;
    if (text != 918) {
      level = (byte) (carLap[0] + 1);
      if (level == 0) {
        level++;
      } else if (level > lapCount) {
        level = (byte) lapCount;
      }
      lapFields[3] = lapCount;
    } else {
      level = raceCarCount;
      for (int i = 1; i < placedCars; i++) {
        if (carDistance[0] > carDistance[i])
          level--;
      }
      lapFields[3] = raceCarCount;
    }
    lapFields[1] = level;
    int textLen = buildText(textLine, lapFields, (text == 908));
    width = measureBytes(textLine, 0, textLen);
    int left = 1;
    // x -1 is the left margin and -2 right-aligns; y -1, -2 and 50 are fixed rows.
    if (x == -1) {
      left += 2;
    } else if (x == -2) {
      left = 1 + (174 - width);
    }
    int y2 = 0;
    if (y == -1) {
      y2 = 205 - lineHeight - 8;
    } else if (y == -2) {
      y2 = 205 - footerY;
    } else if (y == 50) {
      y2 = 283;
    } else {
      y2 = y;
    }
    drawTextLine(textLine, left, y2, 0, textLen);
    return width;
  }

  /**
   * A value of 0 pauses and any other value resumes. pausedState holds 19 when nothing is
   * paused, so a resume with no pause before it is ignored.
   */
  public static void setPaused(int pause) {
    if (pause == 0) {
      if (soundOn) {
        stopCurrentSound();
        soundOn = false;
      }
      // Leaving play goes through changeScreen first, so pausedState records 2 and a resume
      // returns to screen 2, not to 4.
      if (gameState == 4) {
        changeScreen((byte) 2);
      } else if (gameState == 3) {
        setEditorState((byte) 1, (byte) -1);
      }
      pausedState = gameState;
      gameState = 19;
    } else {
      if (pausedState == 19)
        return;
      gameState = pausedState;
      pausedState = 19;
    }
  }

  /**
   * Runs the clean-up for leaving gameState, then the set-up for screenId, then switches. Both
   * switches still see the old gameState, so set-up code can tell where it came from.
   */
  private static void changeScreen(byte screenId) {
    switch (gameState) {
      // Quitting a paused race to the menu frees the race's packs and map buffer.
      case 2:
        if (screenId == 16)
          releaseRace();
        break;
      // Leaving the results for the menu frees the race. Otherwise (the next championship track)
      // only the menu pack is unloaded, keeping the race data.
      case 10:
        if (screenId == 16) {
          releaseRace();
        } else {
          unloadPack(2);
        }
        backgroundImage = null;
        System.gc();
        break;
      // The editor keeps its data when it opens its help text (11).
      case 3:
        if (screenId != 11)
          releaseEditor();
        break;
      case 7:
        ticks = 0;
        break;
      case 5:
        if (editorState != 4)
          backgroundImage = null;
        break;
      // Going back from the car list to the mode choice frees the menu pack and image; state 9
      // reloads what it needs.
      case 6:
        if (screenId == 9) {
          unloadPack(2);
          backgroundImage = null;
          currentLevel = 0;
        }
        System.gc();
        break;
      case 14:
        // Going from the lap count to the fuel screen frees the menu assets before the track
        // loads.
        if (screenId == 13) {
          unloadPack(2);
          backgroundImage = null;
          stopCurrentSound();
          System.gc();
        }
        break;
      case 1:
        // Going to the track list from row 2 drops the backdrop so state 5 reloads it.
        if (screenId == 5 &&
          selection == 2)
          backgroundImage = null;
        if (screenId == 20) {
          backgroundImage = null;
          try {
            Image.createImage("/orange.png");
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        break;
      case 20:
        if (screenId == 16) {
          showIntroImage(5);
          System.gc();
        }
        break;
      case 11:
      case 18:
        backgroundImage = null;
        System.gc();
        break;
    }
    // Set-up for the new screen.
    switch (screenId) {
      case 0:
        showIntroImage(0);
        ticks = 0;
        break;
      case 5:
        if (backgroundImage == null)
          showIntroImage(5);
        loadPack((byte) 2);
        if (gameState == 1) {
          if (selection == 1) {
            selection = 0;
          } else if (selection == 2) {
            selection = 1;
            editorState = 0;
          }
        }
        currentLevel = 0;
        redraw = true;
        break;
      case 16:
        // 16 is not a real screen: it rebuilds the main menu (backdrop, pack, music) and then
        // continues as screen 1.
        editorState = 4;
        showIntroImage(5);
        loadPack((byte) 2);
        selection = 1;
        mainMenuItems[0] = -1;
        if (gameState == 11 || gameState == 18 || gameState == 20)
          selection = savedSelection;
        menuSwing = 0;
        menuSwingStep = 1;
        selectPack((byte) 2, (byte) 0);
        screenId = 1;
        playSound(0);
        // falls through to screen 1
      case 1:
        selection = 1;
        mainMenuItems[0] = -1;
        if (gameState == 11 || gameState == 18 || gameState == 20)
          selection = savedSelection;
        redraw = true;
        break;
      case 2:
        redraw = true;
        selection = 0;
        debugKeyStep = 0;
        break;
      // Opening the editor stops the music. Coming back from the help text (11) only restores the
      // edit state.
      case 3:
        stopCurrentSound();
        initEditor((gameState == 11));
        break;
      case 6:
        selection = 0;
        subState = 0;
        // Coming from the mode choice starts a staged load of the menu assets.
        if (gameState == 9)
          loadStage = 1;
        break;
      case 8:
        // A car hidden while blinking is made visible and set to driving for the run-out.
        if (carState[0] == 2) {
          setUnitVisible(carUnit[0], true);
          carState[0] = 0;
        }
        newRecord = false;
        break;
      case 15:
      case 14:
        selection = 0;
        break;
      // The confirm dialog remembers the screen it was opened from.
      case 21:
        redraw = true;
        lastScreen = gameState;
        break;
      case 9:
        raceMode = 0;
        if (gameState != 1)
          showIntroImage(5);
        if (gameState == 6)
          loadPack((byte) 2);
        redraw = true;
        break;
      case 10:
        showIntroImage(5);
        drawParams[0] = 0;
        loadPack((byte) 2);
        subState = 0;
        selection = 0;
        break;
      case 12:
        selection = 0;
        redraw = true;
        break;
      case 17:
        introDirty = true;
        showIntroImage(4);
        subState = 4;
        ticks = 0;
        break;
      case 7:
        selection = 0;
        subState = 0;
        selection = 11;
        break;
      case 13:
        // From pause (a restart) the track is reset in place. Otherwise a fresh staged load starts
        // at 51, except for later championship tracks, whose map the results screen has already
        // loaded.
        selection = 1;
        if (gameState == 2) {
          stepTrackLoad(true);
        } else if ((raceMode == 2 && currentLevel <= 0) || raceMode != 2) {
          stopCurrentSound();
          loadStage = 51;
          stepTrackLoad(false);
        }
        break;
      case 11:
      case 18:
        showIntroImage(5);
        if (gameState == 1)
          loadPack((byte) 2);
        // The main menu row is saved so it can be restored when the text page closes.
        savedSelection = selection;
        selection = 0;
        subState = 1;
        redraw = true;
        break;
    }
    gameState = screenId;
  }

  private static final void setBackgroundColor(short index) {
    // Splits a 0xRRGGBB entry into the fill colour drawn under the map.
    setFillColor(0xFF & backgroundColors[index] >> 16, 0xFF & backgroundColors[index] >> 8, 0xFF &
        backgroundColors[index]);
  }

  /**
   * Each call advances the load by one stage and returns. loadStage marks the stage (51-55,
   * 56-69, 70-79, 80-84, 85-94, 95-99) and drops to 0 after the last one. While it is above 0,
   * paintScreen draws only the dialog box.
   */
  private static void stepTrackLoad(boolean mode) {
    // mode true is a restart from pause: it re-prepares the current track and keeps the loaded
    // map.
    if (mode)
      prepareRace(currentLevel, mode);
    if (loadStage > 50 && loadStage < 56) {
      loadStage = 56;
      return;
    }
    if (loadStage >= 56 && loadStage < 70) {
      loadPack((byte) 1);
      loadStage = 70;
      return;
    }
    if (loadStage >= 70 && loadStage < 80) {
      loadStage = 80;
      return;
    }
    if (loadStage >= 80 && loadStage < 85) {
      // The map, cars and view are built at this stage; resetView creates mapBuffer at 176 x 205
      // if it does not exist yet.
      prepareRace(currentLevel, false);
      setViewSize(176, 205);
      setViewPosition(0, 0);
      resetView();
      setGridShown(false);
      loadStage = 85;
      return;
    }
    if (loadStage >= 85 && loadStage < 95) {
      loadPack((byte) 0);
      // Car i gets its image in palette slot i + 1 of pack 0.
      for (int i = 0; i < placedCars; i++)
        loadCarImage(i, 0);
      loadStage = 95;
      return;
    }
    if (loadStage >= 95 && loadStage < 100) {
      int style = difficulty;
      // In raceMode 2 mode, level 0 stores the colour style in saveData[382] and a resumed run
      // restores it from there. The level is loaded by now, so a resume (level -1 when asked for)
      // already holds the saved level, above 0.
      if (raceMode == 2)
        if (currentLevel > 0) {
          style = saveData[382];
        } else if (currentLevel == 0) {
          saveData[382] = (byte) style;
        }
      // The style sets the rival caps [1]..[3]; [2] and [3] are also the spin thresholds used by
      // speedThreshold.
      if (style == 0) {
        speedLimits[1] = 1560;
        speedLimits[2] = 2118;
        speedLimits[3] = 2005;
      } else if (style == 1) {
        speedLimits[1] = 1560;
        speedLimits[2] = 2005;
        speedLimits[3] = 1778;
      } else {
        speedLimits[1] = 1647;
        speedLimits[2] = 1891;
        speedLimits[3] = 1674;
      }
      // Fuel is cleared except when a raceMode 2 run continues past level 0.
      if (raceMode != 2 || (raceMode == 2 && currentLevel == 0))
        for (int i = 0; i < placedCars; i++)
          carPoints[i] = 0;
      loadStage = 100;
      return;
    }
    if (loadStage >= 100)
      loadStage = 0;
    System.gc();
  }

  /**
   * Frees the race packs and the map buffer, and resets the level.
   */
  private static final void releaseRace() {
    unloadPack(1);
    unloadPack(0);
    releaseBuffer();
    currentLevel = 0;
    System.gc();
  }

  /**
   * Returns null when the image is missing.
   */
  private static final Image loadImage(int idx) {
    Image img = null;
    try {
      img = Image.createImage("/" + imageNames[idx] + ".png");
    } catch (IOException e) {}
    return img;
  }

    // Carrega o nivel; indices >= 10 sao pistas personalizadas
    private static final void prepareRace(byte levelIndex, boolean restart) {
        // currentLevel -1 means resume the saved championship: the level and lap count come from
        // saveData and all six cars race.
        int resume = currentLevel != -1 ? 0 : 1;
        clearUnits();
        if (!restart) {
            if (levelIndex < 10) {
                if (resume != 0) {
                    currentLevel = saveData[380];
                    lapCount = saveData[381];
                    raceCarCount = 6;
                } else {
                    currentLevel = levelIndex;
                    saveData[381] = (byte) lapCount;
                }
                log(new StringBuffer().append("CARGANDO NIVEL: ").append(currentLevel).toString());
                loadTrack(currentLevel);
                setBackgroundColor(trackColors[currentLevel]);
                log("NIVEL CARGADO!!");
            } else {
                recordBuffer = new byte[1024];
                loadSlot(findRowIndex((byte) (levelIndex - 10)));
                recordBuffer = null;
            }
            // Overlays, bounds and race state are rebuilt only for a newly loaded map; a restart
            // keeps them.
            placeOverlays();
            computeBounds(false);
            initRace();
        }
        goalTiles = findStartCells();
        log(new StringBuffer().append("[loadLevel(").append(levelIndex).append(")] -> Numero de metas: ").append(goalTiles.length)
                .toString());
        // sortMode chooses the grid order for orderCars: by points (1) for later championship
        // tracks and resumes, in car order (2) for time trial, and shuffled (3) otherwise.
        int sortMode;
        if (!restart) {
            if (resume == 0) {
                sortMode = raceMode == 0 ? 2 : 3;
                if (raceMode == 2 && currentLevel > 0) {
                    sortMode = 1;
                }
            } else {
                for (int car = 0; car < 6; car++) {
                    carPoints[car] = saveData[383 + car];
                }
                sortMode = 1;
                placedCars = 6;
            }
        } else {
            if (raceMode == 2 && currentLevel > 0) {
                sortMode = 1;
                placedCars = raceCarCount;
            } else {
                sortMode = raceMode == 0 ? 2 : 3;
            }
            log(new StringBuffer().append("loadLevel -> Reiniciando nivel, tipo de ordenacion: ").append(sortMode).toString());
        }
        orderCars((byte) sortMode);
        log(new StringBuffer().append("[loadLevel(").append(levelIndex).append(")] -> Orden de los coches: ").append(carOrder[0])
                .append(",").append(carOrder[1]).append(",").append(carOrder[2]).append(",").append(carOrder[3]).append(",")
                .append(carOrder[4]).append(",").append(carOrder[5]).toString());
        // Cleared so that placeCars can count the cars as it sets them up.
        if (placedCars > 0) {
            placedCars = 0;
        }
        if (!restart) {
            // Quick races and the first championship track draw new rival models; later
            // championship tracks keep theirs, and a resume reloads them from saveData.
            if (raceMode != 1 && (raceMode != 2 || currentLevel != 0)) {
                if (resume != 0) {
                    for (int car = 0; car < 6; car++) {
                        carModels[car] = saveData[389 + car];
                    }
                }
            } else {
                assignRandomCars(raceCarCount);
            }
        }
        int tileCount;
        if ((tileCount = traceTrack(false)) < 0) {
            log("ERROR FATAL: La pista es erronea, no se han podido contar los tiles");
        }
        // Gasolina proporcional ao tamanho da pista
        fuelMin = tileCount;
        // Difficulty 1 adds a quarter: 40 cells give fuel 50, 100 and 150.
        if (difficulty == 1) {
            fuelMin += tileCount >> 2;
        }
        fuelMedium = fuelMin << 1;
        fuelMax = fuelMin * 3;
        log(new StringBuffer().append("[GASOLINA] -> Tiles: ").append(tileCount).append(", MIN: ").append(fuelMin)
                .append(", MED: ").append(fuelMedium).append(", MAX: ").append(fuelMax).toString());
        placeCars(carOrder, goalTiles);
        pitCar = -1;
        System.gc();
    }

    // Coloca os carros na largada (dois por meta) e sorteia a gasolina dos rivais
    private static final void placeCars(byte[] order, int[] goals) {
        // Puts raceCarCount cars on the grid in carOrder order, then gives each rival a random
        // fuel amount.
        placedCars = 0;
        int goalIndex = 0;
        for (int car = 0; car < raceCarCount; car++) {
            // Every car takes its heading from goals[1], so cars sharing a goal face the same way.
            setupCar(order[car], goals[goalIndex], car, goals[1]);
            // Two cars share each goal: cars 0 and 1 use goals[0], cars 2 and 3 use goals[1], and
            // so on, so goals needs at least (raceCarCount + 1) / 2 entries.
            if ((car & 1) > 0) {
                goalIndex++;
            }
        }
        // Rivals get one of the three fuel amounts. randomRange(0, 9) % 3 gives 0 for 4 of the 10
        // values, so fuelMin comes up a little more often.
        for (byte car = 1; car < raceCarCount; car++) {
            int fuelLevel;
            if ((fuelLevel = randomRange(0, 9) % 3) == 0) {
                carFuel[car] = fuelMin;
            } else if (fuelLevel == 1) {
                carFuel[car] = fuelMedium;
            } else if (fuelLevel == 2) {
                carFuel[car] = fuelMax;
            }
        }
    }

    // Sorteia modelos distintos para os carros rivais
    private static void assignRandomCars(int count) {
        // The first pass only fills the slots; the second redraws each rival until its model
        // differs from every other car, the player's slot 0 included.
        for (int slot = 1; slot < count; slot++) {
            carModels[slot] = (byte) randomRange(0, models.length - 1);
        }
        for (int slot = 1; slot < count; slot++) {
            carModels[slot] = (byte) randomRange(0, models.length - 1);
            int repeated = 1;
            while (repeated != 0) {
                repeated = 0;
                for (int other = 0; other < count; other++) {
                    if (slot != other && carModels[slot] == carModels[other]) {
                        carModels[slot] = (byte) randomRange(0, models.length - 1);
                        repeated = 1;
                        break;
                    }
                }
            }
        }
        // Championship models are saved at 389..394 so a resume can restore them.
        if (raceMode == 2) {
            for (int slot = 0; slot < 6; slot++) {
                saveData[389 + slot] = carModels[slot];
            }
        }
    }

    /**
     * Every cell whose tile has an overlay (overlayForTile) puts it on the floor layer of its
     * column at the cell's layer. There is one floor cell per column, so a later layer replaces an
     * earlier one.
     */
    private static void placeOverlays() {
        int cellCount = mapWidth * mapHeight * mapDepth;
        for (int cell = 0; cell < cellCount; cell++) {
            int overlay;
            // Adding 128 maps the signed tile byte from -128..127 onto 0..255 before the lookup;
            // 253 from overlayForTile means the cell spawns nothing.
            if ((overlay = overlayForTile(tileMap[cell] + 128)) != 253) {
                decodeIndex(cell);
                setFloorCell(overlay, 0, curX, curY, curZ);
            }
        }
    }

    // Tipo de objeto para cada tile; 253 = nenhum
    private static final int overlayForTile(int tile) {
        switch (tile) {
            case 0:
            case 13:
                return 68;
            case 14:
                return 69;
            case 18:
                return 70;
            case 19:
            case 32:
                return 76;
            case 23:
                return 63;
            case 24:
                return 64;
            case 27:
                return 65;
            case 28:
                return 66;
            case 31:
                return 67;
            case 33:
                return 77;
            case 37:
                return 13;
            case 50:
                return 32;
            case 54:
                return 71;
            case 55:
                return 73;
            case 58:
                return 72;
            case 59:
                return 74;
            case 62:
                return 75;
            default:
                return 253;
        }
    }

    // Nome padrao do registro: 5 letras e o resto com espacos
    private static void writeDefaultName(int offset) {
        for (int i = 0; i < 10; i++) {
            // Copies 5 bytes from text offset 656 and pads with spaces up to 10 bytes.
            saveData[offset + 9 + i] = i <= 4 ? textData[656 + i] : (byte) 32;
        }
    }

    // Cria os dados salvos padrao: 20 registros de 19 bytes e o estado do campeonato
    private static final void initSaveData() {
        // A save read from the store is longer than the 1-byte placeholder from openSaveStore, so
        // it is kept as it is.
        if (saveData.length > 1) {
            return;
        }
        saveData = new byte[435];
        for (int record = 0; record < 20; record++) {
            int offset = record * 19;
            /**
             * Each slot starts empty, with record id -1, best lap Integer.MAX_VALUE and the
             * default name.
             */
            saveData[offset] = 0;
            writeInt(-1, saveData, offset + 1);
            writeInt(Integer.MAX_VALUE, saveData, offset + 5);
            writeDefaultName(offset);
        }
        saveData[380] = 0;
        saveData[381] = 0;
        // The ten built-in best laps start at Integer.MAX_VALUE, so any lap time beats them.
        for (int offset = 395; offset < 435; offset += 4) {
            writeInt(Integer.MAX_VALUE, saveData, offset);
        }
        writeSave();
        // Runs after writeSave and overwrites bytes 1..4 of all 20 records with the id of a new
        // one-byte record holding -1.
        byte[] emptyLevel = {-1};
        for (int record = 0; record < 20; record++) {
            writeInt(writeRecord(-1, emptyLevel, emptyLevel.length), saveData, record * 19 + 1);
        }
        System.gc();
    }

    /**
     * Rounded box in the panel colour with a black outline, used by every dialog.
     */
    private static final void drawRoundPanel(int x, int y, int width, int height) {
        frameGraphics.setColor(13096411);
        frameGraphics.fillRoundRect(x, y, width, height, 20, 20);
        frameGraphics.setColor(0, 0, 0);
        frameGraphics.drawRoundRect(x, y, width, height, 20, 20);
    }

    /**
     * Draws the backdrop centred, the screen's title (screens up to 11 except 2) and its soft key
     * labels.
     */
    private static final void drawScreenFrame(byte screen) {
        int x = 176 - backgroundImage.getWidth() >> 1;
        frameGraphics.drawImage(backgroundImage, x, 0, Graphics.TOP | Graphics.LEFT);
        if (screen <= 11 && screen != 2) {
            setTextColor((byte) 0);
            drawTextAt(4, titleY, screenTitleIds[screen]);
        }
        drawSoftKeyLabels(screen);
    }

    // Textos das softkeys; -1 = sem texto
    private static final void drawSoftKeyLabels(byte screen) {
        // Labels default to text 7 on the left (0 for screen 12) and 29 on the right; the screen
        // number only chooses which labels show.
        int leftLabel = screen == 12 ? 0 : 7;
        int rightLabel = 29;
        switch (screen) {
            case 2:
            case 9:
            case 10:
            case 11:
                rightLabel = -1;
                break;
            case 3:
            case 8:
                leftLabel = -1;
                break;
            case 7:
                rightLabel = 14;
                break;
            case 12:
                rightLabel = 4;
                break;
            default:
                break;
        }
        int y = 205 - softKeyHeight;
        setTextColor((byte) 0);
        if (leftLabel != -1) {
            drawTextAt(5, y + 2, leftLabel);
        }
        if (rightLabel != -1) {
            drawTextAt(176 - measureTextAt(rightLabel) - 5, y + 2, rightLabel);
        }
    }

    // Selecao >= 3 indica o dialogo de confirmacao aberto
    private static final void handleLevelSelectInput() {
        // selection 0 lists the built-in tracks and valid saved tracks for racing, up to 9 +
        // countRows. 1 lists slots to edit and 2 slots to load in the editor (0..19). 3 and 4 are
        // the two options of the confirm box.
        byte lastLevel = (byte) (selection == 0 ? 10 + countRows() - 1 : 19);
        if (isKeyTriggered(1)) {
            if (selection >= 3) {
                selection--;
                if (selection < 3) {
                    selection = 4;
                }
            } else if (currentLevel > 0) {
                currentLevel--;
            }
            redraw = true;
            return;
        }
        if (isKeyTriggered(2)) {
            if (selection >= 3) {
                selection++;
                if (selection > 4) {
                    selection = 3;
                }
            } else if (currentLevel < lastLevel) {
                currentLevel++;
            }
            redraw = true;
            return;
        }
        if (isKeyTriggered(131088)) {
            // Accept: 0 goes to the lap count, 1 opens the editor on the slot, 2 loads the slot
            // into the running editor, 3 leaves, and 4 deletes the slot.
            switch (selection) {
                case 0:
                    changeScreen((byte) 14);
                    return;
                case 1:
                    changeScreen((byte) 3);
                    return;
                case 2:
                    {
                        loadSlot(currentLevel);
                        setEditorState((byte) 0, (byte) -1);
                        return;
                    }
                case 3:
                    if (gameState == 5) {
                        changeScreen((byte) 16);
                        return;
                    }
                    if (gameState == 3) {
                        setEditorState((byte) 0, (byte) -1);
                        return;
                    }
                    break;
                case 4:
                    {
                        deleteSlot(currentLevel);
                        // After erasing, selection returns to the list that owns the level, picked
                        // from editorState when in state 5.
                        if (gameState == 5) {
                            selection = editorState == 4 ? 0 : 1;
                            return;
                        }
                        selection = 2;
                        break;
                    }
                default:
                    break;
            }
            return;
        }
        if (isKeyTriggered(262144)) {
            switch (selection) {
                case 0:
                    if (raceMode == 1) {
                        changeScreen((byte) 15);
                        return;
                    }
                    changeScreen((byte) 6);
                    return;
                case 1:
                case 2:
                    // The back key on a used slot opens the confirm box, where option 4 deletes
                    // it; on an empty slot it just leaves.
                    if (saveData[currentLevel * 19] != 0) {
                        selection = 3;
                    } else if (gameState == 5) {
                        changeScreen((byte) 16);
                    } else if (gameState == 3) {
                        setEditorState((byte) 0, (byte) -1);
                    }
                    redraw = true;
                    return;
                case 3:
                case 4:
                    changeScreen((byte) 16);
                    break;
                default:
                    break;
            }
        }
    }

    private static final void drawLevelSelect() {
        if (!redraw) {
            return;
        }
        if (selection >= 3) {
            int boxWidth = maxTextWidth(confirmOptions) + lineHeight;
            // Height leaves one font row of padding plus 2-pixel gaps between options; with 2
            // options and lineHeight 12 it is 3 * 12 + 2 = 38. The box hugs the right edge just
            // above the soft-key bar.
            int boxHeight = (confirmOptions.length + 1) * lineHeight + (confirmOptions.length - 1) * 2;
            int boxX = 176 - boxWidth;
            int boxY = 205 - softKeyHeight - boxHeight;
            frameGraphics.setColor(1252391);
            frameGraphics.fillRect(boxX, boxY, boxWidth, boxHeight);
            int textY = boxY + (lineHeight >> 1);
            for (int option = 0; option < confirmOptions.length; option++) {
                setTextColor(option == selection - 3 ? (byte) 1 : (byte) 0);
                drawTextAt(boxX + (boxWidth - measureTextAt(confirmOptions[option]) >> 1), textY + option * (lineHeight + 2), confirmOptions[option]);
            }
            return;
        }
        // The slot lists use frame 7 when the current slot is in use, and 6 otherwise.
        int screen;
        if ((screen = selection == 0 ? 0 : 6) == 6 && saveData[currentLevel * 19] != 0) {
            screen = 7;
        }
        drawScreenFrame((byte) screen);
        byte lastLevel = (byte) (selection == 0 ? 10 + countRows() - 1 : 19);
        // Rows that fit between listTop and the soft key bar.
        byte visibleRows = (byte) ((205 - listTop - softKeyHeight) / (lineHeight + 2));
        selectPack((byte) 2, (byte) 0);
        drawParams[0] = 4;
        drawParams[1] = 0;
        drawParams[2] = 0;
        // Setas de rolagem acima e abaixo da lista
        int first;
        if ((first = currentLevel - visibleRows + 1) <= 0) {
            first = 0;
        } else {
            // The FLIP_V flag is set for the top arrow only and cleared at once, since drawParams
            // is shared by every later drawSprite call.
            drawParams[2] = FLIP_V;
            drawSprite(156, firstRowY + getPackDimY(drawParams[0], drawParams[1]), drawParams);
            drawParams[2] = 0;
        }
        int last;
        if ((last = first + visibleRows - 1) >= lastLevel) {
            last = lastLevel;
        } else {
            drawSprite(156, firstRowY + (visibleRows - 1) * (lineHeight + 2), drawParams);
        }
        setTextColor((byte) 0);
        byte[] name = new byte[10];
        int rowY = firstRowY;
        int selectedY = 0;
        // Rows other than the selected one are drawn now, with a status icon: frame 0 for built-in
        // tracks, 11 for an empty slot, 2 for a valid saved track and 7 for an invalid one.
        for (int level = first; level <= last; level++) {
            if (level == currentLevel) {
                selectedY = rowY;
            } else if (selection == 0) {
                if (level < 10) {
                    drawTextAt(38, rowY, trackNameIds[level]);
                    drawParams[0] = 0;
                } else {
                    byte slot;
                    // Racing rows past 9 map to the n-th valid slot through findRowIndex.
                    loadSlotName(slot = findRowIndex((byte) (level - 10)), name);
                    drawTextLine(name, 38, rowY, 0, name.length - 1);
                    if (saveData[slot * 19] == 0) {
                        drawParams[0] = 11;
                    } else if (saveData[slot * 19] > 0) {
                        drawParams[0] = 2;
                    } else {
                        drawParams[0] = 7;
                    }
                }
            } else {
                loadSlotName((byte) level, name);
                drawTextLine(name, 38, rowY, 0, name.length - 1);
                if (saveData[level * 19] == 0) {
                    drawParams[0] = 11;
                } else if (saveData[level * 19] > 0) {
                    drawParams[0] = 2;
                } else {
                    drawParams[0] = 7;
                }
            }
            if (level != currentLevel) {
                drawSprite(20, rowY - 4, drawParams);
            }
            rowY += lineHeight + 2;
        }
        // Linha selecionada desenhada por ultimo com a fonte destacada
        setTextColor((byte) 1);
        if (selection == 0) {
            if (currentLevel < 10) {
                drawTextAt(38, selectedY, trackNameIds[currentLevel]);
                drawParams[0] = 0;
            } else {
                byte slot;
                loadSlotName(slot = findRowIndex((byte) (currentLevel - 10)), name);
                drawTextLine(name, 38, selectedY, 0, name.length - 1);
                if (saveData[slot * 19] == 0) {
                    drawParams[0] = 11;
                } else if (saveData[slot * 19] > 0) {
                    drawParams[0] = 2;
                } else {
                    drawParams[0] = 7;
                }
            }
        } else {
            loadSlotName(currentLevel, name);
            drawTextLine(name, 38, selectedY, 0, name.length - 1);
            if (saveData[currentLevel * 19] == 0) {
                drawParams[0] = 11;
            } else if (saveData[currentLevel * 19] > 0) {
                drawParams[0] = 2;
            } else {
                drawParams[0] = 7;
            }
        }
        drawSprite(20, selectedY - 4, drawParams);
        // Frame 9 is the pointer drawn left of the selected row.
        drawParams[0] = 9;
        drawSprite(4, selectedY, drawParams);
        redraw = false;
    }

    // Menus 0-3 sao listas de opcoes; 4-6 sao listas paginadas de resultados
    private static final void handleListMenuInput(int menu) {
        int[] items;
        // Menus 4 and 5 have no item array and list the placed cars; menu 6 uses lapCount rather
        // than the length of lapTimes.
        int itemCount = (items = listItemsFor(menu)) != null ? items.length : placedCars;
        if (menu == 6) {
            itemCount = lapCount;
        }
        // List menus 4..6 scroll a page at a time and keep selection on the last row of the page.
        // Example: 12 items, 5 rows per page: pages 0..2.
        int rowsPerPage = (205 - listTop - softKeyHeight) / (lineHeight + 2);
        int nextState = -1;
        int page = selection / rowsPerPage;
        int lastPage = itemCount / rowsPerPage + (itemCount % rowsPerPage > 0 ? 1 : 0) - 1;
        if (isKeyTriggered(1)) {
            if (menu < 4) {
                if (selection > 0) {
                    selection--;
                }
            } else if (page > 0) {
                page--;
                selection = (page + 1) * rowsPerPage - 1;
            }
        } else if (isKeyTriggered(2)) {
            if (menu < 4) {
                if (selection < items.length - 1) {
                    selection++;
                }
            } else if (page < lastPage) {
                page++;
                selection = (page + 1) * rowsPerPage - 1;
            }
        } else if (isKeyTriggered(131088)) {
            // Accept stores the choice and moves on: model to car count (quick race), track list
            // (time trial) or lap count (championship); car count to track list or lap count; lap
            // count to the fuel screen.
            if (menu != 2) {
                if (menu == 0) {
                    carModels[0] = models[selection];
                } else if (menu == 1) {
                    raceCarCount = (byte) carCountOptions[selection];
                } else if (menu == 3) {
                    lapCount = lapCountOptions[selection];
                    // Only the first lapCount times are cleared.
                    for (int race = 0; race < lapCount; race++) {
                        lapTimes[race] = 0;
                    }
                }
                if (menu == 0) {
                    if (raceMode == 1) {
                        nextState = 15;
                    } else if (raceMode != 2) {
                        selection = 0;
                        nextState = 5;
                    } else {
                        nextState = 14;
                    }
                } else if (menu == 1) {
                    if (raceMode == 1) {
                        selection = 0;
                        nextState = 5;
                    } else {
                        nextState = 14;
                    }
                } else if (menu == 3) {
                    nextState = 13;
                }
            }
        } else if (isKeyTriggered(262144)) {
            if (menu == 0) {
                nextState = 9;
            } else if (menu != 1) {
                if (menu == 3) {
                    if (raceMode != 2) {
                        selection = 0;
                        nextState = 5;
                    } else if (raceMode == 1) {
                        nextState = 15;
                    } else {
                        nextState = 6;
                    }
                }
            } else {
                nextState = 6;
            }
        }
        if (nextState != -1) {
            changeScreen((byte) nextState);
        }
    }

    /**
     * Items of each list menu; 4 and 5 have none and list the placed cars instead.
     */
    private static final int[] listItemsFor(int menu) {
        int[] items = null;
        switch (menu) {
            case 0:
                items = carMenuItems;
                break;
            case 1:
                items = carCountOptions;
                break;
            case 3:
                items = lapCountOptions;
                break;
            case 4:
                items = null;
                break;
            case 5:
                items = null;
                break;
            case 6:
                items = lapTimes;
                break;
            default:
                break;
        }
        return items;
    }

    /**
     * Draws list menu 0..6 with scroll arrows, row icons, the highlighted row and its pointer. The
     * title frame depends on the menu: 0 to 1, 1 to 5, 3 to 4, 4 to 9, 5 to 10, 6 to 11.
     */
    private static final void drawListMenu(int menu) {
        int rowsPerPage = (205 - listTop - softKeyHeight) / (lineHeight + 2);
        int screen = 0;
        switch (menu) {
            case 0:
                screen = 1;
                break;
            case 1:
                screen = 5;
                break;
            case 3:
                screen = 4;
                break;
            case 4:
                screen = 9;
                break;
            case 5:
                screen = 10;
                break;
            case 6:
                screen = 11;
                break;
            default:
                break;
        }
        int[] items;
        int lastIndex = ((items = listItemsFor(menu)) == null ? placedCars : items.length) - 1;
        if (menu == 6) {
            lastIndex = lapCount - 1;
        }
        drawScreenFrame((byte) screen);
        selectPack((byte) 2, (byte) 0);
        drawParams[0] = 4;
        drawParams[1] = 0;
        drawParams[2] = 0;
        int first;
        if ((first = selection - rowsPerPage + 1) <= 0) {
            first = 0;
        } else {
            drawParams[2] = FLIP_V;
            drawSprite(156, firstRowY + getPackDimY(drawParams[0], drawParams[1]), drawParams);
            drawParams[2] = 0;
        }
        int last;
        if ((last = first + rowsPerPage - 1) >= lastIndex) {
            last = lastIndex;
        } else {
            drawSprite(156, firstRowY + (rowsPerPage - 1) * (lineHeight + 2), drawParams);
        }
        if (menu < 4) {
            selectPack((byte) 2, (byte) 0);
            drawParams[0] = menu <= 1 ? 6 : 0;
            drawParams[1] = 0;
            drawParams[2] = 0;
        }
        int textX = 38;
        int rowY = firstRowY;
        int selectedY = 0;
        // Lists 0..3 highlight the selection. Result lists highlight the player's car, and in time
        // trial the lap times list highlights the fastest lap.
        int highlighted = menu < 4 ? selection : -1;
        int bestTime = lapTimes[0];
        // Destaca o melhor tempo
        if (raceMode == 0 && gameState == 10) {
            for (int race = 0; race < lapTimes.length; race++) {
                if (lapTimes[race] < bestTime) {
                    bestTime = lapTimes[race];
                    highlighted = race;
                }
            }
        }
        for (int row = first; row <= last; row++) {
            if (menu < 4) {
                drawSprite(20, rowY - 4, drawParams);
            }
            // Destaca o carro do jogador na classificacao
            if (raceMode != 0 && menu >= 4 && menu < 6 && carOrder[row] == 0) {
                highlighted = row;
            }
            if (row == highlighted) {
                selectedY = rowY;
                setTextColor((byte) 1);
            } else {
                setTextColor((byte) 0);
            }
            // Result rows are numbered, and the name column moves right of the number.
            if (menu >= 4) {
                drawString(19, rowY, String.valueOf(row + 1), Graphics.TOP | Graphics.LEFT);
                textX = 19 + (digitWidth + 10);
            }
            switch (menu) {
                case 0:
                    drawTextAt(38, rowY, items[row]);
                    break;
                case 1:
                case 3:
                    drawString(38, rowY, String.valueOf(items[row]), Graphics.TOP | Graphics.LEFT);
                    break;
                case 4:
                case 5:
                    drawTextAt(textX, rowY, modelNameIds[carModels[carOrder[row]]]);
                    if (menu == 5) {
                        // The points column starts 10 pixels past the width of text 886.
                        drawString(textX += 10 + measureTextAt(886), rowY, String.valueOf(carPoints[carOrder[row]]), Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case 6:
                    drawTime(items[row], textX, rowY);
                    break;
                default:
                    break;
            }
            rowY += lineHeight + 2;
        }
        if (menu < 4) {
            drawParams[0] = 9;
            drawSprite(4, selectedY, drawParams);
        }
    }

    // Sequencia de abertura; no estado 3 pergunta pelo som
    private static final void updateIntro() {
        // Intro steps: images 0 and 1, then the sound question at subState 3.
        if (subState == 3) {
            // Any direction toggles the sound choice, the two soft keys choose on or off directly,
            // and fire keeps the current choice.
            if (isKeyTriggered(15)) {
                introDirty = true;
                soundOn = !soundOn;
                return;
            }
            if (isKeyTriggered(131072)) {
                soundOn = true;
                changeScreen((byte) 16);
                return;
            }
            if (isKeyTriggered(262144)) {
                soundOn = false;
                changeScreen((byte) 16);
                return;
            }
            if (isKeyTriggered(16)) {
                changeScreen((byte) 16);
                return;
            }
        } else {
            ticks++;
            // && binds tighter than ||: the step happens after more than 45 ticks, or on any key
            // once subState is above 1. Stage 2 is always skipped.
            if (ticks > 45 || anyKeyTriggered() && subState > 1) {
                subState++;
                if (subState == 2) {
                    subState++;
                }
                introDirty = true;
                if (subState < 3) {
                    showIntroImage(subState);
                    ticks = 0;
                    return;
                }
                // On the exit screen (17) the end of the image stops the game loop.
                if (gameState == 17) {
                    running = false;
                    return;
                }
                log(new StringBuffer().append("gameState: ").append(gameState).toString());
                log(new StringBuffer().append("introState: ").append(subState).toString());
                showIntroImage(3);
            }
        }
    }

    private static void showIntroImage(int index) {
        backgroundImage = null;
        backgroundImage = loadImage(index);
    }

    /**
     * Fills the screen, centres the current image and, on the sound question, draws the prompt
     * with the active choice in colour 1.
     */
    private static final void paintIntro() {

        // Repaints only when introDirty is set, and clears the flag.
        if (!introDirty) {
            return;
        }
        introDirty = false;

        if (gameState == 0) {
            frameGraphics.setColor(4154519);
        } else {
            frameGraphics.setColor(16777215);
        }

        frameGraphics.fillRect(0, 0, 176, 205);

        // Images taller than the screen are top-aligned; others are centred.
        if (backgroundImage.getHeight() > 205) {
            frameGraphics.drawImage(backgroundImage, 88, 0, Graphics.HCENTER | Graphics.TOP);
        } else {
            frameGraphics.drawImage(backgroundImage, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
        }

        if (subState == 3) {
            frameGraphics.setColor(0);
            frameGraphics.fillRect(0, 195 - (lineHeight << 1), 176, (lineHeight << 1) + 10);
            setTextColor((byte) 0);
            drawTextAt((176 - measureTextAt(927)) >> 1, (205 - (lineHeight << 1) - 8), 927);

            setTextColor(soundOn ? (byte) 1 : (byte) 0);
            drawTextAt(5, 205 - lineHeight - 10, 943);

            setTextColor(!soundOn ? (byte) 1 : (byte) 0);
            drawTextAt(171 - measureTextAt(947), 205 - lineHeight - 10, 947);
        }

    }

    /**
     * Each call moves loadStage to the next stage boundary (5, 15, 25, 40, 50) and keeps the
     * +50 offset of the second half. For example, 58 gives 8 and moves to 65. Reaching 50 or 100
     * resets it to 0 and shows screen image 5. At 0 the call does nothing.
     */
    private static final void stepLoading() {
        int stage = loadStage;
        boolean fadeIn = true;

        // values above 50 belong to the second half of the transition
        if (loadStage > 50) {
            stage -= 50;
            fadeIn = false;
        }

        if (stage > 0 && stage < 5) {
            loadStage = (byte) (5 + (fadeIn ? 0 : 50));
        } else if (stage >= 5 && stage < 15) {
            loadPack((byte) 2);
            loadStage = (byte) (15 + (fadeIn ? 0 : 50));
        } else if (stage >= 15 && stage < 25) {
            loadStage = (byte) (25 + (fadeIn ? 0 : 50));
        } else if (stage >= 25 && stage < 40) {
            loadStage = (byte) (40 + (fadeIn ? 0 : 50));
        } else if (stage >= 40 && stage < 50) {
            loadStage = (byte) (50 + (fadeIn ? 0 : 50));
        } else if (stage >= 50) {
            loadStage = 0;
            showIntroImage(5);
            System.gc();
        }
    }

    /**
     *  Paints a loading box with a progress bar.
     */
    private static final void paintProgressBar() {
        if (gameState == 6 && loadStage == 1
                || gameState == 7 && loadStage == 60 && currentLevel == -1) {
            frameGraphics.setColor(1252391);
            frameGraphics.fillRect(0, 0, 176, 205);
            frameGraphics.drawImage(backgroundImage, 176 - backgroundImage.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
        }

        int textWidth = measureTextAt(253);
        int boxX;
        int boxY;
        int progressWidth;

        if (textWidth < 50) {
            textWidth = 50;
        }
        // The box fits text 253 (at least 50 pixels wide) with a line of padding on each side; the
        // bar inside is 50 pixels wide.
        boxX = (176 - (textWidth + (lineHeight << 1))) >> 1;
        boxY = (205 - ((lineHeight << 2) + 4)) >> 1;
        // Progress is loadStage without the second-half offset, so the fill grows from 0 to
        // 50 pixels, the full inner width of the bar.
        progressWidth = loadStage >= 51 ? loadStage - 50 : loadStage;

        drawRoundPanel(boxX, boxY, textWidth + (lineHeight << 1), (lineHeight << 2) + 4);
        setTextColor((byte) 0);
        drawTextAt(boxX + lineHeight, boxY + lineHeight, 253);
        boxY += (lineHeight << 1) + 4;
        frameGraphics.setColor(16777215);
        frameGraphics.drawRect(61, boxY - 2, 53, lineHeight + 3);
        frameGraphics.drawRect(62, boxY - 1, 51, lineHeight + 1);
        frameGraphics.setColor(2967626);
        frameGraphics.fillRect(63, boxY, 50, lineHeight);
        frameGraphics.setColor(6726053);
        frameGraphics.fillRect(63, boxY, progressWidth, lineHeight);
    }

    private static final void handleMainMenuInput() {
        // menuSwing swings back and forth. With a step of 1 it runs 0, 1, 2, 3 and then turns,
        // so it stays within -3..3.
        menuSwing += menuSwingStep;

        if (Math.abs(menuSwing) > 2) {
            menuSwingStep = -menuSwingStep;
        }

        // Fire acts on the selected row: 1 mode choice, 2 track list, 3 sound, 4 difficulty, 5 and
        // 6 text pages, 7 exit confirm.
        if (isKeyTriggered(16)) {
            switch (selection) {

                case 1:
                    changeScreen((byte) 9);
                    return;

                case 2:
                    changeScreen((byte) 5);
                    return;

                // Row 3 of paintMainMenuEntry shows this setting, so the two indexes must stay in
                // step.
                case 3:
                    soundOn = !soundOn;
                    if (!soundOn) {
                        stopCurrentSound();
                    } else {
                        playSound(0);
                    }
                    redraw = true;
                    return;

                case 4:
                    // difficulty cycles 1, 2, 1. Row 4 shows 277 for 1 and 282 otherwise.
                    difficulty++;
                    if (difficulty > 2) {
                        difficulty = 1;
                    }
                    redraw = true;
                    return;

                case 5:
                    changeScreen((byte) 11);
                    return;

                case 6:
                    changeScreen((byte) 18);
                    return;

                case 7:
                    nextScreen = 17;
                    changeScreen((byte) 21);
                    return;
            }
        } else if (!cheatUnlocked && anyKeyTriggered()) {
            // entering the whole key sequence unlocks the cheat
            if (isKeyTriggered(cheatKeys[cheatStep])) {
                cheatStep++;
                // Once the cheat is unlocked the sequence is no longer checked, so cheatStep is
                // never used as an index at 6.
                if (cheatStep == 6) {
                    cheatUnlocked = true;
                    return;
                }
            } else {
                cheatStep = 0;
            }
        }
    }

    /**
     * Draws the backdrop and up to four menu rows, centred below the header, with scroll arrows
     * when rows are hidden.
     */
    private static void paintMainMenu() {
        if (!redraw) {
            return;
        }
        frameGraphics.setColor(1252391);
        frameGraphics.fillRect(0, 0, 176, 205);
        frameGraphics.drawImage(backgroundImage, 176 - backgroundImage.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);

        int listHeight = 4 * lineHeight + 6;
        // This centers the list in the space below headerHeight. Example: headerHeight 60 and cell
        // 10 give a length of 46 and y = 60 + 49 = 109.
        int rowY = headerHeight + (205 - headerHeight - listHeight >> 1);

        selectPack((byte) 2, (byte) 0);
        drawParams[0] = 4;
        drawParams[1] = 0;
        drawParams[2] = 0;

        // at most four rows are visible; arrows show that more rows are above or below
        int first = selection - 4 + 1;
        // When mainMenuItems[0] is -1 the list starts at row 1, and the up arrow shows only once
        // row 1 has scrolled out.
        if (first > 0 && (first != 1 || mainMenuItems[0] != -1)) {
            drawParams[2] = FLIP_V;
            drawSprite(80, rowY - (lineHeight >> 1), drawParams);
            drawParams[2] = 0;
        } else {
            first = mainMenuItems[0] != -1 ? 0 : 1;
        }

        int last = first + 4 - 1;
        if (last >= mainMenuItems.length - 1) {
            last = mainMenuItems.length - 1;
        } else {
            drawSprite(80, rowY + listHeight + (lineHeight >> 1), drawParams);
        }
        selectPack((byte) 2, (byte) 0);

        for (int i = first; i <= last; i++) {
            if (mainMenuItems[i] != -1) {
                if (i == selection) {
                    setTextColor((byte) 1);
                } else {
                    setTextColor((byte) 0);
                }
                paintMainMenuEntry(i, rowY);
                rowY += (lineHeight + 2); // Increase the y position of the option that is drawn.
            }
        }

        // A red block in the lower right corner marks an unlocked cheat.
        if (cheatUnlocked) {
            frameGraphics.setColor(16711680);
            frameGraphics.fillRect(132, 154, 44, 51);
        }
    }

    /**
     * Draws one option row, with its current setting where it has one, and returns its width.
     */
    private static int paintMainMenuEntry(int i, int rowY) {
        int width = measureTextAt(mainMenuItems[i]);
        int space = 176 - width;
        int setting = -1;

        if (i == 3) {
            setting = soundOn ? 943 : 947;
            width += 5;
        } else if (i == 4) {
            setting = difficulty == 1 ? 277 : 282;
            width += 1;
        }

        // With a setting, label and setting are centred together; width includes a small gap (5
        // pixels for sound, 1 for difficulty).
        if (setting >= 0) {
            int total = width + measureTextAt(setting);
            space = 176 - total + 1;
            drawTextAt((space >> 1) + width, rowY, setting);
            width = total;
        }

        drawTextAt(space >> 1, rowY, mainMenuItems[i]);
        return width;
    }

    /**
     * Wraps in both directions. On the main menu row 0 is skipped: from row 1, up goes to 0, then
     * -1, then the last row; down past the end goes to 1.
     */
    private static void moveSelection(int[] items) {
        if (isKeyTriggered(1)) {
            selection--;
            if (selection == 0 && gameState == 1) {
                selection--;
            }
            if (selection < 0) {
                selection = items.length - 1;
            }
            redraw = true;
            return;
        }
        if (isKeyTriggered(2)) {
            selection++;
            if (selection >= items.length && gameState == 1) {
                selection = 1;
            } else if (selection >= items.length) {
                selection = 0;
            }
            redraw = true;
        }
    }

    private static void paintListBox(int[] items) {
        if (!redraw) {
            return;
        }

        // Box width is the widest item plus a line on each side. Its height has a line of padding
        // at top and bottom and 2 pixels between rows.
        int width = maxTextWidth(items) + lineHeight * 2;
        int height = (items.length + 2) * lineHeight + items.length * 2;
        int x0 = 176 - width >> 1;
        int y0 = 205 - height >> 1;

        drawRoundPanel(x0, y0, width, height);
        setTextColor((byte) 0);

        y0 += lineHeight;
        for (int i = 0; i < items.length; i++) {
            if (i != selection && items[i] != -1) {
                drawTextAt(176 - measureTextAt(items[i]) >> 1, y0 + (lineHeight + 2) * i, items[i]);
            }
        }
        // The selected row is drawn last, in color 2 and without the -1 check, so selection must
        // point at a real entry.
        setTextColor((byte) 2);
        drawTextAt(176 - measureTextAt(items[selection]) >> 1, y0 + (lineHeight + 2) * selection, items[selection]);

        redraw = false;
    }

    /**
     * Keys also feed the debug sequence. Accept: 0 resumes, 1 restarts (confirm, then the fuel
     * screen), 2 quits to the menu (confirm first).
     */
    private static void handlePauseInput() {
        matchKeySequence(getFirstTriggeredKey());
        if (isKeyTriggered(393232)) {
            switch (selection) {
                case 0:
                    changeScreen((byte) 4);
                    return;
                case 1:
                    nextScreen = 13;
                    changeScreen((byte) 21);
                    return;
                case 2:
                    nextScreen = 16;
                    changeScreen((byte) 21);
                    return;
            }
        }
    }

    /**
     * Hidden debug menu (state 12): fire or the left soft key switches the selected row's setting,
     * the right soft key goes back to the pause menu. Rows 0 and 1 hold no setting.
     */
    private static void handleDebugInput() {
        if (isKeyTriggered(262144)) {
            changeScreen((byte) 2);
            return;
        }
        if (isKeyTriggered(131088)) {
            switch (selection) {
                case 2:
                    infiniteFuel = !infiniteFuel;
                    break;
                case 3:
                    aiDrivers = !aiDrivers;
                    break;
                case 4:
                    playerProtected = !playerProtected;
                    break;
                case 5:
                    showRoutes = !showRoutes;
                    break;
                case 6:
                    showBoxes = !showBoxes;
                    break;
                case 7:
                    spinsDisabled = !spinsDisabled;
                    break;
            }
            redraw = true;
        }
    }

    private static final void initCars() {
        placedCars = 0;

        // Every per-car array holds six cars; index 0 is the player.
        carHeading = new byte[6];
        carRole = new byte[6];
        carRoute = new byte[6];
        carSegment = new byte[6];
        carSegmentPos = new byte[6];
        carSegmentLength = new byte[6];

        carCellX = new int[6];
        carCellY = new int[6];
        carCellZ = new int[6];
        carTile = new int[6];
        carUnit = new int[6];
        carLaneChange = new boolean[6];
        carPitRequest = new boolean[6];
        carFuel = new int[6];
        carSpeed = new int[6];
        carSkill = new byte[6];
        carState = new byte[6];
        carTimer = new byte[6];
        carSpinHeading = new byte[6];
        carDistance = new int[6];
        carLap = new byte[6];
        carLastX = new int[6];
        carLastY = new int[6];
        carLapTime = new int[6];
        carRaceTime = new int[6];
        carOrder = new byte[6];
        lapTimes = new int[12];
        for (int i = 0; i < lapTimes.length; i++) {
            lapTimes[i] = Integer.MAX_VALUE;
        }
        for (int i = 0; i < 6; i++) {
            carRole[i] = -1;
        }
        // scales every collision offset by 35717/65536
        int scale = 35717;
        for (int i = 0; i < collisionOffsets.length; i++) {
            collisionOffsets[i] = (byte) (collisionOffsets[i] * scale >> 16);
        }
    }

    /**
     * Loops run over indexes 0..placedCars-1, so cars must be set up in index order starting at 0.
     */
    private static final void setupCar(byte car, int node, int gridSlot, int headingNode) {
        // node is a map index. The car stands one layer above its track piece.
        decodeIndex(node);
        setWorldPos(curX, curY, curZ);

        carCellX[car] = curX;
        carCellY[car] = curY;
        carCellZ[car] = curZ + 1;
        carTile[car] = tileMap[node] + 128;
        carHeading[car] = rotationOf(tileMap[headingNode] + 128);
        // Grid slot parity picks route 0 or 1, the lane.
        carRoute[car] = (byte) (gridSlot & 1);
        carSegment[car] = 0;
        carRole[car] = routeRole(carTile[car]);
        loadRouteData(car);
        carSegmentLength[car] = routeExtent(car);
        // The car starts halfway along its first segment.
        carSegmentPos[car] = (byte) (carSegmentLength[car] / 2);
        // Tile type 78 defines the car unit.
        carUnit[car] = addUnit(78, carCellX[car], carCellY[car], carCellZ[car]);
        setUnitPalette(carUnit[car], carModels[car]);
        setUnitVisible(carUnit[car], true);
        // The camera follows car 0.
        if (car == 0) {
            setCameraTarget(carUnit[car]);
        }
        placeCarUnit(car);
        setCarFrame(headingFrame(car), car);
        carState[car] = 0;
        carDistance[car] = 0;
        // cars on the back slots start before the line
        carLap[car] = (byte) (gridSlot <= 1 ? 0 : -1);
        carLapTime[car] = 0;
        carRaceTime[car] = 0;
        carSpeed[car] = 0;
        // Rivals get a random skill 1..3, the speedLimits entry they use.
        carSkill[car] = car == 0 ? (byte) 0 : (byte) randomRange(1, 3);
        carLaneChange[car] = false;
        carPitRequest[car] = false;
        placedCars++;
    }

    // state: 0 driving, 1 spinning, 2 recovering, 3 stopped, 5 done
    private static void updateCars(boolean tick) {
        // Moves every car one update, then, when tick is set, collisions, recoveries, laps and the
        // pit. tick is false during the run-out, which only moves and recovers cars.
        for (int i = 0; i < placedCars; i++) {
            if (tick) {
                carLapTime[i]++;
                carRaceTime[i]++;
            }
            carLastX[i] = carCellX[i];
            carLastY[i] = carCellY[i];
            // Spinning cars slide, stopped ones wait, and all others follow their route.
            if (carState[i] == 1) {
                spinCar(i);
            } else if (carState[i] != 3) {
                moveCar((byte) i, true);
            }
        }
        // Two driving cars that touch (or the player touching a recovering car) both spin from at
        // least speed 1116, unless protected. The slide direction pairs 0 with 1 and 2 with 3.
        if (tick) {
            for (int i = 0; i < placedCars; i++) {
                if (carState[i] == 0) {
                    byte dir = carHeading[i];
                    int reverse = (dir & 1) == 0 ? dir + 1 : dir - 1;
                    for (int j = i + 1; j < placedCars; j++) {
                        if ((carState[j] == 0 || carState[j] == 2 && i == 0) && carsCollide(i, j)) {
                            byte otherDir = carHeading[j];
                            int otherReverse = (otherDir & 1) == 0 ? otherDir + 1 : otherDir - 1;
                            if (carState[i] == 0 && (!playerProtected || i != 0)) {
                                if (carSpeed[i] < 1116) {
                                    carSpeed[i] = 1116;
                                }
                                carSpinHeading[i] = (byte) reverse;
                                carTimer[i] = headingFrame((byte) i);
                                if (carTimer[i] > 15) {
                                    carTimer[i] = 0;
                                }
                                carState[i] = 1;
                            }
                            if (carState[j] == 0 && (!playerProtected || j != 0)) {
                                if (carSpeed[j] < 1116) {
                                    carSpeed[j] = 1116;
                                }
                                carSpinHeading[j] = (byte) otherReverse;
                                carTimer[j] = headingFrame((byte) j);
                                if (carTimer[j] > 15) {
                                    carTimer[j] = 0;
                                }
                                carState[j] = 1;
                            }
                            // Cars in the same cell go to opposite ends of their segments;
                            // otherwise both go back to mid-segment.
                            if (carCellX[i] == carCellX[j] && carCellY[i] == carCellY[j]) {
                                carSegmentPos[i] = 0;
                                carSegmentPos[j] = carSegmentLength[j];
                            } else {
                                carSegmentPos[i] = (byte) (carSegmentLength[i] >> 1);
                                carSegmentPos[j] = (byte) (carSegmentLength[j] >> 1);
                            }
                        }
                    }
                }
            }
        }
        // Stopped cars wait out their timer, go back on their route with their heading frame, and
        // recover for 30 updates (player) or 15..30 (rivals).
        for (int i = 0; i < placedCars; i++) {
            if (carState[i] == 3) {
                carTimer[i]--;
                if (carTimer[i] < 0) {
                    placeCarUnit((byte) i);
                    setCarFrame(headingFrame((byte) i), (byte) i);
                    carTimer[i] = 0;
                    carState[i] = 2;
                    carTimer[i] = i == 0 ? (byte) 30 : (byte) randomRange(15, 30);
                }
            }
        }
        for (int i = 0; i < placedCars; i++) {
            if (carState[i] == 2) {
                carTimer[i]--;
                if (carTimer[i] < 0) {
                    carState[i] = 0;
                }
                if (i == 0) {
                    // the player's car blinks while recovering
                    int sprite = carUnit[0];
                    boolean visible = !isUnitVisible(sprite);
                    if (carTimer[i] < 0) {
                        visible = true;
                    }
                    setUnitVisible(sprite, visible);
                }
            }
        }
        if (!tick) {
            return;
        }
        for (int i = 0; i < placedCars; i++) {
            if (carLastX[i] != carCellX[i] || carLastY[i] != carCellY[i]) {
                carDistance[i]++;
                // Only cars that moved this tick can count a crossing. lapFinished runs before
                // the lap counter rises, so it sees the lap just finished.
                if (cellIndex(carCellX[i], carCellY[i], 0) == goalTiles[0] || hasCrossedFinish(i)) {
                    if (i == 0) {
                        lapFinished();
                    }
                    if (carLap[i] < lapCount) {
                        carLap[i]++;
                    }
                }
            }
        }
        // Pit: pitStatus decides whether a requesting car holds the pit. The car holding it
        // refuels by refuelStep while stopped on a code 21 cell, and a full rival is marked done
        // (5) so updateRivals drives it again.
        for (int i = 0; i < placedCars; i++) {
            if (carPitRequest[i]) {
                byte status = pitStatus(i);
                if (status == 1) {
                    carPitRequest[i] = false;
                    return;
                }
                if (status == 0) {
                    pitCar = i;
                } else if (pitCar == -1) {
                    continue;
                }
            }
            if (pitCar == i && categoryOf(carTile[i]) == 21 && carSpeed[i] == 0) {
                carFuel[i] += refuelStep;
                if (carFuel[i] >= fuelMax) {
                    carFuel[i] = fuelMax;
                    if (i != 0) {
                        carState[i] = 5;
                        return;
                    }
                }
                return;
            }
        }
    }

    private static void lapFinished() {
        // The lap before the line (lap -1 for the back grid slots) records nothing.
        if (carLap[0] < 0) {
            return;
        }

        if (raceMode == 0) {
            // In time trial each lap's time is stored by lap number.
            lapTimes[carLap[0]] = carLapTime[0];
        }
        int recordOffset;
        // Levels below 10 keep a 4-byte time at 395 + level*4 (level 2: 403). Other levels keep it
        // in their save row, at row*19 + 5 (row 3: 62).
        if (currentLevel < 10) {
            recordOffset = 395 + (currentLevel << 2);
        } else {
            recordOffset = (findRowIndex((byte) (currentLevel - 10)) * 19) + 5;
        }
        int record = readInt(saveData, recordOffset);
        // a faster time is stored as the new record
        if (carLapTime[0] < record) {
            recordTime = carLapTime[0];
            writeInt(recordTime, saveData, recordOffset);
            newRecord = true;
            subState = 0;
        }
        // The lap timer restarts, except after the last lap, so the final lap time remains.
        if (carLap[0] < lapCount - 1) {
            carLapTime[0] = 0;
        }
    }

    /**
     * Debug view of the points carsCollide compares, each with a 5 x 5 box; mirrored frames negate
     * x.
     */
    private static void paintCollisionBoxes(Graphics g) {
        g.setColor(255, 0, 0);
        for (int i = 0; i < placedCars; i++) {
            projectUnit(carUnit[i]);
            // two collision points per frame, each as an x and y offset
            int offset = unitFrames[carUnit[i]] << 2;
            int x1 = collisionOffsets[offset++];
            byte y1 = collisionOffsets[offset++];
            int x2 = collisionOffsets[offset++];
            byte y2 = collisionOffsets[offset];
            if (isUnitFlipped(carUnit[i])) {
                x1 = -x1;
                x2 = -x2;
            }
            g.drawLine(baseX + x1, baseY + y1, baseX + x1, baseY + y1);
            g.drawLine(baseX + x2, baseY + y2, baseX + x2, baseY + y2);
            g.drawRect(baseX + x1 - 2, baseY + y1 - 2, 5, 5);
            g.drawRect(baseX + x2 - 2, baseY + y2 - 2, 5, 5);
        }
    }

    /**
     * Moves the car along its route by its speed: onto the next segment, or into the next cell
     * when the route ends. Entering a curve from a straight at or above speedThreshold starts a
     * spin. Then the sprite turns one frame per update towards the heading.
     */
    private static void moveCar(byte car, boolean canSpin) {
        // >> 8 turns 1/256 units into route pixels per update: 2232 moves 8.
        int distance = speedToDistance(carSpeed[car]) >> 8;
        if (distance <= 0) {
            return;
        }
        int frame = unitFrames[carUnit[car]];
        boolean flipped = isUnitFlipped(carUnit[car]);
        carSegmentPos[car] += distance;
        int overrun = segmentOverrun(car);
        if (overrun > 0 && findNextSegment(car, overrun) < 0) {
            boolean special = isStraightNode(carTile[car]);
            byte dir = carHeading[car];
            // The slide direction is taken from the heading before the cell changes.
            carSpinHeading[car] = (byte) ((dir & 1) == 0 ? dir + 1 : dir - 1);
            enterNextCell(car, overrun);
            if (canSpin && special && isCurveNode(carTile[car]) && carSpeed[car] >= speedThreshold(tileSprites[carTile[car]]) && !spinsDisabled) {
                carTimer[car] = headingFrame(car);
                if (carTimer[car] > 15) {
                    carTimer[car] = 0;
                }
                setUnitVisible(carUnit[car], true);
                carState[car] = 1;
            }
        }
        placeCarUnit(car);
        // Frames with bit 1 set were already applied by enterNextCell.
        byte target = headingFrame(car);
        if ((target & 2) > 0) {
            return;
        }
        if (frame <= 8 && target <= 15) {
            if (flipped) {
                frame = 16 - frame;
            }
            // turn the sprite one frame at a time towards the heading
            int abs = Math.abs(frame - target);
            // Neighbouring frames, including 15 and 0, snap at once; farther ones step one frame
            // per update.
            if (abs == 1 || abs == 15) {
                setCarFrame(target, car);
                return;
            }
            if (abs >= 2) {
                if (abs >= 8) {
                    if (frame > 8 && target < 8) {
                        frame++;
                    } else {
                        frame--;
                    }
                } else if (frame - target < 0) {
                    frame++;
                } else {
                    frame--;
                }
                setCarFrame((byte) (frame & 0xf), car);
            }
        }
    }

    /**
     * Each update slows the car by 139 and slides it speed >> 8 pixels along carSpinHeading while
     * the frame turns a step. At zero it stops for 7..22 updates (state 3).
     */
    private static void spinCar(int car) {
        carSpeed[car] -= 139;
        if (carSpeed[car] <= 0) {
            carSpeed[car] = 0;
            carTimer[car] = (byte) randomRange(7, 22);
            carState[car] = 3;
            return;
        }
        int distance = carSpeed[car] >> 8;
        stepUnit(carUnit[car], carSpinHeading[car], distance);
        carTimer[car] = (byte) (carTimer[car] + 1 & 0xf);
        setCarFrame(carTimer[car], (byte) car);
    }

    /**
     * node is a tile type; its sprite is compared against straightSprites.
     */
    private static boolean isStraightNode(int node) {
        for (int i = 0; i < straightSprites.length; i++) {
            if (tileSprites[node] == straightSprites[i]) {
                return true;
            }
        }
        return false;
    }

    private static boolean isCurveNode(int node) {
        if (!isStraightNode(node)) {
            return true;
        }
        return false;
    }

    private static int speedThreshold(int type) {
        // Node types 9 and 10 use speedLimits[3]; all other types use [2].
        if (type != 9 && type != 10) {
            return speedLimits[2];
        }
        return speedLimits[3];
    }

    /**
     * The back key pauses. With the cheat unlocked, the star and pound keys (read as lastKey) end
     * the race at once, setting the player's distance to 10000 or 0.
     */
    private static final void handleRaceInput() {
        if(isKeyTriggered(262144)) {
            changeScreen((byte) 2);
        }
        else if(isLastKey(32768) && cheatUnlocked) {
            carDistance[0] = 10000;
            carLap[0] = (byte)lapCount;
            lastKey = 0;
        }
        else if(isLastKey(65536) && cheatUnlocked) {
            carDistance[0] = 0;
            carLap[0] = (byte)lapCount;
            lastKey = 0;
        }
        else if(anyKeyTriggered() && !isKeyTriggered(16)) {
            if((pathFlags & 2) > 0  && carRole[0] != 4) {
                carLaneChange[0] = true;
            }
            if((pathFlags & 4) > 0 && carRole[0] < 19) {
                carPitRequest[0] = true;
                pitStopped = false;
            }
        }

        updatePlayerSpeed(true);
    }

    /**
     * Requires type code 21 at the piece itself. carHeading is used as an index into
     * stepX/stepY. Directions 0-1 need code 22 at the next cell ahead, and the other directions
     * need 20.
     */
    private static final boolean atPitStop(int car) {
        byte code = categoryOf(carTile[car]);
        if(code != 21) return false;
        code = carHeading[car];
        int x = carCellX[car] + stepX[code];
        int y = carCellY[car] + stepY[code];
        byte aheadCode = categoryOf(getVoxel(x, y, 0));
        if(code <= 1 && aheadCode == 22 || code > 1 && aheadCode == 20) return true;
        return false;
    }

    /**
     * Same precondition as atPitStop, but it checks the cell behind the piece, which must also be
     * code 21.
     */
    private static final boolean isEnclosed(int car) {
        byte code = categoryOf(carTile[car]);
        if(code != 21) return false;
        code = carHeading[car];
        int x = carCellX[car] - stepX[code];
        int y = carCellY[car] - stepY[code];
        if(categoryOf(getVoxel(x, y, 0)) != 21) return false;
        return true;
    }

    /**
     * True only for the car holding the pit while it is on a code 20..22 cell.
     */
    private static final boolean inPitLane(int car) {
        if(pitCar != car) return false;
        byte code = categoryOf(carTile[car]);
        if(code >= 20 && code <= 22) return true;
        return false;
    }

    // scales a per-frame step by the time the last frame took
    private static int scaleSpeed(int speed) {
        // Over 66 ms the step is multiplied by time * 992 / 65536, about time / 66, with time
        // capped at 132 ms (double).
        int frameTime = (int) elapsedTime;
        if(frameTime > 66) {
            if(frameTime > 132) frameTime = 132;
            return (speed * (frameTime * 992) >> 16);
        }
        return speed;
    }

    /**
     * Fire accelerates towards a cap of 2232, or 1116 with an empty tank unless infiniteFuel is
     * set; without fire the car slows by 69 per update. In the pit lane the car stops at the pit
     * cell, and fire stays locked until released.
     */
    private static void updatePlayerSpeed(boolean fireAllowed) {

        boolean inPit = inPitLane(0);

        boolean firing = isKeyHeld(16) && fireAllowed;

        System.out.println("wpf: " + firing + "  EwCanvas.wasPressed(EW_FIRE): " + isKeyHeld(16));

        // pitStopped latches so the charge resets once per grounding. It is cleared again only
        // when a retarget is requested in handleRaceInput.
        if(inPit && atPitStop(0) && !pitStopped) {
            pitStopped = true;
            carSpeed[0] = 0;
            fireLocked = true;
        }

        if(inPit && !firing) {
            fireLocked = false;
        }

        if(firing) {
            if(!fireLocked) {
                inPit = false;
            }
        }

        // Only driving, recovering or done cars respond; spinning and stopped cars keep their
        // speed.
        if(carState[0] != 0 && carState[0] != 2 && carState[0] != 5) {
            return;
        }

        if(firing) {
            if(!inPit) {
                int cap = !infiniteFuel && carFuel[0] <= 0 ? 1116 : 2232;

                if(carSpeed[0] > cap) {
                    carSpeed[0] -= scaleSpeed(69);
                    return;
                }

                // charge grows more slowly the higher it already is
                int drag = (carSpeed[0] >> 5) + ((((carFuel[0] << 8) / fuelMax) << 3) >> 8);
                // The first term is count / 32, and the second is the fuel ratio scaled to 0..8.
                // fuelMax must be nonzero. From 2208 the first term alone is 69, so the step is
                // zero or negative from there on.
                carSpeed[0] += scaleSpeed(69 - drag);
                if(carSpeed[0] > cap) {
                    carSpeed[0] = cap;
                }
                return;
            }
        }

        if(atPitStop(0)) {
            if(!pitStopped) {
                carSpeed[0] = 0;
                fireLocked = true;
            }
        }

        carSpeed[0] -= scaleSpeed(69);

        if(carSpeed[0] < 0) {
            carSpeed[0] = 0;
        }
    }

    /**
     * Piece 0 is skipped here because updatePlayerSpeed handles it.
     */
    private static final void updateRivals(boolean drive) {
        for(byte car = 1; car < placedCars; car = (byte)(car + 1)) {
            // A rival in the pit lane that holds the pit is not driven. Once it is marked done (5)
            // it drives again, and it returns to state 0 after leaving the pit lane.
            boolean active = inPitLane(car);
            if(carState[car] == 5)
            {
                if(!active) {
                    carState[car] = 0;
                }
                if(pitCar == car) {
                    active = false;
                }
            }
            if(drive && aiDrivers && !active && (carState[car] == 0 || carState[car] == 2 || carState[car] == 5)) {
                // Units with speed take their cap from their team's speedLimits entry. Stopped
                // units use 1116.
                int cap = carFuel[car] > 0 ? speedLimits[carSkill[car]] : 1116;

                if(carSpeed[car] > cap) {
                    carSpeed[car] -= scaleSpeed(69);
                }
                else {
                    int drag = (carSpeed[car] >> 5) + ((((carFuel[car] << 8) / fuelMax) << 3) >> 8);
                    carSpeed[car] += scaleSpeed(69 - drag);
                    if(carSpeed[car] > cap) {
                        carSpeed[car] = cap;
                    }
                }

                // ticks is shared by all units and reset to 0 here, so at most one unit rerolls
                // its team per call.
                if(ticks >= 75)
                {
                    ticks = 0;
                    if(raceMode == 2 && difficulty == 2)
                        carSkill[car] = 3;
                    else
                        carSkill[car] = (byte)randomRange(1, 3);
                }

                // Rivals ask for a lane change one update in five while scanPath sees one, and for
                // the pit only below fuelMin.
                byte ahead = scanPath((byte) 5, car);
                if((ahead & 2) > 0  && carRole[car] != 4) {
                    carLaneChange[car] = randomRange(0, 4) == 0;
                }
                if((ahead & 4) > 0 && carRole[car] < 19 && carFuel[car] < fuelMin) {
                    carPitRequest[car] = true;
                }
            }
            else {
                // Cars not driven coast down by 69 per update and stop on a pit stop cell. A
                // stopped rival holding the pit but off the stop cell is pushed on at 1116.
                boolean grounded = atPitStop(car);

                if(carSpeed[car] == 0) {
                    if(pitCar == car) {
                        if(!grounded) {
                            carSpeed[car] = 1116;
                        }
                    }
                }
                carSpeed[car] -= scaleSpeed(69);
                if(grounded) {
                    carSpeed[car] = 0;
                }
                if(carSpeed[car] < 0) {
                    carSpeed[car] = 0;
                }
            }
        }
    }

    /**
     * Bar between margins of 7 pixels (8 scaled). fill = speed * 29 / 256, then times width / 256,
     * so 2232 fills 252/256 of it.
     */
    private static void drawSpeedBar(Graphics g, int y) {
        int margin = scaleCoord(8, 0);
        int width = 176 - margin;
        width -= margin + 1;

        int charge = carSpeed[0] * 29 >> 8;

        int fill = charge * width >> 8;

        g.setColor(0);
        g.drawRect(margin, y, width, 3);

        g.setColor(0x808080);
        g.fillRect(margin + 1, y + 1, width - 1, 3 - 1);

        int multiplier = 255 / width;

        // gradient from yellow to red along the bar
        for(int x = 0; x < fill; x += 4) {
            g.setColor(255, 255 - multiplier * x, 0);
            g.fillRect(margin + 1 + x, y + 1, 4, 3 - 1);
        }
    }

    /**
     * Up to 8 segments, each an eighth of the bar; a partial segment counts as a whole one.
     * Example: bar 161 pixels and half of fuelMax: 80 pixels, segments 20, so 4 are drawn.
     */
    private static void drawFuelBar(Graphics graphics, int y) {
        int nx = scaleCoord(8, 0);
        int panelW = 176 - nx;

        int totalW = panelW;

        totalW -= nx + 1;

        // The fuel ratio is in 1/256 units. fuelMax must be nonzero.
        int healthW = totalW * ((carFuel[0] << 8) / fuelMax) >> 8;

        int maxSegs = 8;

        int segH = totalW / maxSegs;

        int segs = healthW / segH + (healthW % segH > 0 ? 1 : 0);

        if(segs > maxSegs) {
            segs = maxSegs;
        }

        // the first two segments are drawn red, the rest green
        for(int seg = 0; seg < segs; seg++) {
            graphics.setColor(0);

            graphics.drawRect(nx, y, segH, 3);
            graphics.setColor(seg <= 1 ? 0xDD0000 : 0x00DD00);
            graphics.fillRect(nx + 1, y + 1, segH - 1, 3 - 1);

            graphics.setColor(seg <= 1 ? 0xFF0000 : 0x00FF00);
            graphics.fillRect(nx + 1, y + 1, segH - 1, 3 - 1);

            graphics.setColor(seg <= 1 ? 0xAA0000 : 0x00AA00);
            graphics.fillRect(nx + 1, y + 1 + 3 - 3, segH - 1, 3 - 1);

            nx += segH;
        }
    }

    // advances through the secret key sequence, restarting on a wrong key
    private static final void matchKeySequence(int key) {
        // Finishing the sequence opens debug menu 12. Entering the pause screen resets
        // debugKeyStep.
        if(key == 0)
            return;

        if(debugKeys[debugKeyStep] == key) {
            debugKeyStep += 1;
            if(debugKeyStep == debugKeys.length) {
                changeScreen((byte) 12);
            }
        } else {
            debugKeyStep = 0;
        }
    }

    private static final void drawDebugMenu() {
        if(!redraw) {
            return;
        }
        // Panel width is the longest label, lineHeight padding on both sides, a 5 px gap, and the
        // width of value text 947.
        int listWidth = maxTextWidth(debugMenuItems);
        int optionWidth = listWidth + (lineHeight << 1) + 5;
        optionWidth += measureTextAt(947);

        int rowPadding = 2;
        int listHeight = debugMenuItems.length * lineHeight + debugMenuItems.length * rowPadding;
        listHeight += lineHeight << 1;

        int panelWidth = optionWidth;
        int panelHeight = listHeight;
        int panelX = (176 - panelWidth) >> 1;
        int panelY = (205 - panelHeight) >> 1;

        drawRoundPanel(panelX, panelY, panelWidth, panelHeight);
        setTextColor((byte) 0);

        int xPadding = lineHeight;
        int yPadding = lineHeight;
        int currX = panelX + xPadding;
        int currY = panelY + yPadding;

        int xText2 = currX + listWidth + 5;
        int val = 0;

        // Rows 0 and 1 have no value; the other rows show 943 when on and 947 when off. The
        // selected row is drawn last in colour 2.
        for(int i = 0; i < debugMenuItems.length; i++) {
            switch(i) {
                case 0:
                default:
                    val = -1;
                    break;

                case 2:
                    val = infiniteFuel ? 943 : 947;
                    break;

                case 3:
                    val = aiDrivers ? 943 : 947;
                    break;

                case 4:
                    val = playerProtected ? 943 : 947;
                    break;

                case 5:
                    val = showRoutes ? 943 : 947;
                    break;

                case 6:
                    val = showBoxes ? 943 : 947;
                    break;

                case 7:
                    val = spinsDisabled ? 943 : 947;
            }

            if(i != selection) {
                drawTextAt(currX, currY + (lineHeight + rowPadding) * i, debugMenuItems[i]);
                if(val != -1)
                    drawTextAt(xText2, currY + (lineHeight + rowPadding) * i, val);
            }

        }
        setTextColor((byte) 2);

        drawTextAt(currX, currY + (lineHeight + rowPadding) * selection, debugMenuItems[selection]);

        val = 0;
        switch(selection) {
            case 0:
            default:

                val = -1;
            break;
            case 2:
                val = infiniteFuel ? 943 : 947;
            break;
            case 3:
                val = aiDrivers ? 943 : 947;
            break;
            case 4:
                val = playerProtected ? 943 : 947;
            break;
            case 5:
                val = showRoutes ? 943 : 947;
            break;
            case 6:
                val = showBoxes ? 943 : 947;
            break;
            case 7: 
                val = spinsDisabled ? 943 : 947;
            break;
        }
        if (val != -1)
            drawTextAt(xText2, currY + (lineHeight + rowPadding) * selection, val);
        redraw = false;
    }

    /**
     * Coming back from the help text only restores the edit state. Otherwise slot currentLevel is
     * loaded into a fresh view below the title strip, with the cursor at the map centre.
     */
    private static final void initEditor(boolean fromHelp) {
        loadPack((byte) 1);
        loadPack((byte) 2);
        if(fromHelp) {
            setEditorState((byte) 0, (byte) -1);
            return;
        }
        clearUnits();
        setViewPosition(0, 20);
        // The top 20 rows are left for the title strip that drawEditor paints.
        setViewSize(176, 205 - 20);
        resetView();

        recordBuffer = new byte[1024];

        trackColor = 0;
        loadSlot(currentLevel);

        setEditorState((byte) 0, (byte) -1);
        submenu = 0;
        choiceMin = 0;
        choiceMax = 12;
        visibleChoices = 9;
        pieceKind = 0;
        pieceRotation = 0;
        justPlaced = false;
        modified = false;
        gridOn = true;
        setGridColor(new int[]{52, 202, 108});
        setGridShown(gridOn);
        cursorX = mapWidth >> 1;
        cursorY = mapHeight >> 1;
        setWorldPos(cursorX, cursorY, 0);
        // The cursor's screen point is the cell centre (+6 world pixels).
        isoToScreen(outX + 6, outY + 6);
        cursorScreenX = baseX;
        cursorScreenY = baseY;
        setCameraPos(cursorScreenX, cursorScreenY);
        requestFullRedraw();

        nameBuffer = new byte[10];
    }

    private static final void releaseEditor() {
        unloadPack(1);
        unloadPack(2);
        releaseBuffer();
        setViewPosition(0, 0);
        // No case matches 4, so paintEditor falls to its default and handleEditorInput to the editor
        // keys.
        editorState = 4;
        recordBuffer = null;
        System.gc();
    }

    /**
     * Dispatches by editorState. Editing keys: fire places or erases, 0x40000 opens the menu, star
     * switches pieces and colours, pound toggles the grid, 1 and 3 cycle the choice, 7 and 9
     * rotate, directions move.
     */
    private static final void handleEditorInput() {
        if(editorState == 1) {
            moveSelection(editorMenuItems);
            handleEditorMenuInput();

            return;
        } else if(editorState == 2) {
            handleLevelSelectInput();

            return;
        } else if(editorState == 3) {
            handleNoticeInput();

            return;
        }

        if(isKeyTriggered(16)) {
            if(submenu == 2)
                return;
            if(pieceKind == 12 || pieceKind == 20)
                removePiece(cursorX, cursorY, true);
            else
                placePiece();
        } else if(isKeyTriggered(262144)) {
            setEditorState((byte) 1, (byte) -1);
        } else if(isKeyTriggered(32768)) {
            // Switching lists also switches the index range: 0..12 for editor kinds, or the
            // palette indices. pieceRotation restarts at 0.
            if(submenu == 0) {
                submenu = 2;
                choiceMin = 0;
                choiceMax = (byte) (backgroundColors.length - 1);
            } else {
                submenu = 0;
                choiceMin = 0;
                choiceMax = 12;
            }
            pieceRotation = 0;
        } else if(isKeyTriggered(65536)) {
            gridOn = !gridOn;
            setGridShown(gridOn);
            requestFullRedraw();
        } else if(isKeyTriggered(160)) {
            cycleChoice();
        } else if(isKeyTriggered(10240)) {
            if(submenu == 2)
                return;
            rotatePiece();
        } else
            moveCursor();

        if(justPlaced) {
            // This uses the same ticks counter as updateRivals.
            ticks--;
            if(ticks < 0) {
                justPlaced = false;
            }
        }
    }

    /**
     * The menu repaints the editor under its box only when redraw is set.
     */
    private static final void paintEditor() {
        switch(editorState) {
            case 1:
                if(redraw)
                    drawEditor();
                paintListBox(editorMenuItems);
            break;

            case 2:
                drawLevelSelect();
            break;

            case 3:
                drawEditor();
                drawNotice();
            break;

            default:
                drawEditor();
            break;
        }
    }

    /**
     * Draws the map around the cursor, the piece preview, the cursor marker and the title, then
     * the top strip and the key hint icons and labels.
     */
    private static final void drawEditor() {
        int offset = 21;

        setCameraPos(cursorScreenX, cursorScreenY);
        paintMap(frameGraphics);
        drawCursor();

        selectPack((byte) 2, (byte) 0);

        drawParams[0] = 3;
        drawParams[1] = 0;
        drawParams[2] = 0;
        drawSprite(cursorScreenX + offsetX, cursorScreenY + offsetY + 20, drawParams);

        int titleWidth;
        byte title = submenu == 2 ? trackColor : pieceKind;

        // titles of the alternate submenu follow the 13 editor titles
        if(submenu == 2) {
            title = (byte) (title + 13);
        }

        setTextColor((byte) 0);

        titleWidth = measureTextAt(editorTitleIds[title]);

        drawTextAt(((176 - titleWidth) >> 1), 21, editorTitleIds[title]);

        frameGraphics.setColor(0x808080);

        frameGraphics.fillRect(0, 0, 176, 20);

        if(!showEditorIcons)
            return;

        int vx = getPackDimX(8, 0);
        int[] arrowDims = new int[2];
        arrowDims[0] = getPackDimX(12, 0);
        arrowDims[1] = getPackDimY(12, 0);
        int vy = getPackDimY(10, 0);
        int selHeight = getPackDimY(5, 0);

        // If the title cannot fit between the two side labels, the top-row items move down one
        // lineHeight.
        if(titleWidth > 176 - vx * 2 - measureTextAt(956) * 2 - 8 - 8) {
            offset += lineHeight;
        }

        int margin = 2;

        // Icons and labels are parallel arrays. In the colour submenu the rotation entries (2 and
        // 3) are skipped.
        int[] iconFrames = {8, 8, 12, 12, 5, 10};

        int[] iconFlips = {0, FLIP_H, FLIP_H, 0, 0, 0};
        int[] iconXs = {4, 172, 4 + getPackDimX(12, 0), 172 - getPackDimX(12, 0), 172 - getPackDimX(5, 0), 88};
        int[] iconYs = {offset, offset, 205 - selHeight - arrowDims[1] - margin, 205 - selHeight - arrowDims[1] - margin, 205 - selHeight - 1, 205 - selHeight - vy - margin};

        int[] labels = {952, 956, 1037, 1039, 1041};
        int[] labelXs = {6 + vx, 170 - vx - measureTextAt(956), 6 + arrowDims[0], 170 - arrowDims[0] - measureTextAt(1039), 88 - measureTextAt(1041)};
        int[] labelYs = {offset, offset, 205 - selHeight - arrowDims[1] - margin, 205 - selHeight - arrowDims[1] - margin, 205 - selHeight - vy - margin};

        for(int i = 0; i < labels.length; i++) {
            if(submenu != 2 || (i != 2 && i != 3)) {
                setTextColor((byte) 0);
                drawTextAt(labelXs[i], labelYs[i], labels[i]);
            }
        }

        for(int icon = 0; icon < iconFrames.length; icon++) {
            if(submenu != 2 || (icon < 2 || icon > 3)) {
                drawParams[0] = iconFrames[icon];
                drawParams[2] = iconFlips[icon];
                drawSprite(iconXs[icon], iconYs[icon], drawParams);
            }
        }
    }

    private static final void setEditorState(byte state, byte action) {
        // The cleanup for state 2 runs against the old state, which is why editorState is assigned
        // only at the end.
        switch(editorState) {
            // Leaving the slot list frees its image and rebuilds the map view.
            case 1:
            default:
            break;

            case 2:
                backgroundImage = null;
                System.gc();
                resetView();
                requestFullRedraw();
            break;
        }

        switch(state) {
            case 0:
                showEditorIcons = true;
            break;

            case 1:
                showEditorIcons = false;
                selection = 0;
                redraw = true;
            break;

            case 2:
                releaseBuffer();
                showIntroImage(5);
                selection = 2;
                redraw = true;
            break;

            case 3:
                showEditorIcons = false;
                notice = action;
                // Name entry starts from the slot's saved name with the cursor on its last letter;
                // an empty slot starts blank with letter 65.
                if(action == 8) {
                    // each save slot is 19 bytes, the name starts at byte 9
                    int levelOffset = currentLevel * 19;
                    if(saveData[levelOffset] == 0) {
                        for(int i = 0; i < 10; i++) {
                            nameBuffer[i] = 32;
                        }

                        nameCursor = 0;
                        currentLetter = 65;

                    } else {
                        levelOffset += 9;
                        byte end = -1;
                        for(byte i = 0; i < 10; i++) {
                            nameBuffer[i] = saveData[levelOffset + i];
                            // end is the letter before the first space. A name with no space, or
                            // one starting with a space, puts the cursor on 9.
                            if(nameBuffer[i] == 32 && end == -1) {
                                end = (byte) (i - 1);
                            }
                        }
                        if(end < 0 || end >= 10) {
                            end = 9;
                        }

                        currentLetter = nameBuffer[end];
                        nameCursor = end;
                    }
                }
            break;
        }

        editorState = state;
    }

    private static final void moveCursor() {
        int newViewX = cursorScreenX;
        int newViewY = cursorScreenY;

        // scrolling speeds up while a direction is held
        if(isKeyHeld(15)) {
            holdFrames++;
        } else {
            holdFrames = 0;
        }

        // Speed is the number of frames held, capped at 10 pixels per frame.
        int speed = holdFrames >= 10 ? 10 : holdFrames;

        // Only one direction moves per frame, left and right before up and down.
        if(isKeyHeld(4)) {
            newViewX -= speed;
        } else if(isKeyHeld(8)) {
            newViewX += speed;
        } else if(isKeyHeld(1)) {
            newViewY -= speed;
        } else if(isKeyHeld(2)) {
            newViewY += speed;
        } else {
            return;
        }

        if(justPlaced) {
            justPlaced = false;
        }

        screenToIso(newViewX, newViewY);

        // The move is refused when it would leave the map.
        if(curX >= 0 && curX < mapWidth
           && curY >= 0 && curY < mapHeight) {
            cursorX = curX;
            cursorY = curY;
            cursorScreenX = newViewX;
            cursorScreenY = newViewY;
            clampCursor();
        }
    }

    private static final void cycleChoice() {
        // Key 32 steps down and 128 up through choiceMin..choiceMax, wrapping.
        byte choice = submenu == 2 ? trackColor : pieceKind;

        if(isKeyTriggered(32)) {
            choice--;
            if(choice < choiceMin) {
                choice = choiceMax;
            }
        } else if(isKeyTriggered(128)) {
            choice++;
            if(choice > choiceMax) {
                choice = choiceMin;
            }
        }

        if(submenu == 2) {
            trackColor = choice;

            setBackgroundColor((short)trackColor);

            requestFullRedraw();
            modified = true;
        } else {
            pieceKind = choice;
            // Subtracting 2 keeps the low bit of pieceRotation, which clampCursor uses to pick the
            // axis. Example: 3 becomes 1.
            if(pieceKind != 0 && pieceKind != 3 && pieceKind != 4 && pieceKind != 5 && pieceKind != 6 && pieceRotation > 1) {
                pieceRotation -= 2;
            }

            screenToIso(cursorScreenX, cursorScreenY);
            cursorX = curX;
            cursorY = curY;

            if(submenu == 0) {
                clampCursor();
            } else {
                pieceRotation = 0;
            }

            if(pieceKind == 12 || pieceKind == 20) {
                justPlaced = false;
            }
        }
    }

    private static final void rotatePiece() {
        justPlaced = false;

        // Kinds 11 and 12 cannot rotate. Kinds 0, 3, 4, 5, 6 and 9 have 4 rotations, other kinds
        // 2.
        if(pieceKind == 11 || pieceKind == 12)
            return;

        int max = 0;

        // In the palette submenu max stays 0, so pieceRotation stays 0.
        if(submenu == 0) {
            max = 1;

            if(pieceKind == 0 || pieceKind == 3 || pieceKind == 5 || pieceKind == 6 || pieceKind == 4 || pieceKind == 9)
                max = 3;
        }

        if(isKeyTriggered(2048)) {
            pieceRotation--;
            if(pieceRotation < 0) {
                pieceRotation = (byte) max;
            }
        } else if(isKeyTriggered(8192)) {
            pieceRotation++;
            if(pieceRotation > max) {
                pieceRotation = 0;
            }
        }

        if(submenu == 0) {
            clampCursor();
        }
    }

    private static final void clampCursor() {
        int minX = 0;
        int minY = 0;
        int maxX = mapWidth - 1;
        int maxY = mapHeight - 1;

        // Kind 0 keeps a one-cell border at the low edges. It also leaves 2 extra cells on the
        // axis chosen by pieceRotation. Example: mapWidth 16 with pieceRotation 0 gives x in 1..13.
        if(pieceKind == 0) {
            minX = 1;
            minY = 1;

            if(pieceRotation != 0 && pieceRotation != 2)
                maxY -= 2;
            else
                maxX -= 2;
        } else if(pieceKind >= 5 && pieceKind <= 6) {
            minX = 1;
            minY = 1;
        } else if(pieceKind >= 1 && pieceKind <= 2) {
            // Even pieceRotation raises the x minimum to 1, and odd raises the y minimum.
            if((pieceRotation & 1) == 0) {
                minX = 1;
            } else {
                minY = 1;
            }
        } else
            return;

        if(cursorX < minX) {
            cursorX = minX;
        }

        if(cursorY < minY) {
            cursorY = minY;
        }

        if(pieceKind == 0) {
            if(cursorX > maxX) {
                cursorX = maxX;
            }

            if(cursorY > maxY) {
                cursorY = maxY;
            }
        }
    }

    /**
     * Previews the piece at the cursor and outlines its footprint: up to 8 tiles with their
     * overlays, inside a 4-corner frame that grows for multi-cell pieces. Erase kinds draw only
     * the frame, raised 19 pixels over a code 16 piece on layer 2.
     */
    private static final void drawCursor() {
        int[] tileIds = new int[8];
        int[] xs = new int[8];
        int[] ys = new int[8];
        int[] frameX = new int[4];
        int[] frameY = new int[4];
        int count = 1;
        cellToScreen(cursorX, cursorY);
        xs[0] = baseX + offsetX;
        // +12 reaches the cell's centre line, and +20 skips the title strip.
        ys[0] = baseY + offsetY + 12 + 20;
        for (int i = 0; i < xs.length; i++) {
            xs[i] = xs[0];
            ys[i] = ys[0];
        }
        frameX[0] = xs[0];
        frameY[0] = ys[0] + 12;
        frameX[1] = xs[0] - 24;
        frameY[1] = ys[0];
        frameX[2] = xs[0];
        frameY[2] = ys[0] - 12;
        frameX[3] = xs[0] + 24;
        frameY[3] = ys[0];
        if (pieceKind != 12 && pieceKind != 20) {
            byte category = pieceCategory(pieceKind);
            tileIds[0] = tileFor(category, pieceRotation);
            switch (pieceKind) {
                // Kind 0 (the start piece) covers 8 cells: its own tile twice, and five tiles from
                // category 19 with the third used twice.
                case 0:
                    {
                        count = 8;
                        switch (pieceRotation) {
                            case 0:
                            case 2:
                                xs[1] = xs[0] + 24;
                                ys[1] = ys[0] + 12;
                                xs[2] = xs[1] + 24;
                                ys[2] = ys[1] + 12;
                                xs[3] = xs[2] + 24;
                                ys[3] = ys[1];
                                xs[4] = xs[2];
                                ys[4] = ys[0];
                                xs[5] = xs[1];
                                ys[5] = ys[4] - 12;
                                xs[6] = xs[0];
                                ys[6] = ys[5] - 12;
                                xs[7] = xs[6] - 24;
                                ys[7] = ys[5];
                                frameX[0] = xs[2];
                                frameY[0] = ys[2] + 12;
                                frameX[1] = xs[3] + 24;
                                frameY[1] = ys[3];
                                frameX[2] = xs[6];
                                frameY[2] = ys[6] - 12;
                                frameX[3] = xs[7] - 24;
                                frameY[3] = ys[7];
                                break;
                            case 1:
                            case 3:
                                xs[1] = xs[0] - 24;
                                ys[1] = ys[0] + 12;
                                xs[2] = xs[1] - 24;
                                ys[2] = ys[1] + 12;
                                xs[3] = xs[2] - 24;
                                ys[3] = ys[1];
                                xs[4] = xs[2];
                                ys[4] = ys[0];
                                xs[5] = xs[1];
                                ys[5] = ys[4] - 12;
                                xs[6] = xs[0];
                                ys[6] = ys[5] - 12;
                                xs[7] = xs[6] + 24;
                                ys[7] = ys[5];
                                frameX[0] = xs[2];
                                frameY[0] = ys[2] + 12;
                                frameX[1] = xs[3] - 24;
                                frameY[1] = ys[3];
                                frameX[2] = xs[6];
                                frameY[2] = ys[6] - 12;
                                frameX[3] = xs[7] + 24;
                                frameY[3] = ys[7];
                                break;
                            default:
                                break;
                        }
                        tileIds[1] = tileIds[0];
                        int firstTile = tileFor((byte) 19, pieceRotation);
                        tileIds[2] = firstTile;
                        tileIds[3] = firstTile + 1;
                        tileIds[4] = firstTile + 2;
                        tileIds[5] = firstTile + 2;
                        tileIds[6] = firstTile + 3;
                        tileIds[7] = firstTile + 4;
                        break;
                    }
                case 1:
                case 2:
                    count = 2;
                    switch (pieceRotation) {
                        case 0:
                            xs[1] -= 24;
                            frameX[1] -= 24;
                            frameY[1] -= 12;
                            frameX[2] -= 24;
                            ys[1] -= 12;
                            frameY[2] -= 12;
                            break;
                        case 1:
                            xs[1] += 24;
                            ys[1] -= 12;
                            frameX[2] += 24;
                            frameY[2] -= 12;
                            frameX[3] += 24;
                            frameY[3] -= 12;
                            break;
                        case 2:
                            xs[1] += 24;
                            ys[1] += 12;
                            frameX[0] += 24;
                            frameY[0] += 12;
                            frameX[3] += 24;
                            frameY[3] += 12;
                            break;
                        case 3:
                            xs[1] -= 24;
                            ys[1] += 12;
                            frameX[0] -= 24;
                            frameY[0] += 12;
                            frameX[1] -= 24;
                            frameY[1] += 12;
                            break;
                        default:
                            break;
                    }
                    tileIds[1] = tileFor(category, (byte) (pieceRotation + 2));
                    break;
                case 5:
                case 6:
                    {
                        count = 4;
                        xs[1] = xs[0] - 24;
                        ys[1] = ys[0] - 12;
                        xs[2] = xs[0] + 24;
                        ys[2] = ys[0] - 12;
                        ys[3] = ys[0] - 24;
                        frameX[1] -= 24;
                        frameY[1] -= 12;
                        frameY[2] -= 24;
                        frameX[3] += 24;
                        frameY[3] -= 12;
                        // Kinds 5 and 6 cover a 2 x 2 block: the corner tile plus three tiles from
                        // category 6, or 10 for category 9.
                        int firstTile = tileFor((byte) (6 + (category == 9 ? 4 : 0)), pieceRotation);
                        tileIds[1] = firstTile;
                        tileIds[2] = firstTile + 1;
                        tileIds[3] = firstTile + 2;
                        break;
                    }
                default:
                    break;
            }
            for (int i = 0; i < count; i++) {
                drawTile(xs[i], ys[i], tileIds[i]);
                int overlay;
                if ((overlay = overlayForTile(tileIds[i])) != 253) {
                    drawTile(xs[i] + tileOffsetX[overlay], ys[i] + tileOffsetY[overlay], overlay);
                }
            }
        } else if (categoryOf(getVoxel(cursorX, cursorY, 2)) == 16) {
            frameY[0] -= 19;
            frameY[1] -= 19;
            frameY[2] -= 19;
            frameY[3] -= 19;
        }
        // White normally, 0x0000FF just after placing, 0xFF0000 for erasing.
        int color = 16777215;
        if (justPlaced) {
            color = 255;
        }
        if (pieceKind == 12 || pieceKind == 20) {
            color = 16711680;
        }
        frameGraphics.setColor(color);
        frameGraphics.drawLine(frameX[0], frameY[0], frameX[1], frameY[1]);
        frameGraphics.drawLine(frameX[1], frameY[1], frameX[2], frameY[2]);
        frameGraphics.drawLine(frameX[2], frameY[2], frameX[3], frameY[3]);
        frameGraphics.drawLine(frameX[3], frameY[3], frameX[0], frameY[0]);
    }

    private static final void drawTile(int x, int y, int tile) {
        byte flags = tileFlags[tile];
        int transform = 0;
        // 0x40 and 0x80 mark tiles drawn mirrored
        if ((flags & 0x40) > 0) {
            transform = FLIP_H;
            x += 2;
        }
        if ((flags & 0x80) > 0) {
            transform |= FLIP_V;
            y++;
        }
        drawParams[0] = tileSprites[tile];
        drawParams[1] = 0;
        drawParams[2] = transform;
        // Tiles are drawn from pack 1 here, whatever tilePacks holds.
        selectPack((byte) 1, (byte) 0);
        drawSprite(x, y, drawParams);
    }

    /**
     * Writes the piece's tiles into the map at the cursor (layer 0, or layer 2 for category 16)
     * after clearing what is there, and queues each changed cell for repaint.
     */
    private static final void placePiece() {
        int[] xs = new int[8];
        int[] ys = new int[8];
        int[] tileIds = new int[8];
        int count = 1;
        for (int i = 0; i < xs.length; i++) {
            xs[i] = cursorX;
            ys[i] = cursorY;
        }
        byte category = pieceCategory(pieceKind);
        tileIds[0] = tileFor(category, pieceRotation);
        switch (pieceKind) {
            case 0:
                {
                    count = 8;
                    // Rotation 0/2 covers x-1..x+2 by y-1..y; rotation 1/3 covers x-1..x by
                    // y-1..y+2.
                    switch (pieceRotation) {
                        case 0:
                        case 2:
                            xs[1] = xs[0] + 1;
                            xs[2] = xs[1] + 1;
                            xs[3] = xs[2];
                            ys[3] = ys[2] - 1;
                            xs[4] = xs[1];
                            ys[4] = ys[3];
                            xs[5] = xs[0];
                            ys[5] = ys[4];
                            xs[6] = xs[5] - 1;
                            ys[6] = ys[5];
                            xs[7] = xs[6];
                            break;
                        case 1:
                        case 3:
                            ys[1] = ys[0] + 1;
                            ys[2] = ys[1] + 1;
                            xs[3] = xs[2] - 1;
                            ys[3] = ys[2];
                            xs[4] = xs[3];
                            ys[4] = ys[1];
                            xs[5] = xs[4];
                            ys[5] = ys[0];
                            xs[6] = xs[5];
                            ys[6] = ys[5] - 1;
                            ys[7] = ys[6];
                            break;
                        default:
                            break;
                    }
                    tileIds[1] = tileIds[0];
                    int firstTile = tileFor((byte) 19, pieceRotation);
                    tileIds[2] = firstTile;
                    tileIds[3] = firstTile + 1;
                    tileIds[4] = firstTile + 2;
                    tileIds[5] = firstTile + 2;
                    tileIds[6] = firstTile + 3;
                    tileIds[7] = firstTile + 4;
                    break;
                }
            case 1:
            case 2:
                count = 2;
                // The second cell lies one step in the rotation's direction and uses the rotation
                // + 2 tile.
                xs[1] += stepX[pieceRotation];
                ys[1] += stepY[pieceRotation];
                tileIds[1] = tileFor(category, (byte) (pieceRotation + 2));
                break;
            case 5:
            case 6:
                {
                    count = 4;
                    xs[1]--;
                    ys[2]--;
                    xs[3]--;
                    ys[3]--;
                    int firstTile = tileFor((byte) (6 + (category == 9 ? 4 : 0)), pieceRotation);
                    tileIds[1] = firstTile;
                    tileIds[2] = firstTile + 1;
                    tileIds[3] = firstTile + 2;
                    break;
                }
            default:
                break;
        }
        // A second start piece is refused with notice 0 unless it goes over the existing one at
        // cell 0.
        int overStart = 0;
        if (pieceKind == 0) {
            // only one start piece may stand on the map
            for (int i = 0; i <= (pieceKind == 0 ? 0 : 1); i++) {
                int tile;
                if ((tile = getVoxel(xs[i], ys[i], 0)) < 253 && categoryOf(tile) == 0) {
                    overStart = 1;
                    break;
                }
            }
            if (overStart == 0 && startPlaced) {
                setEditorState((byte) 3, (byte) 0);
                return;
            }
            if (!startPlaced) {
                startPlaced = true;
            }
        }
        // A category 16 piece removes a category 15 or 17 piece on layer 0 under it. Other pieces
        // first clear layer 2 above a 15/17 piece, then every cell they cover.
        if (category == 16) {
            byte below;
            if ((below = categoryOf(getVoxel(xs[0], ys[0], 0))) == 15 || below == 17) {
                removePiece(xs[0], ys[0], false);
            }
        } else {
            if (category == 15 || category == 17) {
                removePiece(xs[0], ys[0], true);
            }
            for (int i = 0; i < count; i++) {
                removePiece(xs[i], ys[i], false);
            }
        }
        for (int i = 0; i < count; i++) {
            int index = cellIndex(xs[i], ys[i], category == 16 ? 2 : 0);
            tileMap[index] = (byte) (tileIds[i] - 128);
            queueTile(tileIds[i], 0, xs[i], ys[i], category == 16 ? 2 : 0);
            int overlay;
            if ((overlay = overlayForTile(tileIds[i])) != 253) {
                setFloorCell(overlay, 0, xs[i], ys[i], 0);
                queueTile(overlay, 0, xs[i], ys[i], 0);
            }
        }
        if (pieceKind == 0) {
            startPlaced = true;
        }
        justPlaced = true;
        ticks = 15;
        modified = true;
    }

    /**
     * With upperLayer, a tile on layer 2 is cleared and nothing else. Otherwise the whole piece on
     * layer 0 is found by collectPieceCells and every cell is cleared with its overlay. Removing a
     * start piece clears startPlaced.
     */
    private static final void removePiece(int x, int y, boolean upperLayer) {
        if (upperLayer) {
            int index = cellIndex(x, y, 2);
            int tile;
            if ((tile = tileMap[index] + 128) < 253) {
                tileMap[index] = 127;
                queueTile(tile, 0, x, y, 2);
                return;
            }
        }
        int[] xs = new int[8];
        int[] ys = new int[8];
        xs[0] = x;
        ys[0] = y;
        byte count;
        if ((count = collectPieceCells(xs, ys)) == 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            int index = cellIndex(xs[i], ys[i], 0);
            int tile;
            // Each cell is queued with its old tile, so the area that tile covered is repainted.
            queueTile(tile = tileMap[index] + 128, 0, xs[i], ys[i], 0);
            if (tile < 253) {
                int overlay;
                if ((overlay = overlayForTile(tile)) != 253) {
                    // setFloorCell(255) empties the floor cell (stored 127).
                    setFloorCell(255, 0, xs[i], ys[i], 0);
                    queueTile(overlay, 0, xs[i], ys[i], 0);
                }
                tileMap[index] = 127;
                if (categoryOf(tile) == 0) {
                    startPlaced = false;
                }
            }
        }
        modified = true;
    }

    // fills xs/ys with the cells of the piece at xs[0], ys[0] and returns how many there are
    private static final byte collectPieceCells(int[] xs, int[] ys) {
        int index = cellIndex(xs[0], ys[0], 0);
        int tile;
        if ((tile = tileMap[index] + 128) >= 253) {
            return 0;
        }
        byte category = categoryOf(tile);
        byte direction = rotationOf(tile);
        byte shape = pieceShape(category);
        for (int i = 1; i < xs.length; i++) {
            xs[i] = xs[0];
            ys[i] = ys[0];
        }
        switch (shape) {
            // Shape 0 (start and special tiles) scans the whole map from the end for those tiles,
            // returning up to 8 cells wherever they are.
            case 0:
                {
                    int found = 0;
                    for (int i = tileMap.length - 1; i >= 0; i--) {
                        int cellTile;
                        if ((cellTile = tileMap[i] + 128) == 0 || cellTile == 37 || cellTile == 19 || cellTile == 50
                                || cellTile >= 79 && cellTile <= 88) {
                            decodeIndex(i);
                            xs[found] = curX;
                            ys[found] = curY;
                            if (++found > 7) {
                                break;
                            }
                        }
                    }
                    return (byte) found;
                }
            // Two-cell pieces: the second cell is one step along the piece's direction.
            case 1:
            case 2:
                switch (direction) {
                    case 0:
                        xs[1]--;
                        break;
                    case 1:
                        ys[1]--;
                        break;
                    case 2:
                        xs[1]++;
                        break;
                    case 3:
                        ys[1]++;
                        break;
                    default:
                        break;
                }
                return 2;
            case 5:
            case 6:
                {
                    // For 2 x 2 pieces, the tile's distance from its block's first tile tells
                    // which corner was picked, and the block is rebuilt from it.
                    switch (tile - tileFor(category, direction)) {
                        case 0:
                            xs[1]--;
                            ys[2]--;
                            xs[3]--;
                            ys[3]--;
                            break;
                        case 1:
                            xs[0]++;
                            xs[2]++;
                            ys[2]--;
                            ys[3]--;
                            break;
                        case 2:
                            ys[0]++;
                            xs[1]--;
                            ys[1]++;
                            xs[3]--;
                            break;
                        case 3:
                            xs[0]++;
                            ys[0]++;
                            ys[1]++;
                            xs[2]++;
                            break;
                        default:
                            break;
                    }
                    return 4;
                }
            default:
                return 1;
        }
    }

    /**
     * An empty slot gives a blank 16 x 16 x 4 map and clears its best lap. A used slot reads its
     * record into recordBuffer, which the caller must allocate, and decodes chunk 0. Returns false
     * when the record read fails.
     */
    private static final boolean loadSlot(byte slot) {
        int offset = slot * 19;
        if (saveData[offset] == 0) {
            trackColor = 0;
            setBackgroundColor((short) trackColor);
            initMap(2, 2, 4);
            requestFullRedraw();
            startPlaced = false;
            saveData[offset + 5] = 0;
            saveData[offset + 5 + 1] = 0;
            saveData[offset + 5 + 2] = 0;
            saveData[offset + 5 + 3] = 0;
            modified = false;
            return true;
        }
        int recordId = readInt(saveData, offset + 1);
        int length = readRecord(recordId, recordBuffer);
        loadChunk(0, recordBuffer, 0);
        placeOverlays();
        // The state byte's magnitude minus 1 is the colour, whether the track is valid or not.
        trackColor = (byte) (Math.abs(saveData[offset]) - 1);
        setBackgroundColor((short) trackColor);
        if (length > 0) {
            startPlaced = findStartCells() != null;
            modified = false;
            System.gc();
            return true;
        }
        return false;
    }

    private static final byte saveSlot() {
        // Two zero bytes make recordBuffer an empty chunk list before the map is encoded into it.
        recordBuffer[0] = 0;
        recordBuffer[1] = 0;
        int mapLength = encodeChunk(0, recordBuffer, 0);
        int offset = currentLevel * 19;
        int idOffset = offset + 1;
        int recordId = readInt(saveData, idOffset);
        int newRecordId;
        // mapLength + 2 includes the two-byte terminator. An id of -1 adds a new record.
        if ((newRecordId = writeRecord(recordId, recordBuffer, mapLength + 2)) != -1) {
            byte result;
            // The state byte stores colour + 1, negated when validateTrack returns an error.
            // Returns validateTrack's code, or -2 when writing fails.
            if ((result = validateTrack()) == -1) {
                saveData[offset] = (byte) (trackColor + 1);
            } else {
                saveData[offset] = (byte) -(trackColor + 1);
            }
            writeInt(newRecordId, saveData, idOffset);
            // The saved track has no best lap yet; any lap beats this one.
            writeInt(Integer.MAX_VALUE, saveData, offset + 5);
            modified = false;
            return result;
        }
        return -2;
    }

    private static final boolean deleteSlot(byte slot) {
        // Deletes the slot's record and resets the slot. Returns false and leaves the slot as it
        // was when the store refuses.
        int offset = slot * 19;
        if (saveData[offset] == 0) {
            return true;
        }
        int recordId = readInt(saveData, offset + 1);
        try {
            recordStore.deleteRecord(recordId);
        } catch (Exception e) {
            return false;
        }
        saveData[offset] = 0;
        writeInt(-1, saveData, offset + 1);
        saveData[offset + 5] = 0;
        saveData[offset + 5 + 1] = 0;
        saveData[offset + 5 + 2] = 0;
        saveData[offset + 5 + 3] = 0;
        writeDefaultName(offset);
        return true;
    }

    // returns -1 for a valid closed track, otherwise an error code
    private static final byte validateTrack() {
        int length;
        // traceTrack's -5 and -6 become error codes 5 and 6.
        if ((length = traceTrack(true)) < -1) {
            return (byte) -length;
        }
        int pieces = 0;
        for (int i = 0; i < tileMap.length; i++) {
            int tile;
            // Counts track cells: plain tiles up to lastPlainTile and the special range, with tile
            // 18 counted twice. Four are then taken off, and the walk's length must equal the
            // rest.
            if ((tile = tileMap[i] + 128) <= lastPlainTile || tile >= firstSpecialTile && tile <= lastSpecialTile) {
                pieces++;
                if (tile == 18) {
                    pieces++;
                }
            }
        }
        pieces -= 4;
        if (length != pieces) {
            return 7;
        }
        return -1;
    }

    // follows the track from the start piece back to it; returns its length, or -5/-6 on failure
    private static final int traceTrack(boolean countDouble) {
        int[] start;
        if ((start = findStartCells()) == null) {
            System.gc();
            return -5;
        }
        decodeIndex(start[0]);
        int startX = curX;
        int startY = curY;
        int startZ = curZ;
        int x = startX;
        int y = startY;
        int z = startZ;
        int tile = getVoxel(x, y, z);
        byte prevCategory = 0;
        byte direction = rotationOf(tile);
        int done = 0;
        int length = 0;
        while (done == 0) {
            // Curves turn the walk by swapping within 0/1 and 2/3; curves from the second half of
            // curveTiles also reverse it.
            if (isCurve(tile)) {
                if ((direction & 1) == 0) {
                    direction++;
                } else {
                    direction--;
                }
            }
            if (isReversing(tile)) {
                direction = (byte) (direction + 2 & 3);
            }
            switch (direction) {
                case 0:
                    x--;
                    break;
                case 1:
                    y--;
                    break;
                case 2:
                    x++;
                    break;
                case 3:
                    y++;
                    break;
                default:
                    break;
            }
            if (startX == x && startY == y && startZ == z) {
                done = 1;
            }
            int prevTile = tile;
            // An empty cell is looked for again on the other layer (0 and 2).
            if ((tile = getVoxel(x, y, z)) >= 253) {
                z += z < 2 ? 2 : -2;
                if ((tile = getVoxel(x, y, z)) >= 253) {
                    return -6;
                }
            }
            // Category checks between the previous and the current piece. Any mismatch returns -6.
            byte category = categoryOf(tile);
            if (prevCategory == 14) {
                if (category != 14 && category != 9) {
                    if (category != 3) {
                        return -6;
                    }
                    if (!fitsRampExit(direction, tile)) {
                        return -6;
                    }
                }
            } else if (prevCategory == 3) {
                if (category == 3) {
                    if (prevTile == 40 && tile != 3 || prevTile == 3 && tile != 40 || prevTile == 22 && tile != 53
                            || prevTile == 53 && tile != 22) {
                        return -6;
                    }
                } else if (category != 14 && category != 9) {
                    if (!fitsRampExit(direction, prevTile)) {
                        return -6;
                    }
                } else if (!fitsRamp(direction, prevTile)) {
                    return -6;
                }
            } else if (prevCategory == 9) {
                if (category != 9 && category != 14) {
                    if (category != 3) {
                        return -6;
                    }
                    if (!fitsRampExit(direction, tile)) {
                        return -6;
                    }
                }
            } else {
                if (category == 14 || category == 9) {
                    return -6;
                }
                if (category == 3 && !fitsRamp(direction, tile)) {
                    return -6;
                }
            }
            if (prevCategory == 16) {
                if (category != 16) {
                    if (category == 15) {
                        if (direction != 3 && direction != 2) {
                            return -6;
                        }
                    } else {
                        if (category != 17) {
                            return -6;
                        }
                        if (direction != 1 && direction != 0) {
                            return -6;
                        }
                    }
                }
            } else if (prevCategory == 15) {
                if (direction != 0 && direction != 1) {
                    if (category == 16 || category == 15 || category == 17) {
                        return -6;
                    }
                } else if (category != 16) {
                    return -6;
                }
            } else if (prevCategory == 17) {
                if (direction != 2 && direction != 3) {
                    if (category == 16 || category == 15 || category == 17) {
                        return -6;
                    }
                } else if (category != 16) {
                    return -6;
                }
            } else {
                if (category == 16) {
                    return -6;
                }
                if (category == 15) {
                    if (direction == 2 || direction == 3) {
                        return -6;
                    }
                } else if (category == 17 && (direction == 0 || direction == 1)) {
                    return -6;
                }
            }
            prevCategory = category;
            // category now equals prevCategory, so this is true after a 15 or 17 piece, and the
            // walk moves to the other layer.
            if (category == 15 || prevCategory == 17) {
                z += z < 2 ? 2 : -2;
            }
            length++;
            // With countDouble, the eight listed tiles count as two cells each.
            if (countDouble && (tile == 6 || tile == 44 || tile == 27 || tile == 55 || tile == 10 || tile == 48
                    || tile == 31 || tile == 59)) {
                length++;
            }
        }
        return length;
    }

    private static boolean fitsRamp(int direction, int tile) {
        // Each direction 0..3 needs one given tile; any other direction is accepted.
        if (direction == 0 && tile != 3 || direction == 2 && tile != 40 || direction == 1 && tile != 22
                || direction == 3 && tile != 53) {
            return false;
        }
        return true;
    }

	private static boolean fitsRampExit(int direction, int tile){
	    // Only directions 0 to 3 need a given tile. Any other direction is always accepted.
	    if(direction==0 && tile != 40 ||
	         direction==2 && tile != 3  ||
	            direction==1 && tile != 53 ||
	        direction==3 && tile != 22 )
	       return false;
	    else
	       return true;
	}

	/**
	* Cuenta las filas ocupadas de la tabla de records.
	*/
	private static final int countRows()
	{
		// Only slots with a positive state byte (valid tracks) count.
		int i=0;
		for(int j=0; j<20; j++){
			if(saveData[j*19]>0){
				i++;
			}
		}
		return i;
	}
	/***********************************************************
	 * Copia el nombre de la fila indicada
	 *************************************************************/
	private static final void loadSlotName(byte row, byte[] name)
	{
		int offset;
		if(row<0 || row>=20) return;
		if(name==null) name=new byte[10];//names
		offset=(row * 19)+9;
		for(int i=0;i<10;i++) name[i]=saveData[offset+i];
	}
	/**
	 * Returns the slot holding the row-th valid track, counting from 0, or -1. Example: valid
	 * slots 2 and 5, row 1 gives 5.
	 */
	private static final byte findRowIndex(byte row)
	{
		if(row<0 || row>=20) return -1;
		int count=-1;
		for(int i=0;i<20;i++){
			if(saveData[i*19]>0){
				count=count+1;
			}
			if(count==row){ return (byte) i;}
		}
		return -1;

	}
	/**
	* Ejecuta la opcion de menu seleccionada.
	*/
	private static final void handleEditorMenuInput()
	{
		if(isKeyTriggered(393232) ) {
			// Rows: 0 back to editing, 1 slot list, 2 save (name entry), 3 help text, 4 quit.
			// Leaving with unsaved changes shows notice 1 first.
			switch(selection){
				case 0:
				setEditorState((byte)0, (byte)-1);return;
				case 1:
				if(modified) { setEditorState((byte)3, (byte)1); return;}
				setEditorState((byte)2, (byte)-1);return;
				case 2:
				setEditorState((byte)3, (byte)8);return;
				case 3:
				setEditorState((byte)5, (byte)-1);
				changeScreen((byte)11);
				return;
				case 4:
				if(modified) { setEditorState((byte)3, (byte)1); return;}
				changeScreen((byte)16);
				break;
			}
		}
}



	/**
	* Ejecuta las operaciones del estado menu, selecion de teclas.
	*/
	private static final void handleNoticeInput(){
		if(notice==8){
			// Name entry: up and down change the letter (65..90), left erases back, right or fire
			// moves on, 0x20000 saves and 0x40000 cancels. Any key but save marks the track
			// modified.
			if(anyKeyTriggered() && !isKeyTriggered(131072)) { modified=true; }
			if(isKeyTriggered(1)){ if(currentLetter==65){ currentLetter = 90;}else{ currentLetter--;}
			} else if(isKeyTriggered(2)){ if(currentLetter==90){currentLetter = 65;}else{currentLetter++;}
			} else if(isKeyTriggered(4)) { if(nameCursor>0){nameBuffer[nameCursor] = 32;nameCursor--;}
			} else if(isKeyTriggered(24)) { if(nameCursor<9){nameCursor++;}
			} else if(isKeyTriggered(131072)) { if(modified==false) {setEditorState((byte)3, (byte)2);}
				byte result=saveSlot();
				if (result!=-2) {for(int i=0;i<10;i++){saveData[(currentLevel*19)+9+i]=nameBuffer[i];}}
				// saveSlot -1 (valid) shows notice 2, -2 (write failed) notice 3, other codes
				// their own notice.
				result = (result==-1)? ((byte)2):(((result==-2)? ((byte)3):result ));
				setEditorState((byte)3,result);
			} else if(isKeyTriggered(262144)) { setEditorState((byte)0, (byte)-1);
			}
			nameBuffer[nameCursor]=currentLetter;
			return;
		}
		// Notice 1 (unsaved changes): accept goes to name entry; back discards and continues to
		// the menu (selection 4) or slot list (selection 1).
		if(notice==1){
			if(isKeyTriggered(131088)){
				setEditorState((byte)3, (byte)8);
				return;
			}
			if(isKeyTriggered(262144)){
				if(selection==4){
					changeScreen((byte)16);
					return;
				}
				if(selection==1){
					setEditorState((byte)2,(byte)-1);
					return;
				}
			}
		}
		else if(isKeyTriggered(131072)) {
			// Other notices close on 0x20000: 5..7 lead to notice 2, 2 and 3 continue the pending
			// menu choice, the rest return to editing.
			if(notice>=5 && notice<=7) {
				setEditorState((byte)3, (byte)2); return;}
			if(notice==2 || notice==3) {
				if(selection==4){
					changeScreen((byte)16); return;
				}
				if(selection==1){
					setEditorState((byte)2, (byte)-1);
					return;
				}
			}
			setEditorState((byte)0, (byte)-1);
		}
	}
	private static final void drawNotice(){
		setTextColor((byte)0);
		if(notice==8){
			int w = measureBytes(nameBuffer,0,nameBuffer.length-1) + (lineHeight<<1);
			int hgt = lineHeight*3 + 2;
			int x = (176-w)>>1;
			int y = (205-hgt)>>1;
			drawRoundPanel(x, y, w, hgt);
			drawTextLine(nameBuffer, x+lineHeight, y+lineHeight, 0, nameBuffer.length-1);
			// The marker (text 0x3B6) goes under the cursor letter, after the width of the letters
			// before it.
			drawTextAt(x+lineHeight + measureBytes(nameBuffer,0,nameCursor-1), y+(lineHeight<<1)-4, 0x3B6);
		} else {
			int hgt = textHeight(156,noticeTextStart[notice],noticeTextEnd[notice],0) + (lineHeight<<1);
			int y = (205-hgt)>>1;
			drawRoundPanel(3, y, 170, hgt);
			textFits(13, y+lineHeight, 150, 1000, noticeTextStart[notice], noticeTextEnd[notice], 0);
		}
		int softKeys = 12;
		// Soft keys: set 12 for notice 1, 0 for name entry, 2 otherwise.
		if(notice!=1) softKeys = (notice!=8 && notice!=1)? 2 : 0;
		drawSoftKeyLabels((byte)softKeys);
	}


	private static final byte pieceShape(byte category)
	{
		// Shape 0 for start and special tiles, 1..4 as they are, 5 for 5..8, 6 for 9..12, and
		// category - 6 above that.
		if(category == 0 || (category >= 19 && category <= 23)) return 0;
		if(category > 0 && category < 5) return category;
		if(category >= 5 && category < 9) return 5;
		if(category >= 9 && category < 13) return 6;
		return (byte)(category - 6);
	}


	//Função auxiliar
	private static final byte pieceCategory(byte kind)
	{
		// Editor kind to tile category: kinds below 5 keep their number, kind 6 gives 9, kinds
		// above 6 add 6, kind 11 gives 18, and kind 9 gives 15 or 17 by rotation.
		switch(kind)
		{
		case 0:
			return 0;
		case 5:
			return 5;
		case 6: return 9;
		case 11:return 18;
		case 9:
			return (byte)(pieceRotation<=1?15:17);
		default:
			return (byte)(kind < 5 ? kind : kind + 6);

		}
	}


	private static final void initRoutes()
	{
		// Per-car route pointers start at -1, and routes.bin is loaded whole.
		routeOffsets	= new byte[6];
		routeCounts 		= new byte[6];
		routeLengthOffsets 		= new int[6];
		routePointOffsets 	= new int[6];
		for(int i = 0; i < routeOffsets.length; i++)
		{
			routeOffsets[i] = -1;
			routeCounts[i] = -1;
			routeLengthOffsets[i] = -1;
			routePointOffsets[i] = -1;
		}
		routeData = loadResource("/routes.bin");
	}

	private static final byte routeExtent(byte routeIndex)
	{
		// Compares route point number carSegment with the next point. Points are stored as x,y
		// byte pairs.
		int  off = routePointOffsets[routeIndex] + carSegment[routeIndex] * 2;
		// routeIndex is a car index. The length is the larger of the x and y deltas: points (10,
		// 4) and (30, 14) give 20.
		byte xDelta = (byte)Math.abs(routeData[off] - routeData[off+2]);
		byte yDelta = (byte)Math.abs(routeData[off+1] - routeData[off+3]);

			return xDelta>yDelta ? xDelta : yDelta;

	}

	/**
	 * Calcula en donde empiezan, dentro de routeData, los datos de la ruta del bicho indicado.
	 */

	private static final void loadRouteData(byte routeIndex)
	{
		// Route header layout: one count byte, then one point-count byte per route, then all
		// points as x,y pairs. For example, take rbase 10, counts 4,5,2 and carRoute 2. The
		// points start at 14, the skipped points number 9, and routePointOffsets becomes 14+18 = 32.
		short rbase = routeHeaderOffsets[carRole[routeIndex]];
		int rpos = rbase + 1;
		routeCounts[routeIndex] = routeData[rbase];
		routeLengthOffsets[routeIndex] = rpos + carRoute[routeIndex];

		int pointsStart = rbase + routeData[rbase] + 1;
		int skipped = 0;
		for(int i = 0; i < carRoute[routeIndex]; i++) skipped += routeData[rpos + i];
		routePointOffsets[routeIndex] = pointsStart + skipped * 2;
	}

	private static final byte routeRole(int code)
	{
		// Role is chosen by sprite for plain and special tiles; codes 62..78 and unknown sprites
		// give -1.
		if(code < lastPlainTile || code >= firstSpecialTile)
		{
			switch(tileSprites[code])
			{
			case 0:
				return 4;
			case 1:
				return 19;
			case 2:
				return 20;
			case 3:
				return 21;
			case 4:
				return 22;
			case 5:
				return 23;
			case 6:
				return 2;
			case 7:
				return 3;
			case 8:
				return 5;
			case 9:
				return 9;
			case 10:
				return 10;
			case 12:
				return 11;
			case 13:
				return 12;
			case 15:
				return 16;
			case 16:
				return 15;
			case 17:
				return 13;
			case 19:
				return 14;
			case 20:
				return 17;
			case 22:
				return 18;
			case 23:
				return 1;
			case 27:
			case 31:
				return 0;
			case 28:
				return 6;
			case 29:
				return 7;
			case 30:
				return 8;
			default:
				return -1;
			}
		}
		else return -1;

	}

	private static final int signum(int x) { return x > 0 ? 1 : x < 0 ? -1 : 0; }
	private static final int absValue(int x) { return x < 0 ? -x : x; }


	//Avanza hasta max pasos sobre la recta (x0,y0)-(x1,y1) y deja el ultimo punto en pts.
	private static final void lineToPoints(int[] pts, int x0, int y0, int x1, int y1, int max)
	{
		int dx = x1 - x0, dy = y1 - y0;
		int sx = signum(dx), sy = signum(dy);
		int stepX = sx, stepY = 0;
		int a = absValue(dx);
		int b = absValue(dy);

		// Like Bresenham: the long axis steps every time, plus the short one when the error passes
		// a. After max steps (at most the long length) the point is left in pts.
		if(a <= b)
		{
			stepX = 0;
			stepY = sy;
			a =  b;
			b = absValue(dx);
		}
		if(a < max) max = a;
		int i = a >> 1;

		for(int n = 0; n < max; n++)
		{
			if((i += b) >= a)
			{
				i -= a;
				x0 += sx;
				y0 += sy;
			}
			else
			{
				x0 += stepX;
				y0 += stepY;
			}
			pts[0] = x0;
			pts[1] = y0;
		}
	}


	private static final int tileFor(byte category, byte rotation)
	{
		boolean special = category >= 19 && category <= 23;
		// Category 18 has one tile. Categories 13..17 and the special ones have two rotations, so
		// 2 and 3 fold onto 0 and 1. Example: category 5, rotation 2 gives 37 + 5 = 42.
		if(category == 18) return 18;
		if((category >= 13 && category <= 17) || special)
		{
			if(rotation == 2) rotation = 0;
			else if(rotation == 3) rotation = 1;
		}
		// Key tiles sit after firstSpecialTile, one block of specialTileCount per direction. Tile
		// 21 with direction 1 gives firstSpecialTile + 2 + specialTileCount.
		if(special) return (firstSpecialTile + (category - 19) + rotation  * specialTileCount);
		else return (rotationStarts[rotation] + category);
	}

	private static final byte categoryOf(int code)
	{
		// Maps a tile code to its category by its sprite; 253 and above (empty) and unknown
		// sprites give -1.
		if(code >= 253) return -1;
		switch(tileSprites[code])
		{
		case 0:
			return 1;
		case 1:
			return 19;
		case 2:
			return 20;
		case 3:
			return 21;
		case 4:
			return 22;
		case 5:
			return 23;
		case 6:
			return 3;
		case 7:
			return 2;
		case 8:
			return 18;
		case 9: case 10:
			return 4;
		case 11: case 12: case 13: case 17: case 18: case 19:
			return 5;
		case 14: case 15: case 16: case 20: case 21: case 22:
			return 9;
		case 23:
			return 14;
		case 27:
			return 0;
		case 28:
			return 15;
		case 29:
			return 16;
		case 30:
			return 17;
		case 31:
			return 13;

		default:
			return -1;
		}
	}

	private static final byte rotationOf(int code)
	{
		// Rotation comes from the block the code falls in: 40 is in 37..49, so 2.
		if(code >= rotationStarts[0] && code < rotationStarts[1]) return 0;
		if(code >= rotationStarts[1] && code < rotationStarts[2]) return 1;
		if(code >= rotationStarts[2] && code < rotationStarts[3]) return 2;
		// The last block region includes lastPlainTile itself. The key range splits into two halves
		// of specialTileCount each.
		if(code >= rotationStarts[3] && code <= lastPlainTile) return 3;
		if(code >= firstSpecialTile && code < firstSpecialTile + specialTileCount) return 0;
		if(code >= firstSpecialTile + specialTileCount && code <= lastSpecialTile) return 1;
		return -1;
	}

	/**
	 * Finds the first category 0 cell in map order and returns three indexes on layer 0 stepping
	 * against its direction: from the start cell for directions 0 and 1, from the cell ahead for 2
	 * and 3. Returns null with no start piece.
	 */
	private static final int[] findStartCells()
	{
		if(tileMap == null) return null;
		boolean found = false;
		int i = 0, code = 0xff;
		while(!found && i < tileMap.length)
		{
			code = 128 + tileMap[i];
			if(categoryOf(code) == 0) found = true;
				else i++;
		}
		if(!found) return null;
		int[] targets = new int[]{i, -1, -1};
		decodeIndex(i);
		int cx = curX, cy = curY;
		byte dir = rotationOf(code);
		byte dx = stepX[dir];
		byte dy = stepY[dir];

		if(dir <=1)
		{
			targets[1] = cellIndex(cx - dx, cy - dy, 0);
			targets[2] = cellIndex(cx - (dx << 1), cy - (dy << 1), 0);
		}
		else
		{
			targets[1] = targets[0];
			targets[0] = cellIndex(cx - dx, cy - dy, 0);
			targets[2] = cellIndex(cx + dx, cy + dy, 0);
		}
		if(dir >= 2) { int tmp = targets[0]; targets[0] = targets[2]; targets[2] = tmp; }
		return targets;
	}


	/**
	 * Debug overlay of each tile's routes, up to 4 colours, drawn from the pixel points the cars
	 * follow and mirrored as the tile is.
	 */
	private static void drawRoutes()
	{
		int tile, dx, dy, header, r, i;
		int[] pointStart = new int[]{-1,-1,-1,-1};
		int[] pointCount = new int[]{-1,-1,-1,-1};
		int[] colors = new int[]{0xff, 0, 0, 0, 0xff, 0, 0, 0, 0xff, 0xff, 0xff, 0};
		int cell;
		byte role;
		cell = 0;
		while(cell < tileMap.length)
		{
			tile = 128 + tileMap[cell];
			// Uses the same 253 cutoff as categoryOf, so reserved codes are skipped.
			if(tile < 0xfd && (role = routeRole(tile)) != -1)
			{
				decodeIndex(cell);
				cellToScreen(curX,curY);

				dx=baseX+ offsetX-24+1;
				dy=baseY+ offsetY;

				// These four tiles draw their routes 12 pixels higher.
				if(tile == 34 || tile == 15 || tile == 35 || tile == 16)  dy-=12;

				//Cabecera: numero de rutas, puntos de cada ruta y luego las coordenadas.
				header = routeHeaderOffsets[role];
				byte routes = routeData[header];

				for(r = 0; r < routes; r++)
				{
					 pointCount[r] = routeData[header + 1 + r];
				}
				for(r = 0; r < routes; r++)
				{
			 		pointStart[r] = header + 1 + routes;
				}
				for(r = 0, i=0; r < routes;r++)
				{
					pointStart[r] += i;
			 		i+=2*pointCount[r];
				}

				for(i = 0; i < routes; i++)
				{
					frameGraphics.setColor(colors[i * 3], colors[i * 3 + 1], colors[i * 3 + 2]);
					for(r = 0; r < pointCount[i] - 1; r++)
					{
						int x1 = routeData[pointStart[i] + 2 * r];
						int y1 = routeData[pointStart[i] + 2 * r + 1];
						int x2 = routeData[pointStart[i] + 2 * r + 2];
						int y2 = routeData[pointStart[i] + 2 * r + 3];

						if ((tileFlags[tile] & 64) > 0) {
						    x1 = 48-x1;
						    x2 = 48-x2;
						}
						if ((tileFlags[tile] & 128) > 0) {
						    y1 = 24-y1;
						    y2 = 24-y2;
						}


						frameGraphics.drawLine(x1+dx, y1+dy, x2+dx, y2+dy);
					}
				}

			}
			cell++;
		}
	}

	/**
	 * Scales a value from a 178 x 208 layout to the 176 x 205 screen: axis 0 uses the width, other
	 * axes the height. Example: 8 gives 7 on x.
	 */
	private static final int scaleCoord(int v, int axis)
	{
		if(axis == 0) return ((v * 176) / 178);
		return ((v * 205) / 208);
	}

	private static void initMinimap()
	{
		minimap = new byte[32];
	}

	//Marca en minimap las celdas del mapa que contienen un bicho visible.
	private static void computeMinimap()
	{
		// One bit per column in map order, 8 columns per byte. A column is marked by its first
		// pack 1 tile among codes up to 88 (byte -40), when that tile's sprite passes the test. 32
		// bytes cover 256 columns.
		int flagByte = 0, lastByte = tileMap.length, bit = 0;
		for(int k=0;k<minimap.length;k++){minimap[k]=0;}
		for(int i = 0; i < lastByte; i += mapDepth)
		{
			for(int k = 0; k < mapDepth; k++)
			{
				if(tileMap[i + k] <= -40)
				{
					int code = tileMap[i + k] + 128;
					if(tilePacks[code] == 1)
					{
						short type = tileSprites[code];
						if(type < 9 || type > 22) { minimap[flagByte] |= 1 << bit;}
						else if(type == 9 || type == 10 || type == 11 || type == 17 || type == 14 || type == 20)
						{ minimap[flagByte] |= 1 << bit; }
						break;
					}
				}
			}

			bit++;
			if(bit == 8)
			{
				bit = 0;
				flagByte++;
			}
		}
	}

	//Dibuja el mini-mapa de celdas marcadas y los marcadores de los bichos.
	private static void drawMinimap(int x, int y)
	{
		// The first pass draws a black plus around each marked cell, the second a red dot on it,
		// then a 2 x 2 box per car: white for the player, green for rivals. Rows are read as
		// mapWidth / 8 bytes.
		int row;
		int i, j, k, l;
		if(tileMap == null) return;
		i = x;
		j = y;
		frameGraphics.setClip(0, 0, 176, 205);
		frameGraphics.setColor(0xff, 0, 0);
		k = mapWidth >> 3;
		int m =0;
		frameGraphics.setColor(0,0,0);
		for(row = 0; row < mapHeight; row++)
		{
			for(l = 0; l < k; l++)
			{
				for(int b = 1; b < 129; b = b << 1)
				{
					if((minimap[m] & b) != 0)
					{
						frameGraphics.fillRect(i - 1, j, 1, 1);
						frameGraphics.fillRect(i + 1, j, 1, 1);
						frameGraphics.fillRect(i, j - 1, 1, 1);
						frameGraphics.fillRect(i , j + 1, 1, 1);
					}
					i++;
				}
				m++;

			}
			i = x;
			j++;
		}


		int bytesPerRow = mapWidth >> 3; 
		m = 0;

		i = x;
		j = y;
		frameGraphics.setColor(0xff, 0, 0);
		for(row = 0; row < mapHeight; row++)
		{
			for(l = 0; l < bytesPerRow; l++)//filas de bytes
			{
				for(int b = 1; b < 129; b = b << 1)
				{
					if((minimap[m] & b) != 0)
					{
						frameGraphics.fillRect(i, j, 1, 1);
					}
					i++;
				}
				m++;

			}
			i = x;
			j++;
		}

		for(int u = 0; u < placedCars; u++)
		{
			locateUnit(carUnit[u]);
			i=x+curX*1;
			j=y+curY*1;
			if(u==0){ frameGraphics.setColor(0xff, 0xff, 0xff);}
			else{frameGraphics.setColor(0, 0xff, 0);}

			frameGraphics.drawRect(i, j, 1, 1);
		}
	}

    /**
     * Loads a pack's plain image and its .bin tables once; a pack already loaded is left alone.
     * Each table is present only when its flag is set, and a read failure returns with loaded
     * still false, so selectPack then refuses the pack.
     */
    public static final void loadPack(byte index) {

		PackInfo pack = packs[index];

		log("[loadPack( " + index + " )] -> Cargando pack: " + packNames[index]);

        /*
		 * Si ya está cargado, no hacer nada
		 */
        if (pack.loaded) {
            return;
        }

        /*
         * reservar espacio para las imágenes
         */
        if (pack.images == null) {
            // Slot 0 holds the plain image, and slots 1..packPaletteCounts[index] hold recoloured
            // variants. With packPaletteCounts {7, 0, 0, 2}, pack 0 gets 8 slots and pack 1 gets
            // only 1.
            pack.images = new Image[packPaletteCounts[index] + 1];
            pack.imageCount = 0;
        }

        pack.images[0] = createPackImage(index, 0);
        pack.imageCount++;

        if (pack.loaded) {
            return;
        }

        try {
            // The .bin is the resource right after the pack's image in resourceFiles.
            InputStream resourceStream = openResource(packImageIds[index] + 1);
            DataInputStream id = new DataInputStream(resourceStream);

            short maxFrames = id.readShort();		    // CANITDAD DE FRAMES
            short maxSubframes = id.readShort();		// CANTIDAD DE SUBFRAMES
            short maxBlocks = id.readShort();		    // HD
            pack.flags = id.readShort();       				// FLAGS
            short maxMan = 0;

            if (( pack.flags & PACKINFO_MANIPULATION ) > 0 ) {
                maxMan = (short) (id.readShort() << 1); // MANIPULACIONES
            }

            log("Array ORIG_X: ");
            if (( pack.flags & PACKINFO_ORIG_X) > 0 ) {
                pack.origX = readShortArray(maxFrames, id);      	// ORIG_X
            }
            log("Array ORIG_Y: ");
            if (( pack.flags & PACKINFO_ORIG_Y) > 0 ) {
                pack.origY = readShortArray(maxFrames, id);      	// ORIG_Y
            }

            log("Array DIM_X: ");
            if (( pack.flags & PACKINFO_DIM_X) > 0 ) {
                pack.dimX = readShortArray(maxFrames, id);      	// DIM_X
            }
            log("Array DIM_Y: ");
            if (( pack.flags & PACKINFO_DIM_Y) > 0 ) {
                pack.dimY = readShortArray(maxFrames, id);      	// DIM_Y
            }

            log("Array CENTER_X: ");

            if (( pack.flags & PACKINFO_CENTER_X) > 0 ) {
                pack.centerX = readShortArray(maxFrames, id);      	// CENTER_X
            }
            log("Array CENTER_Y: ");

            if (( pack.flags & PACKINFO_CENTER_Y) > 0 ) {
                pack.centerY = readShortArray(maxFrames, id);      	// CENTER_Y
            }

            log("Array MANIPULATION: ");

            if (( pack.flags & PACKINFO_MANIPULATION ) > 0 ) {
                readShortArray( maxFrames, id );     // TRANSFORMACIONES
            }

            log("Array SSD_POINTER: ");

            if (( pack.flags & PACKINFO_SSD_POINTER) > 0 ) {
                pack.ssdPointer = readShortArray(maxSubframes, id);     // SSD POINTER
            }
            log("Array PACKiNFO_FRAMES: ");

            // punteros a los frames
            if (( pack.flags & PACKINFO_FRAMES) > 0 ) {
                pack.frames = readShortArray(maxSubframes, id);  	// FRAMES
            }

            log("Array PACKiNFO_HD_CHILDREN: ");

            if (( pack.flags & PACKINFO_HD_CHILDREN) > 0 ) {
                pack.hdChildren = readShortArray(maxSubframes, id);  	// HD_CHILDREN
            }

            log("Array PACKINFO_HDPOINTER: ");

            if (( pack.flags & PACKINFO_HD_POINTER) > 0 ) {
                pack.hdPointer = readShortArray(maxSubframes, id);   	// HD_POINTER
            }

            log("Array HD: ");

            if (maxBlocks > 0) {
                pack.hd = readShortArray(maxBlocks, id);     	// HD
            }

			log("Array MD: ");

            if (maxMan > 0) {
                readShortArray(maxMan, id);  // MD
            }

            id.close();

        } catch (Exception ex) {

            return;

        }

        pack.loaded = true;

    }

    /**
     * Drops images and tables. If this pack was selected, nothing is selected afterwards, so
     * drawing needs another selectPack.
     */
    public static final void unloadPack(int index) {
        // Extraer datos de la estructura
        PackInfo pack;
        if (!(pack = packs[index]).loaded) {
            return;
        }

        for (int i = 0; i < pack.images.length; i++) {
            pack.images[i] = null;
        }

        pack.imageCount = 0;
        pack.images = null;

        if (currentPackIndex == index) {
            currentPackIndex = -1;
        }

        pack.origX = null;
        pack.origY = null;
        pack.dimX = null;
        pack.dimY = null;
        pack.centerX = null;
        pack.centerY = null;

        pack.ssdPointer = null;
        pack.frames = null;
        pack.hdChildren = null;
        pack.hdPointer = null;
        pack.hd = null;

        pack.loaded = false;
    }

    public static final void selectPack(byte pack, byte palette) {
        // Extraer datos de la estructura
        PackInfo packInfo;
        if (!(packInfo = packs[pack]).loaded) {
            currentPackIndex = -1;
            return;
        }

        /*
         * Cargar imagen si es necesario
         */
        if (packInfo.images[palette] == null) {
            loadPackImage(palette, pack);
            if (packInfo.images[palette] == null) {
                packInfo.images[palette] = packInfo.images[0];
            }
        }

        // ESTABLECER PACK ACTIVO
        currentPackIndex = pack;
        packInfo.selectedFrame = palette;

    }


    private static final Image createPackImage(int index, int palette) {
        Image img = null;
        if (palette == 0) {
            img = loadResourceImage(packImageIds[index]);
            System.gc();
            return img;
        }

        palette --;

        byte[] imageBytes = loadResourceBytes(packImageIds[index]);
        byte[] palettes = loadResource("/" + packNames[index] + ".pal");

        if (palette >= palettes[0]) {
            // Returns null when the pack has fewer palettes than the requested frame; selectPack
            // then falls back to slot 0.
            return null;
        }

        int len = readInt(palettes, 1);
        int offset = readInt(palettes, 5);
        int source = readInt(palettes, 9 + 4 * (palette));
        for (int j = 0; j < len; j++) {
            imageBytes[offset + j] = palettes[source + j];
        }

        // Recolor bitmap
        try {
            img = Image.createImage(imageBytes, 0, imageBytes.length);
        } catch (Exception e) {
        }

        System.gc();
        return img;
    }


    /**
     * Cargar, si aún no está cargada, la imagen de un frame del pack
     *
     * @param palette Índice del frame a cargar
     * @param pack Índice del pack
     */
    public static final void loadPackImage(int palette, int pack) {
        PackInfo p = packs[pack];
        if (p == null) {
            return;
        }
        if (p.images[palette] == null) {
            p.images[palette] = createPackImage(pack, palette);
            p.imageCount++;
        }
        return;
    }

    public static final void loadCarImage(int palette, int pack) {
        try {
            packs[pack].images[palette + 1] = Image.createImage(carImageFiles[palette]);
            packs[pack].imageCount++;

        } catch (IOException e) {
            return;
        }
        return;
    }

    /**
     * Dibuja un sprite especificado por su identificador del índice.
     *
     * @param posX Posición X de la pantalla.
     * @param posY Posición Y de la pantalla.
     * @param sprite Array que especifica el sprite.
     *
     */
    public static final void drawSprite(int posX, int posY, int sprite[]) {
        if (screenGraphics == null) {
            return;
        }

        // Extraer datos de la struct
        PackInfo pack = packs[currentPackIndex];

        short subframes = 1;
        if (pack.frames != null) {
            subframes = pack.frames[sprite[0]];
        }

        if (sprite[1] >= subframes) {
            return;
        }

        int idx = pack.ssdPointer[sprite[0]] + sprite[1];

        transformState[0] = posX;
        transformState[1] = posY;

        int transform = 0;
        if (sprite.length >= 3) {
            transform = sprite[2];
        }

        drawPart(idx, transform);

        // Ahora pint objetos hd:
        if (sprite.length <= 3) {
            return;
        }

        short maxHD = 0;
        if (pack.hdChildren != null) {
            maxHD = pack.hdChildren[ sprite[0] ] ;
        }

        if (maxHD < 1 || sprite[3] == -1) {
            return;
        }

        int p = 3;
        int max = (sprite.length - 3) / 3;
        if (max > maxHD) {
            max = maxHD ;
        }

        max = 3 + (max * 3);
        short hdNode = pack.hdPointer[ sprite[0] ];
        int sx = transformState[0] - transformState[6];
        int sy = transformState[1] - transformState[7];
        int w = transformState[4];
        int h = transformState[5];


        for (p = 3; p < max; p += 3) {
            if (sprite[p] == INVISIBLE_CELL) {
                break;
            }
            if (sprite[p] >= maxHD) {
                continue;
            }
            int idx2 = pack.ssdPointer[ pack.hd[ hdNode + sprite[p]] ] + sprite[p + 1] ;
            int rec = hdNode + /* offsetCaracteristicaHDHijo*/ pack.hdChildren[sprite[0]] + (pack.hdChildren[sprite[0]] * sprite[1] * 2) + sprite[ p ] * 2;

            if (pack.hd[rec] == INVISIBLE_CELL) {
                continue;
            }

            transformState[0] = sx ;
            transformState[1] = sy ;

            int rx = pack.hd[rec] ;
            int ry = pack.hd[rec + 1] ;
            if (transform != 0) {
                // Only the two flip bits matter here. A flip mirrors the child offset inside the
                // parent, so with w = 40 an offset of 10 becomes 30.
                int fl = (transform & FLIP_HV) ;
                if (fl == FLIP_H) {
                    rx = w - pack.hd[rec];
                } else if (fl == FLIP_V) {
                    ry = h - pack.hd[rec + 1];
                } else if (fl == FLIP_HV) {
                    rx = w - pack.hd[rec];
                    ry = h - pack.hd[rec + 1];
                }
            }

            transformState[0] += rx;
            transformState[1] += ry;

            // Cargar y dibujar hijo HD en base a su índice SSD
            drawPart(idx2, sprite[p + 2]);
        }

    }

    private static final void drawPart(int idx, int transform) {
        /* Cargamos los datos de la parte a dibujar en transformState
         * (origen, tamaño, centro y transformación) y se manda a dibujar.
         */
        PackInfo info = packs[currentPackIndex];
        transformState[2] = info.origX[idx];
        transformState[3] = info.origY[idx];
        transformState[4] = info.dimX[idx];
        transformState[5] = info.dimY[idx];
        transformState[6] = info.centerX[idx];
        transformState[7] = info.centerY[idx];
        transformState[8] = transform;
        selectPartImage();
        int x = 0;

        if ((  transformState[8]   ) != 0) {
            x = transformIndex(  transformState[8]   ) ;
            applyPartTransform( x ) ;
            // The transform index is replaced by its entry in regionTransforms, a permutation of
            // 0..7.
            transformState[8] = regionTransforms[x];
        }
        drawRegion();

    }

    /**
     * Fills bounds with {width, height, centerX, centerY} of the whole sprite, measured with its
     * anchor at (0, 0).
     */
    public static final void computeSpriteBounds(int[] sprite, int bounds[] ) {
        PackInfo pack = packs[currentPackIndex];


        short subframes = 1;
        if (pack.frames != null) {
            subframes = pack.frames[sprite[0]];
        }

        if (sprite[1] >= subframes) {
            return;
        }

        // establecer el primer objeto de la animación
        int idx = pack.ssdPointer[sprite[0]] + sprite[1];

		transformState[0] = transformState[1] = 0;
        // compute the frame rectangle
        transformState[4] = pack.dimX[ idx ] ;
        transformState[5] = pack.dimY[ idx ] ;

        transformState[6] = pack.centerX[idx];
        transformState[7] = pack.centerY[idx];
        transformState[8] = sprite.length >= 3 ? sprite[2] : 0;
        selectPartImage();

        if (transformState[8] != 0 ) {
            int x = transformIndex( transformState[8] ) ;
            applyPartTransform( x ) ;
        }

        // this is the first part, so the starting rectangle are the first part bbox
        bounds[0] = transformState[4];
        bounds[1] = transformState[5];
        bounds[2] = transformState[6];
        bounds[3] = transformState[7];

        short maxHD = 0 ;
        if (pack.hdChildren != null) {
            maxHD = pack.hdChildren[ sprite[0] ] ;
        }

        if (sprite.length <= 3 || maxHD < 1) {
            return;
        }

        // the next parts will enlarge the preceding rectangle
        int hdNode = pack.hdPointer[sprite[0]] ;
        int sx = transformState[0] - transformState[6];
        int sy = transformState[1] - transformState[7];
        int w = transformState[4];
        int h = transformState[5];
        int transform = transformState[8];

        int tmpLeft = -bounds[2] ;
        int tmpTop = -bounds[3] ;
        int offsetHD = 0;
        int p = 3;
        int max = (sprite.length - 3) / 3;
        if (max > maxHD) {
            max = maxHD;
        }

        max = offsetHD + 3 + (max * 3);

        for (p = offsetHD + 3; p < max; p += 3) {
            if (sprite[p] == INVISIBLE_CELL) {
                return;
            }
            if (sprite[p] >= maxHD) {
                continue;
            }
            // run trough our child definitions
            idx = pack.ssdPointer[ pack.hd[ hdNode + sprite[p]] ] + sprite[p + 1] ;
            int rec = hdNode + /* offsetCaracteristicaHDHijo*/ pack.hdChildren[sprite[0]] + (pack.hdChildren[sprite[0]] * sprite[1] * 2) + sprite[p] * 2;

            if (pack.hd[rec] == INVISIBLE_CELL) {
                continue;
            }

            transformState[0] = sx;
            transformState[1] = sy;

            transformState[4] = pack.dimX[ idx ] ;
            transformState[5] = pack.dimY[ idx ] ;
            transformState[6] = pack.centerX[idx];
            transformState[7] = pack.centerY[idx];
            transformState[8] = sprite[p + 2];

            // compute offset
            int rx = pack.hd[rec] ;
            int ry = pack.hd[rec + 1] ;
            if (transform != 0) {
                int fl = (transform & FLIP_HV) ;
                if (fl == FLIP_H) {
                    rx = w - pack.hd[rec];
                } else if (fl == FLIP_V) {
                    ry = h - pack.hd[rec + 1];
                } else if (fl == FLIP_HV) {
                    rx = w - pack.hd[rec];
                    ry = h - pack.hd[rec + 1];
                }
            }

            transformState[0] += rx;
            transformState[1] += ry;

            if (transformState[8] != 0) {
                int x = transformIndex( transformState[8] ) ;
                applyPartTransform( x ) ;
            }

            int boxWidth = bounds[0];
            int boxHeight = bounds[1];

            int partLeft = transformState[0] - transformState[6];
            int left = tmpLeft;
            int overshoot = left - partLeft;
            if (overshoot > 0) {
                tmpLeft = partLeft;
                bounds[0] += overshoot;
                bounds[2] += overshoot;
            }

            int partTop = transformState[1] - transformState[7];
            int top = tmpTop;
            overshoot = top - partTop;
            if (overshoot > 0) {
                tmpTop = partTop;
                bounds[1] += overshoot;
                bounds[3] += overshoot;
            }

            // check if we are rising the width limit
            overshoot = partLeft + transformState[4] - ( left + boxWidth);
            if (overshoot > 0) {
                bounds[0] += overshoot ;
            }

            overshoot = partTop + transformState[5] - ( top + boxHeight);
            if (overshoot > 0) {
                bounds[1] += overshoot ;
            }
        }


		partImage = null;
	}

    public static final int getPackDimX(int framePosition, int subframePosition ) {

		if ( currentPackIndex < 0 ) {
			return -1;
		}
        PackInfo p = packs[currentPackIndex];
        if ( p.dimX != null ) {
            return p.dimX[ p.ssdPointer[ framePosition ] + subframePosition ] ;
        }
        return 0;
    }

    public static final int getPackDimY(int framePosition, int subframePosition ) {
		if ( currentPackIndex < 0 ) {
			return -1;
		}
        PackInfo p = packs[currentPackIndex];
        if ( p.dimY != null ) {
            return p.dimY[ p.ssdPointer[ framePosition ] + subframePosition ];
        }
        return 0;
    }

	public static final void setTextFont() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lineHeight = (byte) font.getHeight();
		// textColorIndex indexes textColors, so it must be 0..2.
		screenGraphics.setColor(textColors[textColorIndex]);
		screenGraphics.setFont( font );
	}

	public static final void setTextColor(byte color) {
		textColorIndex = color;
		setTextFont();
	}

	/**
	 * Method to draw text
	 */
	public static final void drawString(int xPos, int yPos, String text, int align) {
		setTextFont();
		screenGraphics.drawString(text, xPos, yPos, align);
	}

	
	/**
	 * very nice method to draw text
	 */

	public static final void drawTextLine(byte[] data, int xPos, int yPos, int from, int to)  {	
		setTextFont();
		int ch;
		charBuffer.setLength(0);
		for (int i = from; (i <= to || to == -1) && data[i] != '\r'; i++) {
			ch = data[i]; if (ch < 0) ch += 256;
			charBuffer.append((char)ch);
		}

		screenGraphics.drawString( charBuffer.toString(), xPos, yPos, Graphics.TOP | Graphics.LEFT);
	}


	/**
	 * Draw text
	 */
	public static final void drawTextAt(int x, int y, int offset) {
		drawTextLine(textData, x, y, offset, -1);
	}


	public static final boolean textFits(int x, int y, int w, int h, int from, int to, int scroll) {
		int textHeight= wrapText(x, y, w, h, from, to, scroll, true);
		if (textHeight> h) return false; else return true;
	}

	/**
	 * Method to get "the" text height
	 */
	public static final int textHeight(int width, int from, int to, int scroll) {
		return wrapText(0, 0, width, 1000, from, to, scroll, false) + lineHeight;
	}


	/**
	 * Greedy word wrap over textData[from..to] with words 5 pixels apart. The first scroll lines
	 * are skipped and not drawn. Returns the height used, or h + 1 as soon as a line would not
	 * fit, which is what makes textFits fail.
	 */
	public static final int wrapText( int x, int y, int w, int h, int from, int to, int scroll, boolean draw) {
		final int MIN_SPACING = 5;
		int offX = 0;
		int offY = y;
		int i = from;
		int lastWord = from;
		int lineWidth = 0;

		int wordWidth;

		while (true) {
			while (textData[i] != ' ' && i < to && textData[i] != '\r') i++;
			wordWidth = measureLine(lastWord, i);
			if (i == to) wordWidth++;
			lineWidth = 0;
			if ( offX + wordWidth > w) {
				if (--scroll < 0) offY += lineHeight;
				lineWidth = x;
				offX = MIN_SPACING + wordWidth;
			} else {
				lineWidth = offX + x;
				offX += MIN_SPACING + wordWidth;
			}
			if (y + h <= offY + lineHeight)
				return h + 1;

			if (scroll <= 0 && draw)
				drawTextLine(textData, lineWidth, offY, lastWord, i);

			if (textData[i] == '\r') {
				while (i < to && textData[i] == '\r')  {
					if (--scroll < 0) offY += lineHeight;
					i++;
				}
				offX = 0;
				lastWord = i;
			}
			else lastWord = i + 1;
			if (i >= to) break;
			i++;
		}
		return offY - y;
	}

	public static final void loadText(int resIndex) {
        // Read record into global variable
		textData= loadResourceBytes(resIndex);
	}

	public static final int measureLine(int from, int to) {
		charBuffer.setLength(0);
		for (int i = from; i < to; i++)
			charBuffer.append((char)(textData[i] & 0xff));

		return font.stringWidth(charBuffer.toString());
	}

	public static final int measureTextAt(int at) {
		return measureBytes(textData, at, textData.length - 1);
	}

	public static final int measureBytes(byte[] text, int from, int to) {
		charBuffer.setLength(0);
		int ch; to = Math.min(to, text.length - 1);
		for (int i = from; i <= to && text[i] != '\r'; i++) { //stops when fin line text																						
			ch = text[i] & 0xff;
			charBuffer.append((char)ch);
		}

		return font.stringWidth(charBuffer.toString());
	}


	public static final int maxTextWidth(int[] offsets) {
		int maxWidth = 0, w;
		for (int i = 0; i < offsets.length; i++) {
			w = measureTextAt(offsets[i]);
			if (w > maxWidth) maxWidth = w;
		}
		return maxWidth;
	}


     //-------------------------------------------------------------------------
   // start sound stuff

	/**
	 * Metodo que reserva memoria para todos los efectos del juego
	 */
	private static final void initSounds() {
		// Every sound array is indexed by sound id and sized by soundFiles.length. soundFiles holds
		// resource paths and soundTypes holds the matching content types.
		players = new Player[ soundFiles.length ];
	}

	/**
	 * Method that loads a sound on a player
	 */
	public static final boolean loadSound(int soundId) {
		if(soundId < 0) return false;
		try {

			InputStream in = Class.forName("GameView").getResourceAsStream(soundFiles[soundId]);

			players[soundId] = Manager.createPlayer(in, soundTypes[soundId]);

			players[soundId].realize();

			 ( (VolumeControl) ( (Controllable) players[soundId]).getControl("VolumeControl")).setLevel(100);

		} catch ( Exception e) {
			players[soundId] = null;
		}

		if ( ( players[soundId] ) == null ) {
			return false;
		}
		return true;
	}


	/**
	 * Metodo que cierra el player y libera memoria
	 * @param soundId identificador del efecto a cerrar
	 */
	private static final void releaseSound(int soundId) {
		if( currentSound == soundId ) {
			stopCurrentSound();
		}

		if( players[soundId] == null ) return;

		try {
			players[soundId].deallocate();
			players[soundId].close();
		} catch ( Exception ex) {}

		// Dejamos el player a null
		players[soundId] = null;
	}

	/**
	 * Method that starts playing a sound
	 */
    private static final boolean startSound(int which) {
        try {
            players[which].prefetch();
            players[which].setLoopCount( soundLoops[ which ] ? -1 : 1 );
            players[which].start();
        } catch (Exception ex) {
            return false;
        }

        return true;
    }

	/**
	 * Method that Stops the current sound
	 */
	private static final void stopSound() {
		try {
			players[currentSound].stop();
			players[currentSound].deallocate();
		} catch (Exception e) {}
	}

	/**
	 * Method that initializes the sound
	 */
	private static final void initSoundState() {
        soundLoops = new boolean[ soundFiles.length ];
        soundInterruptible = new boolean[ soundFiles.length ];
        soundPlaying = new byte[ soundFiles.length ];

        soundOn = true;
		currentSound = -1;
		initSounds();
	}

	/**
	 * Method that counts the sound's time
	 */
	private static final void updateSoundTimer() {
        if ( !soundOn || currentSound < 0 ) {
            return;
        }

		if( soundLoops[ currentSound ] ) return;

        if ( soundPlaying[currentSound] == 1 ) {
            soundTimeLeft  -= System.currentTimeMillis() - soundLastTick;
            if (soundTimeLeft <= 0) {
                stopCurrentSound();
                return;
            }

            soundLastTick = System.currentTimeMillis();
        }
	}

	/**
	 * Method that release all of the media
	 */
	private static final void releaseAllSounds() {
        for ( int i = 0; i < soundFiles.length; i++) {
            releaseSound(i);
        }

        players = null;
        soundPlaying = null;
        soundLoops = null;
		soundInterruptible = null;

	}

	/**
	 * Method that starts sound
	 */
	public static final void playSound(int which) {
		if (!soundOn || which < 0)
			return;

		if (currentSound == which) return; // already playing

		// if sound is playing
		if (currentSound != -1) {
			if (!soundInterruptible[which]) // should not be interrupted
				return;

			stopCurrentSound();
		}

		if (!startSound(which)) return;
		currentSound = which;
		soundPlaying[which] = 1;
		soundTimeLeft = soundDurations[which];
		soundLastTick = System.currentTimeMillis();
	}

	/**
	 * Method that stops the current sound
	 */
	public static final void stopCurrentSound() {
		 if ( currentSound < 0 ) {
            return;
        }

		stopSound();
        soundPlaying[ currentSound ] = 0;
        currentSound = -1;
        soundTimeLeft   = -1 ;
        soundLastTick = 0;
	}
	// end sound stuff
	//-------------------------------------------------------------------------

	/**
	 * Method that opens the save on RMS
	 */
	private static final void openSaveStore() {
        saveData = new byte[1];
        saveData[0] = -1;
		try {
            recordStore = RecordStore.openRecordStore("Scalextric", true);
            int numRec = recordStore.getNumRecords();
            if (numRec == 0 ) {
                recordStore.addRecord(saveData, 0, saveData.length);
            } else {
                readSave();
            }

		} catch (Exception ex) {
            // With recordStore null, every later save call fails inside its own try and is ignored.
            recordStore = null;
			return;
		}
	}

	/**
	 * Method that close the store.
	 */
	private static void closeSaveStore() {
		try {
			// escribir los datos finales al final ...
			writeSave();
			// ... luego cerrar el RecordStore
            recordStore.closeRecordStore();
		}
		catch (Exception ex) { }
        saveData = null;
	}

	//-------------------------------------------------------------------------

	public static final void readSave() {

		try {
			saveData = recordStore.getRecord(1);
		}
		catch (Exception e) {	return; }

    }

	public static final boolean writeSave() {
        try {
            recordStore.setRecord(1, saveData, 0, saveData.length);
        } catch (Exception e) { return false; }
		return true;

    }

	/**
	 * Read save from RMS
	 */
	public static int readRecord(int which, byte[] buf) {
        int ret = 0;
		try	{
            int len = recordStore.getRecordSize(which);
            if (buf == null) buf = new byte[len];
            ret = recordStore.getRecord(which, buf, 0);
        } catch (Exception ex) { }
        return ret;
    }

    /**
	 * Write saves on RMS
	 */
    public static int writeRecord( int which, byte[] buf, int len ) {
        if ( buf == null || len > buf.length ) {
            return -1;
        }
        int ret = -1;
        try
        {
            if ( which != -1 ) {
                recordStore.setRecord( which, buf, 0, len );
                ret = which;
            } else {
                ret = recordStore.addRecord(buf, 0, len);
            }
        } catch (Exception ex) { }
        return ret;
    }

    /**
     * Loads a resource file into a byte array
     */
  
   public static final byte[] loadResource(String name) {
        byte[] b = null;
		try {
			// Open resource as stream
	       InputStream in= Class.forName("GameView").getResourceAsStream(name);

			// Read stream into array
			ByteArrayOutputStream o= new ByteArrayOutputStream();
			int ch= in.read();
			while (ch>= 0) {
				o.write(ch); ch= in.read();
			}
			in.close();
			b= o.toByteArray();
		}
		catch (Exception ex) { }

		// Return data
		return b;
	}

   public static final short[] readShortArray(final int size, DataInputStream in) {
		short[] ret = null;
		try {
			ret = new short[size];
			for (int i = 0; i < size; i++) {
				ret[i] = in.readShort();
				System.out.print( ret[i] + ", ");
			}
			System.out.println("");
		} catch (Exception e) {};
		return ret;
	}

    public static final int readInt(byte[] data, int offset) {
        if (offset >= 0 && offset + 3 < data.length) {
            return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
        }
        return 0;
    }

    public static final void writeInt(int value, byte[] data, int offset) {
        if (offset >= 0 && offset + 3 < data.length) {
            data[offset] = (byte) (0xff & value >> 24);
            data[offset + 1] = (byte) (0xff & value >> 16);
            data[offset + 2] = (byte) (0xff & value >> 8);
            data[offset + 3] = (byte) (0xff & value);
        }
    }

    public static final InputStream openResource(int index) {
        try {
            // Finds the class by the name "GameView", so renaming the class breaks every resource
            // load. Any failure gives null.
            return Class.forName("GameView").getResourceAsStream("/" + resourceFiles[index]);
        } catch (Exception e) {
            return null;
        }
    }

    public static final byte[] loadResourceBytes(int index) {
        return loadResource("/" + resourceFiles[index]);
    }

    public static final Image loadResourceImage(int index) {
        try {
            return Image.createImage("/" + resourceFiles[index]);
        } catch (IOException e) {
            return null;
        }
    }

    public static final void log(String message) {
        System.out.println(message);
    }

    public static final int randomRange(int min, int max) {
        return (random.nextInt() >>> 1) % (max + 1 - min) + min;
    }

    public static void initWorld() {
        colorHistogram = new short[256];
        unitSprites = new short[30];
        unitPacks = new byte[30];
        unitPalettes = new byte[30];
        unitFrames = new byte[30];
        unitFlags = new byte[30];
        unitX = new short[30];
        unitY = new short[30];
        unitZ = new short[30];
        unitSizeX = new byte[30];
        unitSizeY = new byte[30];
        unitHeights = new byte[30];
        unitOffsetX = new byte[30];
        unitOffsetY = new byte[30];
        unitLayers = new byte[30];
        unitSavedTiles = new byte[30];
        sortedUnits = new short[30];
        sortedX = new short[30];
        sortedY = new short[30];
        queuedX = new byte[30];
        queuedY = new byte[30];
        queuedLevel = new byte[30];
        queuedTile = new byte[30];
        queuedFrame = new byte[30];
        loadTileDefinitions();
        viewWidth = 10;
        viewHeight = 10;
        clampCamera = true;
        headroom = 96;
        lastOffsetX = offsetX;
        lastOffsetY = offsetY;
        clearUnits();
    }

    public static void clearUnits() {
        for (int i = 0; i < 30; i++) {
            unitFlags[i] = 0;
        }
    }

    public static void setViewPosition(int x, int y) {
        viewX = x;
        viewY = y;
    }

    public static void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public static void resetView() {
        offsetX = 0;
        offsetY = 0;
        cameraX = 0;
        cameraY = 0;
        lastOffsetX = offsetX;
        lastOffsetY = offsetY;
        if (mapBuffer == null) {
            mapBuffer = Image.createImage(viewWidth, viewHeight);
            mapGraphics = mapBuffer.getGraphics();
            mapGraphics.setColor(0, 0, 0);
        }
    }

    public static void releaseBuffer() {
        mapBuffer = null;
        mapGraphics = null;
    }

    public static void setHeadroom(int value) {
        headroom = value;
    }

    public static void setRedrawRows(int value) {
        redrawRows = value;
    }

    public static void paintMap(Graphics graphics) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int width = viewWidth;
        int height = viewHeight;
        updateCamera(width, height);
        if (fullRedraw) {
            resetBuffer();
        }
        pushGraphics(mapGraphics);
        // Object tiles are swapped into the map while drawing and swapped back afterwards
        swapUnitTiles();
        int scrollX = bufferScrollX;
        int scrollY = bufferScrollY;
        if (colPending) {
            if (bufferScrollY == 0) {
                drawLayer(mapGraphics, colBufX, colBufY, colViewX, 0, colWidth, colHeight);
            } else {
                drawLayer(mapGraphics, colBufX, scrollY, colViewX, 0, colWidth, height - scrollY);
                drawLayer(mapGraphics, colBufX, 0, colViewX, height - scrollY, colWidth, scrollY);
            }
        }
        if (colWrapPending) {
            if (bufferScrollY == 0) {
                drawLayer(mapGraphics, colWrapBufX, colWrapBufY, colWrapViewX, 0, colWrapWidth, colWrapHeight);
            } else {
                drawLayer(mapGraphics, colWrapBufX, scrollY, colWrapViewX, 0, colWrapWidth, height - scrollY);
                drawLayer(mapGraphics, colWrapBufX, 0, colWrapViewX, height - scrollY, colWrapWidth, scrollY);
            }
        }
        if (rowPending) {
            if (bufferScrollX == 0) {
                drawLayer(mapGraphics, rowBufX, rowBufY, 0, rowViewY, rowWidth, rowHeight);
            } else {
                drawLayer(mapGraphics, scrollX, rowBufY, 0, rowViewY, width - scrollX, rowHeight);
                drawLayer(mapGraphics, 0, rowBufY, width - scrollX, rowViewY, scrollX, rowHeight);
            }
        }
        if (rowWrapPending) {
            if (bufferScrollX == 0) {
                drawLayer(mapGraphics, rowWrapBufX, rowWrapBufY, 0, rowWrapViewY, rowWrapWidth, rowWrapHeight);
            } else {
                drawLayer(mapGraphics, scrollX, rowWrapBufY, 0, rowWrapViewY, width - scrollX, rowWrapHeight);
                drawLayer(mapGraphics, 0, rowWrapBufY, width - scrollX, rowWrapViewY, scrollX, rowWrapHeight);
            }
        }
        if (fullRedraw) {
            fullRedraw = false;
            queuedCount = 0;
        } else {
            repaintQueued(width, height);
        }
        popGraphics();
        graphics.translate(viewX, viewY);
        graphics.setClip(0, 0, width, height);
        // Draw the wrapping buffer in up to four pieces
        if (bufferScrollX == 0) {
            if (bufferScrollY == 0) {
                graphics.drawImage(mapBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(mapBuffer, 0, -scrollY, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(mapBuffer, 0, height - scrollY, Graphics.TOP | Graphics.LEFT);
            }
        } else if (bufferScrollY == 0) {
            graphics.drawImage(mapBuffer, -scrollX, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(mapBuffer, width - scrollX, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawImage(mapBuffer, -scrollX, -scrollY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(width - scrollX, 0, scrollX, height - scrollY);
            graphics.drawImage(mapBuffer, width - scrollX, -scrollY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, height - scrollY, width - scrollX, scrollY);
            graphics.drawImage(mapBuffer, -scrollX, height - scrollY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(width - scrollX, height - scrollY, scrollX, scrollY);
            graphics.drawImage(mapBuffer, width - scrollX, height - scrollY, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, width, height);
        sortSprites();
        drawSprites(graphics, width, height);
        swapUnitTiles();
        graphics.translate(-viewX, -viewY);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void repaintRect(int x, int y, int width, int height, int areaWidth, int areaHeight) {
        int left = x + offsetX;
        int top = y + offsetY;
        if (left < 0) {
            if (left + width <= 0) {
                return;
            }
            width += left;
            left = 0;
        }
        if (top < 0) {
            if (top + height <= 0) {
                return;
            }
            height += top;
            top = 0;
        }
        if (left + width > areaWidth) {
            if (left >= areaWidth) {
                return;
            }
            width = areaWidth - left;
        }
        if (top + height > areaHeight) {
            if (top >= areaHeight) {
                return;
            }
            height = areaHeight - top;
        }
        if (width > 0 && height > 0) {
            int bufX = left + bufferScrollX;
            int bufY = top + bufferScrollY;
            if (bufX + width > areaWidth && bufX < areaWidth) {
                if (bufY + height <= areaHeight || bufY >= areaHeight) {
                    int wrappedY = bufY;
                    int srcY = bufY - bufferScrollY;
                    if (bufY >= areaHeight) {
                        wrappedY = bufY - areaHeight;
                    }
                    drawLayer(mapGraphics, bufX, wrappedY, bufX - bufferScrollX, srcY, areaWidth - bufX, height);
                    drawLayer(mapGraphics, 0, wrappedY, areaWidth - bufferScrollX, srcY, bufX + width - areaWidth, height);
                    return;
                }
                drawLayer(mapGraphics, bufX, bufY, bufX - bufferScrollX, bufY - bufferScrollY, areaWidth - bufX, areaHeight - bufY);
                drawLayer(mapGraphics, 0, bufY, areaWidth - bufferScrollX, bufY - bufferScrollY, bufX + width - areaWidth, areaHeight - bufY);
                drawLayer(mapGraphics, bufX, 0, bufX - bufferScrollX, areaHeight - bufferScrollY, areaWidth - bufX, bufY + height - areaHeight);
                drawLayer(mapGraphics, 0, 0, areaWidth - bufferScrollX, areaHeight - bufferScrollY, bufX + width - areaWidth, bufY + height - areaHeight);
            } else {
                int wrappedX = bufX;
                int srcX = bufX - bufferScrollX;
                if (bufX >= areaWidth) {
                    wrappedX = bufX - areaWidth;
                }
                if (bufY + height <= areaHeight) {
                    drawLayer(mapGraphics, wrappedX, bufY, srcX, bufY - bufferScrollY, width, height);
                } else {
                    if (bufY < areaHeight) {
                        drawLayer(mapGraphics, wrappedX, bufY, srcX, bufY - bufferScrollY, width, areaHeight - bufY);
                        drawLayer(mapGraphics, wrappedX, 0, srcX, areaHeight - bufferScrollY, width, bufY + height - areaHeight);
                        return;
                    }
                    drawLayer(mapGraphics, wrappedX, bufY - areaHeight, srcX, bufY - bufferScrollY, width, height);
                }
            }
        }
    }

    private static void repaintQueued(int areaWidth, int areaHeight) {
        for (int i = 0; i < queuedCount; i++) {
            int tile;
            if ((tile = queuedTile[i]) < 125) {
                tile += 128;
                if (tileSprites[tile] >= 0) {
                    cellToScreen(queuedX[i], queuedY[i]);
                    int x = baseX + tileOffsetX[tile];
                    int y = baseY + 12 + tileOffsetY[tile] - queuedLevel[i] * 12;
                    drawParams[0] = tileSprites[tile];
                    drawParams[1] = queuedFrame[i];
                    byte flags = tileFlags[tile];
                    int transform = 0;
                    // Flag 0x40 mirrors (as isTileFlipped reports) and shifts 2 pixels right. Flag
                    // 0x80 adds transform FLIP_V and shifts 1 down.
                    if ((flags & 0x40) > 0) {
                        transform = FLIP_H;
                        x += 2;
                    }
                    if ((flags & 0x80) > 0) {
                        transform |= FLIP_V;
                        y++;
                    }
                    drawParams[2] = transform;
                    drawParams[3] = -1;
                    selectPack(tilePacks[tile], (byte) 0);
                    computeSpriteBounds(drawParams, drawBounds);
                    int width = drawBounds[0];
                    int height = drawBounds[1];
                    int left = x - drawBounds[2];
                    int top = y - drawBounds[3];
                    if (left + offsetX <= areaWidth && top + offsetY <= areaHeight
                            && left + offsetX + width >= 0 && top + offsetY + height >= 0) {
                        repaintRect(left, top, width, height, areaWidth, areaHeight);
                    }
                }
            }
        }
        queuedCount = 0;
    }

    // Moves the origin of the wrapping buffer and records the strips that must be redrawn
    private static void scrollBuffer(int dx, int dy) {
        int distX = dx < 0 ? -dx : dx;
        int distY = dy < 0 ? -dy : dy;
        int width = mapBuffer.getWidth();
        int height = mapBuffer.getHeight();
        int scrollX = bufferScrollX;
        int scrollY = bufferScrollY;
        colPending = false;
        colWrapPending = false;
        rowPending = false;
        rowWrapPending = false;
        if (distX < width && distY < height) {
            if (dx > 0) {
                if (scrollX + dx >= width) {
                    colBufX = scrollX;
                    colBufY = 0;
                    colWidth = width - scrollX;
                    colHeight = height;
                    colViewX = width - dx;
                    colPending = true;
                    if (scrollX + dx > width) {
                        colWrapBufX = 0;
                        colWrapBufY = 0;
                        colWrapWidth = dx - colWidth;
                        colWrapHeight = height;
                        colWrapPending = true;
                        colWrapViewX = colViewX + colWidth;
                        bufferScrollX = colWrapWidth;
                    } else {
                        bufferScrollX = 0;
                    }
                } else {
                    colBufX = scrollX;
                    colBufY = 0;
                    colWidth = dx;
                    colHeight = height;
                    colPending = true;
                    bufferScrollX = scrollX + dx;
                    colViewX = width - dx;
                }
            } else if (dx < 0) {
                if (scrollX + dx < 0) {
                    colWrapWidth = distX - scrollX;
                    colWrapBufX = width - colWrapWidth;
                    colWrapBufY = 0;
                    colWrapHeight = height;
                    colWrapViewX = 0;
                    colWrapPending = true;
                    if (scrollX != 0) {
                        colBufX = 0;
                        colBufY = 0;
                        colWidth = scrollX;
                        colHeight = height;
                        colViewX = colWrapWidth;
                        colPending = true;
                    }
                    bufferScrollX = colWrapBufX;
                } else {
                    colBufX = scrollX + dx;
                    colBufY = 0;
                    colWidth = distX;
                    colHeight = height;
                    colPending = true;
                    colViewX = 0;
                    bufferScrollX = colBufX;
                }
            }
            if (dy > 0) {
                if (scrollY + dy >= height) {
                    rowBufX = 0;
                    rowBufY = scrollY;
                    rowWidth = width;
                    rowHeight = height - scrollY;
                    rowViewY = height - dy;
                    rowPending = true;
                    if (scrollY + dy > height) {
                        rowWrapBufX = 0;
                        rowWrapBufY = 0;
                        rowWrapWidth = width;
                        rowWrapHeight = dy - rowHeight;
                        rowWrapViewY = rowViewY + rowHeight;
                        rowWrapPending = true;
                        bufferScrollY = rowWrapHeight;
                        return;
                    }
                    bufferScrollY = 0;
                    return;
                }
                rowBufX = 0;
                rowBufY = scrollY;
                rowWidth = width;
                rowHeight = dy;
                rowPending = true;
                rowViewY = height - dy;
                bufferScrollY = scrollY + dy;
                return;
            }
            if (dy < 0) {
                if (scrollY + dy < 0) {
                    rowWrapBufX = 0;
                    rowWrapHeight = distY - scrollY;
                    rowWrapBufY = height - rowWrapHeight;
                    rowWrapWidth = width;
                    rowWrapViewY = 0;
                    rowWrapPending = true;
                    if (scrollY != 0) {
                        rowBufX = 0;
                        rowBufY = 0;
                        rowWidth = width;
                        rowHeight = scrollY;
                        rowViewY = rowWrapHeight;
                        rowPending = true;
                    }
                    bufferScrollY = rowWrapBufY;
                    return;
                }
                rowBufX = 0;
                rowBufY = scrollY + dy;
                rowWidth = width;
                rowHeight = distY;
                rowPending = true;
                rowViewY = 0;
                bufferScrollY = rowBufY;
            }
            return;
        }
        // Scrolled farther than the buffer: redraw it whole
        bufferScrollX = 0;
        bufferScrollY = 0;
        colBufY = 0;
        colBufX = 0;
        colWidth = width;
        colHeight = height;
        colViewX = 0;
        colPending = true;
    }

    public static void resetBuffer() {
        colBufX = 0;
        colWidth = mapBuffer.getWidth();
        colBufY = 0;
        colHeight = mapBuffer.getHeight();
        colViewX = 0;
        colPending = true;
        bufferScrollX = 0;
        bufferScrollY = 0;
        colWrapPending = false;
        rowPending = false;
        rowWrapPending = false;
        lastOffsetX = offsetX;
        lastOffsetY = offsetY;
        queuedCount = 0;
    }

    public static void requestFullRedraw() {
        fullRedraw = true;
    }

    public static void setFloorCell(int tile, int frame, int x, int y, int level) {
        int index = y * mapWidth + x;
        floorTiles[index] = (byte) (tile - 128);
        floorLevels[index] = (byte) level;
        floorFrames[index] = (byte) frame;
    }

    public static void queueTile(int tile, int frame, int x, int y, int level) {
        queuedX[queuedCount] = (byte) x;
        queuedY[queuedCount] = (byte) y;
        queuedLevel[queuedCount] = (byte) level;
        queuedTile[queuedCount] = (byte) (tile - 128);
        queuedFrame[queuedCount] = (byte) frame;
        queuedCount++;
    }

    private static void swapUnitTiles() {
        for (int i = 0; i < 30; i++) {
            if ((unitFlags[i] & 0x10) != 0 && unitFlags[i] <= 0) {
                locateUnit(i);
                if (isInside(curX, curY, curZ)) {
                    int index = cellIndex(curX, curY, curZ);
                    byte saved = unitSavedTiles[i];
                    unitSavedTiles[i] = tileMap[index];
                    tileMap[index] = saved;
                }
            }
        }
    }

    private static void updateCamera(int width, int height) {
        offsetX = -cameraX + (width >> 1);
        offsetY = -cameraY + (height >> 1);
        if (clampCamera) {
            if (width >= boundRight - boundLeft) {
                offsetX = (width - (boundRight - boundLeft) >> 1) - boundLeft;
            } else {
                int gap;
                if ((gap = width - (offsetX + boundRight)) > 0) {
                    offsetX += gap;
                }
                int overshoot;
                if ((overshoot = offsetX + boundLeft) > 0) {
                    offsetX -= overshoot;
                }
            }
            if (height >= boundBottom - boundTop) {
                offsetY = (height - (boundBottom - boundTop) >> 1) - boundTop;
            } else {
                int gap;
                if ((gap = height - (offsetY + boundBottom)) > 0) {
                    offsetY += gap;
                }
                int overshoot;
                if ((overshoot = offsetY + boundTop) > 0) {
                    offsetY -= overshoot;
                }
            }
        }
        if (!bufferInvalid) {
            scrollBuffer(-(offsetX - lastOffsetX), -(offsetY - lastOffsetY));
            lastOffsetX = offsetX;
            lastOffsetY = offsetY;
            return;
        }
        resetBuffer();
        bufferInvalid = false;
    }

    public static int getTileHeight(int tile) {
        return tileFlags[tile] & 7;
    }

    public static boolean isTileFlipped(int tile) {
        if ((tileFlags[tile] & 0x40) > 0) {
            return true;
        }
        return false;
    }

    public static boolean isUnitFlipped(int unit) {
        if ((unitFlags[unit] & 1) > 0) {
            return true;
        }
        return false;
    }

    public static boolean isUnitVisible(int unit) {
        if ((unitFlags[unit] & 4) == 0) {
            return true;
        }
        return false;
    }

    public static void setUnitVisible(int unit, boolean visible) {
        if (visible) {
            unitFlags[unit] &= ~4;
            return;
        }
        unitFlags[unit] |= 4;
    }

    public static void setFillColor(int red, int green, int blue) {
        fillColor[0] = red;
        fillColor[1] = green;
        fillColor[2] = blue;
    }

    public static void setUnitPalette(int unit, int palette) {
        unitPalettes[unit] = (byte) palette;
    }

    public static DataInputStream openDataStream() {
        return new DataInputStream(openResource(0));
    }

    /**
     * Resource 0 starts with a short (loadTrack uses it as this block's length) and a signed count
     * byte, +128 giving 0..255 records. Each record holds flags, x and y offsets, bounds only when
     * flag 0x20 is set, a sprite short, and a pack byte only for a non-negative sprite.
     */
    private static void loadTileDefinitions() {
        try {
            DataInputStream stream = openDataStream();
            stream.skip(2L);
            int count = stream.readByte() + 128;
            tileFlags = new byte[count];
            tileOffsetX = new byte[count];
            tileOffsetY = new byte[count];
            tileSizeX = new byte[count];
            tileSizeY = new byte[count];
            tileSprites = new short[count];
            tilePacks = new byte[count];
            for (int i = 0; i < count; i++) {
                tileFlags[i] = stream.readByte();
                tileOffsetX[i] = stream.readByte();
                tileOffsetY[i] = stream.readByte();
                if ((tileFlags[i] & 0x20) > 0) {
                    tileSizeX[i] = stream.readByte();
                    tileSizeY[i] = stream.readByte();
                } else {
                    tileSizeX[i] = -116;
                    tileSizeY[i] = -116;
                }
                tileSprites[i] = stream.readShort();
                if (tileSprites[i] >= 0) {
                    tilePacks[i] = stream.readByte();
                } else {
                    tilePacks[i] = -1;
                }
            }
            stream.close();
        } catch (Exception e) {
            return;
        }
    }

    public static void estimateBounds(boolean trimmed) {
        int inset = 0;
        if (trimmed) {
            inset = 24;
        }
        boundRight = ((mapWidth >> 1) + 1) * 48 - inset;
        boundLeft = -(((mapHeight >> 1) + 1) * 48 - inset);
        boundBottom = ((mapWidth + mapHeight - 1 >> 1) + 1) * 24;
        contentTop = -12 * mapDepth;
        boundTop = contentTop - headroom;
    }

    public static void computeBounds(boolean tight) {
        int minX = 32767;
        int maxX = -32767;
        int minY = 32767;
        int maxY = -32767;
        for (int row = 0; row < mapHeight; row++) {
            int rowStart = row * rowStride;
            for (int col = 0; col < mapWidth; col++) {
                int cellStart = rowStart + col * mapDepth;
                for (int level = 0; level < mapDepth; level++) {
                    int tile;
                    if ((tile = tileMap[cellStart + level]) < 125) {
                        tile += 128;
                        if (tileSprites[tile] >= 0) {
                            cellToScreen(col, row);
                            if (baseX < minX) {
                                minX = baseX;
                            }
                            if (baseX > maxX) {
                                maxX = baseX;
                            }
                            baseY += 24;
                            int top;
                            if ((top = baseY - tileOffsetY[tile] - (level + getTileHeight(tile)) * 12) < minY) {
                                minY = top;
                            }
                            if (baseY > maxY) {
                                maxY = baseY;
                            }
                        }
                    }
                }
            }
        }
        if (!tight) {
            maxX += 24;
            minX -= 24;
        }
        boundRight = maxX;
        boundLeft = minX;
        boundBottom = maxY;
        contentTop = minY;
        boundTop = minY - headroom;
    }

    public static boolean loadTrack(int levelIndex) {
        try {
            DataInputStream stream = openDataStream();
            stream.skip(stream.readShort());
            boolean loaded = readLevel(levelIndex, stream);
            stream.close();
            return loaded;
        } catch (Exception e) {
            return false;
        }
    }

	/*
	 * Cars on their routes. A car runs along route carRoute (the lane) of the routes.bin entry for
	 * its cell's role carRole; carSegment is the segment between points carSegment and
	 * carSegment+1, carSegmentPos how far along it the car is and carSegmentLength its length
	 * (routeExtent). carHeading is the heading the car leaves its cell by. Route points are pixels
	 * in the cell's 48x24 diamond box (drawRoutes); here they are turned into world units x4 from
	 * the cell's top corner, so one cell is 48 on each axis. A route can be run either way: the car
	 * starts at the end nearer the edge it comes in by.
	 */

	// World x (or y) of a route point, in world units x4 from the cell's top corner, with the
	// tile's mirror flags applied as drawRoutes does.
	private static int routeWorld( int tile, int off, boolean y )
	{
		int px = routeData[off];
		int py = routeData[off + 1];
		if( ( tileFlags[tile] & 64 ) > 0 ) px = 48 - px;
		if( ( tileFlags[tile] & 128 ) > 0 ) py = 24 - py;
		px -= 24;
		// Screen x is 2*(wx-wy) and screen y is wx+wy, so 4*wx = 2*py+px and 4*wy = 2*py-px.
		return y ? ( py << 1 ) - px : ( py << 1 ) + px;
	}

	// How far a route point is from the cell edge crossed when leaving in direction h (stepX/stepY).
	private static int edgeDistance( int tile, int off, int h )
	{
		int x = routeWorld( tile, off, false );
		int y = routeWorld( tile, off, true );
		int d = h == 0 ? x : h == 1 ? y : h == 2 ? 48 - x : 48 - y;
		return d < 0 ? -d : d;
	}

	// The direction whose cell edge a route point lies on.
	private static int nearestEdge( int tile, int off )
	{
		int best = 0;
		for( int h = 1; h < 4; h++ )
		{
			if( edgeDistance( tile, off, h ) < edgeDistance( tile, off, best ) ) best = h;
		}
		return best;
	}

	// Offset in routeData of the first point of route number route of a role.
	private static int routePoints( int role, int route )
	{
		int base = routeHeaderOffsets[role];
		int off = base + 1 + routeData[base];
		for( int i = 0; i < route; i++ ) off += routeData[base + 1 + i] * 2;
		return off;
	}

	// Offset of the point a route picked by pickRoute ends at.
	private static int routeEnd( int tile, int pick )
	{
		int role = routeRole( tile );
		int off = routePoints( role, pick & 7 );
		if( ( pick & 32 ) > 0 ) return off;
		return off + ( routeData[routeHeaderOffsets[role] + 1 + ( pick & 7 )] - 1 ) * 2;
	}

	// A car runs its route backwards when the first point, not the last, lies at its exit edge.
	private static boolean routeReversed( byte car )
	{
		int tile = carTile[car];
		int first = routePointOffsets[car];
		int last = first + ( routeData[routeLengthOffsets[car]] - 1 ) * 2;
		return edgeDistance( tile, first, carHeading[car] ) < edgeDistance( tile, last, carHeading[car] );
	}

	// Offset of the route point the car leaves its cell by: the last one, or the first on a
	// reversed route.
	private static int exitPoint( byte car )
	{
		int end = routePointOffsets[car];
		if( !routeReversed( car ) ) end += ( routeData[routeLengthOffsets[car]] - 1 ) * 2;
		return end;
	}

	// Offset of the start (or, with end, the end) point of the car's segment carSegment, in the way
	// the car runs it.
	private static int segmentPoint( byte car, boolean end )
	{
		int off = routePointOffsets[car] + carSegment[car] * 2;
		return routeReversed( car ) != end ? off + 2 : off;
	}

	// Map index of the track cell at x, y on layer z, or on the other layer (0 <-> 2) when z is
	// empty there, as traceTrack looks for it; -1 when both are empty.
	private static int trackCellAt( int x, int y, int z )
	{
		if( getVoxel( x, y, z ) < 253 ) return cellIndex( x, y, z );
		z += z < 2 ? 2 : -2;
		if( getVoxel( x, y, z ) < 253 ) return cellIndex( x, y, z );
		return -1;
	}

	/**
	 * Picks the route of the cell (cx, cy, cz), holding tile, for a car coming in heading h from
	 * the point (ex, ey) (world units x4 from the map origin). Routes starting where the car is
	 * (within 4) come first. Of those, a route into the pit lane (from a code 19 or 23 cell to a
	 * code 20..22 cell) is taken only when pit is set, and with lane set one that moves the car
	 * sideways a lane. Returns route | exit direction << 3 | reversed << 5 | pit route << 6 |
	 * lane change << 7, or -1 when the cell has no route.
	 */
	private static int pickRoute( int tile, int cx, int cy, int cz, int h, int ex, int ey, boolean pit, boolean lane )
	{
		int role = routeRole( tile );
		if( role < 0 ) return -1;
		int base = routeHeaderOffsets[role];
		int routes = routeData[base];
		byte code = categoryOf( tile );
		boolean pitCell = code == 19 || code == 23;
		int entry = h + 2 & 3;
		int near = Integer.MAX_VALUE;
		int best = -1;
		int bestScore = Integer.MAX_VALUE;
		// The first pass finds the nearest start, the second scores every route.
		for( int pass = 0; pass < 2; pass++ )
		{
			int off = base + 1 + routes;
			for( int r = 0; r < routes; r++ )
			{
				int last = off + ( routeData[base + 1 + r] - 1 ) * 2;
				boolean reversed = edgeDistance( tile, last, entry ) < edgeDistance( tile, off, entry );
				int start = reversed ? last : off;
				int end = reversed ? off : last;
				int dx = cx * 48 + routeWorld( tile, start, false ) - ex;
				int dy = cy * 48 + routeWorld( tile, start, true ) - ey;
				int d = Math.max( Math.abs( dx ), Math.abs( dy ) );
				off += routeData[base + 1 + r] * 2;
				if( pass == 0 )
				{
					if( d < near ) near = d;
					continue;
				}
				int out = nearestEdge( tile, end );
				int side = 0;
				if( ( out & 1 ) == ( h & 1 ) )
				{
					// Along x the lane is told by y, along y by x.
					boolean alongX = ( out & 1 ) == 0;
					side = Math.abs( routeWorld( tile, end, alongX ) - routeWorld( tile, start, alongX ) );
				}
				boolean sideways = side >= 8;
				boolean pitRoute = false;
				if( pitCell )
				{
					byte next = categoryOf( getVoxel( cx + stepX[out], cy + stepY[out], cz ) );
					pitRoute = next >= 20 && next <= 22;
				}
				int score = d;
				if( d > near + 4 ) score += 1 << 12;
				if( pitRoute != pit ) score += 1 << 16;
				if( sideways != lane ) score += 1 << 8;
				if( score < bestScore )
				{
					bestScore = score;
					best = r | out << 3 | ( reversed ? 32 : 0 ) | ( pitRoute ? 64 : 0 ) | ( sideways ? 128 : 0 );
				}
			}
		}
		return best;
	}

	/**
	 * Heading frame of a car: its direction on the current route segment as one of 16 frames. Frame
	 * 0 points up the screen (world -x-y) and they count round to the left in world steps of 22.5
	 * degrees, so directions 0..3 (-x, -y, +x, +y) are frames 2, 14, 10 and 6, as the collision
	 * points in collisionOffsets lie. Frames 9..15 are drawn as 7..1 flipped (setCarFrame).
	 */
	private static byte headingFrame( byte car )
	{
		int tile = carTile[car];
		int from = segmentPoint( car, false );
		int to = segmentPoint( car, true );
		int dx = routeWorld( tile, to, false ) - routeWorld( tile, from, false );
		int dy = routeWorld( tile, to, true ) - routeWorld( tile, from, true );
		if( dx == 0 && dy == 0 )
		{
			// A segment of no length keeps the cell's direction.
			dx = stepX[carHeading[car]];
			dy = stepY[carHeading[car]];
		}
		int ax = Math.abs( dx );
		int ay = Math.abs( dy );
		// Angle in 22.5 degree steps from +x towards +y; tan 11.25 = 0.199, tan 33.75 = 0.668.
		int k = 2;
		if( ay * 1000 < ax * 199 ) k = 0;
		else if( ay * 1000 < ax * 668 ) k = 1;
		else if( ax * 1000 < ay * 199 ) k = 4;
		else if( ax * 1000 < ay * 668 ) k = 3;
		if( dx < 0 ) k = dy < 0 ? 8 + k : 8 - k;
		else if( dy < 0 ) k = 16 - k;
		// +x (k 0) is frame 10 and the frames count the other way round.
		return (byte)( 10 - k & 15 );
	}

	/**
	 * Puts the car's unit where the car is on its route: carSegmentPos along the segment from point
	 * carSegment to carSegment+1 (the other way on a reversed route), on top of its cell's layer.
	 */
	private static void placeCarUnit( byte car )
	{
		int tile = carTile[car];
		int from = segmentPoint( car, false );
		int to = segmentPoint( car, true );
		int len = carSegmentLength[car];
		int pos = carSegmentPos[car];
		if( pos > len ) pos = len;
		if( pos < 0 ) pos = 0;
		int x = routeWorld( tile, from, false );
		int y = routeWorld( tile, from, true );
		if( len > 0 )
		{
			x += ( routeWorld( tile, to, false ) - x ) * pos / len;
			y += ( routeWorld( tile, to, true ) - y ) * pos / len;
		}
		int unit = carUnit[car];
		// A unit stands at its corner, so half its size comes off, as in addUnit.
		unitX[unit] = (short)( carCellX[car] * 12 + ( x + 2 >> 2 ) - ( unitSizeX[unit] + 128 >> 1 ) );
		unitY[unit] = (short)( carCellY[car] * 12 + ( y + 2 >> 2 ) - ( unitSizeY[unit] + 128 >> 1 ) );
		unitZ[unit] = (short)( carCellZ[car] * 12 );
	}

	// Frames 0..8 are drawn as they are, 9..15 as 16-frame mirrored; 16 is 0 again.
	private static void setCarFrame( byte frame, byte car )
	{
		int unit = carUnit[car];
		int f = frame & 15;
		if( f > 8 )
		{
			unitFrames[unit] = (byte)( 16 - f );
			unitFlags[unit] |= 1;
		}
		else
		{
			unitFrames[unit] = (byte) f;
			unitFlags[unit] &= ~1;
		}
	}

	// Distance for this update in 1/256 route pixels, longer when the last frame was slow.
	private static int speedToDistance( int speed )
	{
		return scaleSpeed( speed );
	}

	// How far the car has gone past the end of its segment (0 or less while still on it).
	private static int segmentOverrun( byte car )
	{
		return carSegmentPos[car] - carSegmentLength[car];
	}

	/**
	 * Moves the car onto the next segment of its route, overrun along it, and returns its point
	 * number; -1 (and nothing changed) at the end of the route.
	 */
	private static int findNextSegment( byte car, int overrun )
	{
		int point = carSegment[car] + ( routeReversed( car ) ? -1 : 1 );
		if( point < 0 || point > routeData[routeLengthOffsets[car]] - 2 ) return -1;
		carSegment[car] = (byte) point;
		carSegmentLength[car] = routeExtent( car );
		carSegmentPos[car] = (byte) overrun;
		return point;
	}

	/**
	 * Takes the car out of its cell into the next one in its direction, overrun along the route
	 * it picks there (pickRoute: the one starting where the car leaves, into the pit when it asked
	 * for it and the pit is free, across the lanes when it asked for that). Each cell entered
	 * burns one unit of fuel. With no track ahead the car stops at the end of its route.
	 */
	private static void enterNextCell( byte car, int overrun )
	{
		int tile = carTile[car];
		int end = exitPoint( car );
		int ex = carCellX[car] * 48 + routeWorld( tile, end, false );
		int ey = carCellY[car] * 48 + routeWorld( tile, end, true );
		int h = carHeading[car];
		int cell = trackCellAt( carCellX[car] + stepX[h], carCellY[car] + stepY[h], carCellZ[car] - 1 );
		int pick = -1;
		if( cell >= 0 )
		{
			decodeIndex( cell );
			tile = tileMap[cell] + 128;
			pick = pickRoute( tile, curX, curY, curZ, h, ex, ey, carPitRequest[car] && ( pitCar == -1 || pitCar == car ), carLaneChange[car] );
		}
		if( pick < 0 )
		{
			carSegmentPos[car] = carSegmentLength[car];
			carSpeed[car] = 0;
			return;
		}
		carTile[car] = tile;
		carCellX[car] = curX;
		carCellY[car] = curY;
		carCellZ[car] = curZ + 1;
		carHeading[car] = (byte)( pick >> 3 & 3 );
		carRole[car] = routeRole( tile );
		carRoute[car] = (byte)( pick & 7 );
		loadRouteData( car );
		carSegment[car] = (byte)( ( pick & 32 ) > 0 ? routeData[routeLengthOffsets[car]] - 2 : 0 );
		carSegmentLength[car] = routeExtent( car );
		carSegmentPos[car] = (byte) overrun;
		// A car that turns into the pit lane holds the pit; a lane change is done.
		if( ( pick & 64 ) > 0 ) pitCar = car;
		if( ( pick & 128 ) > 0 ) carLaneChange[car] = false;
		if( carFuel[car] > 0 ) carFuel[car]--;
		// moveCar turns the sprite only towards headings with bit 1 clear, those between the
		// track's axes; a heading on or next to an axis is taken as the car enters the cell.
		byte frame = headingFrame( car );
		if( ( frame & 2 ) > 0 ) setCarFrame( frame, car );
	}

	/**
	 * True when the two cars' collision points (collisionOffsets, two per frame, as
	 * paintCollisionBoxes draws them) come within the 5x5 boxes around each other. Cars on different
	 * layers pass.
	 */
	private static boolean carsCollide( int i, int j )
	{
		if( carCellZ[i] != carCellZ[j] ) return false;
		for( int a = 0; a < 4; a += 2 )
		{
			projectUnit( carUnit[i] );
			int off = ( unitFrames[carUnit[i]] << 2 ) + a;
			int ax = isUnitFlipped( carUnit[i] ) ? -collisionOffsets[off] : collisionOffsets[off];
			ax += baseX;
			int ay = baseY + collisionOffsets[off + 1];
			projectUnit( carUnit[j] );
			for( int b = 0; b < 4; b += 2 )
			{
				off = ( unitFrames[carUnit[j]] << 2 ) + b;
				int bx = isUnitFlipped( carUnit[j] ) ? -collisionOffsets[off] : collisionOffsets[off];
				bx += baseX;
				int by = baseY + collisionOffsets[off + 1];
				if( Math.abs( ax - bx ) < 5 && Math.abs( ay - by ) < 5 ) return true;
			}
		}
		return false;
	}

	/**
	 * A car in the pit lane does not pass the finish cell (goalTiles[0]): it crosses the line
	 * when it comes to the pit cell beside it, across the start piece's direction.
	 */
	private static boolean hasCrossedFinish( int car )
	{
		byte code = categoryOf( carTile[car] );
		if( code < 19 || code > 23 ) return false;
		decodeIndex( goalTiles[0] );
		int dx = carCellX[car] - curX;
		int dy = carCellY[car] - curY;
		byte dir = rotationOf( tileMap[goalTiles[0]] + 128 );
		return Math.abs( dx ) + Math.abs( dy ) == 1 && stepX[dir] * dx + stepY[dir] * dy == 0;
	}

	/**
	 * For a car that asked for the pit: 0 while it is in the pit lane (codes 20..22) or turning
	 * into it; 1 when the request is over, because it has left the pit lane (the pit is free
	 * again) or passed the pit entry without turning in; 2 while the pit entry is still ahead.
	 */
	private static byte pitStatus( int car )
	{
		byte code = categoryOf( carTile[car] );
		byte dir = carHeading[car];
		byte ahead = categoryOf( getVoxel( carCellX[car] + stepX[dir], carCellY[car] + stepY[dir], carCellZ[car] - 1 ) );
		if( code >= 20 && code <= 22 || ( code == 19 || code == 23 ) && ahead >= 20 && ahead <= 22 ) return 0;
		if( pitCar == car )
		{
			pitCar = -1;
			return 1;
		}
		if( code == 19 || code == 23 ) return 1;
		return 2;
	}

	// The camera centres on this unit (the player's car) from the next frame, drawn afresh.
	private static void setCameraTarget( int sprite )
	{
		setCameraOnUnit( sprite );
		bufferInvalid = true;
	}

	/**
	 * Looks lookahead cells down the track from the car, the way it would go without asking for
	 * anything. Bit 0: a curve that the car's present speed would spin it on (entered from a
	 * straight, speed at its speedThreshold); bit 1: a lane-change cell (role 4); bit 2: the pit
	 * entry, when the pit is free for this car and the car is not in the pit parts already.
	 */
	private static byte scanPath( byte lookahead, byte car )
	{
		if( car >= placedCars || carRole[car] < 0 ) return 0;
		byte bits = 0;
		int tile = carTile[car];
		byte code = categoryOf( tile );
		boolean pitOpen = ( pitCar == -1 || pitCar == car ) && ( code < 19 || code > 23 );
		int x = carCellX[car];
		int y = carCellY[car];
		int z = carCellZ[car] - 1;
		int h = carHeading[car];
		int end = exitPoint( car );
		int ex = x * 48 + routeWorld( tile, end, false );
		int ey = y * 48 + routeWorld( tile, end, true );
		for( int n = 0; n < lookahead; n++ )
		{
			int cell = trackCellAt( x + stepX[h], y + stepY[h], z );
			if( cell < 0 ) break;
			decodeIndex( cell );
			int next = tileMap[cell] + 128;
			int pick = pickRoute( next, curX, curY, curZ, h, ex, ey, false, false );
			if( pick < 0 ) break;
			if( routeRole( next ) == 4 ) bits |= 2;
			if( pitOpen && ( pickRoute( next, curX, curY, curZ, h, ex, ey, true, false ) & 64 ) > 0 ) bits |= 4;
			if( isStraightNode( tile ) && isCurveNode( next ) && carSpeed[car] >= speedThreshold( tileSprites[next] ) ) bits |= 1;
			end = routeEnd( next, pick );
			ex = curX * 48 + routeWorld( next, end, false );
			ey = curY * 48 + routeWorld( next, end, true );
			x = curX;
			y = curY;
			z = curZ;
			h = pick >> 3 & 3;
			tile = next;
		}
		return bits;
	}

	/**
	 * Orders the cars into carOrder, first place first: mode 0 by how far they have gone
	 * (carDistance, as the HUD position counts), mode 1 by championship points (carPoints). Ties
	 * keep the lower car number first. The first placedCars entries are sorted.
	 */
	private static void rankCars( byte mode )
	{
		for( byte i = 0; i < 6; i++ ) carOrder[i] = i;
		for( int i = 1; i < placedCars; i++ )
		{
			byte car = carOrder[i];
			int key = mode == 0 ? carDistance[car] : carPoints[car];
			int j = i - 1;
			while( j >= 0 && ( mode == 0 ? carDistance[carOrder[j]] : carPoints[carOrder[j]] ) < key )
			{
				carOrder[j + 1] = carOrder[j];
				j--;
			}
			carOrder[j + 1] = car;
		}
	}

	/**
	 * Race state a new track starts from (prepareRace, not on a restart): no car on a route yet, no
	 * requests, the pit free, lap times unset, no record flash. placedCars stays: orderCars(1) sorts
	 * the cars of the last race by points.
	 */
	private static void initRace()
	{
		pitCar = -1;
		newRecord = false;
		for( int i = 0; i < 6; i++ )
		{
			carRole[i] = -1;
			routeOffsets[i] = -1;
			routeCounts[i] = -1;
			routeLengthOffsets[i] = -1;
			routePointOffsets[i] = -1;
			carState[i] = 0;
			carSpeed[i] = 0;
			carLaneChange[i] = false;
			carPitRequest[i] = false;
		}
		for( int i = 0; i < lapTimes.length; i++ ) lapTimes[i] = Integer.MAX_VALUE;
	}

	/**
	 * Starting order into carOrder (grid slot -> car), as placeCars reads it. Mode 1
	 * (championship after the first race, or resumed): by points, leader in front. Mode 2 (time
	 * trial): in car order. Mode 3 (quick race, first championship race): rivals in random order
	 * and the player last of the raceCarCount cars.
	 */
	private static void orderCars( byte mode )
	{
		if( mode == 1 )
		{
			rankCars( (byte) 1 );
			return;
		}
		for( byte i = 0; i < 6; i++ ) carOrder[i] = i;
		if( mode != 3 || raceCarCount < 2 ) return;
		for( int i = 0; i < raceCarCount - 1; i++ ) carOrder[i] = (byte)( i + 1 );
		carOrder[raceCarCount - 1] = 0;
		for( int i = raceCarCount - 2; i > 0; i-- )
		{
			int j = randomRange( 0, i );
			byte car = carOrder[i];
			carOrder[i] = carOrder[j];
			carOrder[j] = car;
		}
	}

	/**
	 * The tiles that turn the track walk are the ones in curveTiles: single-cell curves and the
	 * corner cells of the 2x2 curves, listed as pairs of rotation 0 and 2 and then pairs of
	 * rotation 1 and 3.
	 */
	private static boolean isCurve( int tile )
	{
		for ( int i = 0; i < curveTiles.length; i++ )
		{
			if ( curveTiles[ i ] == tile )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Curves of rotation 1 and 3, the second half of curveTiles, turn the other way, so the walk's
	 * direction is reversed after the turn.
	 */
	private static boolean isReversing( int tile )
	{
		for ( int i = curveTiles.length >> 1; i < curveTiles.length; i++ )
		{
			if ( curveTiles[ i ] == tile )
			{
				return true;
			}
		}
		return false;
	}
}
