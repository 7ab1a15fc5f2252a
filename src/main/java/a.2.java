import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * All map, tile and object state is static and shared; objects live in 30 parallel slots indexed
 * the same way in every obj* array.
 */
public class a extends GameCanvas implements Runnable {
    public static byte cellSize;
    public static final String[] splashImages = {"logolq", "portada", "logocom", "portada", "tec", "fondo"};
    public static long lastTickTime = 0L;
    private static Random random;
    public static Graphics screenGraphics;
    private static boolean paused = false;
    private static byte subState = 0;
    public static Font font = null;
    private static Vector pendingItems = new Vector<>(1, 1);
    private static int lastKey;
    public static int tick;
    // Sprite transform codes (rotation / horizontal and vertical flips)
    public static final int[] transforms = {0, 90, 24576, 24666, 8192, 16474, 16384, 8282};
    public static Animation[] animations;
    private static final String[] soundFiles;
    private static final String[] soundTypes;
    private static final int[] soundLoops;
    private static long lastUpdateTime;
    private static long elapsedTime;
    public static boolean[] soundLoaded;
    private static Player[] players;
    public static byte[] saveData;
    /**
     * Added to map pixel coordinates to give view coordinates; paintMap recomputes it from the
     * camera on every call.
     */
    public static int viewOffsetX;
    public static int viewOffsetY;
    private static int cameraX;
    private static int cameraY;
    private static boolean clampCamera;
    private static int headroom;
    public static int mapWidth;
    public static int mapDepth;
    public static int mapHeight;
    public static int rowStride;
    /**
     * Each cell holds a tile index minus 128, and stored values of 125 and up are never drawn. The
     * index is row * rowStride + col * mapHeight + level.
     */
    public static byte[] tiles;
    public static int boundsRight;
    public static int boundsLeft;
    public static int boundsBottom;
    public static int boundsTop;
    public static int contentTop;
    private static int visibleLayer;
    private static byte[] floorTiles;
    private static byte[] floorLevels;
    private static byte[] floorFrames;
    public static byte[] tileFlags;
    public static byte[] tileOffsetX;
    public static byte[] tileOffsetY;
    public static byte[] tileBoundX;
    public static byte[] tileBoundY;
    public static short[] tileSprites;
    public static byte[] tilePacks;
    public static short[] objIds;
    public static byte[] objKinds;
    public static byte[] objStates;
    public static byte[] objDirections;
    public static byte[] objFlags;
    public static short[] objPosX;
    public static short[] objPosY;
    public static short[] objPosZ;
    public static byte[] objFrames;
    public static byte[] objTimers;
    public static byte[] objSpeeds;
    public static byte[] objTargets;
    public static byte[] objCounters;
    public static byte[] objValues;
    private static byte[] objTiles;
    private static short[] objStartX;
    private static short[] objStartY;
    private static short[] objStartZ;
    // Column strips to redraw after a horizontal scroll of the wrapping buffer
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
    // Row strips to redraw after a vertical scroll of the wrapping buffer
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
    // Origin of the wrapping map buffer
    private static int bufferScrollX;
    private static int bufferScrollY;
    /**
     * Offsets at the last scroll; the next scroll moves the buffer by the difference.
     */
    private static int lastViewOffsetX;
    private static int lastViewOffsetY;
    private static boolean bufferInvalid;
    private static Image mapBuffer;
    private static Graphics mapBufferGraphics;
    /**
     * Number of used queued* entries. The arrays hold 30.
     */
    private static int queuedCount;
    private static byte[] queuedX;
    private static byte[] queuedY;
    private static byte[] queuedLevel;
    private static byte[] queuedTile;
    private static byte[] queuedFrame;
    private static boolean fullRedraw;
    public static int cellX;
    public static int cellY;
    public static int cellZ;
    public static int screenX;
    public static int screenY;
    public static int[] spriteBounds;
    private static int[] fillColor;
    private static int viewPosX;
    private static int viewPosY;
    private static int viewWidth;
    private static int viewHeight;
    private static short[] lookupTable;
    public static int[] spriteParams;
    public static final String[] resourceFiles;

    /**
     * Big-endian; returns 0 when the four bytes don't fit, so 0 can also mean out of range.
     * Example: 00 00 01 02 reads as 258.
     */
    public static final int readInt(byte[] data, int offset) {
        if (offset >= 0 && offset + 3 < data.length) {
            return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
        }
        return 0;
    }

