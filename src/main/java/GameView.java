import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameView extends GameCanvas implements Runnable
{
	public static byte cellSize;
	public static final int[] barColors = { 0xFFFFFF, 0xFF0000, 0xFF0000 };
	public static final String[] menuLabels = { "cocheF1", "pack", "editor", "f" };
	public static final byte[] barStyles = { 7, 0, 0, 2 };
	public static final String[] imageNames = { "logolq", "portada", "logocom", "portada", "tec", "fondo" };
	public static GameController controller;
	private static Thread gameThread;
	public static boolean running = false;
	private static int animTick = 0;
	private static long frameStartTime = 0L;
	public static long elapsedTime = 0L;
	private static long startTime = 0L;
	private static Random random;
	public static Graphics screenGraphics;
	private static Graphics offscreenGraphics;
	private static boolean graphicsSwapped = false;
	private static byte phase = 0;
	public static byte[] levelData;
	public static Font font = null;
	private static Vector logLines = new Vector( 1, 1 );
	private static int cameraX;
	private static int cameraY;
	private static int cameraX2;
	private static int cameraY2;
	private static int cameraZ;
	public static int currentLevel;
	public static final int[] orientationCodes =
	{
		0, 90, 0x6000, 90 | 0x6000, 0x2000, 90 | 0x4000, 0x4000, 90 | 0x2000
	};
	public static final int[] bitOrder = { 0, 5, 3, 6, 2, 7, 1, 4 };
	private static int[] transformState = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private static Image backBuffer2;
	public static LevelEntry[] animations;
	public static byte currentPackIndex = -1;
	public static final String[] levelNames =
	{
		"/cocheF12.png", "/cocheF13.png", "/cocheF14.png", "/cocheF15.png", "/cocheF16.png", "/cocheF17.png", "/cocheF18.png"
	};
	private static StringBuffer logBuffer = new StringBuffer();
	private static final String[] helpTexts = { "/s0.bin", "/s1.bin", "/s2.bin" };
	private static final String[] captions = { "audio/midi", "audio/midi", "audio/midi" };
	private static final int[] offsets = { 500, 200, 200 };
	public static boolean soundOn;
	private static int currentSound;
	private static long soundStartTime;
	private static long soundEndTime;
	private static byte[] soundData;
	public static boolean[] soundLoaded;
	public static boolean[] soundRequested;
	private static Player[] players;
	public static RecordStore recordStore;
	public static byte[] saveData;
	public static int offsetX;
	public static int offsetY;
	private static int counter;
	private static int loadStep;
	private static boolean loading;
	private static int loadProgress;
	public static int mapWidth;
	public static int mapHeight;
	public static int mapDepth;
	public static int cellsPerLayer;
	public static int rowStride;
	public static byte[] tileMap;
	public static int boundRight;
	public static int boundLeft;
	public static int boundBottom;
	public static int boundTop;
	public static int minDepth;
	private static int cursor = 0;
	private static int menuCols = 0;
	private static byte[] bufferY;
	private static byte[] bufferZ;
	private static byte[] bufferA;
	public static byte[] tileFlags;
	public static byte[] tileOffsetX;
	public static byte[] tileOffsetY;
	public static byte[] cellIndexes;
	public static byte[] dataBuffer;
	public static short[] pieceTypes;
	public static byte[] pieceDirs;
	public static short[] carPositions;
	public static byte[] pieceFlags;
	public static byte[] directions;
	public static byte[] cellIndex;
	public static byte[] pieceFlags2;
	public static short[] cells;
	public static short[] pieceScreenY;
	public static short[] cellScores;
	public static byte[] cellMarks;
	public static byte[] levelData2;
	public static byte[] playerFlags;
	public static byte[] pieceOffsetX;
	public static byte[] levelData3;
	public static byte[] slotIndices;
	private static byte[] slotBytes;
	private static short[] slotStartX;
	private static short[] slotStartY;
	private static short[] slotStartZ;
	private static short iconSize;
	private static int clipSrcX;
	private static int clipSrcY;
	private static int clipW;
	private static int clipH;
	private static int clipDstX;
	private static boolean clipEnabled;
	private static int cursorx2;
	private static int cursory2;
	private static int viewX;
	private static int viewY;
	private static int shakeOffset;
	private static int shakeStep;
	private static int holdFrames;
	private static int scrollX;
	private static int scrollY;
	private static int targetX;
	private static int targetY;
	private static int moveStep;
	private static int moveTimer;
	private static int selectedItem;
	private static int itemCount;
	private static boolean collisionDetected;
	private static boolean hasWrapX;
	private static boolean hasWrapY;
	private static int collisionX;
	private static int collisionY;
	private static int collisionZ;
	private static int collisionTile;
	private static boolean cameraReset;
	private static Image backBuffer3;
	private static Graphics backGraphics;
	private static int pauseTimer = 0;
	private static byte[] queueSheet;
	private static byte[] queueFrame;
	private static byte[] queueFlip;
	private static byte[] queueDepth;
	private static byte[] queueHeight;
	private static boolean clearRequested;
	public static int curX;
	public static int curY;
	public static int curZ;
	public static int outX;
	public static int outY;
	public static int outZ;
	public static int baseX;
	public static int baseY;
	public static int[] drawBounds = new int[] { 0, 0, 0, 0 };
	private static int[] anchorPos = new int[] { 0, 0, 0 };
	private static int anchorX;
	private static int anchorY;
	private static int anchorZ;
	private static int anchorStep;
	private static boolean needsRetarget = true;
	private static int[] fgColor = new int[] { 0xFF, 0, 0 };
	private static int colorIndex;
	private static short[] colorHistogram;
	public static int[] drawParams;
	public static final String[] directionNames =
	{
		"iso_map.bin", "textos.tx", "textosh.tx", "textose.tx", "cocheF1.png", "cocheF1.bin", "pack.png", "pack.bin",
		"pack_01.png", "pack_02.png", "pack_03.png", "pack_04.png", "pack_05.png", "pack_06.png", "pack_07.png",
		"pack_08.png", "editor.png", "editor.bin", "f.png", "f.bin"
	};
	private static Graphics screenGraphics2;
	private static byte gameState = -1;
	private static int introState = 0;
	private static int transitionTimer;
	private static int transitionStep;
	private static byte animStep;
	private static boolean draw = true;
	public static Image backgroundImage;
	private static byte fadeDir;
	public static final byte[] costs = { 14, 12, 10, 8, 6, 4 };
	public static final int[] carFuel = { 0, 0, 0, 0, 0, 0 };
	public static int[] focusRow = { -1, 34, 39, 46, 264, 60, 54, 90 };
	public static final int[] titleItems = { 95, 104, 117 };
	public static int menuX;
	public static int menuY;
	public static int menuWidth;
	public static int menuHeight;
	public static int menuSelection;
	public static final int[] mainMenuItems = { 29, 22 };
	public static final int[] levelMenuItems = { 843, 852, 857, 864, 870, 878, 886, 894 };
	public static byte blockTile = 0;
	public static int maxLevel = 6;
	public static final int[] choices = { 182, 177, 155 };
	public static final int[] pageIds = { 997, 1008, 1017, 1027 };
	public static final int[] colorPalette2 = { 0x08983D, 0x1C67AB, 0xD5CC85, 0xF4F2F2, 0x87AC87 };
	private static byte paletteIndex;
	public static final int[] levelNumbers = { 584, 592, 600, 606, 613, 621, 627, 633, 641, 648 };
	public static final short[] levelSpeeds = { 1, 2, 0, 4, 3, 2, 4, 3, 1, 0 };
	public static final int[] iconIds = { 952, 954, 956, 958 };
	public static final int[] titleIds = { 962, 978, 987 };
	public static byte charWidth;
	public static byte itemSpacing;
	public static byte itemPadding;
	public static int footerY;
	private static int footerHeight;
	private static int[] goalTiles;
	private static boolean flashing;
	public static boolean soundEnabled = true;
	public static boolean skipFirstPiece = false;
	public static boolean isGameOver = false;
	public static boolean showGrid = false;
	public static boolean fullscreen = false;
	public static boolean showTimer = false;
	private static byte selectedLevel = 0;
	private static final int[] hintKeys = { 4, 2048, 128, 8, 128 };
	public static final int[] helpTextIds = { 223, 194, 202, 207, 218, 235, 242, 248 };
	private static byte carCount;
	private static byte carIndex;
	public static final int[] speedSteps = { 2, 3, 4, 5, 6 };
	public static final int[] fuelSteps = { 6, 8, 10, 12 };
	private static byte[] carOrder;
	private static byte[] carSlots = new byte[] { 0, 1, 2, 3, 4, 5 };
	private static byte[] trackOrder;
	private static byte[] trackSlots = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7 };
	private static int[] levelTextIds = new int[] { 843, 852, 857, 864, 870, 878, 886, 894 };
	private static byte[] carX;
	private static byte[] carY;
	private static byte[] carZ;
	private static byte[] carDir;
	private static byte[] carState;
	private static int[] carPosX;
	private static int[] carPosY;
	private static int[] carPosZ;
	private static int[] carSpeed;
	private static int[] carTimer;
	private static boolean[] carActive;
	private static int[] carFuelLeft;
	private static byte[] carColor;
	private static int[] carScore;
	private static int carsFinished;
	private static int carsCrashed;
	private static int scoreTotal = 0;
	private static int scoreStep = 10;
	private static boolean[] slotUsed;
	private static byte slotCount;
	private static byte[] pieceQueue;
	private static int[] pieceX;
	private static int[] pieceY;
	private static int[] pieceZ;
	private static byte[] pieceKind;
	private static int[] effectX;
	private static int[] effectY;
	private static int[] effectTimer;
	private static byte[] effectType;
	private static byte[] effectFrame;
	private static byte[] effectFlip;
	private static int effectCount;
	public static final int[] framePairs = { 4, 41, 6, 44, 10, 48, 23, 54, 27, 55, 31, 59 };
	private static int frameStep = 1;
	private static final int[] timeLimits = { 2232, 0, 0, 0 };
	public static final byte[] stepX = { -1, 0, 1, 0 };
	public static final byte[] stepY = { 0, -1, 0, 1 };
	private static byte[] barOffsets = new byte[] { 0, 19, 37, 50 };
	private static int barX = 62;
	private static int barGap = 5;
	private static int barY = 79;
	/**
	 * 79 + 10 - 1 = 88.
	 */
	private static int barBottom = barY + ( barGap << 1 ) - 1;
	private static byte[] rowTiles;
	private static byte[] rowFlags;
	private static int[] rowX;
	private static int[] rowY;
	private static byte[] textBuffer;
	private static final short[] textOffsets =
	{
		0, 11, 22, 35, 50, 75, 96, 107, 118, 129, 148, 167, 182, 195, 214, 227, 238, 257, 276, 287, 306, 314, 320, 328
	};
	private static byte textLines = 4;
	public static boolean firstRun = true;
	private static byte textPage;
	public static final int[] textRangeStart = { 685, 717, 729, 741, 760, 777, 792, 803 };
	public static final int[] textRangeEnd = { 715, 727, 739, 758, 775, 790, 801, 814 };
	private static byte[] menuState;
	private static byte menuIndex;
	private static byte menuCount;
	private static boolean menuOpen;
	private static int menuScroll;
	private static int menuTop;
	private static int menuLeft;
	private static int menuLines;
	private static byte optionIndex;
	private static byte optionCount;
	private static byte optionValue;
	private static boolean optionChanged;
	private static boolean confirmPending;
	private static boolean confirmResult;
	private static byte confirmIndex;
	private static byte[] recordData;
	public static final int[] messageIds =
	{
		352, 359, 370, 382, 390, 407, 413, 427, 436, 446, 461, 468, 478, 558, 563, 573, 568, 578
	};
	private static byte messageIndex;
	private static byte messageTimer;
	private static byte messageType;
	public static final int[] popupIds = { 130, 145, 150, 60, 117 };
	private static byte popupIndex;
	private static byte popupTimer;
	public static int score;
	private static final byte[] digitChars = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57 };
	private static int[] scrollOffsetsX = new int[] { 0, -925, 0, -925, 0 };
	private static int[] scrollOffsetsY = new int[] { -908, 0, -923, 0 };
	private static byte digitWidth = 19;
	public static final int[] editorTextIds = { 1043, 1052, 1057, 1068, 1073, 1078, 1085, 1085, 1092, 1098, 1106, 1114 };
	private static boolean editorFirst = true;
	public static final int[] editorKeys = { 16384, 64, 16384, 2048, 4096, 128 };
	public static int textMargin = 0;
	public static boolean editorActive = false;
	private static int editorX;
	private static int editorY;
	private static byte[] spriteOffsets = new byte[]
	{
		1, -8, 1, 3, -5, -7, 3, 4, -10, -7, 1, 1, -11, -3, 3, 1, -14, 0, 3, 0, -11, 2, 3, -1, -11, 6,
		1, 0, -7, 8, 0, 0, 1, 0, 1, 8, -9, 0, 5, 0, -3, 0, 9, 0, -7, -7, 5, 4, -5, -4, 6, 6
	};
	private static final int[] editorTiles = { 0, 6, 7, 8, 27, 28, 29, 30, 31, 23, 1, 2, 3, 4, 5 };
	public static boolean levelEdited = false;
	public static boolean levelSaved = false;
	private static int editorTile;
	private static byte[] editorData;
	public static final int[] editorTools = { 4, 6, 16, 18 };

	static
	{
		int[] altOrientationCodes = { 0, 24666, 24576, 90, 8192, 8282, 16384, 16474 };
		int[] dx = { 0, -1, 0, 1 };
		int[] dy = { -1, 0, 1, 0 };
		int[] edgeOffsets = { 0, -923, 0 };
	}

	public GameView( GameController c )
	{
		// false keeps keyPressed/keyReleased callbacks coming; input relies on them, not on
		// getKeysState().
		super( false );
		setFullScreenMode( true );
		controller = c;
		font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
		// Font baseline height, narrowed to a byte.
		cellSize = ( byte ) font.getBaselinePosition();
		openSaveStore();
		random = new Random( System.currentTimeMillis() );
		// Animation entries must exist before the thread starts, because drawing indexes them by
		// currentPackIndex.
		initAnimations();
		initSoundState();
		initGame();
		frameStartTime = System.currentTimeMillis();
		System.gc();
		gameThread = new Thread( this );
		if ( gameThread != null )
		{
			running = true;
			gameThread.start();
		}
	}

	public final synchronized void hideNotify()
	{
		// Visibility changes are only queued here (1 = hidden, 2 = shown). run() applies them on
		// the game thread, so pausing never happens in the middle of a frame.
		logLines.addElement( new Integer( 1 ) );
	}

	private void handleHide()
	{
		setPaused( 0 );
	}

	public final synchronized void showNotify()
	{
		logLines.addElement( new Integer( 2 ) );
	}

	private void handleShow()
	{
		setPaused( 1 );
	}

	/**
	 * Game loop. Each pass handles queued visibility events, draws when shown, then sleeps so a
	 * pass lasts at least 66 ms (about 15 frames a second). elapsedTime is measured from the end
	 * of the previous pass, so slow frames get no sleep at all.
	 */
	public final void run()
	{
		while ( running )
		{
			// Drain every queued event before drawing, oldest first, so a quick hide then show
			// ends in the shown state.
			while ( logLines.size() > 0 )
			{
				final int messageType = ( ( Integer )logLines.elementAt( 0 ) ).intValue();
				logLines.removeElementAt( 0 );
				if ( messageType == 1 )
				{
					handleHide();
				}
				else if ( messageType == 2 )
				{
					handleShow();
				}
			}
			if ( isShown() )
			{
				renderFrame();
				flushGraphics();
			}
			// animTick counts passes within the current second and restarts at zero about once per
			// second.
			if ( ( System.currentTimeMillis() - frameStartTime ) > 1000L )
			{
				frameStartTime = System.currentTimeMillis();
				animTick = 0;
			}
			else
			{
				animTick++;
			}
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

	private static void updateInput()
	{
		latchInput();
		updateGame();
		updateSoundTimer();
	}

	private final void renderFrame()
	{
		// A non-null screenGraphics means a frame is still drawing or graphics are redirected;
		// skip this pass instead of drawing over it.
		if ( screenGraphics != null )
		{
			return;
		}
		// Input is latched and the game stepped before anything is drawn, so each frame shows the
		// state after this pass's keys.
		updateInput();
		screenGraphics = getGraphics();
		// All drawing is clipped to a fixed 176x205 area, whatever the real canvas size.
		screenGraphics.setClip( 0, 0, 176, 205 );
		setTextFont();
		drawScreen( screenGraphics );
		// Cleared so the next pass can get fresh graphics; see the guard above.
		screenGraphics = null;
	}

	public static final void stop2()
	{
		closeSaveStore();
		releaseAllSounds();
	}

	/**
	 * Maps a device key to one bit of the input mask, or 0 for keys the game ignores. Soft keys
	 * come as 21/22 or -21/-22 depending on the device. Game actions are checked first, and number
	 * keys 2, 4, 5, 6 and 8 give the same bits as up, left, fire, right and down, so both routes
	 * agree.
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
		// again.
		if ( ( cameraX2 & code ) == 0 )
		{
			cameraY2 |= code;//newly pressed
		}
		cameraZ |= code;//pressed since the last latch
		cameraX2 |= code;//held
		currentLevel = code;//last key
	}

	public void keyReleased( int key )
	{
		int code = getKeyMask( key );
		if ( code == 0 )
		{
			return;
		}
		// Only the held bit is cleared; the pressed-since-latch bit survives until the next latch.
		cameraX2 &= ~code;
	}

	// snapshot of the key state for the current frame
	private static void latchInput()
	{
		// A key pressed and released between two frames still reads as held for one frame, because
		// the pressed-since-latch bits are copied, not the live held bits.
		cameraX = cameraZ;
		cameraY = cameraY2;
		cameraY2 = 0;
		// Keep only keys still down, so released keys drop out on the next frame.
		cameraZ &= cameraX2;
	}

	public static boolean isKeyHeld( int key )
	{
		if ( ( cameraX & key ) != 0 )
		{
			return true;
		}
		return false;
	}

	public static boolean isKeyPressed( int key )
	{
		// Exact match against the last key's single bit, so a mask with several bits never
		// matches.
		if ( currentLevel == key )
		{
			return true;
		}
		return false;
	}

	public static boolean isKeyTriggered( int key )
	{
		if ( ( cameraY & key ) != 0 )
		{
			return true;
		}
		return false;
	}

	public static boolean anyKeyTriggered()
	{
		if ( cameraY != 0 )
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns the lowest set bit of this frame's triggered mask, e.g. 0x18 gives 0x08; 0 when
	 * nothing was triggered.
	 */
	public static int getFirstTriggeredKey()
	{
		if ( cameraY == 0 )
		{
			return 0;
		}
		for ( int i = 1, j = 0; j < 31; i <<= 1, j++ )
		{
			if ( ( cameraY & i ) != 0 )
			{
				return i;
			}
		}
		return 0;
	}

	/**
	 * Draws the region loaded by loadSprite() and then drops it, so loadSprite() must come first.
	 * State slots: 0,1 destination point, 2,3 source origin, 4,5 source size, 6,7 offset of the
	 * anchor inside the region, 8 drawRegion transform. Anchor 20 is TOP|LEFT.
	 */
	private static final void drawSprite()
	{
		screenGraphics.drawRegion( backBuffer2, transformState[ 2 ], transformState[ 3 ], transformState[ 4 ], transformState[ 5 ], transformState[ 8 ], transformState[ 0 ] - transformState[ 6 ], transformState[ 1 ] - transformState[ 7 ], 20 );
		backBuffer2 = null;
	}

	private static final void loadSprite()
	{
		// currentPackIndex starts at -1 and must be set to a pack before this runs.
		final LevelEntry e = animations[ currentPackIndex ];
		backBuffer2 = animations[ currentPackIndex ].images[ e.imageIndex ];
	}

	/**
	 * Moves the anchor offsets (slots 6,7) into the orientation given by orientationCodes[type].
	 * Width and height (4,5) are swapped during the work and swapped back at the end, since
	 * drawRegion wants the source size. Example: size 10x20, offset (3,5), 90 degrees: offset
	 * becomes (20-5, 3) = (15,3), size stays 10x20.
	 */
	private static final void applyTileTransform( final int type )
	{
		int mask = 0;
		final int TILE_MASK = orientationCodes[ type ];
		if( ( TILE_MASK & 0x1FF ) == 90 )
		{
			int aux = transformState[ 6 ];
			transformState[ 6 ] = transformState[ 5 ] - transformState[ 7 ];
			transformState[ 7 ] = aux;
			aux = transformState[ 4 ];
			transformState[ 4 ] = transformState[ 5 ];
			transformState[ 5 ] = aux;
			mask = 1;
		}
		// Vertical flip mirrors the offset inside the rotated height, because slots 4 and 5 are
		// still swapped here.
		if( ( TILE_MASK & 0x4000 ) == 0x4000 )
		{
			transformState[ 7 ] = transformState[ 5 ] - transformState[ 7 ];
		}
		if( ( TILE_MASK & 0x2000 ) == 0x2000 )
		{
			transformState[ 6 ] = transformState[ 4 ] - transformState[ 6 ];
		}
		if ( mask != 0 )
		{
			int aux = transformState[ 4 ];
			transformState[ 4 ] = transformState[ 5 ];
			transformState[ 5 ] = aux;
		}
	}

	/**
	 * Turns an angle plus flip bits into an index into orientationCodes. Example: 180 becomes
	 * 0x6000 (index 2), and 270 becomes 90|0x6000 (index 3). Codes not in the table fall back to
	 * index 0, the identity.
	 */
	private static final int getTileTransformIndex( int code )
	{
		int tilePart = code & 0x1FF;
		if( tilePart > 90 )
		{
			// rotations past 90 become a mirrored rotation
			final int TILE_MASK = code ^ 0x4000;
			int bits = ( TILE_MASK ^ 0x2000 ) & 0x6000;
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
	 * Not a stack: only the first push saves the real target, later pushes just replace it, and
	 * one pop always restores the saved target.
	 */
	public static final void pushGraphics( final Graphics g )
	{
		if ( !graphicsSwapped )
		{
			offscreenGraphics = screenGraphics;
			graphicsSwapped = true;
		}
		screenGraphics = g;
	}

	public static final void popGraphics()
	{
		if ( graphicsSwapped )
		{
			screenGraphics = offscreenGraphics;
			graphicsSwapped = false;
		}
	}

	private void initAnimations()
	{
		// One entry per menuLabels item, in the same order.
		animations = new LevelEntry[ menuLabels.length ];
		for ( int i = 0; i < menuLabels.length; i++ )
		{
			animations[ i ] = new LevelEntry();
		}
	}

	public static class LevelEntry
	{
		public Image[] images;
		public byte imageIndex;
		public byte mode;
		public boolean enabled;
		public short count;
		public short[] starts;
		public short[] ends;
		public short[] lengths;
		public short[] xs;
		public short[] ys;
		public short[] widths;
		public short[] heights;
		public short[] flips;
		public short[] order;
		public short[] delays;
		public short[] kinds;
	}
}
