import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class a extends GameCanvas implements Runnable {

	/**
	 * Ends a child list in a sprite spec and marks a child hidden in a subframe.
	 */
	public static final int INVISIBLE_CELL = -1;

	public static byte lineHeight;

    public static final int barColors[] = { 0xffffff, 0xff0000, 0xff0000 };
    public static final String menuLabels[] = { "cocheF1", "pack", "editor", "f" };
    public static final byte barStyles[] = { 7, 0, 0, 2 };

    public static final String imageNames[] = { "logolq", "portada", "logocom", "portada", "tec", "fondo" };
	
	public static GameController controller;
			
	private static Thread gameThread;

	public static boolean running = false;
	private static long frameStartTime = 0, startTime = 0;
	
	private static Random random;

	public static Graphics screenGraphics;
	private static Graphics offscreenGraphics;

	private static byte phase = 0;

	public static byte[] levelData;

	/**
	 * Each bit marks an optional array present in the pack data stream.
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
	public static final int PACKINFO_MANIPULATION = 0x8000;

	public static Font font = null;

	private static Vector logLines = new Vector(1, 1);

	public static final int bitOrder[] = new int[] { 0, 5, 3, 6, 2, 7, 1, 4 };
	private static int transformState[];

	private static Image backBuffer2;

	public static PackInfo animations[];

	public static byte currentPackIndex;

	public static final int FLIP_H = 8192;
	public static final int FLIP_V = 16384;
	public static final int FLIP_HV = 24576;

    public static final String levelNames[];

    private static StringBuffer logBuffer;

	private static final String helpTexts[];

	private static final String captions[];

	private static final int[] soundDurations;

	public static boolean dirty;

	private static int currentSound;
	private static long frameTime;
	private static long lastTickTime;
	private static byte soundState[];

    public static boolean levelFlags[];

	public static boolean soundInterruptible[];

	private static Player players[];

	public static RecordStore saveStore;

    public static byte saveData[];

    public static int measure;

    public static int mapWidth;

    public static int rowStride;

    public static int boundRight;

    public static int boundLeft;

    public static int boundBottom;

    private static byte bufferY[];

    private static byte bufferZ[];

    private static byte bufferA[];

    public static byte levelData3[];

    public static byte slotIndices[];

    private static boolean needsRedraw;

    public static int bottomMargin;

    public static final int packImageIds[];

    public static final void loadPack2(byte index) {

		PackInfo pack = animations[index];

		logMessage("[loadPack( " + index + " )] -> Cargando pack: " + menuLabels[index]);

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
            // Slot 0 holds the plain image, and slots 1..barStyles[index] hold recoloured
            // variants. With barStyles {7, 0, 0, 2}, pack 0 gets 8 slots and pack 1 gets only 1.
            pack.images = new Image[barStyles[index] + 1];
            pack.imageCount = 0;
        }

        pack.images[0] = createPackImage(index, 0);
        pack.imageCount++;

        if (pack.loaded) {
            return;
        }

        try {
            InputStream resourceStream = openResource(packImageIds[index] + 1);
            DataInputStream id = new DataInputStream(resourceStream);

            // The header and the optional arrays must be read in exactly this order, since the
            // stream has no markers. A cleared flag means that array is absent from the stream,
            // and its field is left as it was.
            short maxFrames = id.readShort();		    // CANITDAD DE FRAMES
            short maxSubframes = id.readShort();		// CANTIDAD DE SUBFRAMES
            short maxBlocks = id.readShort();		    // HD
            pack.flags = id.readShort();       				// FLAGS
            short maxMan = 0;

            if (( pack.flags & PACKINFO_MANIPULATION ) > 0 ) {
                // The count is doubled, so a stored 5 makes the MD block read 10 shorts.
                maxMan = (short) (id.readShort() << 1); // MANIPULACIONES
            }

            logMessage("Array ORIG_X: ");
            if (( pack.flags & PACKINFO_ORIG_X) > 0 ) {
                pack.origX = readShortArray(maxFrames, id);      	// ORIG_X
            }
            logMessage("Array ORIG_Y: ");
            if (( pack.flags & PACKINFO_ORIG_Y) > 0 ) {
                pack.origY = readShortArray(maxFrames, id);      	// ORIG_Y
            }

            logMessage("Array DIM_X: ");
            if (( pack.flags & PACKINFO_DIM_X) > 0 ) {
                pack.dimX = readShortArray(maxFrames, id);      	// DIM_X
            }
            logMessage("Array DIM_Y: ");
            if (( pack.flags & PACKINFO_DIM_Y) > 0 ) {
                pack.dimY = readShortArray(maxFrames, id);      	// DIM_Y
            }

            logMessage("Array CENTER_X: ");

            if (( pack.flags & PACKINFO_CENTER_X) > 0 ) {
                pack.centerX = readShortArray(maxFrames, id);      	// CENTER_X
            }
            logMessage("Array CENTER_Y: ");

            if (( pack.flags & PACKINFO_CENTER_Y) > 0 ) {
                pack.centerY = readShortArray(maxFrames, id);      	// CENTER_Y
            }

            logMessage("Array MANIPULATION: ");

            if (( pack.flags & PACKINFO_MANIPULATION ) > 0 ) {
                // Transformation data is read and discarded only to keep the stream position
                // aligned for the arrays that follow.
                readShortArray( maxFrames, id );     // TRANSFORMACIONES
            }

            logMessage("Array SSD_POINTER: ");

            if (( pack.flags & PACKINFO_SSD_POINTER) > 0 ) {
                pack.ssdPointer = readShortArray(maxSubframes, id);     // SSD POINTER
            }
            logMessage("Array PACKiNFO_FRAMES: ");

            // punteros a los frames
            if (( pack.flags & PACKINFO_FRAMES) > 0 ) {
                pack.frames = readShortArray(maxSubframes, id);  	// FRAMES
            }

            logMessage("Array PACKiNFO_HD_CHILDREN: ");

            if (( pack.flags & PACKINFO_HD_CHILDREN) > 0 ) {
                pack.hdChildren = readShortArray(maxSubframes, id);  	// HD_CHILDREN
            }

            logMessage("Array PACKINFO_HDPOINTER: ");

            if (( pack.flags & PACKINFO_HD_POINTER) > 0 ) {
                pack.hdPointer = readShortArray(maxSubframes, id);   	// HD_POINTER
            }

            logMessage("Array HD: ");

            if (maxBlocks > 0) {
                pack.hd = readShortArray(maxBlocks, id);     	// HD
            }

			logMessage("Array MD: ");

            if (maxMan > 0) {
                readShortArray(maxMan, id);  // MD
            }

            id.close();

        } catch (Exception ex) {

            // On any read error loaded stays false, so the next call loads the pack again.
            return;

        }

        pack.loaded = true;

    }

    public static final void unloadPack(int index) {
        // Extraer datos de la estructura
        PackInfo pack;
        if (!(pack = animations[index]).loaded) {
            return;
        }

        for (int i = 0; i < pack.images.length; i++) {
            pack.images[i] = null;
        }

        pack.imageCount = 0;
        pack.images = null;

        // Clears the selection so draw calls do not use the arrays released below.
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

    public static final void setPackFrame(byte pi, byte pf) {
        // Extraer datos de la estructura
        PackInfo info;
        if (!(info = animations[pi]).loaded) {
            currentPackIndex = -1;
            return;
        }

        /*
         * Cargar imagen si es necesario
         */
        if (info.images[pf] == null) {
            loadPackImage(pf, pi);
            if (info.images[pf] == null) {
                // Any missing or undecodable variant is drawn with the base image, so the slot is
                // never left null after this call.
                info.images[pf] = info.images[0];
            }
        }

        // ESTABLECER PACK ACTIVO
        currentPackIndex = pi;
        info.selectedFrame = pf;

    }


    private static final Image createPackImage(int index, int frame) {
        Image img = null;
        if (frame == 0) {
            img = loadResourceImage(packImageIds[index]);
            System.gc();
            return img;
        }

        // Frame n > 0 uses palette n - 1. Byte 0 of the .pal file holds the palette count, the
        // value at byte 1 is the patch length and the value at byte 5 is the patch position in the
        // image bytes. The source position for each palette starts at byte 9 in 4-byte steps, so
        // frame 2 reads it at byte 13.
        frame --;

        byte[] img_bytes = loadResourceBytes(packImageIds[index]);
        byte[] vals = loadResource("/" + menuLabels[index] + ".pal");

        if (frame >= vals[0]) {
            // Returns null when the pack has fewer palettes than the requested frame; setPackFrame
            // then falls back to slot 0.
            return null;
        }

        int len = readInt(vals, 1);
        int offset = readInt(vals, 5);
        int source = readInt(vals, 9 + 4 * (frame));
        // The palette bytes overwrite the image bytes before decoding, which yields a recoloured
        // image with the same shape.
        for (int j = 0; j < len; j++) {
            img_bytes[offset + j] = vals[source + j];
        }

        // Recolor bitmap
        try {
            img = Image.createImage(img_bytes, 0, img_bytes.length);
        } catch (Exception e) {
        }

        System.gc();
        return img;
    }


    /**
     * Cargar, si aún no está cargada, la imagen de un frame del pack
     *
     * @param frameIndex Índice del frame a cargar
     * @param index Índice del pack
     */
    public static final void loadPackImage(int frameIndex, int index) {
        PackInfo p = animations[index];
        if (p == null) {
            return;
        }
        if (p.images[frameIndex] == null) {
            p.images[frameIndex] = createPackImage(index, frameIndex);
            p.imageCount++;
        }
        return;
    }

    public static final void loadImageFromPath(int frameIndex, int index) {
        try {
            // Offset by one because slot 0 holds the base image.
            animations[index].images[frameIndex + 1] = Image.createImage(levelNames[frameIndex]);
            animations[index].imageCount++;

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
     * @param size Array que especifica el sprite.
     *
     */
    public static final void drawSprite(int posX, int posY, int size[]) {
        if (screenGraphics == null) {
            return;
        }

        // Extraer datos de la struct
        PackInfo sf = animations[currentPackIndex];

        short subframes = 1;
        if (sf.frames != null) {
            // Without a frames array each frame has a single subframe, so only subframe 0 is
            // drawable.
            subframes = sf.frames[size[0]];
        }

        if (size[1] >= subframes) {
            return;
        }

        int idx = sf.ssdPointer[size[0]] + size[1];

        transformState[0] = posX;
        transformState[1] = posY;

        int transform = 0;
        if (size.length >= 3) {
            transform = size[2];
        }

        drawPart(idx, transform);

        // Ahora pint objetos hd:
        if (size.length <= 3) {
            return;
        }

        short maxHD = 0;
        if (sf.hdChildren != null) {
            maxHD = sf.hdChildren[ size[0] ] ;
        }

        if (maxHD < 1 || size[3] == -1) {
            return;
        }

        int p = 3;
        // Children drawn are capped both by the triples supplied and by the frame's child count.
        int max = (size.length - 3) / 3;
        if (max > maxHD) {
            max = maxHD ;
        }

        max = 3 + (max * 3);
        short hdNode = sf.hdPointer[ size[0] ];
        // These values are taken after the parent part is processed, so child offsets are relative
        // to the parent's top-left corner and size.
        int sx = transformState[0] - transformState[6];
        int sy = transformState[1] - transformState[7];
        int w = transformState[4];
        int h = transformState[5];


        for (p = 3; p < max; p += 3) {
            if (size[p] == INVISIBLE_CELL) {
                break;
            }
            if (size[p] >= maxHD) {
                continue;
            }
            int idx2 = sf.ssdPointer[ sf.hd[ hdNode + size[p]] ] + size[p + 1] ;
            // hd holds, from hdNode, n child part indices (n = hdChildren[frame]), then for each
            // subframe n (x, y) offset pairs. For n = 3, subframe 1 and child 2 this gives hdNode
            // + 3 + 6 + 4 = hdNode + 13.
            int rec = hdNode + /* offsetCaracteristicaHDHijo*/ sf.hdChildren[size[0]] + (sf.hdChildren[size[0]] * size[1] * 2) + size[ p ] * 2;

            // A -1 offset hides this child in this subframe.
            if (sf.hd[rec] == INVISIBLE_CELL) {
                continue;
            }

            transformState[0] = sx ;
            transformState[1] = sy ;

            int rx = sf.hd[rec] ;
            int ry = sf.hd[rec + 1] ;
            if (transform != 0) {
                // Only the two flip bits matter here; FLIP_HV is FLIP_H | FLIP_V (8192 + 16384). A
                // flip mirrors the child offset inside the parent, so with w = 40 an offset of 10
                // becomes 30.
                int fl = (transform & 0x6000) ;
                if (fl == FLIP_H) {
                    rx = w - sf.hd[rec];
                } else if (fl == FLIP_V) {
                    ry = h - sf.hd[rec + 1];
                } else if (fl == FLIP_HV) {
                    rx = w - sf.hd[rec];
                    ry = h - sf.hd[rec + 1];
                }
            }

            transformState[0] += rx;
            transformState[1] += ry;

            // Cargar y dibujar hijo HD en base a su índice SSD
            drawPart(idx2, size[p + 2]);
        }

    }

    /**
     * transformState layout: [0, 1] screen position, [2, 3] source origin, [4, 5] size, [6, 7]
     * center, [8] transform. Requires a current pack with all six part arrays loaded.
     */
    private static final void drawPart(int idx, int transform) {
        /* Cargamos los datos de la parte a dibujar en transformState
         * (origen, tamaño, centro y transformación) y se manda a dibujar.
         */
        PackInfo info = animations[currentPackIndex];
        transformState[2] = info.origX[idx];
        transformState[3] = info.origY[idx];
        transformState[4] = info.dimX[idx];
        transformState[5] = info.dimY[idx];
        transformState[6] = info.centerX[idx];
        transformState[7] = info.centerY[idx];
        transformState[8] = transform;
        loadSprite();
        int x = 0;

        if ((  transformState[8]   ) != 0) {
            x = getTileTransformIndex(  transformState[8]   ) ;
            applyTileTransform( x ) ;
            // The transform index is replaced by its entry in bitOrder, a permutation of 0..7.
            transformState[8] = bitOrder[x];
        }
        paintSprite();

    }

    /**
     * Fills minMax with {width, height, centerX, centerY} of the whole sprite, measured with its
     * anchor at (0, 0).
     */
    public static final void computeSpriteBounds(int[] k, int minMax[] ) {
        PackInfo sf = animations[currentPackIndex];


        short subframes = 1;
        if (sf.frames != null) {
            subframes = sf.frames[k[0]];
        }

        if (k[1] >= subframes) {
            return;
        }

        // establecer el primer objeto de la animación
        int idx = sf.ssdPointer[k[0]] + k[1];

		// Measuring starts at the origin, so only sizes and centers matter, not the screen
		// position.
		transformState[0] = transformState[1] = 0;
        // compute the frame rectangle
        transformState[4] = sf.dimX[ idx ] ;
        transformState[5] = sf.dimY[ idx ] ;

        transformState[6] = sf.centerX[idx];
        transformState[7] = sf.centerY[idx];
        transformState[8] = k.length >= 3 ? k[2] : 0;
        loadSprite();

        if (transformState[8] != 0 ) {
            int x = getTileTransformIndex( transformState[8] ) ;
            applyTileTransform( x ) ;
        }

        // this is the first part, so the starting rectangle are the first part bbox
        minMax[0] = transformState[4];
        minMax[1] = transformState[5];
        minMax[2] = transformState[6];
        minMax[3] = transformState[7];

        short maxHD = 0 ;
        if (sf.hdChildren != null) {
            maxHD = sf.hdChildren[ k[0] ] ;
        }

        if (k.length <= 3 || maxHD < 1) {
            return;
        }

        // the next parts will enlarge the preceding rectangle
        int hdNode = sf.hdPointer[k[0]] ;
        int sx = transformState[0] - transformState[6];
        int sy = transformState[1] - transformState[7];
        int w = transformState[4];
        int h = transformState[5];
        int transform = transformState[8];

        int tmpLeft = 0 ;
        int tmpTop = 0 ;
        int offsetHD = 0;
        int p = 3;
        int max = (k.length - 3) / 3;
        if (max > maxHD) {
            max = maxHD;
        }

        max = offsetHD + 3 + (max * 3);

        for (p = offsetHD + 3; p < max; p += 3) {
            if (k[p] == INVISIBLE_CELL) {
                return;
            }
            if (k[p] >= maxHD) {
                continue;
            }
            // run trough our child definitions
            idx = sf.ssdPointer[ sf.hd[ hdNode + k[p]] ] + k[p + 1] ;
            // Same hd layout as in drawSprite: n part indices, then n (x, y) pairs per subframe,
            // so rec points at this child's offset in this subframe.
            int rec = hdNode + /* offsetCaracteristicaHDHijo*/ sf.hdChildren[k[0]] + (sf.hdChildren[k[0]] * k[1] * 2) + k[p] * 2;

            if (sf.hd[rec] == INVISIBLE_CELL) {
                continue;
            }

            transformState[0] = sx;
            transformState[1] = sy;

            transformState[4] = sf.dimX[ idx ] ;
            transformState[5] = sf.dimY[ idx ] ;
            transformState[6] = sf.centerX[idx];
            transformState[7] = sf.centerY[idx];
            transformState[8] = k[p + 2];

            // compute offset
            int rx = sf.hd[rec] ;
            int ry = sf.hd[rec + 1] ;
            if (transform != 0) {
                int fl = (transform & 0x6000) ;
                if (fl == FLIP_H) {
                    rx = w - sf.hd[rec];
                } else if (fl == FLIP_V) {
                    ry = h - sf.hd[rec + 1];
                } else if (fl == FLIP_HV) {
                    rx = w - sf.hd[rec];
                    ry = h - sf.hd[rec + 1];
                }
            }

            transformState[0] += rx;
            transformState[1] += ry;

            if (transformState[8] != 0) {
                int x = getTileTransformIndex( transformState[8] ) ;
                applyTileTransform( x ) ;
            }

            int center0 = minMax[0];
            int center1 = minMax[1];

            // A part reaching past the left or top edge shifts the center and widens the box by
            // the overshoot. With width 20 and centerX 10 (left edge -10), a part starting at -14
            // gives width 24 and centerX 14.
            int partLeft = transformState[0] - transformState[6];
            int left = tmpLeft - minMax[2];
            int dy = left - partLeft;
            if (dy > 0) {
                tmpLeft = partLeft;
                minMax[0] += dy;
                minMax[2] += dy;
            }

            int partTop = transformState[1] - transformState[7];
            int top = tmpTop - minMax[3];
            dy = top - partTop;
            if (dy > 0) {
                tmpTop = partTop;
                minMax[1] += dy;
                minMax[3] += dy;
            }

            // check if we are rising the width limit
            dy = partLeft + transformState[4] - ( left + center0);
            if (dy > 0) {
                minMax[0] += dy ;
            }

            dy = partTop + transformState[5] - ( top + center1);
            if (dy > 0) {
                minMax[1] += dy ;
            }
        }


		backBuffer2 = null;
	}

    public static final int getPackDimX(int framePosition, int subframePosition ) {

		// Returns -1 with no pack selected and 0 when the pack has no size data.
		if ( currentPackIndex < 0 ) {
			return -1;
		}
        PackInfo p = animations[currentPackIndex];
        if ( p.dimX != null ) {
            return p.dimX[ p.ssdPointer[ framePosition ] + subframePosition ] ;
        }
        return 0;
    }

    public static final int getPackDimY(int framePosition, int subframePosition ) {
		if ( currentPackIndex < 0 ) {
			return -1;
		}
        PackInfo p = animations[currentPackIndex];
        if ( p.dimY != null ) {
            return p.dimY[ p.ssdPointer[ framePosition ] + subframePosition ];
        }
        return 0;
    }

	public static final void setTextFont() {
        font = Font.getFont(0, 0, Font.SIZE_SMALL);
		lineHeight = (byte) font.getHeight();
		// phase indexes barColors, so it must be 0..2.
		screenGraphics.setColor(barColors[phase]);
		screenGraphics.setFont( font );
	}

	public static final void setTextColor(byte s) {
		phase = s;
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
		logBuffer.setLength(0);
		// to == -1 reads up to the next '\r'. Each byte becomes one char in the range 0..255.
		for (int i = from; (i <= to || to == -1) && data[i] != '\r'; i++) {
			ch = data[i]; if (ch < 0) ch += 256;
			logBuffer.append((char)ch);
		}

		screenGraphics.drawString( logBuffer.toString(), xPos, yPos, Graphics.TOP | Graphics.LEFT);
	}


	/**
	 * Draw text
	 */
	public static final void drawTextAt(int x, int y, int s) {
		drawTextLine(levelData, x, y, s, -1);
	}


	public static final boolean textFits(int x, int y, int w, int h, int from, int to, int scroll) {
		int textHeight= wrapText(x, y, w, h, from, to, scroll, true);
		if (textHeight> h) return false; else return true;
	}

	/**
	 * Method to get "the" text height
	 */
	public static final int textHeight(int width, int from, int to, int scroll) {
		// The height of 1000 acts as unbounded. lineHeight is added to count the last line, which
		// wrapText does not add.
		return wrapText(0, 0, width, 1000, from, to, scroll, false) + lineHeight;
	}


	/**
	 * Greedy word wrap over levelData[from..to] with words 5 pixels apart. The first scroll lines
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
			while (levelData[i] != ' ' && i < to && levelData[i] != '\r') i++;
			wordWidth = measureLine(lastWord, i);
			// The final word gets one extra pixel.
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
				drawTextLine(levelData, lineWidth, offY, lastWord, i);

			// Consecutive '\r' bytes each start a new line, so blank lines are kept.
			if (levelData[i] == '\r') {
				while (i < to && levelData[i] == '\r')  {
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
		levelData= loadResourceBytes(resIndex);
	}

	public static final int measureLine(int from, int to) {
		logBuffer.setLength(0);
		for (int i = from; i < to; i++)
			logBuffer.append((char)(levelData[i] & 0xff));

		return font.stringWidth(logBuffer.toString());
	}

	public static final int measureTextAt(int at) {
		return measureBytes(levelData, at, levelData.length - 1);
	}

	public static final int measureBytes(byte[] text, int from, int to) {
		logBuffer.setLength(0);
		// to is clamped so a length-based end cannot read past the array.
		int ch; to = Math.min(to, text.length - 1);
		for (int i = from; i <= to && text[i] != '\r'; i++) { //stops when fin line text																						
			ch = text[i] & 0xff;
			logBuffer.append((char)ch);
		}

		return font.stringWidth(logBuffer.toString());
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
		// Every sound array is indexed by sound id and sized by helpTexts.length. helpTexts holds
		// resource paths and captions holds the matching content types.
		players = new Player[ helpTexts.length ];
	}

	/**
	 * Method that loads a sound on a player
	 */
	public static final boolean loadSound(int soundId) {
		if(soundId < 0) return false;
		try {

			InputStream in = Class.forName("a").getResourceAsStream(helpTexts[soundId]);

			players[soundId] = Manager.createPlayer(in, captions[soundId]);

			// Realized once at load time so that starting a sound later only needs a prefetch.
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
            // The loop count must be set before start. -1 loops forever, 1 plays once.
            players[which].setLoopCount( levelFlags[ which ] ? -1 : 1 );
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
			// Deallocating drops prefetched resources; startSound prefetches again next time.
			players[currentSound].deallocate();
		} catch (Exception e) {}
	}

	/**
	 * Method that initializes the sound
	 */
	private static final void initSoundState() {
        levelFlags = new boolean[ helpTexts.length ];
        soundInterruptible = new boolean[ helpTexts.length ];
        soundState = new byte[ helpTexts.length ];

        dirty = true;
		currentSound = -1;
		initSounds();
	}

	/**
	 * Method that counts the sound's time
	 */
	private static final void updateSoundTimer() {
        if ( !dirty || currentSound < 0 ) {
            return;
        }

		// Looping sounds never time out; only one-shot sounds are stopped by the timer.
		if( levelFlags[ currentSound ] ) return;

        if ( soundState[currentSound] == 1 ) {
            // Subtracts the elapsed milliseconds; the sound stops once its duration from
            // soundDurations runs out.
            frameTime  -= System.currentTimeMillis() - lastTickTime;
            if (frameTime <= 0) {
                stopCurrentSound();
                return;
            }

            lastTickTime = System.currentTimeMillis();
        }
	}

	/**
	 * Method that release all of the media
	 */
	private static final void releaseAllSounds() {
        for ( int i = 0; i < helpTexts.length; i++) {
            releaseSound(i);
        }

        players = null;
        soundState = null;
        levelFlags = null;
		soundInterruptible = null;

	}

	/**
	 * Method that starts sound
	 */
	public static final void playSound(int which) {
		if (!dirty || which < 0)
			return;

		if (currentSound == which) return; // already playing

		// if sound is playing
		if (currentSound != -1) {
			// A playing sound is replaced only when the new sound is marked interruptible;
			// otherwise the request is dropped.
			if (!soundInterruptible[which]) // should not be interrupted
				return;

			stopCurrentSound();
		}

		// currentSound changes only if the player actually started.
		if (!startSound(which)) return;
		currentSound = which;
		soundState[which] = 1;
		frameTime = soundDurations[which];
		lastTickTime = System.currentTimeMillis();
	}

	/**
	 * Method that stops the current sound
	 */
	public static final void stopCurrentSound() {
		 if ( currentSound < 0 ) {
            return;
        }

		stopSound();
        soundState[ currentSound ] = 0;
        currentSound = -1;
        frameTime   = -1 ;
        lastTickTime = 0;
	}
	// end sound stuff
	//-------------------------------------------------------------------------

	/**
	 * Method that opens the save on RMS
	 */
	private static final void openSaveStore() {
        // Save data is kept in record 1. On first run a one-byte record holding -1 is added so
        // that later setRecord(1, ...) calls find it.
        saveData = new byte[1];
        saveData[0] = -1;
		try {
            saveStore = RecordStore.openRecordStore("Scalextric", true);
            int numRec = saveStore.getNumRecords();
            if (numRec == 0 ) {
                saveStore.addRecord(saveData, 0, saveData.length);
            } else {
                readSave();
            }

		} catch (Exception ex) {
            // With saveStore null, every later save call fails inside its own try and is ignored.
            saveStore = null;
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
            saveStore.closeRecordStore();
		}
		catch (Exception ex) { }
        saveData = null;
	}

	//-------------------------------------------------------------------------

	public static final void readSave() {

		try {
			saveData = saveStore.getRecord(1);
		}
		catch (Exception e) {	return; }

    }

	public static final boolean writeSave() {
        try {
            saveStore.setRecord(1, saveData, 0, saveData.length);
        } catch (Exception e) { return false; }
		return true;

    }

	/**
	 * Read save from RMS
	 */
	public static int readRecord(int which, byte[] buf) {
        int ret = 0;
		try	{
            int len = saveStore.getRecordSize(which);
            if (buf == null) buf = new byte[len];
            // Returns the byte count read, or 0 on any failure.
            ret = saveStore.getRecord(which, buf, 0);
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
            // which == -1 adds a new record and returns its id. The result is -1 on failure.
            if ( which != -1 ) {
                saveStore.setRecord( which, buf, 0, len );
                ret = which;
            } else {
                ret = saveStore.addRecord(buf, 0, len);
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
	       InputStream in= Class.forName("a").getResourceAsStream(name);

			// Read stream into array
			ByteArrayOutputStream o= new ByteArrayOutputStream();
			// Returns null if the resource is missing or unreadable.
			int ch= in.read();
			while (ch>= 0) {
				o.write(ch); ch= in.read();
			}
			b= o.toByteArray();
		}
		catch (Exception ex) { }

		// Return data
		return b;
	}

   public static final short[] readShortArray(final int size, DataInputStream d) {
		short[] ret = null;
		try {
			// A read error leaves the remaining entries zero. A negative size returns null.
			ret = new short[size];
			for (int i = 0; i < size; i++) {
				ret[i] = d.readShort();
				System.out.print( ret[i] + ", ");
			}
			System.out.println("");
		} catch (Exception e) {};
		return ret;
	}
}
