import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameView extends GameCanvas implements Runnable {
    public static byte mode;
    public static final String[] imageNames = {"logolq", "portada", "logocom", "portada", "tec", "fondo"};
    public static long startTime = 0L;
    private static long lastFrameTime = 0L;
    public static boolean soundOn;
    public static boolean[] options;
    private static Player[] players;
    public static RecordStore recordStore;
    // save slots, 19 bytes each: level (negative when the track is invalid), record id, four cleared bytes
    public static byte[] slotData;
    public static int scrollX;
    public static int scrollY;
    private static int pendingFrames;
    private static boolean needsRepaint;
    public static int selectedItem;
    public static int frameCount;
    // map cells, stored as tile id - 128; 127 (255) marks an empty cell
    public static byte[] tiles;
    public static int keyState;
    public static int moveCount;
    public static byte[] tileFlags;
    public static byte[] overlayOffsetX;
    public static byte[] overlayOffsetY;
    public static byte[] tileHeights;
    public static short[] tileSprites;
    public static short[] spriteTable;
    public static byte[] tileKinds;
    public static short[] tileCodes;
    private static int panX;
    private static int panY;
    private static Graphics bufferGraphics;
    public static int cellX;
    public static int cellY;
    public static int cellZ;
    public static int originX;
    public static int originY;
    public static int[] palette;
    public static int[] drawParams;
    public static final String[] texts;
    private static Graphics screenGraphics;
    private static byte highlightTimer;
    public static byte menuChoice;
    private static byte currentSlot;
    /**
     * facingX and facingY give the cell step for each rotation when placing a two-cell piece.
     */
    public static final byte[] facingX;
    public static final byte[] facingY;
    private static int lastPlainTile;
    private static int firstSpecialTile;
    private static int lastSpecialTile;
    private static int cursorX;
    private static int cursorY;
    private static byte pieceType;
    private static byte pieceRotation;
    private static byte levelNumber;
    /**
     * True while the map holds a start piece; placePiece refuses a second one.
     */
    private static boolean startPlaced;
    private static boolean justPlaced;
    /**
     * Marks unsaved map changes; saving and loading clear it.
     */
    private static boolean modified;
    private static byte[] recordBuffer;

    /**
     * Draws the piece about to be placed at the cursor and a diamond frame around its footprint,
     * in screen pixels. One cell step is 24 px across and 12 px down, mirroring the cell layout in
     * placePiece.
     */
    private static final void drawCursor() {
        int[] tileIds = new int[8];
        int[] xs = new int[8];
        int[] ys = new int[8];
        int[] frameX = new int[4];
        int[] frameY = new int[4];
        int count = 1;
        scrollToCell(cursorX, cursorY);
        xs[0] = originX + scrollX;
        ys[0] = originY + scrollY + 12 + 20;
        for (int i = 0; i < xs.length; i++) {
            xs[i] = xs[0];
            ys[i] = ys[0];
        }
        // The frame corners are the bottom, left, top and right of the cell diamond. An origin of
        // (100,50) gives (100,62), (76,50), (100,38) and (124,50).
        frameX[0] = xs[0];
        frameY[0] = ys[0] + 12;
        frameX[1] = xs[0] - 24;
        frameY[1] = ys[0];
        frameX[2] = xs[0];
        frameY[2] = ys[0] - 12;
        frameX[3] = xs[0] + 24;
        frameY[3] = ys[0];
        // Types 12 and 20 draw no piece, only a red frame. The frame is lifted 19 px when layer 2
        // at the cursor holds a category 16 tile.
        if (pieceType != 12 && pieceType != 20) {
            byte category = categoryOfPiece(pieceType);
            tileIds[0] = tileFor(category, pieceRotation);
            switch (pieceType) {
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
                        // Both first cells of the start piece share the anchor tile. The rest are
                        // tileFor(19, rotation) plus 0, 1, 2, 2, 3 and 4, matching placePiece.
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
                    // The second cell uses the rotation two steps on.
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
                // 253 means the tile has no overlay.
                if ((overlay = overlayTile(tileIds[i])) != 253) {
                    drawTile(xs[i] + overlayOffsetX[overlay], ys[i] + overlayOffsetY[overlay], overlay);
                }
            }
        } else if (categoryOf(tileAt(cursorX, cursorY, 2)) == 16) {
            frameY[0] -= 19;
            frameY[1] -= 19;
            frameY[2] -= 19;
            frameY[3] -= 19;
        }
        // The frame is white by default and blue (255) after a placement. Types 12 and 20 are
        // always red.
        int color = 16777215;
        if (justPlaced) {
            color = 255;
        }
        if (pieceType == 12 || pieceType == 20) {
            color = 16711680;
        }
        screenGraphics.setColor(color);
        screenGraphics.drawLine(frameX[0], frameY[0], frameX[1], frameY[1]);
        screenGraphics.drawLine(frameX[1], frameY[1], frameX[2], frameY[2]);
        screenGraphics.drawLine(frameX[2], frameY[2], frameX[3], frameY[3]);
        screenGraphics.drawLine(frameX[3], frameY[3], frameX[0], frameY[0]);
    }

    /**
     * drawParams is a shared buffer that is overwritten on every call.
     */
    private static final void drawTile(int x, int y, int tile) {
        byte flags = tileFlags[tile];
        int transform = 0;
        // 0x40 and 0x80 mark tiles drawn mirrored
        if ((flags & 0x40) > 0) {
            transform = 8192;
            x += 2;
        }
        if ((flags & 0x80) > 0) {
            transform |= 0x4000;
            y++;
        }
        drawParams[0] = tileSprites[tile];
        drawParams[1] = 0;
        drawParams[2] = transform;
        setRenderMode((byte) 1, (byte) 0);
        drawSprite(x, y, drawParams);
    }

    private static final void placePiece() {
        int[] xs = new int[8];
        int[] ys = new int[8];
        int[] tileIds = new int[8];
        int count = 1;
        for (int i = 0; i < xs.length; i++) {
            xs[i] = cursorX;
            ys[i] = cursorY;
        }
        byte category = categoryOfPiece(pieceType);
        tileIds[0] = tileFor(category, pieceRotation);
        switch (pieceType) {
            case 0:
                {
                    count = 8;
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
                xs[1] += facingX[pieceRotation];
                ys[1] += facingY[pieceRotation];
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
        int overStart = 0;
        if (pieceType == 0) {
            // only one start piece may stand on the map
            for (int i = 0; i <= (pieceType == 0 ? 0 : 1); i++) {
                int tile;
                if ((tile = tileAt(xs[i], ys[i], 0)) < 253 && categoryOf(tile) == 0) {
                    overStart = 1;
                    break;
                }
            }
            if (overStart == 0 && startPlaced) {
                showNotice((byte) 3, (byte) 0);
                return;
            }
            if (!startPlaced) {
                startPlaced = true;
            }
        }
        // Category 16 pieces go on layer 2 and clear only a category 15 or 17 piece beneath them.
        // Every other piece first clears layer 2 at the anchor (for 15 and 17), then every layer-0
        // piece overlapping its cells, so no cell keeps part of an older piece.
        if (category == 16) {
            byte below;
            if ((below = categoryOf(tileAt(xs[0], ys[0], 0))) == 15 || below == 17) {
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
            tiles[index] = (byte) (tileIds[i] - 128);
            putTile(tileIds[i], 0, xs[i], ys[i], category == 16 ? 2 : 0);
            int overlay;
            if ((overlay = overlayTile(tileIds[i])) != 253) {
                // Placing records the overlay id; removePiece passes 255 to clear it.
                setOverlay(overlay, 0, xs[i], ys[i], 0);
                putTile(overlay, 0, xs[i], ys[i], 0);
            }
        }
        if (pieceType == 0) {
            startPlaced = true;
        }
        justPlaced = true;
        // justPlaced turns the cursor frame blue.
        highlightTimer = 15;
        modified = true;
    }

    private static final void removePiece(int x, int y, boolean upperLayer) {
        // With upperLayer set, a tile on layer 2 is removed on its own and layer 0 is untouched.
        // Only an empty layer-2 cell falls through to layer 0.
        if (upperLayer) {
            int index = cellIndex(x, y, 2);
            int tile;
            if ((tile = tiles[index] + 128) < 253) {
                tiles[index] = 127;
                putTile(tile, 0, x, y, 2);
                return;
            }
        }
        int[] xs = new int[8];
        int[] ys = new int[8];
        xs[0] = x;
        ys[0] = y;
        byte count;
        // An empty anchor cell removes nothing and leaves modified as it was.
        if ((count = collectPieceCells(xs, ys)) == 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            int index = cellIndex(xs[i], ys[i], 0);
            int tile;
            putTile(tile = tiles[index] + 128, 0, xs[i], ys[i], 0);
            if (tile < 253) {
                int overlay;
                if ((overlay = overlayTile(tile)) != 253) {
                    setOverlay(255, 0, xs[i], ys[i], 0);
                    putTile(overlay, 0, xs[i], ys[i], 0);
                }
                tiles[index] = 127;
                // Removing any cell of the start piece clears startPlaced, so a new start can be
                // placed.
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
        // Values of 253 and above mean an empty cell, so there is nothing to collect.
        if ((tile = tiles[index] + 128) >= 253) {
            return 0;
        }
        byte category = categoryOf(tile);
        byte direction = directionOf(tile);
        byte shape = shapeOf(category);
        for (int i = 1; i < xs.length; i++) {
            xs[i] = xs[0];
            ys[i] = ys[0];
        }
        switch (shape) {
            // The start piece is found by scanning the whole map for its tile ids, not from xs[0].
            // At most 8 cells are taken, highest index first. Only one start piece can be placed,
            // so these are its cells.
            case 0:
                {
                    int found = 0;
                    for (int i = tiles.length - 1; i >= 0; i--) {
                        int cellTile;
                        if ((cellTile = tiles[i] + 128) == 0 || cellTile == 37 || cellTile == 19 || cellTile == 50
                                || cellTile >= 79 && cellTile <= 88) {
                            cellCoords(i);
                            xs[found] = cellX;
                            ys[found] = cellY;
                            if (++found > 7) {
                                break;
                            }
                        }
                    }
                    return (byte) found;
                }
            case 1:
            case 2:
                // The second cell of a two-cell piece is one step along the hit tile's direction,
                // matching the steps in traceTrack; direction 2 puts it at x+1.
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
                    // The offset of the hit tile from tileFor(category, direction) tells which
                    // corner of the 2x2 block was hit. For example, offset 1 at (5,5) yields
                    // (6,5), (5,5), (6,4), (5,4), which is the layout placePiece builds from
                    // anchor (6,5).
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

    private static final boolean loadSlot(byte slot) {
        int offset = slot * 19;
        // An empty slot (level byte 0) starts a fresh level-0 map and counts as loaded.
        if (slotData[offset] == 0) {
            levelNumber = 0;
            selectLevel((short) levelNumber);
            resetMap(2, 2, 4);
            clearMap();
            startPlaced = false;
            slotData[offset + 5] = 0;
            slotData[offset + 5 + 1] = 0;
            slotData[offset + 5 + 2] = 0;
            slotData[offset + 5 + 3] = 0;
            modified = false;
            return true;
        }
        int recordId = readInt(slotData, offset + 1);
        int length = readRecord(recordId, recordBuffer);
        loadMap(0, recordBuffer, 0);
        rebuildMap();
        // The sign only records validity, so abs gives level + 1; -3 and 3 both load level 2.
        levelNumber = (byte) (Math.abs(slotData[offset]) - 1);
        selectLevel((short) levelNumber);
        // Returns false when the record read back no bytes.
        if (length > 0) {
            startPlaced = findStart() != null;
            modified = false;
            System.gc();
            return true;
        }
        return false;
    }

    /**
     * Returns validateTrack's result (-1 for a valid track), or -2 when the record write fails. In
     * that case the slot data and modified are unchanged.
     */
    private static final byte saveSlot() {
        recordBuffer[0] = 0;
        recordBuffer[1] = 0;
        int mapLength = writeMap(0, recordBuffer, 0);
        int offset = currentSlot * 19;
        int idOffset = offset + 1;
        int recordId = readInt(slotData, idOffset);
        int newRecordId;
        if ((newRecordId = writeRecord(recordId, recordBuffer, mapLength + 2)) != -1) {
            byte result;
            // A track that fails validation is still saved, with its level byte stored negated.
            if ((result = validateTrack()) == -1) {
                slotData[offset] = (byte) (levelNumber + 1);
            } else {
                slotData[offset] = (byte) -(levelNumber + 1);
            }
            // The id returned by writeRecord is stored back into the slot.
            writeInt(newRecordId, slotData, idOffset);
            slotData[offset + 5] = 0;
            slotData[offset + 5 + 1] = 0;
            slotData[offset + 5 + 2] = 0;
            slotData[offset + 5 + 3] = 0;
            modified = false;
            return result;
        }
        return -2;
    }

    private static final boolean deleteSlot(byte slot) {
        int offset = slot * 19;
        // An empty slot counts as deleted.
        if (slotData[offset] == 0) {
            return true;
        }
        int recordId = readInt(slotData, offset + 1);
        try {
            recordStore.deleteRecord(recordId);
        } catch (Exception e) {
            return false;
        }
        slotData[offset] = 0;
        // -1 marks a slot with no record.
        writeInt(-1, slotData, offset + 1);
        slotData[offset + 5] = 0;
        slotData[offset + 5 + 1] = 0;
        slotData[offset + 5 + 2] = 0;
        slotData[offset + 5 + 3] = 0;
        clearSlot(offset);
        return true;
    }

    // returns -1 for a valid closed track, otherwise an error code
    private static final byte validateTrack() {
        int length;
        // The failures -5 (no start piece) and -6 (broken link) come back as codes 5 and 6.
        if ((length = traceTrack(true)) < -1) {
            return (byte) -length;
        }
        int pieces = 0;
        for (int i = 0; i < tiles.length; i++) {
            int tile;
            // Counts placed piece cells, with tile 18 counting as two. After the 4 is subtracted,
            // a count that differs from the traced length gives 7, for example when the loop never
            // visits some placed piece.
            if ((tile = tiles[i] + 128) <= lastPlainTile || tile >= firstSpecialTile && tile <= lastSpecialTile) {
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
        if ((start = findStart()) == null) {
            System.gc();
            return -5;
        }
        cellCoords(start[0]);
        int startX = cellX;
        int startY = cellY;
        int startZ = cellZ;
        int x = startX;
        int y = startY;
        int z = startZ;
        int tile = tileAt(x, y, z);
        byte prevCategory = 0;
        byte direction = directionOf(tile);
        int done = 0;
        int length = 0;
        while (done == 0) {
            // Curves pair directions 0 with 1 and 2 with 3: an even direction goes up by one and
            // an odd one goes down by one. A reversing tile then adds 2 modulo 4, so 3 becomes 1.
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
            // Directions: 0 steps x-1, 1 steps y-1, 2 steps x+1, 3 steps y+1.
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
            // Reaching the start cell ends the loop only after this pass. The link into the start
            // is therefore still checked and counted.
            if (startX == x && startY == y && startZ == z) {
                done = 1;
            }
            int prevTile = tile;
            // If this layer is empty at x, y, the other layer at the same x, y is tried. Empty on
            // both layers means the track is broken (-6).
            if ((tile = tileAt(x, y, z)) >= 253) {
                z += z < 2 ? 2 : -2;
                if ((tile = tileAt(x, y, z)) >= 253) {
                    return -6;
                }
            }
            byte category = categoryOf(tile);
            // After a category 14 or 9 cell, the next cell must be 14, 9, or a category 3 tile
            // whose exit fits the heading.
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
                // Two category 3 cells in a row must pair tile 40 with 3 and tile 22 with 53, in
                // either order.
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
                // Any other predecessor may not lead straight into 14 or 9. A category 3 tile
                // entered from it must pass fitsRamp.
                if (category == 14 || category == 9) {
                    return -6;
                }
                if (category == 3 && !fitsRamp(direction, tile)) {
                    return -6;
                }
            }
            // Category 16 can be entered only from 16, from 15 heading 0 or 1, or from 17 heading
            // 2 or 3. It can be left only into 16, into 15 heading 2 or 3, or into 17 heading 0 or
            // 1.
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
            // Entering a category 15 or 17 cell moves the walk to the other layer, so z 0 becomes
            // 2 and 2 becomes 0. prevCategory already equals category at this point, so both tests
            // read the current cell.
            if (category == 15 || prevCategory == 17) {
                z += z < 2 ? 2 : -2;
            }
            length++;
            // With countDouble set, each of these eight tile ids adds two to the length instead of
            // one.
            if (countDouble && (tile == 6 || tile == 44 || tile == 27 || tile == 55 || tile == 10 || tile == 48
                    || tile == 31 || tile == 59)) {
                length++;
            }
        }
        return length;
    }

    /**
     * Direction 0 needs tile 3, 1 needs 22, 2 needs 40 and 3 needs 53. Any other direction value
     * passes.
     */
    private static boolean fitsRamp(int direction, int tile) {
        if (direction == 0 && tile != 3 || direction == 2 && tile != 40 || direction == 1 && tile != 22
                || direction == 3 && tile != 53) {
            return false;
        }
        return true;
    }
}
