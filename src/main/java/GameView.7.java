import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public class GameView extends GameCanvas implements Runnable {

    public static byte cellSize;
    public static final int[] barColors = {0xFFFFFF, 0xFF0000, 0xFF0000};
    public static final byte[] barStyles = {7, 0, 0, 2};
    public static final String[] imageNames = {"logolq", "portada", "logocom", "portada", "tec", "fondo"};
    private static Thread gameThread;
    public static boolean running = false;
    private static long frameStartTime = 0L;
    public static long elapsedTime = 0L;
    private static long startTime = 0L;
    private static byte phase = 0;
    public static int currentLevel;
    public static final int[] levelOrder = {0, 5, 3, 6, 2, 7, 1, 4};
    private static final String[] messages;
    private static final String[] labels;
    public static boolean paused;
    private static long lastTickTime;
    public static RecordStore recordStore;
    public static byte[] saveData;
    public static int offsetX;
    public static int offsetY;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapDepth;
    public static byte[] tileData;
    public static int viewWidth;
    public static int viewHeight;
    private static int cellWidth;
    private static int cellHeight;
    public static byte[] tileFlags;
    public static short[] tileValues;
    public static byte[] tileHeights;
    public static byte[] tileTypes;
    public static byte[] tileStates;
    private static boolean dirtyFlag;
    private static int scrollMinX;
    private static int scrollMinY;
    private static int scrollMaxX;
    private static int scrollMaxY;
    private static int drawOriginX;
    private static int drawOriginY;
    private static int tileStepX;
    private static int tileStepY;
    private static int tileStepZ;
    private static int rowCount;
    private static int columnCount;
    private static boolean wrapMap;
    private static int cursorScreenX;
    private static int cursorScreenY;
    private static int cursorWidth;
    private static int cursorHeight;
    public static int curX;
    public static int curY;
    public static int outX;
    public static int outY;
    public static int baseX;
    public static int baseY;
    public static int[] drawParams;
    private static Graphics screenGraphics;
    private static int menuIndex;
    private static boolean needsRedraw;
    public static Image backgroundImage;
    private static byte animStep;
    public static final int[] scaleTable;
    public static byte blockTile;
    public static int maxLevel;
    public static final int[] colorPalette2;
    private static byte currentLevel2;
    public static boolean soundEnabled;
    public static boolean skipFirstPiece;
    public static boolean isGameOver;
    public static boolean showGrid;
    public static boolean fullscreen;
    public static boolean showTimer;
    private static byte introStep;
    private static final int[] keySequence;
    public static final int[] optionLabelIds;
    private static byte resultA;
    private static byte[] pieceDistance;
    private static byte[] pieceAnim;
    private static int[] pieceX;
    private static int[] pieceY;
    private static int[] pieceAngle;
    private static boolean[] attackReady;
    private static int[] countStack;
    private static byte[] pieceTeam;
    private static int[] carSpeeds;
    private static int maxUnits;
    private static int maxFuel;
    private static boolean[] needsRetarget;
    private static byte pieceCount;
    private static byte[] flagBuffer;
    private static int[] pieceAge;
    private static byte[] keyBuffer;
    private static int selectedPiece;
    private static int colorScheme;
    private static final int[] colorTable;
    public static final byte[] dirDx;
    public static final byte[] dirDy;
    private static byte endingType;
    public static boolean menuActive;
    private static byte loadMode;
    private static byte[] nameBuffer;
    private static byte currentLetter;
    private static byte nameCursor;
    private static boolean isCursorFree;
    private static int cursorX2;
    private static int cursorY2;
    private static int viewX;
    private static int viewY;
    private static byte kind;
    private static byte difficulty;
    private static byte menuSelectionAlt;
    private static boolean highlighted;
    private static boolean altMode;
    private static byte submenuState;
    private static byte[] backBuffer;
    public static final int[] menuTitleIds;
    private static byte menuMinIndex;
    private static byte menuMaxIndex;
    private static byte menuMaxVisible;
    public static final int[] mainMenuIds;
    public static boolean cheatUnlocked;
    public static boolean isFireHeld;
    public static boolean isFireReleased;
    private static int holdFrames;

    private static final void handleInput2() {
        if(isKeyTriggered(262144)) {
            changeScreen((byte) 2);
        }
        else if(isKeyPressed(32768) && cheatUnlocked) {
            pieceAge[0] = 10000;
            keyBuffer[0] = (byte)maxLevel;
            currentLevel = 0;
        }
        else if(isKeyPressed(65536) && cheatUnlocked) {
            pieceAge[0] = 0;
            keyBuffer[0] = (byte)maxLevel;
            currentLevel = 0;
        }
        else if(anyKeyTriggered() && !isKeyTriggered(16)) {
            if((resultA & 2) > 0  && pieceAnim[0] != 4) {
                attackReady[0] = true;
            }
            if((resultA & 4) > 0 && pieceAnim[0] < 19) {
                needsRetarget[0] = true;
                isFireReleased = false;
            }
        }

        updateFireButton(true);
    }

    /**
     * Requires type code 21 at the piece itself. pieceDistance is used as an index into
     * dirDx/dirDy. Directions 0-1 need code 22 at the next cell ahead, and the other directions
     * need 20.
     */
    private static final boolean isGrounded(int i) {
        byte b = getTypeCode(pieceAngle[i]);
        if(b != 21) return false;
        b = pieceDistance[i];
        int x = pieceX[i] + dirDx[b];
        int y = pieceY[i] + dirDy[b];
        byte reb = getTypeCode(getVoxel(x, y, 0));
        if(b <= 1 && reb == 22 || b > 1 && reb == 20) return true;
        return false;
    }

    /**
     * Same precondition as isGrounded, but it checks the cell behind the piece, which must also be
     * code 21.
     */
    private static final boolean isEnclosed(int i) {
        byte b = getTypeCode(pieceAngle[i]);
        if(b != 21) return false;
        b = pieceDistance[i];
        int x = pieceX[i] - dirDx[b];
        int y = pieceY[i] - dirDy[b];
        if(getTypeCode(getVoxel(x, y, 0)) != 21) return false;
        return true;
    }

    /**
     * Only the selected piece, and only while its own type code is 20, 21 or 22.
     */
    private static final boolean isActive(int i) {
        if(selectedPiece != i) return false;
        byte b = getTypeCode(pieceAngle[i]);
        if(b >= 20 && b <= 22) return true;
        return false;
    }

    // scales a per-frame step by the time the last frame took
    private static int scaleSpeed(int speed) {
        int echo = (int) elapsedTime;
        // Frames of 66 ms or less keep the base step. Longer frames are capped at 132 ms, so one
        // slow frame at most doubles the step.
        if(echo > 66) {
            if(echo > 132) echo = 132;
            // Operator precedence makes this (speed * echo * 992) >> 16, and 992/65536 is about
            // 1/66, so the step grows in proportion to frame time. Example: 132 ms gives 69 * 132
            // * 992 >> 16 = 137, about twice the base step.
            return (speed * (echo * 992) >> 16);
        }
        return speed;
    }

    private static void updateFireButton(boolean wasPressed) {

        boolean isActive = isActive(0);

        // Fire counts only if the caller allows it and the key is actually held.
        boolean wasPressed2 = isKeyHeld(16) && wasPressed;

        System.out.println("wpf: " + wasPressed2 + "  EwCanvas.wasPressed(EW_FIRE): " + isKeyHeld(16));

        // isFireReleased latches so the charge resets once per grounding. It is cleared again only
        // when a retarget is requested in handleInput2.
        if(isActive && isGrounded(0) && !isFireReleased) {
            isFireReleased = true;
            countStack[0] = 0;
            isFireHeld = true;
        }

        if(isActive && !wasPressed2) {
            isFireHeld = false;
        }

        if(wasPressed2) {
            if(!isFireHeld) {
                isActive = false;
            }
        }

        // Held-state bookkeeping above runs in every state. Charging and decay run only in states
        // 0, 2 and 5.
        if(flagBuffer[0] != 0 && flagBuffer[0] != 2 && flagBuffer[0] != 5) {
            return;
        }

        if(wasPressed2) {
            if(!isActive) {
                int i1 = !skipFirstPiece && carSpeeds[0] <= 0 ? 1116 : 2232;

                // A charge above the current cap decays by the normal step instead of being cut at
                // once. This happens when the cap drops from 2232 to 1116.
                if(countStack[0] > i1) {
                    countStack[0] -= scaleSpeed(69);
                    return;
                }

                // charge grows more slowly the higher it already is
                int i2 = (countStack[0] >> 5) + ((((carSpeeds[0] << 8) / maxFuel) << 3) >> 8);
                // The first term is count / 32, and the second is the fuel ratio scaled to 0..8.
                // maxFuel must be nonzero. From 2208 the first term alone is 69, so the step is
                // zero or negative from there on.
                countStack[0] += scaleSpeed(69 - i2);
                if(countStack[0] > i1) {
                    countStack[0] = i1;
                }
                return;
            }
        }

        if(isGrounded(0)) {
            if(!isFireReleased) {
                countStack[0] = 0;
                isFireHeld = true;
            }
        }

        countStack[0] -= scaleSpeed(69);

        if(countStack[0] < 0) {
            countStack[0] = 0;
        }
    }

    /**
     * Piece 0 is skipped here because updateFireButton handles it.
     */
    private static final void updateUnits(boolean flag) {
        for(byte b1 = 1; b1 < pieceCount; b1 = (byte)(b1 + 1)) {
            boolean active = isActive(b1);
            if(flagBuffer[b1] == 5)
            {
                // State 5 is dropped as soon as the piece stops being active. The selected piece
                // in state 5 is handled as inactive this frame.
                if(!active) {
                    flagBuffer[b1] = 0;
                }
                if(selectedPiece == b1) {
                    active = false;
                }
            }
            if(flag && soundEnabled && !active && (flagBuffer[b1] == 0 || flagBuffer[b1] == 2 || flagBuffer[b1] == 5)) {
                // Units with speed take their cap from their team's colorTable entry. Stopped
                // units use 1116.
                int i1 = carSpeeds[b1] > 0 ? colorTable[pieceTeam[b1]] : 1116;

                if(countStack[b1] > i1) {
                    countStack[b1] -= scaleSpeed(69);
                }
                else {
                    int i2 = (countStack[b1] >> 5) + ((((carSpeeds[b1] << 8) / maxFuel) << 3) >> 8);
                    countStack[b1] += scaleSpeed(69 - i2);
                    if(countStack[b1] > i1) {
                        countStack[b1] = i1;
                    }
                }

                // animStep is shared by all units and reset to 0 here, so at most one unit rerolls
                // its team per call.
                if(animStep >= 75)
                {
                    animStep = 0;
                    if(blockTile == 2 && colorScheme == 2)
                        pieceTeam[b1] = 3;
                    else
                        pieceTeam[b1] = (byte)randomInRange(1, 3);
                }

                byte b4 = scanPath((byte) 5, b1);
                if((b4 & 2) > 0  && pieceAnim[b1] != 4) {
                    attackReady[b1] = randomInRange(0, 4) == 0;
                }
                if((b4 & 4) > 0 && pieceAnim[b1] < 19 && carSpeeds[b1] < maxUnits) {
                    needsRetarget[b1] = true;
                }
            }
            else {
                boolean grounded = isGrounded(b1);

                // A selected, airborne unit with no charge starts at 1116 and then decays.
                // Grounding zeroes it right after the decrement.
                if(countStack[b1] == 0) {
                    if(selectedPiece == b1) {
                        if(!grounded) {
                            countStack[b1] = 1116;
                        }
                    }
                }
                countStack[b1] -= scaleSpeed(69);
                if(grounded) {
                    countStack[b1] = 0;
                }
                if(countStack[b1] < 0) {
                    countStack[b1] = 0;
                }
            }
        }
    }

    private static void drawEnergyBar(Graphics g, int i) {
        int j = scaleCoord(8, 0);
        // Bar width is the 176-pixel screen minus a margin j on each side, minus 1. Example: j = 8
        // gives k = 159.
        int k = 176 - j;
        k -= j + 1;

        // The charge is scaled to 0..252 out of 256. Example: 1116 * 29 >> 8 = 126, about half the
        // bar, and 2232 gives 252.
        int totalHeight = countStack[0] * 29 >> 8;

        int health = totalHeight * k >> 8;

        g.setColor(0);
        g.drawRect(j, i, k, 3);

        g.setColor(0x808080);
        g.fillRect(j + 1, i + 1, k - 1, 3 - 1);

        // Integer division, so with k = 159 this is 1 and green only falls to about 100. k must
        // stay nonzero.
        int multiplier = 255 / k;

        // gradient from yellow to red along the bar
        for(int l = 0; l < health; l += 4) {
            g.setColor(255, 255 - multiplier * l, 0);
            // Blocks are 4 px wide, so the last one can reach up to 3 px past health.
            g.fillRect(j + 1 + l, i + 1, 4, 3 - 1);
        }
    }

    private static void drawSegmentBar(Graphics graphics, int y) {
        int nx = scaleCoord(8, 0);
        int panelW = 176 - nx;

        int totalW = panelW;

        totalW -= nx + 1;

        // The fuel ratio is in 1/256 units. maxFuel must be nonzero.
        int healthW = totalW * ((carSpeeds[0] << 8) / maxFuel) >> 8;

        int maxSegs = 8;

        // totalW must be at least 8, or segH becomes 0 and the division below fails.
        int segH = totalW / maxSegs;

        // A partly filled segment counts as whole. Example: segH 19 and healthW 40 give 2 + 1 = 3
        // segments.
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
        // Frames with no key leave progress untouched.
        if(key == 0)
            return;

        if(keySequence[introStep] == key) {
            introStep += 1;
            if(introStep == keySequence.length) {
                changeScreen((byte) 12);
            }
        } else {
            // The wrong key is not checked against the first entry, so it never starts a new match
            // itself.
            introStep = 0;
        }
    }

    private static final void drawMenu2() {
        if(!needsRedraw) {
            return;
        }
        // Panel width is the longest label, cellSize padding on both sides, a 5 px gap, and the
        // width of value text 947.
        int listWidth = maxTextWidth(optionLabelIds);
        int optionWidth = listWidth + (cellSize << 1) + 5;
        optionWidth += measureTextAt(947);

        int rowPadding = 2;
        int listHeight = optionLabelIds.length * cellSize + optionLabelIds.length * rowPadding;
        listHeight += cellSize << 1;

        int panelWidth = optionWidth;
        int panelHeight = listHeight;
        // Centres the panel on the 176x205 screen.
        int panelX = (176 - panelWidth) >> 1;
        int panelY = (205 - panelHeight) >> 1;

        drawRoundedBox(panelX, panelY, panelWidth, panelHeight);
        setTextColor((byte) 0);

        int xPadding = cellSize;
        int yPadding = cellSize;
        int currX = panelX + xPadding;
        int currY = panelY + yPadding;

        int xText2 = currX + listWidth + 5;
        int val = 0;

        for(int i = 0; i < optionLabelIds.length; i++) {
            switch(i) {
                case 0:
                // Rows 0 and 1 have no value column.
                default:
                    val = -1;
                    break;

                case 2:
                    val = skipFirstPiece ? 943 : 947;
                    break;

                case 3:
                    val = soundEnabled ? 943 : 947;
                    break;

                case 4:
                    val = isGameOver ? 943 : 947;
                    break;

                case 5:
                    val = showGrid ? 943 : 947;
                    break;

                case 6:
                    val = fullscreen ? 943 : 947;
                    break;

                case 7:
                    val = showTimer ? 943 : 947;
            }

            if(i != menuIndex) {
                drawTextAt(currX, currY + (cellSize + rowPadding) * i, optionLabelIds[i]);
                if(val != -1)
                    drawTextAt(xText2, currY + (cellSize + rowPadding) * i, val);
            }

        }
        // The selected row is skipped in the loop and drawn here in colour 2.
        setTextColor((byte) 2);

        drawTextAt(currX, currY + (cellSize + rowPadding) * menuIndex, optionLabelIds[menuIndex]);

        val = 0;
        switch(menuIndex) {
            case 0:
            default:

                val = -1;
            break;
            case 2:
                val = skipFirstPiece ? 943 : 947;
            break;
            case 3:
                val = soundEnabled ? 943 : 947;
            break;
            case 4:
                val = isGameOver ? 943 : 947;
            break;
            case 5:
                val = showGrid ? 943 : 947;
            break;
            case 6:
                val = fullscreen ? 943 : 947;
            break;
            case 7: 
                val = showTimer ? 943 : 947;
            break;
        }
        if (val != -1)
            drawTextAt(xText2, currY + (cellSize + rowPadding) * menuIndex, val);
        needsRedraw = false;
    }

    private static final void initGame(boolean hasShare) {
        loadPack2((byte) 1);
        loadPack2((byte) 2);
        // Only the two packs are loaded in this case. Editor state and buffers are not set up.
        if(hasShare) {
            setState((byte) 0, (byte) -1);
            return;
        }
        clearSlotFlags();
        setOffset(0, 20);
        // The top 20 rows are left for the title strip that drawMenu3 paints.
        setViewSize(176, 205 - 20);
        resetCamera();

        backBuffer = new byte[1024];

        menuSelectionAlt = 0;
        loadSlot(currentLevel2);

        setState((byte) 0, (byte) -1);
        submenuState = 0;
        menuMinIndex = 0;
        menuMaxIndex = 12;
        menuMaxVisible = 9;
        kind = 0;
        difficulty = 0;
        highlighted = false;
        altMode = false;
        isCursorFree = true;
        setTint(new int[]{52, 202, 108});
        setLocked(isCursorFree);
        // The cursor starts at the centre cell of the map.
        cursorX2 = mapWidth >> 1;
        cursorY2 = mapHeight >> 1;
        setWorldPos(cursorX2, cursorY2, 0);
        isoToScreen(outX + 6, outY + 6);
        viewX = baseX;
        viewY = baseY;
        setDrawPos(viewX, viewY);
        requestClear();

        // Ten bytes, matching the name field of a save slot.
        nameBuffer = new byte[10];
    }

    private static final void releaseResources() {
        unloadPack(1);
        unloadPack(2);
        releaseBackBuffer();
        setOffset(0, 0);
        // No case matches 4, so renderState falls to its default and handleGameKeys to the editor
        // keys.
        endingType = 4;
        backBuffer = null;
        System.gc();
    }

    private static final void handleGameKeys() {
        // States 1-3 take all input. Editor keys run only in the other states.
        if(endingType == 1) {
            handleListInput(mainMenuIds);
            handleMenuAction();

            return;
        } else if(endingType == 2) {
            updateMenuInput();

            return;
        } else if(endingType == 3) {
            handleInput3();

            return;
        }

        if(isKeyTriggered(16)) {
            if(submenuState == 2)
                return;
            if(kind == 12 || kind == 20)
                updateCell(cursorX2, cursorY2, true);
            else
                applyMove();
        } else if(isKeyTriggered(262144)) {
            setState((byte) 1, (byte) -1);
        } else if(isKeyTriggered(32768)) {
            // Switching lists also switches the index range: 0..12 for editor kinds, or the
            // palette indices. difficulty restarts at 0.
            if(submenuState == 0) {
                submenuState = 2;
                menuMinIndex = 0;
                menuMaxIndex = (byte) (colorPalette2.length - 1);
            } else {
                submenuState = 0;
                menuMinIndex = 0;
                menuMaxIndex = 12;
            }
            difficulty = 0;
        } else if(isKeyTriggered(65536)) {
            isCursorFree = !isCursorFree;
            setLocked(isCursorFree);
            requestClear();
        } else if(isKeyTriggered(160)) {
            changeSelection();
        } else if(isKeyTriggered(10240)) {
            if(submenuState == 2)
                return;
            cycleTarget();
        } else
            moveCursor();

        if(highlighted) {
            // This uses the same animStep counter as updateUnits.
            animStep--;
            if(animStep < 0) {
                highlighted = false;
            }
        }
    }

    private static final void renderState() {
        switch(endingType) {
            case 1:
                if(needsRedraw)
                    drawMenu3();
                paintListBox(mainMenuIds);
            break;

            case 2:
                drawLevelList();
            break;

            case 3:
                drawMenu3();
                drawInput3();
            break;

            default:
                drawMenu3();
            break;
        }
    }

    private static final void drawMenu3() {
        int offset = 21;

        setDrawPos(viewX, viewY);
        drawScene(screenGraphics);
        drawSelector();

        setPackFrame((byte) 2, (byte) 0);

        drawParams[0] = 3;
        drawParams[1] = 0;
        drawParams[2] = 0;
        drawSprite(viewX + offsetX, viewY + offsetY + 20, drawParams);

        int st;
        byte currentMenuState = submenuState == 2 ? menuSelectionAlt : kind;

        // titles of the alternate submenu follow the 13 editor titles
        if(submenuState == 2) {
            currentMenuState = (byte) (currentMenuState + 13);
        }

        setTextColor((byte) 0);

        st = measureTextAt(menuTitleIds[currentMenuState]);

        drawTextAt(((176 - st) >> 1), 21, menuTitleIds[currentMenuState]);

        screenGraphics.setColor(0x808080);

        // The strip covers rows 0-19 only, so the title at row 21 stays visible.
        screenGraphics.fillRect(0, 0, 176, 20);

        if(!menuActive)
            return;

        int vx = getPackDimX(8, 0);
        int[] arrowDims = new int[2];
        arrowDims[0] = getPackDimX(12, 0);
        arrowDims[1] = getPackDimY(12, 0);
        int vy = getPackDimY(10, 0);
        int selHeight = getPackDimY(5, 0);

        // If the title cannot fit between the two side labels, the top-row items move down one
        // cellSize.
        if(st > 176 - vx * 2 - measureTextAt(956) * 2 - 8 - 8) {
            offset += cellSize;
        }

        int help2Offset = 2;

        // uis, dras, gongs and saochis are parallel, one entry per sprite.
        int[] uis = {8, 8, 12, 12, 5, 10};

        int[] dras = {0, 8192, 8192, 0, 0, 0};
        int[] gongs = {4, 172, 4 + getPackDimX(12, 0), 172 - getPackDimX(12, 0), 172 - getPackDimX(5, 0), 88};
        int[] saochis = {offset, offset, 205 - selHeight - arrowDims[1] - help2Offset, 205 - selHeight - arrowDims[1] - help2Offset, 205 - selHeight - 1, 205 - selHeight - vy - help2Offset};

        int[] yiL1UIIcon = {952, 956, 1037, 1039, 1041};
        int[] yiL1UIIcon2 = {6 + vx, 170 - vx - measureTextAt(956), 6 + arrowDims[0], 170 - arrowDims[0] - measureTextAt(1039), 88 - measureTextAt(1041)};
        int[] yiL1UIIcon2Pos = {offset, offset, 205 - selHeight - arrowDims[1] - help2Offset, 205 - selHeight - arrowDims[1] - help2Offset, 205 - selHeight - vy - help2Offset};

        for(int i = 0; i < yiL1UIIcon.length; i++) {
            // In the palette submenu, entries 2 and 3 are hidden both here and in the sprite loop.
            if(submenuState != 2 || (i != 2 && i != 3)) {
                setTextColor((byte) 0);
                drawTextAt(yiL1UIIcon2[i], yiL1UIIcon2Pos[i], yiL1UIIcon[i]);
            }
        }

        for(int yd = 0; yd < uis.length; yd++) {
            if(submenuState != 2 || (yd < 2 || yd > 3)) {
                drawParams[0] = uis[yd];
                drawParams[2] = dras[yd];
                drawSprite(gongs[yd], saochis[yd], drawParams);
            }
        }
    }

    private static final void setState(byte state, byte action) {
        // The cleanup for state 2 runs against the old state, which is why endingType is assigned
        // only at the end.
        switch(endingType) {
            case 1:
            default:
            break;

            case 2:
                backgroundImage = null;
                System.gc();
                resetCamera();
                requestClear();
            break;
        }

        switch(state) {
            case 0:
                menuActive = true;
            break;

            case 1:
                menuActive = false;
                menuIndex = 0;
                needsRedraw = true;
            break;

            case 2:
                releaseBackBuffer();
                setScreenImage(5);
                menuIndex = 2;
                needsRedraw = true;
            break;

            case 3:
                menuActive = false;
                loadMode = action;
                if(action == 8) {
                    // each save slot is 19 bytes, the name starts at byte 9
                    int levelOffset = currentLevel2 * 19;
                    // A zero first byte means an empty slot. The name then starts as ten blanks
                    // (32) with the cursor at 0.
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
                            if(nameBuffer[i] == 32 && end == -1) {
                                // The cursor goes to the last character before the first blank.
                                // Example: "ABC" followed by blanks gives 2. A leading blank keeps
                                // end at -1, so a later blank can still set it. With no blank at
                                // all, end becomes 9.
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

        endingType = state;
    }

    private static final void moveCursor() {
        int newViewX = viewX;
        int newViewY = viewY;

        // scrolling speeds up while a direction is held
        if(isKeyHeld(15)) {
            holdFrames++;
        } else {
            holdFrames = 0;
        }

        // The step equals the number of frames held, capped at 10, so the first frame moves 1 px.
        int speed = holdFrames >= 10 ? 10 : holdFrames;

        // Only one direction is applied per frame. The first held key in this order wins.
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

        if(highlighted) {
            highlighted = false;
        }

        screenToIso(newViewX, newViewY);

        // The move is accepted only if the new screen point maps to a cell inside the map.
        // Otherwise the view stays where it was.
        if(curX >= 0 && curX < mapWidth
           && curY >= 0 && curY < mapHeight) {
            cursorX2 = curX;
            cursorY2 = curY;
            viewX = newViewX;
            viewY = newViewY;
            clampCursor();
        }
    }

    private static final void changeSelection() {
        byte newState = submenuState == 2 ? menuSelectionAlt : kind;

        if(isKeyTriggered(32)) {
            newState--;
            if(newState < menuMinIndex) {
                newState = menuMaxIndex;
            }
        } else if(isKeyTriggered(128)) {
            newState++;
            if(newState > menuMaxIndex) {
                newState = menuMinIndex;
            }
        }

        if(submenuState == 2) {
            menuSelectionAlt = newState;

            setColorIndex((short)menuSelectionAlt);

            requestClear();
            altMode = true;
        } else {
            kind = newState;
            // Subtracting 2 keeps the low bit of difficulty, which clampCursor uses to pick the
            // axis. Example: 3 becomes 1.
            if(kind != 0 && kind != 3 && kind != 4 && kind != 5 && kind != 6 && difficulty > 1) {
                difficulty -= 2;
            }

            screenToIso(viewX, viewY);
            cursorX2 = curX;
            cursorY2 = curY;

            if(submenuState == 0) {
                clampCursor();
            } else {
                difficulty = 0;
            }

            if(kind == 12 || kind == 20) {
                highlighted = false;
            }
        }
    }

    private static final void cycleTarget() {
        highlighted = false;

        if(kind == 11 || kind == 12)
            return;

        int max = 0;

        // In the palette submenu max stays 0, so difficulty stays 0.
        if(submenuState == 0) {
            max = 1;

            if(kind == 0 || kind == 3 || kind == 5 || kind == 6 || kind == 4 || kind == 9)
                max = 3;
        }

        if(isKeyTriggered(2048)) {
            difficulty--;
            if(difficulty < 0) {
                difficulty = (byte) max;
            }
        } else if(isKeyTriggered(8192)) {
            difficulty++;
            if(difficulty > max) {
                difficulty = 0;
            }
        }

        if(submenuState == 0) {
            clampCursor();
        }
    }

    private static final void clampCursor() {
        int minX = 0;
        int minY = 0;
        int maxX = mapWidth - 1;
        int maxY = mapHeight - 1;

        // Kind 0 keeps a one-cell border at the low edges. It also leaves 2 extra cells on the
        // axis chosen by difficulty. Example: mapWidth 16 with difficulty 0 gives x in 1..13.
        if(kind == 0) {
            minX = 1;
            minY = 1;

            if(difficulty != 0 && difficulty != 2)
                maxY -= 2;
            else
                maxX -= 2;
        } else if(kind >= 5 && kind <= 6) {
            minX = 1;
            minY = 1;
        } else if(kind >= 1 && kind <= 2) {
            // Even difficulty raises the x minimum to 1, and odd raises the y minimum.
            if((difficulty & 1) == 0) {
                minX = 1;
            } else {
                minY = 1;
            }
        } else
            return;

        if(cursorX2 < minX) {
            cursorX2 = minX;
        }

        if(cursorY2 < minY) {
            cursorY2 = minY;
        }

        // Only kind 0 has an upper clamp.
        if(kind == 0) {
            if(cursorX2 > maxX) {
                cursorX2 = maxX;
            }

            if(cursorY2 > maxY) {
                cursorY2 = maxY;
            }
        }
    }
}
