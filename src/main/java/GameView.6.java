import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public class GameView extends GameCanvas implements Runnable {
    /**
     * Rows, margins and box sizes on these screens are built from multiples of cell.
     */
    public static byte cell;
    public static final int[] TEXT_COLORS = {16777215, 16711680, 16711680};
    public static final String[] PIECES = {"cocheF1", "pack", "editor", "f"};
    public static final String[] BACKGROUNDS = {"logolq", "portada", "logocom", "portada", "tec", "fondo"};
    public static boolean running = false;
    public static long elapsedTime = 0L;
    private static long startTime = 0L;
    private static byte stepCounter = 0;
    public static final int[] INDEX_ORDER = {0, 5, 3, 6, 2, 7, 1, 4};
    public static final String[] MESSAGES;
    private static final String[] FILE_NAMES;
    private static final String[] LABELS;
    public static boolean dirty;
    private static long frameTime;
    private static Player[] GS_player;
    public static byte[] saveData;
    public static int spriteCount;
    public static int tileCount;
    public static byte[] trackData;
    public static byte[] trackLinks;
    public static byte[] trackFlags;
    public static byte[] trackHeights;
    public static byte[] tileData;
    public static byte[] spriteData;
    public static short[] nodeTypes;
    public static byte[] spriteFlags;
    public static byte[] spriteLayers;
    public static byte[] spriteFrames;
    public static short[] spriteImages;
    public static byte[] spritePalettes;
    public static byte[] spriteStates;
    public static byte[] spriteTypes;
    private static int cursorX;
    private static int cursorY;
    private static int cursorDirection;
    private static int cursorType;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeedX;
    private static int scrollSpeedY;
    private static boolean cursorFlag;
    public static int worldX;
    public static int worldY;
    public static int worldZ;
    public static int spriteScreenX;
    public static int spriteScreenY;
    public static int[] drawParams;
    public static final String[] TITLES;
    private static Graphics screenGraphics2;
    private static byte gameState;
    private static int introState;
    private static int menuOption;
    /**
     * 0 means idle. 1..50 is the first half of the load, and 51..100 runs the same stages offset
     * by 50.
     */
    private static byte loaderPosition;
    private static boolean needsRedraw;
    public static Image backgroundImage;
    public static int[] focusRow;
    public static int itemY;
    public static byte raceMode;
    public static int lapCount;
    private static byte currentLevel;
    private static int recordTime;
    private static int[] finishTiles;
    private static boolean newRecord;
    public static boolean playerProtected;
    public static boolean spinsDisabled;
    private static byte[] carColors;
    private static byte[] carDirection;
    private static byte[] carNextNode;
    private static byte[] carLane;
    private static byte[] carSubStep;
    private static byte[] carSegmentPos;
    private static byte[] carSegmentLength;
    private static int[] carX;
    private static int[] carY;
    private static int[] carZ;
    private static int[] carNode;
    private static int[] carSprite;
    private static boolean[] carFlagged;
    private static int[] carSpeed;
    private static byte[] carSkill;
    private static int[] carPitProgress;
    private static int pitProgressMax;
    private static int pitProgressStep;
    private static boolean[] carPitPending;
    private static byte carCount;
    private static byte[] carState;
    private static int[] carMoveCount;
    private static int[] carPrevX;
    private static int[] carPrevY;
    private static byte[] carLap;
    private static int[] lapTimes;
    private static int[] carLapTime;
    private static int[] carTotalTime;
    private static byte[] carOrder;
    private static byte[] carStateTimer;
    private static byte[] carBounceDirection;
    private static int pitCarIndex;
    private static int colorBackground;
    private static final int[] SPEED_THRESHOLDS;
    private static byte RG_levelSelectorType;
    private static boolean actionPending;
    public static final int[] menuDelays;
    public static int menuStep;
    public static boolean cheatUnlocked;
    private static int pM4_itemAff;
    private static int pM4_auxHs;
    private static byte[] collisionOffsets;
    private static final int[] SPECIAL_NODE_TYPES;

    private static final void paintIntro() {

        // Repaints only when actionPending is set, and clears the flag.
        if (!actionPending) {
            return;
        }
        actionPending = false;

        if (gameState == 0) {
            screenGraphics2.setColor(4154519);
        } else {
            screenGraphics2.setColor(16777215);
        }

        screenGraphics2.fillRect(0, 0, 176, 205);

        // Images taller than the 205-pixel screen are anchored to the top; shorter ones are
        // centered on y 102.
        if (backgroundImage.getHeight() > 205) {
            screenGraphics2.drawImage(backgroundImage, 88, 0, Graphics.HCENTER | Graphics.TOP);
        } else {
            screenGraphics2.drawImage(backgroundImage, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
        }

        if (introState == 3) {
            screenGraphics2.setColor(0);
            // The black strip runs from 195 - 2*cell down to the bottom edge at 205.
            screenGraphics2.fillRect(0, 195 - (cell << 1), 176, (cell << 1) + 10);
            setTextColor((byte) 0);
            drawTextAt((176 - measureTextAt(927)) >> 1, (205 - (cell << 1) - 8), 927);

            // Color 1 marks whichever of the two texts matches dirty. The same texts 943 and 947
            // show this setting in the options list.
            setTextColor(dirty ? (byte) 1 : (byte) 0);
            drawTextAt(5, 205 - cell - 10, 943);

            setTextColor(!dirty ? (byte) 1 : (byte) 0);
            drawTextAt(171 - measureTextAt(947), 205 - cell - 10, 947);
        }

    }

    /**
     * Each call moves loaderPosition to the next stage boundary (5, 15, 25, 40, 50) and keeps the
     * +50 offset of the second half. For example, 58 gives 8 and moves to 65. Reaching 50 or 100
     * resets it to 0 and shows screen image 5. At 0 the call does nothing.
     */
    private static final void stepTransition() {
        int XValue = loaderPosition;
        boolean fadeIn = true;

        // values above 50 belong to the second half of the transition
        if (loaderPosition > 50) {
            XValue -= 50;
            fadeIn = false;
        }

        if (XValue > 0 && XValue < 5) {
            loaderPosition = (byte) (5 + (fadeIn ? 0 : 50));
        } else if (XValue >= 5 && XValue < 15) {
            // Pack 2 loads during the 5..14 stage of either half.
            loadPack2((byte) 2);
            loaderPosition = (byte) (15 + (fadeIn ? 0 : 50));
        } else if (XValue >= 15 && XValue < 25) {
            loaderPosition = (byte) (25 + (fadeIn ? 0 : 50));
        } else if (XValue >= 25 && XValue < 40) {
            loaderPosition = (byte) (40 + (fadeIn ? 0 : 50));
        } else if (XValue >= 40 && XValue < 50) {
            loaderPosition = (byte) (50 + (fadeIn ? 0 : 50));
        } else if (XValue >= 50) {
            loaderPosition = 0;
            setScreenImage(5);
            System.gc();
        }
    }

    /**
     *  Paints a loading box with a progress bar.
     */
    private static final void paintProgressBar() {
        // The full background is painted only on the first loading frame; later frames repaint
        // just the box over it.
        if (gameState == 6 && loaderPosition == 1
                || gameState == 7 && loaderPosition == 60 && currentLevel == -1) {
            screenGraphics2.setColor(1252391);
            screenGraphics2.fillRect(0, 0, 176, 205);
            // The shift binds looser than the minus, so this is (176 - width) >> 1. Example: width
            // 150 gives x 13.
            screenGraphics2.drawImage(backgroundImage, 176 - backgroundImage.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
        }

        int packTxtWidth = measureTextAt(253);
        int packxPOS;
        int packyPOS;
        int progressWidth;

        // A text width of at least 50 keeps the box wider than the fixed 53-pixel bar frame for
        // any cell of 2 or more.
        if (packTxtWidth < 50) {
            packTxtWidth = 50;
        }
        packxPOS = (176 - (packTxtWidth + (cell << 1))) >> 1;
        // The box height of 4*cell+4 holds the text row and the bar row. Example: cell 10 gives
        // height 44 at y 80.
        packyPOS = (205 - ((cell << 2) + 4)) >> 1;
        // Progress is loaderPosition without the second-half offset, so the fill grows from 0 to
        // 50 pixels, the full inner width of the bar.
        progressWidth = loaderPosition >= 51 ? loaderPosition - 50 : loaderPosition;

        drawRoundedBox(packxPOS, packyPOS, packTxtWidth + (cell << 1), (cell << 2) + 4);
        setTextColor((byte) 0);
        drawTextAt(packxPOS + cell, packyPOS + cell, 253);
        packyPOS += (cell << 1) + 4;
        screenGraphics2.setColor(16777215);
        screenGraphics2.drawRect(61, packyPOS - 2, 53, cell + 3);
        screenGraphics2.drawRect(62, packyPOS - 1, 51, cell + 1);
        screenGraphics2.setColor(2967626);
        screenGraphics2.fillRect(63, packyPOS, 50, cell);
        screenGraphics2.setColor(6726053);
        screenGraphics2.fillRect(63, packyPOS, progressWidth, cell);
    }

    private static final void handleMenuInput() {
        // pM4_itemAff swings back and forth. With a step of 1 it runs 0, 1, 2, 3 and then turns,
        // so it stays within -3..3.
        pM4_itemAff += pM4_auxHs;

        if (Math.abs(pM4_itemAff) > 2) {
            pM4_auxHs = -pM4_auxHs;
        }

        if (isKeyTriggered(16)) {
            switch (menuOption) {

                case 1:
                    changeScreen((byte) 9);
                    return;

                case 2:
                    changeScreen((byte) 5);
                    return;

                // Row 3 of paintOptionEntry shows this setting, so the two indexes must stay in
                // step.
                case 3:
                    dirty = !dirty;
                    if (!dirty) {
                        stopCurrentSound();
                    } else {
                        playSound(0);
                    }
                    needsRedraw = true;
                    return;

                case 4:
                    // colorBackground cycles 1, 2, 1. Row 4 shows 277 for 1 and 282 otherwise.
                    colorBackground++;
                    if (colorBackground > 2) {
                        colorBackground = 1;
                    }
                    needsRedraw = true;
                    return;

                case 5:
                    changeScreen((byte) 11);
                    return;

                case 6:
                    changeScreen((byte) 18);
                    return;

                case 7:
                    RG_levelSelectorType = 17;
                    changeScreen((byte) 21);
                    return;
            }
        } else if (!cheatUnlocked && anyKeyTriggered()) {
            // entering the whole key sequence unlocks the cheat
            if (isKeyTriggered(menuDelays[menuStep])) {
                menuStep++;
                // Once the cheat is unlocked the sequence is no longer checked, so menuStep is
                // never used as an index at 6.
                if (menuStep == 6) {
                    cheatUnlocked = true;
                    return;
                }
            } else {
                // A wrong key restarts from the first step, even when it is itself the first key
                // of the sequence.
                menuStep = 0;
            }
        }
    }

    private static void paintOptionsMenu() {
        if (!needsRedraw) {
            return;
        }
        int[] anim = {9, 0, 0};

        screenGraphics2.setColor(1252391);
        screenGraphics2.fillRect(0, 0, 176, 205);
        screenGraphics2.drawImage(backgroundImage, 176 - backgroundImage.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);

        int packLength = 4 * cell + 6;
        // This centers the list in the space below itemY. Example: itemY 60 and cell 10 give a
        // length of 46 and y = 60 + 49 = 109.
        int packY = itemY + (205 - itemY - packLength >> 1);

        setPackFrame((byte) 2, (byte) 0);
        drawParams[0] = 4;
        drawParams[1] = 0;
        drawParams[2] = 0;

        // at most four rows are visible; arrows show that more rows are above or below
        int first = menuOption - 4 + 1;
        // Scrolling keeps the selection on the bottom visible row. When row 0 is empty it is
        // skipped, so a first row of 1 counts as the top and gets no up arrow.
        if (first > 0 && (first != 1 || focusRow[0] != -1)) {
            drawParams[2] = 16384;
            drawSprite(80, packY - (cell >> 1), drawParams);
            drawParams[2] = 0;
        } else {
            first = focusRow[0] != -1 ? 0 : 1;
        }

        int last = first + 4 - 1;
        // No down arrow is drawn once the last row fits in the window.
        if (last >= focusRow.length - 1) {
            last = (byte) (focusRow.length - 1);
        } else {
            drawSprite(80, packY + packLength + (cell >> 1), drawParams);
        }
        setPackFrame((byte) 2, (byte) 0);

        for (int i = first; i <= last; i++) {
            // Empty rows (-1) take no vertical space.
            if (focusRow[i] != -1) {
                if (i == menuOption) {
                    setTextColor((byte) 1);
                } else {
                    setTextColor((byte) 0);
                }
                paintOptionEntry(i, packY);
                packY += (cell + 2); // Increase the y position of the option that is drawn.
            }
        }

        if (cheatUnlocked) {
            screenGraphics2.setColor(16711680);
            screenGraphics2.fillRect(132, 154, 44, 51);
        }
    }

    /**
     * Draws one option row, with its current setting where it has one, and returns its width.
     */
    private static int paintOptionEntry(int i, int packY) {
        int packTxtOption = measureTextAt(focusRow[i]);
        int val = 176 - packTxtOption;
        int num = -1;

        // Rows 3 and 4 append their setting after a gap of 5 or 1 pixels, and the label and
        // setting are centered together. Example: a 60-pixel label and 20-pixel setting on row 3
        // give a total of 85, the label at x 46 and the setting at x 111.
        if (i == 3) {
            num = dirty ? 943 : 947;
            packTxtOption += 5;
        } else if (i == 4) {
            num = colorBackground == 1 ? 277 : 282;
            packTxtOption += 1;
        }

        if (num >= 0) {
            int total = packTxtOption + measureTextAt(num);
            val = 176 - total + 1;
            drawTextAt((val >> 1) + packTxtOption, packY, num);
            packTxtOption = total;
        }

        drawTextAt(val >> 1, packY, focusRow[i]);
        return packTxtOption;
    }

    private static void moveSelection(int[] items) {
        if (isKeyTriggered(1)) {
            menuOption--;
            // In gameState 1 index 0 is never selectable. Moving up from 1 wraps to the last item,
            // and moving down past the end wraps to 1.
            if (menuOption == 0 && gameState == 1) {
                menuOption--;
            }
            if (menuOption < 0) {
                menuOption = (byte) (items.length - 1);
            }
            needsRedraw = true;
            return;
        }
        if (isKeyTriggered(2)) {
            menuOption++;
            if (menuOption >= items.length && gameState == 1) {
                menuOption = 1;
            } else if (menuOption >= items.length) {
                menuOption = 0;
            }
            needsRedraw = true;
        }
    }

    private static void paintListBox(int[] items) {
        if (!needsRedraw) {
            return;
        }

        // The box holds one row of cell+2 per item plus a cell of margin above and below. Example:
        // 3 items with cell 10 give a height of 56.
        int width = maxTextWidth(items) + cell * 2;
        int height = (items.length + 2) * cell + items.length * 2;
        int x0 = 176 - width >> 1;
        int y0 = 205 - height >> 1;

        drawRoundedBox(x0, y0, width, height);
        setTextColor((byte) 0);

        y0 += cell;
        for (int i = 0; i < items.length; i++) {
            if (i != menuOption && items[i] != -1) {
                drawTextAt(176 - measureTextAt(items[i]) >> 1, y0 + (cell + 2) * i, items[i]);
            }
        }
        // The selected row is drawn last, in color 2 and without the -1 check, so menuOption must
        // point at a real entry.
        setTextColor((byte) 2);
        drawTextAt(176 - measureTextAt(items[menuOption]) >> 1, y0 + (cell + 2) * menuOption, items[menuOption]);

        needsRedraw = false;
    }

    private static void handleMainInput() {
        // Every key press goes to matchKeySequence before the selection is checked.
        matchKeySequence(getFirstTriggeredKey());
        if (isKeyTriggered(393232)) {
            switch (menuOption) {
                case 0:
                    changeScreen((byte) 4);
                    return;
                case 1:
                    RG_levelSelectorType = 13;
                    changeScreen((byte) 21);
                    return;
                case 2:
                    RG_levelSelectorType = 16;
                    changeScreen((byte) 21);
                    return;
            }
        }
    }

    private static final void initBoardArrays() {
        carCount = 0;

        carDirection = new byte[6];
        carNextNode = new byte[6];
        carLane = new byte[6];
        carSubStep = new byte[6];
        carSegmentPos = new byte[6];
        carSegmentLength = new byte[6];

        carX = new int[6];
        carY = new int[6];
        carZ = new int[6];
        carNode = new int[6];
        carSprite = new int[6];
        carFlagged = new boolean[6];
        carPitPending = new boolean[6];
        carPitProgress = new int[6];
        carSpeed = new int[6];
        carSkill = new byte[6];
        carState = new byte[6];
        carStateTimer = new byte[6];
        carBounceDirection = new byte[6];
        carMoveCount = new int[6];
        carLap = new byte[6];
        carPrevX = new int[6];
        carPrevY = new int[6];
        carLapTime = new int[6];
        carTotalTime = new int[6];
        carOrder = new byte[6];
        lapTimes = new int[12];
        for (int i = 0; i < lapTimes.length; i++) {
            lapTimes[i] = Integer.MAX_VALUE;
        }
        for (int i = 0; i < 6; i++) {
            carNextNode[i] = -1;
        }
        // scales every collision offset by 35717/65536
        int j = 35717;
        // The scaling works in place, so each call shrinks the table again; it must run once per
        // freshly loaded table. Example: 20 becomes 714340 >> 16 = 10, and -20 becomes -11 because
        // the shift rounds down.
        for (int i = 0; i < collisionOffsets.length; i++) {
            collisionOffsets[i] = (byte) (collisionOffsets[i] * j >> 16);
        }
    }

    /**
     * Loops run over indexes 0..carCount-1, so cars must be set up in index order starting at 0.
     */
    private static final void setupBall(byte ball, int node, int gridSlot, int headingNode) {
        loadNodePosition(node);
        setWorldPos(worldX, worldY, worldZ);

        carX[ball] = worldX;
        carY[ball] = worldY;
        carZ[ball] = worldZ + 1;
        // Track bytes are signed; adding 128 maps them to 0..255.
        carNode[ball] = trackData[node] + 128;
        carDirection[ball] = nodeDirection(trackData[headingNode] + 128);
        // Grid slots alternate lanes: even slots use lane 0 and odd slots use lane 1.
        carLane[ball] = (byte) (gridSlot & 1);
        carSubStep[ball] = 0;
        carNextNode[ball] = nextNode(carNode[ball]);
        updateCarNode(ball);
        carSegmentLength[ball] = segmentLength(ball);
        // Cars start halfway along their first segment.
        carSegmentPos[ball] = (byte) (carSegmentLength[ball] / 2);
        carSprite[ball] = createSprite(78, carX[ball], carY[ball], carZ[ball]);
        setSpritePalette(carSprite[ball], carColors[ball]);
        setSpriteVisible(carSprite[ball], true);
        if (ball == 0) {
            setCameraTarget(carSprite[ball]);
        }
        updateCarAngle(ball);
        setCarFrame(headingFrame(ball), ball);
        carState[ball] = 0;
        carMoveCount[ball] = 0;
        // cars on the back slots start before the line
        carLap[ball] = (byte) (gridSlot <= 1 ? 0 : -1);
        carLapTime[ball] = 0;
        carTotalTime[ball] = 0;
        carSpeed[ball] = 0;
        carSkill[ball] = ball == 0 ? (byte) 0 : (byte) random(1, 3);
        carFlagged[ball] = false;
        carPitPending[ball] = false;
        carCount++;
    }

    // state: 0 driving, 1 spinning, 2 recovering, 3 stopped, 5 done
    private static void updateCars(boolean tick) {
        // Timers count ticks, not updates. Only tick updates add to the lap and total timers and
        // run the collision, finish and pit checks.
        for (int i = 0; i < carCount; i++) {
            if (tick) {
                carLapTime[i]++;
                carTotalTime[i]++;
            }
            carPrevX[i] = carX[i];
            carPrevY[i] = carY[i];
            if (carState[i] == 1) {
                spinCar(i);
            } else if (carState[i] != 3) {
                moveCar((byte) i, true);
            }
        }
        if (tick) {
            for (int i = 0; i < carCount; i++) {
                if (carState[i] == 0) {
                    byte dir = carDirection[i];
                    // Directions come in pairs, so the reverse flips the low bit: 4 gives 5 and 5
                    // gives 4.
                    int reverse = (dir & 1) == 0 ? dir + 1 : dir - 1;
                    for (int j = i + 1; j < carCount; j++) {
                        // Only pairs whose car i is driving are tested. A recovering car j can be
                        // hit only by the player (i is 0).
                        if ((carState[j] == 0 || carState[j] == 2 && i == 0) && carsCollide(i, j)) {
                            byte otherDir = carDirection[j];
                            int otherReverse = (otherDir & 1) == 0 ? otherDir + 1 : otherDir - 1;
                            // A hit car spins at speed 1116 or more, back along the reverse of its
                            // heading. A protected player is left alone.
                            if (carState[i] == 0 && (!playerProtected || i != 0)) {
                                if (carSpeed[i] < 1116) {
                                    carSpeed[i] = 1116;
                                }
                                carBounceDirection[i] = (byte) reverse;
                                carStateTimer[i] = headingFrame((byte) i);
                                // The spin timer doubles as the spin frame, so it must stay within
                                // 0..15.
                                if (carStateTimer[i] > 15) {
                                    carStateTimer[i] = 0;
                                }
                                carState[i] = 1;
                            }
                            if (carState[j] == 0 && (!playerProtected || j != 0)) {
                                if (carSpeed[j] < 1116) {
                                    carSpeed[j] = 1116;
                                }
                                carBounceDirection[j] = (byte) otherReverse;
                                carStateTimer[j] = headingFrame((byte) j);
                                if (carStateTimer[j] > 15) {
                                    carStateTimer[j] = 0;
                                }
                                carState[j] = 1;
                            }
                            // Cars on the same spot are pushed to opposite ends of their segments;
                            // otherwise both go to the middle.
                            if (carX[i] == carX[j] && carY[i] == carY[j]) {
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
        for (int i = 0; i < carCount; i++) {
            if (carState[i] == 3) {
                carStateTimer[i]--;
                if (carStateTimer[i] < 0) {
                    updateCarAngle((byte) i);
                    setCarFrame(headingFrame((byte) i), (byte) i);
                    carStateTimer[i] = 0;
                    carState[i] = 2;
                    // After stopping, the player recovers for 30 ticks and other cars for
                    // random(15, 30).
                    carStateTimer[i] = i == 0 ? (byte) 30 : (byte) random(15, 30);
                }
            }
        }
        for (int i = 0; i < carCount; i++) {
            if (carState[i] == 2) {
                carStateTimer[i]--;
                if (carStateTimer[i] < 0) {
                    carState[i] = 0;
                }
                if (i == 0) {
                    // the player's car blinks while recovering
                    int sprite = carSprite[0];
                    // Toggling every update makes the player blink. When recovery ends the sprite
                    // is forced visible.
                    boolean visible = !isSpriteVisible(sprite);
                    if (carStateTimer[i] < 0) {
                        visible = true;
                    }
                    setSpriteVisible(sprite, visible);
                }
            }
        }
        if (!tick) {
            return;
        }
        for (int i = 0; i < carCount; i++) {
            if (carPrevX[i] != carX[i] || carPrevY[i] != carY[i]) {
                carMoveCount[i]++;
                // Only cars that moved this tick can count a crossing. levelHasEnded runs before
                // the lap counter rises, so it sees the lap just finished.
                if (tileAt(carX[i], carY[i], 0) == finishTiles[0] || hasCrossedFinish(i)) {
                    if (i == 0) {
                        levelHasEnded();
                    }
                    // carLap never goes past lapCount.
                    if (carLap[i] < lapCount) {
                        carLap[i]++;
                    }
                }
            }
        }
        for (int i = 0; i < carCount; i++) {
            // pitStatus 1 clears the request and ends this update. Status 0 makes this car the pit
            // car. Any other value skips the car until some car holds the pit.
            if (carPitPending[i]) {
                byte status = pitStatus(i);
                if (status == 1) {
                    carPitPending[i] = false;
                    return;
                }
                if (status == 0) {
                    pitCarIndex = i;
                } else if (pitCarIndex == -1) {
                    continue;
                }
            }
            // Every branch below returns, so at most one car adds pit progress per tick. A
            // computer car that fills it is marked done (state 5).
            if (pitCarIndex == i && tileTypeOf(carNode[i]) == 21 && carSpeed[i] == 0) {
                carPitProgress[i] += pitProgressStep;
                if (carPitProgress[i] >= pitProgressMax) {
                    carPitProgress[i] = pitProgressMax;
                    if (i != 0) {
                        carState[i] = 5;
                        return;
                    }
                }
                return;
            }
        }
    }

    private static void levelHasEnded() {
        // A car that starts behind the line reaches lap 0 on its first crossing, and that crossing
        // is not a finished lap.
        if (carLap[0] < 0) {
            return;
        }

        if (raceMode == 0) {
            // lapTimes is indexed by the lap just finished. carLap[0] can reach lapCount, so
            // lapCount must stay below 12.
            lapTimes[carLap[0]] = carLapTime[0];
        }
        int levelCode;
        // Levels below 10 keep a 4-byte time at 395 + level*4 (level 2: 403). Other levels keep it
        // at row*19 + 5 (row 3: 62). The else branch replaces currentLevel with the row index it
        // finds.
        if (currentLevel < 10) {
            levelCode = 395 + (currentLevel << 2);
        } else {
            currentLevel = findRowIndex((byte) (currentLevel - 10));
            levelCode = (currentLevel * 19) + 5;
        }
        int accumTime = readInt(saveData, levelCode);
        // a faster time is stored as the new record
        if (carLapTime[0] < accumTime) {
            recordTime = carLapTime[0];
            writeInt(recordTime, saveData, levelCode);
            newRecord = true;
            introState = 0;
        }
        // The lap timer is not restarted after the last lap.
        if (carLap[0] < lapCount - 1) {
            carLapTime[0] = 0;
        }
    }

    private static void paintPieceMarkers(Graphics g) {
        g.setColor(255, 0, 0);
        for (int i = 0; i < carCount; i++) {
            projectSprite(carSprite[i]);
            // two collision points per frame, each as an x and y offset
            int offset = spriteFrames[carSprite[i]] << 2;
            int x1 = collisionOffsets[offset++];
            byte y1 = collisionOffsets[offset++];
            int x2 = collisionOffsets[offset++];
            byte y2 = collisionOffsets[offset];
            // Flipped sprites mirror the points horizontally.
            if (isSpriteFlipped(carSprite[i])) {
                x1 = -x1;
                x2 = -x2;
            }
            // A line from a point to itself draws one pixel, and a small box is drawn around it.
            g.drawLine(spriteScreenX + x1, spriteScreenY + y1, spriteScreenX + x1, spriteScreenY + y1);
            g.drawLine(spriteScreenX + x2, spriteScreenY + y2, spriteScreenX + x2, spriteScreenY + y2);
            g.drawRect(spriteScreenX + x1 - 2, spriteScreenY + y1 - 2, 5, 5);
            g.drawRect(spriteScreenX + x2 - 2, spriteScreenY + y2 - 2, 5, 5);
        }
    }

    private static void moveCar(byte car, boolean canSpin) {
        // speedToDistance works in 1/256 units. Below one whole unit the car does not move this
        // update.
        int distance = speedToDistance(carSpeed[car]) >> 8;
        if (distance <= 0) {
            return;
        }
        int frame = spriteFrames[carSprite[car]];
        boolean flipped = isSpriteFlipped(carSprite[car]);
        carSegmentPos[car] += distance;
        int overrun = segmentOverrun(car);
        // An overrun with no next segment bounces the car back along its reversed heading.
        if (overrun > 0 && findNextSegment(car, overrun) < 0) {
            boolean special = isSpecialNode(carNode[car]);
            byte dir = carDirection[car];
            carBounceDirection[car] = (byte) ((dir & 1) == 0 ? dir + 1 : dir - 1);
            bounceCar(car, overrun);
            // A spin needs all of these: a special node before the bounce, a normal node after it,
            // speed at or above that node's threshold, and spins enabled.
            if (canSpin && special && isNormalNode(carNode[car]) && carSpeed[car] >= speedThreshold(nodeTypes[carNode[car]]) && !spinsDisabled) {
                carStateTimer[car] = headingFrame(car);
                if (carStateTimer[car] > 15) {
                    carStateTimer[car] = 0;
                }
                setSpriteVisible(carSprite[car], true);
                carState[car] = 1;
            }
        }
        updateCarAngle(car);
        byte target = headingFrame(car);
        if ((target & 2) > 0) {
            return;
        }
        if (frame <= 8 && target <= 15) {
            if (flipped) {
                // Flipped frames are mirrored into 8..16 so both sides compare on one 16-frame
                // circle. For example, 3 becomes 13.
                frame = 16 - frame;
            }
            // turn the sprite one frame at a time towards the heading
            int abs = Math.abs(frame - target);
            // Adjacent frames, including 0 and 15, snap straight to the target.
            if (abs == 1 || abs == 15) {
                setCarFrame(target, car);
                return;
            }
            if (abs >= 2) {
                // A gap of 8 or more turns the other way round the circle.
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
                // The mask keeps the frame in 0..15: 16 wraps to 0 and -1 wraps to 15.
                setCarFrame((byte) (frame & 0xf), car);
            }
        }
    }

    private static void spinCar(int car) {
        // Speed drops 139 per update. From 1116 the spin lasts 9 updates, then the car stops for
        // random(7, 22) ticks.
        carSpeed[car] -= 139;
        if (carSpeed[car] <= 0) {
            carSpeed[car] = 0;
            carStateTimer[car] = (byte) random(7, 22);
            carState[car] = 3;
            return;
        }
        int distance = carSpeed[car] >> 8;
        moveSprite(carSprite[car], carBounceDirection[car], distance);
        // The timer steps the spin frame through 0..15.
        carStateTimer[car] = (byte) (carStateTimer[car] + 1 & 0xf);
        setCarFrame(carStateTimer[car], (byte) car);
    }

    private static boolean isSpecialNode(int node) {
        for (int i = 0; i < SPECIAL_NODE_TYPES.length; i++) {
            if (nodeTypes[node] == SPECIAL_NODE_TYPES[i]) {
                return true;
            }
        }
        return false;
    }

    private static boolean isNormalNode(int node) {
        if (!isSpecialNode(node)) {
            return true;
        }
        return false;
    }

    private static int speedThreshold(int type) {
        // Node types 9 and 10 use SPEED_THRESHOLDS[3]; all other types use [2].
        if (type != 9 && type != 10) {
            return SPEED_THRESHOLDS[2];
        }
        return SPEED_THRESHOLDS[3];
    }
}