    /**
     * Big-endian counterpart of readInt; an offset whose four bytes don't fit writes nothing.
     */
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
            // Finds the class by the name "a", so renaming the class breaks every resource load.
            // Any failure gives null.
            return Class.forName("a").getResourceAsStream("/" + resourceFiles[index]);
        } catch (Exception e) {
            return null;
        }
    }

    public static final byte[] loadResourceBytes(int index) {
        return loadBytes("/" + resourceFiles[index]);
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

    /**
     * Inclusive range. The shift clears the sign bit so the remainder is never negative. Example:
     * randomRange(3, 5) reduces modulo 3 and yields 3, 4 or 5. Needs max >= min; max == min - 1
     * divides by zero.
     */
    public static final int randomRange(int min, int max) {
        return (random.nextInt() >>> 1) % (max + 1 - min) + min;
    }

    public static void initWorld() {
        lookupTable = new short[256];
        objIds = new short[30];
        objKinds = new byte[30];
        objStates = new byte[30];
        objDirections = new byte[30];
        objFlags = new byte[30];
        objPosX = new short[30];
        objPosY = new short[30];
        objPosZ = new short[30];
        objFrames = new byte[30];
        objTimers = new byte[30];
        objSpeeds = new byte[30];
        objTargets = new byte[30];
        objCounters = new byte[30];
        objValues = new byte[30];
        objTiles = new byte[30];
        objStartX = new short[30];
        objStartY = new short[30];
        objStartZ = new short[30];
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
        // Matching last offsets make the first scroll delta zero.
        lastViewOffsetX = viewOffsetX;
        lastViewOffsetY = viewOffsetY;
        clearObjectFlags();
    }

    public static void clearObjectFlags() {
        for (int i = 0; i < 30; i++) {
            objFlags[i] = 0;
        }
    }

    public static void setViewPosition(int x, int y) {
        viewPosX = x;
        viewPosY = y;
    }

    public static void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public static void resetView() {
        viewOffsetX = 0;
        viewOffsetY = 0;
        cameraX = 0;
        cameraY = 0;
        lastViewOffsetX = viewOffsetX;
        lastViewOffsetY = viewOffsetY;
        // The buffer is made only once at the current view size, so setViewSize affects it only
        // after releaseBuffer.
        if (mapBuffer == null) {
            mapBuffer = Image.createImage(viewWidth, viewHeight);
            mapBufferGraphics = mapBuffer.getGraphics();
            mapBufferGraphics.setColor(0, 0, 0);
        }
    }

    public static void releaseBuffer() {
        mapBuffer = null;
        mapBufferGraphics = null;
    }

    public static void setHeadroom(int value) {
        headroom = value;
    }

    public static void setVisibleLayer(int value) {
        visibleLayer = value;
    }

    public static void paintMap(Graphics graphics) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int width = viewWidth;
        int height = viewHeight;
        // Must run first: it sets the view offset and records the strips that the code below
        // draws.
        updateCamera(width, height);
        if (fullRedraw) {
            resetBuffer();
        }
        pushGraphics(mapBufferGraphics);
        // Object tiles are swapped into the map while drawing and swapped back afterwards
        swapObjectTiles();
        int scrollX = bufferScrollX;
        int scrollY = bufferScrollY;
        if (colPending) {
            // Buffer row scrollY holds view row 0, so a full-height strip splits there. Example:
            // height 100, scrollY 30: buffer rows 30-99 get view rows 0-69 and rows 0-29 get view
            // rows 70-99.
            if (bufferScrollY == 0) {
                renderMapArea(mapBufferGraphics, colBufX, colBufY, colViewX, 0, colWidth, colHeight);
            } else {
                renderMapArea(mapBufferGraphics, colBufX, scrollY, colViewX, 0, colWidth, height - scrollY);
                renderMapArea(mapBufferGraphics, colBufX, 0, colViewX, height - scrollY, colWidth, scrollY);
            }
        }
        if (colWrapPending) {
            if (bufferScrollY == 0) {
                renderMapArea(mapBufferGraphics, colWrapBufX, colWrapBufY, colWrapViewX, 0, colWrapWidth, colWrapHeight);
            } else {
                renderMapArea(mapBufferGraphics, colWrapBufX, scrollY, colWrapViewX, 0, colWrapWidth, height - scrollY);
                renderMapArea(mapBufferGraphics, colWrapBufX, 0, colWrapViewX, height - scrollY, colWrapWidth, scrollY);
            }
        }
        if (rowPending) {
            // Same split along x for full-width row strips.
            if (bufferScrollX == 0) {
                renderMapArea(mapBufferGraphics, rowBufX, rowBufY, 0, rowViewY, rowWidth, rowHeight);
            } else {
                renderMapArea(mapBufferGraphics, scrollX, rowBufY, 0, rowViewY, width - scrollX, rowHeight);
                renderMapArea(mapBufferGraphics, 0, rowBufY, width - scrollX, rowViewY, scrollX, rowHeight);
            }
        }
        if (rowWrapPending) {
            if (bufferScrollX == 0) {
                renderMapArea(mapBufferGraphics, rowWrapBufX, rowWrapBufY, 0, rowWrapViewY, rowWrapWidth, rowWrapHeight);
            } else {
                renderMapArea(mapBufferGraphics, scrollX, rowWrapBufY, 0, rowWrapViewY, width - scrollX, rowWrapHeight);
                renderMapArea(mapBufferGraphics, 0, rowWrapBufY, width - scrollX, rowWrapViewY, scrollX, rowWrapHeight);
            }
        }
        // A full redraw already covers every queued tile, so the queue is dropped.
        if (fullRedraw) {
            fullRedraw = false;
            queuedCount = 0;
        } else {
            repaintQueued(width, height);
        }
        popGraphics();
        graphics.translate(viewPosX, viewPosY);
        graphics.setClip(0, 0, width, height);
        // Draw the wrapping buffer in up to four pieces
        if (bufferScrollX == 0) {
            if (bufferScrollY == 0) {
                graphics.drawImage(mapBuffer, 0, 0, 20);
            } else {
                graphics.drawImage(mapBuffer, 0, -scrollY, 20);
                graphics.drawImage(mapBuffer, 0, height - scrollY, 20);
            }
        } else if (bufferScrollY == 0) {
            graphics.drawImage(mapBuffer, -scrollX, 0, 20);
            graphics.drawImage(mapBuffer, width - scrollX, 0, 20);
        } else {
            // With both axes scrolled, each of the later three copies is clipped to its own
            // quadrant of the view.
            graphics.drawImage(mapBuffer, -scrollX, -scrollY, 20);
            graphics.setClip(width - scrollX, 0, scrollX, height - scrollY);
            graphics.drawImage(mapBuffer, width - scrollX, -scrollY, 20);
            graphics.setClip(0, height - scrollY, width - scrollX, scrollY);
            graphics.drawImage(mapBuffer, -scrollX, height - scrollY, 20);
            graphics.setClip(width - scrollX, height - scrollY, scrollX, scrollY);
            graphics.drawImage(mapBuffer, width - scrollX, height - scrollY, 20);
        }
        graphics.setClip(0, 0, width, height);
        prepareSprites();
        drawSprites(graphics, width, height);
        // The second exchange restores the map cells. It must pair with the first and come after
        // the sprites are drawn.
        swapObjectTiles();
        graphics.translate(-viewPosX, -viewPosY);
        // Puts back the caller's translation and clip.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Redraws one map-pixel rectangle into the buffer. It clips to the view, shifts by the buffer
     * origin and splits at the buffer's right or bottom edge into up to four pieces. The clipped
     * position and the origin are both below the area size, so one subtraction always wraps.
     */
    private static void repaintRect(int x, int y, int width, int height, int areaWidth, int areaHeight) {
        int left = x + viewOffsetX;
        int top = y + viewOffsetY;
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
            // Example: area width 100, bufferScrollX 30, view x 60, width 20: bufX 90 crosses 100,
            // so 10 columns go at buffer x 90 and 10 at buffer x 0, view x 70.
            if (bufX + width > areaWidth && bufX < areaWidth) {
                if (bufY + height <= areaHeight || bufY >= areaHeight) {
                    int wrappedY = bufY;
                    int srcY = bufY - bufferScrollY;
                    if (bufY >= areaHeight) {
                        wrappedY = bufY - areaHeight;
                    }
                    renderMapArea(mapBufferGraphics, bufX, wrappedY, bufX - bufferScrollX, srcY, areaWidth - bufX, height);
                    renderMapArea(mapBufferGraphics, 0, wrappedY, areaWidth - bufferScrollX, srcY, bufX + width - areaWidth, height);
                    return;
                }
                // Both edges crossed: one piece per quadrant.
                renderMapArea(mapBufferGraphics, bufX, bufY, bufX - bufferScrollX, bufY - bufferScrollY, areaWidth - bufX, areaHeight - bufY);
                renderMapArea(mapBufferGraphics, 0, bufY, areaWidth - bufferScrollX, bufY - bufferScrollY, bufX + width - areaWidth, areaHeight - bufY);
                renderMapArea(mapBufferGraphics, bufX, 0, bufX - bufferScrollX, areaHeight - bufferScrollY, areaWidth - bufX, bufY + height - areaHeight);
                renderMapArea(mapBufferGraphics, 0, 0, areaWidth - bufferScrollX, areaHeight - bufferScrollY, bufX + width - areaWidth, bufY + height - areaHeight);
            } else {
                int wrappedX = bufX;
                int srcX = bufX - bufferScrollX;
                if (bufX >= areaWidth) {
                    wrappedX = bufX - areaWidth;
                }
                if (bufY + height <= areaHeight) {
                    renderMapArea(mapBufferGraphics, wrappedX, bufY, srcX, bufY - bufferScrollY, width, height);
                } else {
                    if (bufY < areaHeight) {
                        renderMapArea(mapBufferGraphics, wrappedX, bufY, srcX, bufY - bufferScrollY, width, areaHeight - bufY);
                        renderMapArea(mapBufferGraphics, wrappedX, 0, srcX, areaHeight - bufferScrollY, width, bufY + height - areaHeight);
                        return;
                    }
                    renderMapArea(mapBufferGraphics, wrappedX, bufY - areaHeight, srcX, bufY - bufferScrollY, width, height);
                }
            }
        }
    }

    /**
     * Repaints the buffer under each queued tile's measured sprite box, then empties the queue.
     */
    private static void repaintQueued(int areaWidth, int areaHeight) {
        for (int i = 0; i < queuedCount; i++) {
            int tile;
            // Stored as tile - 128. A negative tileSprites entry means the tile has no sprite.
            if ((tile = queuedTile[i]) < 125) {
                tile += 128;
                if (tileSprites[tile] >= 0) {
                    gridToScreen(queuedX[i], queuedY[i]);
                    int x = screenX + tileOffsetX[tile];
                    // Each level lifts the tile by 12 pixels.
                    int y = screenY + 12 + tileOffsetY[tile] - queuedLevel[i] * 12;
                    spriteParams[0] = tileSprites[tile];
                    spriteParams[1] = queuedFrame[i];
                    byte flags = tileFlags[tile];
                    int transform = 0;
                    // Flag 0x40 mirrors (as isTileFlipped reports) and shifts 2 pixels right. Flag
                    // 0x80 adds transform 0x4000 and shifts 1 down.
                    if ((flags & 0x40) > 0) {
                        transform = 8192;
                        x += 2;
                    }
                    if ((flags & 0x80) > 0) {
                        transform |= 0x4000;
                        y++;
                    }
                    spriteParams[2] = transform;
                    spriteParams[3] = -1;
                    setPackFrame(tilePacks[tile], (byte) 0);
                    measureSprite(spriteParams, spriteBounds);
                    int width = spriteBounds[0];
                    int height = spriteBounds[1];
                    int left = x - spriteBounds[2];
                    int top = y - spriteBounds[3];
                    // Coarse reject; repaintRect does the exact clipping.
                    if (left + viewOffsetX <= areaWidth && top + viewOffsetY <= areaHeight
                            && left + viewOffsetX + width >= 0 && top + viewOffsetY + height >= 0) {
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
        // Keeps bufferScrollX and bufferScrollY in [0, size). A move as large as the buffer falls
        // through to a whole redraw.
        if (distX < width && distY < height) {
            if (dx > 0) {
                // Positive dx brings new columns in at the right of the view. Example: width 100,
                // scrollX 80, dx 30: buffer columns 80-99 go to view 70-89, columns 0-9 go to view
                // 90-99, and the new origin is 10.
                if (scrollX + dx >= width) {
                    colBufX = scrollX;
                    colBufY = 0;
                    colWidth = width - scrollX;
                    colHeight = height;
                    colViewX = width - dx;
                    colPending = true;
                    // A sum exactly equal to the width wraps the origin to 0 with no second strip.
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
                // Negative dx brings new columns in at the left. Example: width 100, scrollX 10,
                // dx -30: buffer 80-99 goes to view 0-19, buffer 0-9 goes to view 20-29, and the
                // new origin is 80.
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
            // Rows repeat the column logic along y over the full width. These branches return, so
            // the column strips must be set before them.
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

    /**
     * Queues the whole buffer as one strip for the next paintMap and resets its origin. Queued
     * tiles are dropped because the full redraw covers them.
     */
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
        lastViewOffsetX = viewOffsetX;
        lastViewOffsetY = viewOffsetY;
        queuedCount = 0;
    }

    public static void requestFullRedraw() {
        fullRedraw = true;
    }

    /**
     * Precondition: x and y lie inside the map, because the index y * mapWidth + x is used
     * unchecked. The tile is stored minus 128, like map cells.
     */
    public static void setFloorCell(int tile, int frame, int x, int y, int level) {
        int index = y * mapWidth + x;
        floorTiles[index] = (byte) (tile - 128);
        floorLevels[index] = (byte) level;
        floorFrames[index] = (byte) frame;
    }

    /**
     * At most 30 tiles may be queued between paintMap calls. x, y and level are cut to bytes.
     */
    public static void queueTile(int tile, int frame, int x, int y, int level) {
        queuedX[queuedCount] = (byte) x;
        queuedY[queuedCount] = (byte) y;
        queuedLevel[queuedCount] = (byte) level;
        queuedTile[queuedCount] = (byte) (tile - 128);
        queuedFrame[queuedCount] = (byte) frame;
        queuedCount++;
    }

    private static void swapObjectTiles() {
        for (int i = 0; i < 30; i++) {
            // Flags are signed bytes, so <= 0 together with bit 0x10 means bit 0x80 is set too.
            // Each match exchanges the object's tile with its map cell, so a second call undoes
            // the first while the objects' cells stay the same.
            if ((objFlags[i] & 0x10) != 0 && objFlags[i] <= 0) {
                locateObject(i);
                if (isInsideMap(cellX, cellY, cellZ)) {
                    int index = cellIndex(cellX, cellY, cellZ);
                    byte saved = objTiles[i];
                    objTiles[i] = tiles[index];
                    tiles[index] = saved;
                }
            }
        }
    }

    private static void updateCamera(int width, int height) {
        viewOffsetX = -cameraX + (width >> 1);
        viewOffsetY = -cameraY + (height >> 1);
        if (clampCamera) {
            // Map narrower than the view: it is centred. The shift binds looser than minus, giving
            // (width - span) >> 1. Example: width 240, bounds -100..60 gives offset 140, which
            // places the map at view x 40..200.
            if (width >= boundsRight - boundsLeft) {
                viewOffsetX = (width - (boundsRight - boundsLeft) >> 1) - boundsLeft;
            } else {
                int gap;
                // Otherwise the right edge is pulled to the view's right edge, then the left edge
                // to 0.
                if ((gap = width - (viewOffsetX + boundsRight)) > 0) {
                    viewOffsetX += gap;
                }
                int overshoot;
                if ((overshoot = viewOffsetX + boundsLeft) > 0) {
                    viewOffsetX -= overshoot;
                }
            }
            if (height >= boundsBottom - boundsTop) {
                viewOffsetY = (height - (boundsBottom - boundsTop) >> 1) - boundsTop;
            } else {
                int gap;
                if ((gap = height - (viewOffsetY + boundsBottom)) > 0) {
                    viewOffsetY += gap;
                }
                int overshoot;
                if ((overshoot = viewOffsetY + boundsTop) > 0) {
                    viewOffsetY -= overshoot;
                }
            }
        }
        if (!bufferInvalid) {
            // The buffer origin moves opposite to the view offset.
            scrollBuffer(-(viewOffsetX - lastViewOffsetX), -(viewOffsetY - lastViewOffsetY));
            lastViewOffsetX = viewOffsetX;
            lastViewOffsetY = viewOffsetY;
            return;
        }
        resetBuffer();
        bufferInvalid = false;
    }

    public static int getTileHeight(int tile) {
        // Low 3 bits: height in levels, 0 to 7.
        return tileFlags[tile] & 7;
    }

    public static boolean isTileFlipped(int tile) {
        if ((tileFlags[tile] & 0x40) > 0) {
            return true;
        }
        return false;
    }

    public static boolean isObjectActive(int index) {
        if ((objFlags[index] & 1) > 0) {
            return true;
        }
        return false;
    }

    public static boolean isObjectVisible(int index) {
        // Bit 4 set hides the object, so a clear bit means visible.
        if ((objFlags[index] & 4) == 0) {
            return true;
        }
        return false;
    }

    public static void setObjectVisible(int index, boolean visible) {
        if (visible) {
            objFlags[index] &= ~4;
            return;
        }
        objFlags[index] |= 4;
    }

    public static void setFillColor(int red, int green, int blue) {
        fillColor[0] = red;
        fillColor[1] = green;
        fillColor[2] = blue;
    }

    public static void setObjectState(int index, int state) {
        objStates[index] = (byte) state;
    }

    public static DataInputStream openDataStream() {
        return new DataInputStream(openResource(0));
    }

    /**
     * Resource 0 starts with a short (loadLevel uses it as this block's length) and a signed count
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
            tileBoundX = new byte[count];
            tileBoundY = new byte[count];
            tileSprites = new short[count];
            tilePacks = new byte[count];
            for (int i = 0; i < count; i++) {
                tileFlags[i] = stream.readByte();
                tileOffsetX[i] = stream.readByte();
                tileOffsetY[i] = stream.readByte();
                if ((tileFlags[i] & 0x20) > 0) {
                    tileBoundX[i] = stream.readByte();
                    tileBoundY[i] = stream.readByte();
                } else {
                    tileBoundX[i] = -116;
                    tileBoundY[i] = -116;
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

    /**
     * Bounds from map size alone: 48 pixels per two columns, 24 per two diagonal rows. Example:
     * width 10, depth 8, untrimmed: right 288, left -240, bottom 216. Trimming pulls both sides in
     * by 24.
     */
    public static void estimateBounds(boolean trimmed) {
        int inset = 0;
        if (trimmed) {
            inset = 24;
        }
        boundsRight = ((mapWidth >> 1) + 1) * 48 - inset;
        boundsLeft = -(((mapDepth >> 1) + 1) * 48 - inset);
        boundsBottom = ((mapWidth + mapDepth - 1 >> 1) + 1) * 24;
        contentTop = -12 * mapHeight;
        boundsTop = contentTop - headroom;
    }

    /**
     * Scans every drawn cell for its screen extent. An empty map leaves the sentinels in place, so
     * right < left and bottom < top.
     */
    public static void computeBounds(boolean tight) {
        int minX = 32767;
        int maxX = -32767;
        int minY = 32767;
        int maxY = -32767;
        for (int row = 0; row < mapDepth; row++) {
            int rowStart = row * rowStride;
            for (int col = 0; col < mapWidth; col++) {
                int cellStart = rowStart + col * mapHeight;
                for (int level = 0; level < mapHeight; level++) {
                    int tile;
                    if ((tile = tiles[cellStart + level]) < 125) {
                        tile += 128;
                        if (tileSprites[tile] >= 0) {
                            gridToScreen(col, row);
                            if (screenX < minX) {
                                minX = screenX;
                            }
                            if (screenX > maxX) {
                                maxX = screenX;
                            }
                            // Bottom of the cell. The top subtracts the sprite offset and 12
                            // pixels per level up to the tile's top.
                            screenY += 24;
                            int top;
                            if ((top = screenY - tileOffsetY[tile] - (level + getTileHeight(tile)) * 12) < minY) {
                                minY = top;
                            }
                            if (screenY > maxY) {
                                maxY = screenY;
                            }
                        }
                    }
                }
            }
        }
        // Loose bounds add 24 pixels per side.
        if (!tight) {
            maxX += 24;
            minX -= 24;
        }
        boundsRight = maxX;
        boundsLeft = minX;
        boundsBottom = maxY;
        contentTop = minY;
        // Headroom extends the scroll range above the highest tile.
        boundsTop = minY - headroom;
    }

    public static boolean loadLevel(int levelIndex) {
        try {
            DataInputStream stream = openDataStream();
            // Level data follows the tile block, whose length is the leading short. Any failure
            // returns false.
            stream.skip(stream.readShort());
            boolean loaded = readLevel(levelIndex, stream);
            stream.close();
            return loaded;
        } catch (Exception e) {
            return false;
        }
    }
}
