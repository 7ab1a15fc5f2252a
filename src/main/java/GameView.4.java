import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameView extends GameCanvas implements Runnable {
  public static byte cellSize;

  public static final byte[] barStyles = { 7, 0, 0, 2 };

  public static final String[] imageNames = { "logolq", "portada", "logocom", "portada", "tec", "fondo" };

  public static boolean running = false;

  private static long frameStartTime = 0L;

  private static long startTime = 0L;

  private static byte phase = 0;

  public static byte[] levelData;

  private static int cameraX2;

  private static int cameraZ;

  public static final String[] levelNames;

  private static final String[] helpTexts;

  public static boolean dirty;

  private static int currentSound;

  private static long frameTime;

  public static byte[] saveData;

  public static int offsetX;

  private static int counter;

  public static int mapWidth;

  public static int mapHeight;

  public static int rowStride;

  public static byte[] tileMap;

  public static int boundRight;

  public static int boundLeft;

  private static int menuCols;

  public static byte[] dataBuffer;

  public static byte[] cellMarks;

  public static byte[] levelData2;

  public static byte[] playerFlags;

  private static int menuLevel;

  private static int clipH;

  private static int cursorX;

  private static int animOffset;

  private static int blinkTimer;

  private static int arrowOffset;

  private static int bitRow;

  public static int[] drawParams;

  private static Graphics screenGraphics2;

  private static byte gameState;

  private static int introState;

  private static int menuIndex;

  private static int menuDepth;

  private static byte transitionTimer;

  private static boolean needsRedraw;

  public static Image backgroundImage;

  private static byte animStep;

  public static final int[] carFuel;

  public static int[] focusRow;

  public static int topMargin;

  public static int bottomMargin2;

  public static byte blockTile;

  public static int maxLevel;

  public static final int[] choices;

  public static final int[] pageIds;

  public static final int[] colorPalette2;

  private static byte currentLevel2;

  public static final int[] levelNumbers;

  public static final int[] iconIds;

  public static final int[] titleIds;

  public static byte charWidth;

  public static byte itemSpacing;

  public static byte itemPadding;

  public static int footerY;

  private static int bestScoreIndex;

  private static boolean flashing;

  public static boolean showGrid;

  public static boolean fullscreen;

  private static byte introStep;

  private static byte resultA;

  private static byte carCount;

  private static byte[] fontBuffer;

  private static int[] markerIds;

  private static int[] countStack;

  private static byte pieceCount;

  private static byte[] flagBuffer;

  private static int[] pieceAge;

  private static byte[] keyBuffer;

  private static int colorScheme;

  private static final int[] colorTable;

  private static byte endingType;

  private static byte lastScreen;

  public static int menuCursor;

  private static final byte[] digitGlyphs;

  private static int[] timeFields;

  private static int[] numberFields;

  private static byte previousScreen;

  private static boolean actionPending;

  private static int shakeOffset;

  private static int shakeStep;

  public static final void paintScreen(Graphics g2) {
    // Nothing is drawn while paused.
    if (gameState == 19)
      return;
    screenGraphics2 = g2;
    // During a staged load only the dialog box is drawn.
    if (transitionTimer > 0) {
      paintDialogBox();
      return;
    }
    int x = 0;
    int t = 0;
    int s = 0;
    switch (gameState) {
      case 1:
        paintOptionsMenu();
        return;
      case 2:
        drawScreen();
        return;
      case 3:
        renderState();
        return;
      case 4:
        updateDrawPos(markerIds[0]);
        drawScene(screenGraphics2);
        if (showGrid)
          drawRoutes();
        if (fullscreen)
          paintPieceMarkers(screenGraphics2);
        // States 4 and 8 break out to draw the HUD after the scene; the other states return.
        break;
      case 5:
        drawLevelList();
        return;
      case 6:
        drawMenuPage(0);
        return;
      case 8:
        updateDrawPos(markerIds[0]);
        drawScene(screenGraphics2);
        break;
      case 0:
      case 17:
        drawTitle();
        return;
      case 7:
        updateDrawPos(markerIds[0]);
        drawScene(screenGraphics2);
        drawHud();
        if (blockTile == 2) {
          int i = measureTextAt(923);
          int w = measureTextAt(levelNumbers[currentLevel2]);
          t = currentLevel2 + 1;
          String level = String.valueOf(t);
          // + binds before <<, so this centres text 923 plus two pads and two spacings: (176 -
          // 2*(pad+spacing) - i) / 2.
          x = 176 - ((itemPadding + itemSpacing << 1) + i) >> 1;
          setTextColor((byte) 0);
          drawRoundedBox((176 - w >> 1) - cellSize, 51 - cellSize - (cellSize >> 1), w + (cellSize << 1), cellSize * 3);
          drawTextAt(s = 176 - w >> 1, 49 - cellSize, levelNumbers[currentLevel2]);
          // One-digit level numbers get the pad before them and two-digit ones after, so the
          // number keeps the same slot either way.
          if (currentLevel2 < 9)
            x += itemPadding;
          drawString(x, 51, level, 20);
          if (currentLevel2 >= 9)
            x += itemPadding;
          drawTextAt(t = x + itemSpacing, 51, 923);
          drawString(s = t + i, 51, String.valueOf(10), 20);
        }
        // iconIds is indexed from 9, so menuIndex must be at least 9 here. changeScreen sets it to
        // 11 when entering screen 7.
        drawTextAt(introState, 205 - cellSize >> 1, iconIds[menuIndex - 9]);
        return;
      case 9: {
        screenGraphics2.setColor(0, 0, 0);
        screenGraphics2.fillRect(0, 0, 176, 205);
        screenGraphics2.drawImage(backgroundImage, 176 - backgroundImage.getWidth() >> 1, 0, 20);
        int[] lines = { 662, 671 };
        int width;
        int height;
        // A negative level shows the two fixed lines. Otherwise the choice list is shown with
        // entry blockTile highlighted, so blockTile must be a valid index into choices.
        if (currentLevel2 < 0) {
          width = maxTextWidth(lines) + (cellSize << 1);
          height = cellSize * 4 + 4;
        } else {
          width = maxTextWidth(choices) + (cellSize << 1);
          height = (choices.length + 2) * cellSize + choices.length * 2;
        }
        int left = 176 - width >> 1;
        int top = 205 - height - topMargin >> 1;
        drawRoundedBox(left, top, width, height);
        drawHeaderIcons(currentLevel2 < 0 ? (byte) 12 : (byte) 0);
        needsRedraw = false;
        setTextColor((byte) 0);
        if (currentLevel2 < 0) {
          for (int i = 0; i < lines.length; i++)
            drawTextAt(176 - measureTextAt(lines[i]) >> 1, top + (i == 0 ? cellSize : (cellSize << 1) + 2), lines[i]);
          return;
        }
        // the selected entry is drawn last, in the highlight colour
        int selectedY = 0;
        int lineY = top + cellSize;
        for (int i = 0; i < choices.length; i++) {
          if (i == blockTile) {
            selectedY = lineY;
          } else {
            drawTextAt(176 - measureTextAt(choices[i]) >> 1, lineY, choices[i]);
          }
          lineY += cellSize + 2;
        }
        setTextColor((byte) 2);
        drawTextAt(176 - measureTextAt(choices[blockTile]) >> 1, selectedY, choices[blockTile]);
        return;
      }
      case 10:
        if (introState != 0 && introState != 3) {
          drawMenuPage((blockTile == 0) ? 6 : ((introState == 1) ? 4 : 5));
          return;
        }
        if (introState == 3)
          drawHeader((byte) 2);
        // Entering this screen with introState 0 resets the title cursor.
        if (introState == 0)
          menuCursor = 0;
        drawTextAt(176 - measureTextAt(titleIds[menuCursor]) >> 1, 205 - cellSize >> 1, titleIds[menuCursor]);
        return;
      case 11:
      case 18: {
        drawHeader((gameState == 11) ? (byte) 3 : (byte) 8);
        int firstText = 2161;
        int lastText = 2787;
        if (endingType == 5) {
          firstText = 2789;
          lastText = 3223;
        } else if (gameState == 18) {
          firstText = 3225;
          lastText = 4032;
        }
        setTextColor((byte) 0);
        // Each range runs from its first text to the start of the next block, so lastText - 1 is
        // passed as the last index. A true result sets introState to 1, and the lower marker is
        // drawn only when it is 0.
        introState = drawTextBlock(cellSize, bottomMargin2 + cellSize - 3, 160 - (cellSize << 1),
            205 - topMargin - cellSize * 2 - bottomMargin2, firstText, lastText - 1, menuIndex) ? 1 : 0;
        loadSpriteSet((byte) 2, (byte) 0);
        drawParams[0] = 4;
        drawParams[1] = 0;
        drawParams[2] = 0;
        if (menuIndex != 0) {
          // The upper marker is drawn with drawParams[2] set to 16384, then reset so the lower
          // marker uses 0.
          drawParams[2] = 16384;
          drawSprite(176 - cellSize - 16, bottomMargin2 + spriteHeight(4, 0), drawParams);
          drawParams[2] = 0;
        }
        if (introState == 0)
          drawSprite(176 - cellSize - 16, 205 - topMargin - (cellSize >> 1) - spriteHeight(4, 0), drawParams);
        needsRedraw = false;
        return;
      }
      case 12:
        drawMenu2();
        return;
      case 13: {
        updateDrawPos(markerIds[0]);
        drawScene(screenGraphics2);
        drawHud();
        int width = maxTextWidth(pageIds) + (cellSize << 1);
        int height = (pageIds.length + 2) * cellSize + pageIds.length * 2;
        int left = 176 - width >> 1;
        int top = 205 - height >> 1;
        drawRoundedBox(left, top, width, height);
        int lineY = top + cellSize;
        for (int i = 0; i < pageIds.length; i++) {
          // Row 0 always takes colour 1 and is never highlighted; menuIndex selects among the
          // other rows.
          if (i == 0) {
            setTextColor((byte) 1);
          } else if (i == menuIndex) {
            setTextColor((byte) 2);
          } else {
            setTextColor((byte) 0);
          }
          drawTextAt(176 - measureTextAt(pageIds[i]) >> 1, lineY, pageIds[i]);
          lineY += cellSize + 2;
        }
        return;
      }
      case 14:
        drawMenuPage(3);
        return;
      case 15:
        drawMenuPage(1);
        return;
      case 21:
        drawMenu();
        return;
      default:
        return;
    }
    drawHud();
  }

  private static void drawHud() {
    drawSegmentBar(screenGraphics2, 1);
    drawEnergyBar(screenGraphics2, 6);
    if (gameState == 4 && resultA != 0) {
      drawParams[1] = 0;
      drawParams[2] = 0;
      loadSpriteSet((byte) 1, (byte) 0);
      // Bit 0 of resultA selects sprite 25. For the centre sprite, bit 1 (sprite 24) wins over bit
      // 2 (sprite 26).
      drawParams[0] = ((resultA & 0x1) > 0) ? 25 : -1;
      if (drawParams[0] != -1)
        drawSprite(176 - scaleCoord(8, 0) - 16, 9, drawParams);
      if ((resultA & 0x2) > 0) {
        drawParams[0] = 24;
      } else if ((resultA & 0x4) > 0) {
        drawParams[0] = 26;
      } else {
        drawParams[0] = -1;
      }
      if (drawParams[0] != -1)
        drawSprite(88, 51, drawParams);
    }
    setTextColor((byte) 0);
    // While flashing with a positive count, only text 816 and the time are drawn and the map is
    // skipped.
    if (flashing && countStack[0] > 0) {
      drawTextAt(2, 205 - cellSize - 5, 816);
      drawTime(bestScoreIndex, -2, -1);
      return;
    }
    int x = 0;
    if (blockTile != 0) {
      int j = drawMenuText(908, (byte) -1, (byte) -1);
      // Subtraction binds before the shift. x starts in the middle of the gap between the left
      // label (width j) and the right-aligned one, then moves back by half the map width. Example:
      // j 40, right label 30, map 20: (176-30-40)/2 + 40 - 10 = 83.
      x = 176 - drawMenuText(918, (byte) -2, (byte) -1) - j >> 1;
      x = j + x;
      x -= mapWidth * 1 >> 1;
    } else {
      int i = drawMenuText(908, (byte) -1, (byte) -1);
      x = 176 - i >> 1;
      x += i;
      x -= mapWidth * 1 >> 1;
    }
    // The map is bottom-aligned, with its top edge mapHeight above the screen bottom.
    drawCellFlags(x, 205 - mapHeight * 1);
    // small downward arrow in the lower right corner
    screenGraphics2.setColor(14540032);
    screenGraphics2.drawLine(154, 198, 164, 198);
    screenGraphics2.drawLine(154, 198, 159, 203);
    screenGraphics2.drawLine(159, 203, 164, 198);
  }

  // Negative entries are offsets of 13-terminated text in levelData, the others are printed as numbers.
  private static final int buildText(byte[] out, int[] args, boolean padZero) {
    int outIdx = 0;
    for (int i = 0; i < args.length; i++) {
      int code = args[i];
      // Offset 0 cannot be addressed this way, because 0 is printed as a number.
      if (code < 0) {
        int v = -code;
        while (levelData[v] != 13) {
          out[outIdx] = levelData[v];
          v++;
          outIdx++;
        }
        continue;
      }
      char[] str = Integer.toString(code).toCharArray();
      // Single digits get a leading zero glyph, so 7 prints as "07".
      if (padZero && str.length < 2 && code < 10) {
        out[outIdx] = digitGlyphs[0];
        outIdx++;
      }
      for (int j = 0; j < str.length; j++, outIdx++)
        out[outIdx] = digitGlyphs[str[j] - 48];
    }
    // Returns the index of the last byte written, not the count, or -1 if nothing was written. out
    // must be large enough for all the text and digits.
    return outIdx - 1;
  }

  /**
   * value counts ticks at 15 per second. Example: 1000 gives 1 minute, 6 seconds and 10 ticks,
   * shown as 60. The last field moves in steps of 6, up to 84. Only fields 0, 2 and 4 are written
   * here.
   */
  private static final void drawTime(int value, int x, int y) {
    int seconds = value / 15;
    timeFields[4] = value % 15 * 6;
    timeFields[0] = seconds / 60;
    timeFields[2] = seconds % 60;
    int textLen = buildText(fontBuffer, timeFields, true);
    int w2 = measureTextAt(925);
    int left = 1;
    // x of -1 is the left edge plus 2. -2 right-aligns, assuming six digit glyphs and two widths
    // of text 925. -3 centres on that same width. Any other value is used as the left edge.
    if (x == -1) {
      left += 2;
    } else if (x == -2) {
      left = 1 + (174 - charWidth * 6 - (w2 << 1));
    } else if (x == -3) {
      left = 1 + (174 - charWidth * 6 - (w2 << 1) >> 1);
    } else {
      left = x;
    }
    int y2 = 0;
    // y of -1 and -2 pick fixed rows near the bottom; other values are used as given.
    if (y == -1) {
      y2 = 205 - cellSize - 4;
    } else if (y == -2) {
      y2 = 205 - footerY;
    } else {
      y2 = y;
    }
    drawTextLine(fontBuffer, left, y2, 0, textLen);
  }

  /**
   * Builds "text, value, total" into fontBuffer, draws it and returns its pixel width. For text
   * 918 the value counts down from carCount by one for each piece with a smaller pieceAge than
   * piece 0. For other texts it is keyBuffer[0] + 1, clamped to 1..maxLevel.
   */
  private static final int drawMenuText(int state, byte x, byte y) {
    byte level = 0;
    numberFields[0] = -state;
    int width = 0;
    if (state != 918) {
      level = (byte) (keyBuffer[0] + 1);
      if (level == 0) {
        level++;
      } else if (level > maxLevel) {
        level = (byte) maxLevel;
      }
      numberFields[3] = maxLevel;
    } else {
      level = carCount;
      for (int i = 1; i < pieceCount; i++) {
        if (pieceAge[0] > pieceAge[i])
          level--;
      }
      numberFields[3] = carCount;
    }
    numberFields[1] = level;
    // Zero padding applies only to text 908.
    int textLen = buildText(fontBuffer, numberFields, (state == 908));
    width = measureBytes(fontBuffer, 0, textLen);
    int left = 1;
    if (x == -1) {
      left += 2;
    } else if (x == -2) {
      left = 1 + (174 - width);
    }
    int y2 = 0;
    if (y == -1) {
      y2 = 205 - cellSize - 8;
    } else if (y == -2) {
      y2 = 205 - footerY;
    } else if (y == 50) {
      y2 = 283;
    } else {
      y2 = y;
    }
    drawTextLine(fontBuffer, left, y2, 0, textLen);
    return width;
  }

  /**
   * A value of 0 pauses and any other value resumes. previousScreen holds 19 when nothing is
   * paused, so a resume with no pause before it is ignored.
   */
  public static void setPaused(int pause) {
    if (pause == 0) {
      if (dirty) {
        stopCurrentSound();
        dirty = false;
      }
      // Leaving play goes through changeScreen first, so previousScreen records 2 and a resume
      // returns to screen 2, not to 4.
      if (gameState == 4) {
        changeScreen((byte) 2);
      } else if (gameState == 3) {
        setState((byte) 1, (byte) -1);
      }
      previousScreen = gameState;
      gameState = 19;
    } else {
      if (previousScreen == 19)
        return;
      gameState = previousScreen;
      previousScreen = 19;
    }
  }

  /**
   * Two passes: the first releases what the outgoing screen held, the second prepares screenId.
   */
  private static void changeScreen(byte screenId) {
    switch (gameState) {
      case 2:
        if (screenId == 16)
          resetGame();
        break;
      case 10:
        if (screenId == 16) {
          resetGame();
        } else {
          unloadPack(2);
        }
        backgroundImage = null;
        System.gc();
        break;
      case 3:
        if (screenId != 11)
          releaseResources();
        break;
      case 7:
        animStep = 0;
        break;
      case 5:
        if (endingType != 4)
          backgroundImage = null;
        break;
      case 6:
        if (screenId == 9) {
          unloadPack(2);
          backgroundImage = null;
          currentLevel2 = 0;
        }
        System.gc();
        break;
      case 14:
        if (screenId == 13) {
          unloadPack(2);
          backgroundImage = null;
          stopCurrentSound();
          System.gc();
        }
        break;
      case 1:
        if (screenId == 5 &&
          menuIndex == 2)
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
          setScreenImage(5);
          System.gc();
        }
        break;
      case 11:
      case 18:
        backgroundImage = null;
        System.gc();
        break;
    }
    switch (screenId) {
      case 0:
        setScreenImage(0);
        animStep = 0;
        break;
      case 5:
        if (backgroundImage == null)
          setScreenImage(5);
        loadPack2((byte) 2);
        if (gameState == 1) {
          if (menuIndex == 1) {
            menuIndex = 0;
          } else if (menuIndex == 2) {
            menuIndex = 1;
            endingType = 0;
          }
        }
        currentLevel2 = 0;
        needsRedraw = true;
        break;
      case 16:
        endingType = 4;
        setScreenImage(5);
        loadPack2((byte) 2);
        menuIndex = 1;
        focusRow[0] = -1;
        if (gameState == 11 || gameState == 18 || gameState == 20)
          menuIndex = menuDepth;
        shakeOffset = 0;
        shakeStep = 1;
        loadSpriteSet((byte) 2, (byte) 0);
        // Screen 16 does its extra loading, then carries on as screen 1 and is recorded as 1.
        screenId = 1;
        playSound(0);
        // falls through to screen 1
      case 1:
        menuIndex = 1;
        focusRow[0] = -1;
        if (gameState == 11 || gameState == 18 || gameState == 20)
          menuIndex = menuDepth;
        needsRedraw = true;
        break;
      case 2:
        needsRedraw = true;
        menuIndex = 0;
        introStep = 0;
        break;
      case 3:
        stopCurrentSound();
        initGame((gameState == 11));
        break;
      case 6:
        menuIndex = 0;
        introState = 0;
        if (gameState == 9)
          transitionTimer = 1;
        break;
      case 8:
        if (flagBuffer[0] == 2) {
          setSlotHidden(markerIds[0], true);
          flagBuffer[0] = 0;
        }
        flashing = false;
        break;
      case 15:
      case 14:
        menuIndex = 0;
        break;
      case 21:
        needsRedraw = true;
        lastScreen = gameState;
        break;
      case 9:
        blockTile = 0;
        if (gameState != 1)
          setScreenImage(5);
        if (gameState == 6)
          loadPack2((byte) 2);
        needsRedraw = true;
        break;
      case 10:
        setScreenImage(5);
        drawParams[0] = 0;
        loadPack2((byte) 2);
        introState = 0;
        menuIndex = 0;
        break;
      case 12:
        menuIndex = 0;
        needsRedraw = true;
        break;
      case 17:
        actionPending = true;
        setScreenImage(4);
        introState = 4;
        animStep = 0;
        break;
      case 7:
        menuIndex = 0;
        introState = 0;
        menuIndex = 11;
        break;
      case 13:
        menuIndex = 1;
        if (gameState == 2) {
          updateTransition(true);
        } else if ((blockTile == 2 && currentLevel2 <= 0) || blockTile != 2) {
          stopCurrentSound();
          transitionTimer = 51;
          updateTransition(false);
        }
        break;
      case 11:
      case 18:
        setScreenImage(5);
        if (gameState == 1)
          loadPack2((byte) 2);
        menuDepth = menuIndex;
        menuIndex = 0;
        introState = 1;
        needsRedraw = true;
        break;
    }
    // Assigned last, so the first switch and the gameState tests in the second switch both see the
    // screen being left, not the one being entered. Screen 16 has become 1 by this point, so
    // gameState never ends as 16.
    gameState = screenId;
  }

  /**
   * >> binds before &, so each channel is (c >> n) & 0xFF. For example, 0x12AB34 gives 18, 171 and
   * 52.
   */
  private static final void setColorIndex(short index) {
    setAnchor(0xFF & colorPalette2[index] >> 16, 0xFF & colorPalette2[index] >> 8, 0xFF &
        colorPalette2[index]);
  }

  /**
   * Each call advances the load by one stage and returns. transitionTimer marks the stage (51-55,
   * 56-69, 70-79, 80-84, 85-94, 95-99) and drops to 0 after the last one. While it is above 0,
   * paintScreen draws only the dialog box.
   */
  private static void updateTransition(boolean mode) {
    if (mode)
      loadLevel3(currentLevel2, mode);
    if (transitionTimer > 50 && transitionTimer < 56) {
      transitionTimer = 56;
      return;
    }
    if (transitionTimer >= 56 && transitionTimer < 70) {
      loadPack2((byte) 1);
      transitionTimer = 70;
      return;
    }
    if (transitionTimer >= 70 && transitionTimer < 80) {
      transitionTimer = 80;
      return;
    }
    if (transitionTimer >= 80 && transitionTimer < 85) {
      loadLevel3(currentLevel2, false);
      setViewSize(176, 205);
      setOffset(0, 0);
      resetCamera();
      setLocked(false);
      transitionTimer = 85;
      return;
    }
    if (transitionTimer >= 85 && transitionTimer < 95) {
      loadPack2((byte) 0);
      for (int i = 0; i < pieceCount; i++)
        loadImageFromPath(i, 0);
      transitionTimer = 95;
      return;
    }
    if (transitionTimer >= 95 && transitionTimer < 100) {
      int style = colorScheme;
      // In blockTile 2 mode, level -1 restores the colour style from saveData[382] and level 0
      // stores it there.
      if (blockTile == 2)
        if (currentLevel2 == -1) {
          style = saveData[382];
        } else if (currentLevel2 == 0) {
          saveData[382] = (byte) style;
        }
      if (style == 0) {
        colorTable[1] = 1560;
        colorTable[2] = 2118;
        colorTable[3] = 2005;
      } else if (style == 1) {
        colorTable[1] = 1560;
        colorTable[2] = 2005;
        colorTable[3] = 1778;
      } else {
        colorTable[1] = 1647;
        colorTable[2] = 1891;
        colorTable[3] = 1674;
      }
      // Fuel is cleared except when a blockTile 2 run continues past level 0.
      if (blockTile != 2 || (blockTile == 2 && currentLevel2 == 0))
        for (int i = 0; i < pieceCount; i++)
          carFuel[i] = 0;
      transitionTimer = 100;
      return;
    }
    if (transitionTimer >= 100)
      transitionTimer = 0;
    System.gc();
  }

  /**
   * Frees packs 1 and 0 and the back buffer, and restarts from level 0.
   */
  private static final void resetGame() {
    unloadPack(1);
    unloadPack(0);
    releaseBackBuffer();
    currentLevel2 = 0;
    System.gc();
  }

  /**
   * Returns null when the image cannot be read, so callers must allow for a missing image.
   */
  private static final Image loadImage(int idx) {
    Image img = null;
    try {
      img = Image.createImage("/" + imageNames[idx] + ".png");
    } catch (IOException e) {}
    return img;
  }
}
