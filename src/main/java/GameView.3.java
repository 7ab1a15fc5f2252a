import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * All game state is held in static fields.
 */
public class GameView extends GameCanvas implements Runnable {

    private static long startTime = 0L;

    public static byte cellSize;
    public static final int[] barColors = {16777215, 16711680, 16711680};
    public static final String[] imageNames = {"logolq", "portada", "logocom", "portada", "tec", "fondo"};

   private static Graphics offscreenGraphics;
   private static boolean graphicsSwapped = false;
   private static byte phase = 0;

     private static int cameraX2;
    private static int cameraY2;
    private static int cameraZ;

    private static Image backBuffer2;
    public static Entry[] entries;

    public static byte currentPackIndex;
    public static final String[] messages;
    private static final String[] helpTexts;
    private static final String[] captions;
    public static boolean dirty;

    private static int currentSound;
    private static long frameTime;
    public static boolean[] levelFlags;
    public static boolean[] soundInterruptible;
    private static Player[] players;

    public static RecordStore saveStore;
    public static byte[] saveData;

     private static int counter;
    private static int cellCount;
    public static final int[] bitOrder = new int[]{0, 5, 3, 6, 2, 7, 1, 4};

    private static int drawZ;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapDepth;
    public static int rowStride;
    /**
     * Cells in cellIndex order, each stored as value - 128.
     */
    public static byte[] tileMap;
    public static int boundRight;
    public static int boundTop;

    private static int cursor;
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
    public static byte[] unitStates;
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

    private static int clipSrcX;
    private static int clipW;

    private static int clipDstX;
    private static int cursorY;

    private static int cursorDir;

    private static int fadeTimer;

    private static int blinkTimer2;
    private static int pauseTimer;
    private static int bitCol;
    public static int curX;
    public static int curY;
    public static int curZ;

    public static int baseX;
    public static int baseY;

    private static boolean highlightEnabled;

    private static int[] fgColor;
    private static short[] colorHistogram;
    public static int[] drawParams;

    private static Graphics screenGraphics2;
    private static byte gameState;
    private static int introState;
    private static int menuIndex;
    private static byte transitionTimer;
    private static boolean needsRedraw;
    public static Image backgroundImage;
    private static byte animStep;
    public static final byte[] costs;
    public static final int[] carFuel;
    public static int[] focusRow;
    public static final int[] titleItems;
    public static int headerY;
    public static int bottomMargin2;
    public static int itemY;
    public static int topMargin;
    public static int bottomMargin;
    public static byte blockTile;
    public static int maxLevel;
    public static final int[] choices;
    private static byte currentLevel2;
    public static byte charWidth;
    public static byte itemSpacing;
    public static byte itemPadding;
    public static int footerY;
    private static boolean flashing;
    private static byte resultA;
    private static byte modeChoice;
    private static byte[] fontBuffer;
    private static int[] countStack;
    private static int[] carSpeeds;
    private static int maxUnits;
    private static int medFuel;
    private static int maxFuel;
    private static byte pieceCount;
    private static byte[] levelProgress;
    private static byte[] carOrder;
    private static byte endingType;
    private static byte nextState;
    private static byte lastScreen;
    public static int menuCursor;

    /**
     * Fills a run upward in z from (x, y, z), cut at the top of the column. With mapDepth 8, z 6
     * and length 5, only two cells are written. x and y must lie inside the map.
     */
    public static void setVoxels(int x, int y, int z, int length, int value) {
        int start = cellIndex(x, y, z);
      int count = mapDepth - z;
      if(length <= count) {
         count = length;
      }

      for(int index = start; index < start + count; ++index) {
         // Values are stored minus 128 so 0 to 255 fit a signed byte, and getVoxel adds it back.
         tileMap[index] = (byte) (value - 128);
      }

    }

    /**
     * Works like setVoxels but stops at the first occupied cell. Cells written before it stay
     * written.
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
     * Takes a free slot and copies the template of the given type into it. Positions are in
     * twelfths of a cell, and z is a height.
     */
    public static int addUnit(int type, int x, int y, int z) {
        int unit = findFreeUnit();
        carPositions[unit] = pieceTypes[type];
        pieceFlags[unit] = pieceDirs[type];
        cellMarks[unit] = cellIndexes[type];
        levelData2[unit] = dataBuffer[type];
        pieceOffsetX[unit] = tileOffsetX[type];
        levelData3[unit] = tileOffsetY[type];
        directions[unit] = 0;
        unitStates[unit] = 0;
        cellScores[unit] = (short)(z * 12);
        slotIndices[unit] = 0;
        // Centres the piece in its cell: x * 12 + 6 minus half the piece size read as unsigned. x
        // 3 with size 8 gives 36 + 6 - 4 = 38.
        cells[unit] = (short)(x * 12 + 6 - (cellIndexes[type] + 128 >> 1));
        pieceScreenY[unit] = (short)(y * 12 + 6 - (dataBuffer[type] + 128 >> 1));
        byte flags = tileFlags[type];
        // The 16 bit marks the slot as used for findFreeUnit, and flag bits 6 and 7 become the low
        // two bits.
        pieceFlags2[unit] = (byte)(16 | flags >> 6 & 3);
        playerFlags[unit] = (byte)(flags & 7);
      // With flag value 16 set, the column above the piece is marked 254 for as many cells as the
      // low three flag bits give. 254 still counts as empty for setVoxelsIfEmpty and is not saved
      // by encodeChunk.
      if((flags & 16) > 0) {
         setVoxels(x, y, z, playerFlags[unit], 254);
      }

        return unit;

    }

    /**
     * Scans the 30 unit slots and returns -1 when all are in use.
     */
    public static int findFreeUnit() {
        for(int unit = 0; unit < 30; ++unit) {
         if((pieceFlags2[unit] & 16) == 0) {
            return unit;
         }
      }

        return -1;

    }

    public static void translateUnit(int unit, int dx, int dy, int dz) {
        cells[unit] += dx;
        pieceScreenY[unit] += dy;
        cellScores[unit] += dz;

    }

   /**
    * Direction 0 is -y, 1 is -x, 2 is +y, 3 is +x, 4 is +z, and any other value is -z.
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
     * z varies fastest, then x, then y. With mapDepth 4, mapWidth 16 and rowStride 64, (2, 1, 3)
     * gives 64 + 8 + 3 = 75.
     */
    public static int cellIndex(int x, int y, int z) {
        return y * rowStride + x * mapDepth + z;

    }

    /**
     * This is the inverse of cellIndex only when rowStride equals mapWidth * mapDepth. With the
     * sizes above, 75 gives x 2, y 1, z 3 in curX, curY and curZ.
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
      return x >= 0 && y >= 0 && z >= 0 && x < mapWidth && y < mapHeight && z < mapDepth?tileMap[cellIndex(x, y, z)] + 128:253;
   }

    /**
     * Height is subtracted from screen y, so a raised unit is drawn higher. Results go to counter
     * and cellCount.
     */
    public static void updateDrawPos(int unit) {
        isoToScreen(cells[unit], pieceScreenY[unit]);
      counter = baseX + pieceOffsetX[unit];
      cellCount = baseY + levelData3[unit] - cellScores[unit];
   }

   public static void setDrawPos(int x, int y) {
      counter = x;
      cellCount = y;
   }

   public static void setLocked(boolean locked) {
      highlightEnabled = locked;
   }

   public static void setTint(int[] color) {
      fgColor[0] = color[0];
      fgColor[1] = color[1];
      fgColor[2] = color[2];
   }

   // chunks are stored as a 2-byte big-endian length, then the id byte; a zero length ends the list
   public static void removeChunk(int chunkId, byte[] buffer, int offset) {
      int length;
      while((length = (buffer[offset] & 255) << 8 | buffer[offset + 1] & 255) != 0) {
         offset += 2;
         if(buffer[offset] + 128 == chunkId) {
            int next = offset + length;
            // Moves everything after the chunk down over it, including its two length bytes. Only
            // the first match is removed, and the last bytes of the buffer keep their old
            // contents.
            System.arraycopy(buffer, next, buffer, offset - 2, buffer.length - next);
            break;
         }

         offset += length;
      }

   }

   // writes the map as blocks of 8x8x4 cells: per block a palette of cell values,
   // each followed by the packed positions of the cells holding that value
   public static int encodeChunk(int chunkId, byte[] buffer, int offset) {
        int position = offset;

      int chunkLength;
      while((chunkLength = (buffer[position] & 255) << 8 | buffer[position + 1] & 255) != 0) {
         position += 2;
         if(buffer[position] + 128 != chunkId) {
            position += chunkLength;
            continue;
         }

         // Step back over the length so the chunk that removeChunk slid into this place is read
         // next. This drops every chunk with the same id, not just the first.
         position -= 2;
         removeChunk(chunkId, buffer, position);
      }

        // blocksY and blocksX share one byte at four bits each, so each must stay below 16.
        int blocksY = mapHeight >> 3;
      int blocksX = mapWidth >> 3;
      int blocksZ = mapDepth >> 2;
      int out = offset + 2;
      buffer[out++] = (byte)(chunkId - 128);
      buffer[out++] = (byte)(blocksY << 4 | blocksX);
      buffer[out++] = (byte)(mapDepth << 1);
        // Steps: columnStep moves 8 cells in x, rowStep moves one row in y, and blockRowStep moves
        // 8 rows. rowStep matches cellIndex only when mapWidth is a multiple of 8 and rowStride
        // equals mapWidth * mapDepth.
        int columnStep = mapDepth << 3;
      int blockRowStep = blocksX * (mapDepth << 6);
      int rowStep = blocksX * columnStep;
      int blockRowStart = 0;

      for(int blockY = 0; blockY < blocksY; ++blockY) {
         int blockColumnStart = blockRowStart;

         for(int blockX = 0; blockX < blocksX; ++blockX) {
            int blockStart = blockColumnStart;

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
                        // Only values below 253 are counted and saved. Cells at 253 or above, such
                        // as the 254 that addUnit writes, are left out.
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

               buffer[out++] = (byte)(distinct - 128);
               // Each value gets its byte, its cell count, then that many reserved bytes. The
               // histogram entry is reused as the write position into that space. For example,
               // with the value at 100 and count 3 at 101, out becomes 105 and the entry becomes
               // 102, so positions go to 102 to 104. Entries are shorts, so these positions must
               // stay below 32768.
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
                           // Packed as dz in bits 6 and 7, dy in bits 3 to 5, dx in bits 0 to 2.
                           // dz 2, dy 5 and dx 3 give 171. Unlike the other bytes, this one is not
                           // shifted by 128.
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

      int length = out - offset;
      buffer[offset] = (byte)(length >> 8);
      buffer[offset + 1] = (byte)(length & 255);
      // Two zero bytes after the chunk end the list, so buffer needs two bytes beyond the returned
      // length.
      buffer[out] = 0;
      buffer[out + 1] = 0;
        return length;

    }

    /**
     * Any exception while reading, including one from loadLevel2, returns false.
     */
    public static boolean loadChunk(int chunkId, byte[] buffer, int offset) {
      try {
            DataInputStream stream;
         (stream = new DataInputStream(new ByteArrayInputStream(buffer))).skip(offset);
         boolean loaded = loadLevel2(chunkId, stream);
         stream.close();
         return loaded;
      } catch (Exception e) {
         return false;
      }

    }

   public static final void initGame() {
      drawParams = new int[6];
      initFlags();
      initSlots();
      setOffsetZ(4);
      setMargin(0);
      initRoutes();
      initBoardArrays();
      loadText(1);
      initSaveSlots();
      changeScreen((byte)0);

        Font font;
      // Layout follows the small plain system font, so positions depend on the handset's font
      // metrics.
      cellSize = (byte)(font = Font.getFont(0, 0, 8)).getHeight();
      topMargin = cellSize;
      footerY = (byte)(cellSize + 7);
      charWidth = (byte)font.stringWidth("4");
      itemSpacing = (byte)font.stringWidth("0");
      itemPadding = (byte)font.stringWidth("1");
      headerY = 62;
      itemY = headerY;
      bottomMargin = headerY + cellSize + 4;
      bottomMargin2 = bottomMargin;
      fontBuffer = new byte[20];
      levelFlags[0] = true;
      loadSound(0);
      loadSound(1);
      loadSound(2);
   }

   private static void drawScreen() {
      if(needsRedraw) {
         drawScene(screenGraphics2);
         drawHud();
         paintListBox(titleItems);
      }

   }

        /**
         * Mask 131088, which state 9 also selects with, returns to lastScreen and opens nextState.
         * Mask 262144 returns to lastScreen and only forces a redraw.
         */
        private static void handleInput() {
        if(isKeyTriggered(131088)) {
            gameState = lastScreen;
         changeScreen(nextState);
      } else {
        if(isKeyTriggered(262144)) {
            needsRedraw = true;
            gameState = lastScreen;
         }
      }

   }

    private static void drawMenu() {
        if(lastScreen != 1 && lastScreen != 3) {
         if(lastScreen == 2) {
            drawScene(screenGraphics2);
            drawHud();
         }
        } else {
        screenGraphics2.setColor(1252391);
         screenGraphics2.fillRect(0, 0, 176, 205);
         if(backgroundImage != null) {
            // Anchor 20 is TOP | LEFT, and the image is centred across the 176-pixel width.
            screenGraphics2.drawImage(backgroundImage, 176 - backgroundImage.getWidth() >> 1, 0, 20);
         }
      }

        // The box fits the text plus one line of padding above and below, centred in the
        // 205-pixel-high screen.
        int boxHeight = textHeight(156, 4034, 4046, 0) + (cellSize << 1);
        int boxY = 205 - boxHeight >> 1;
      drawRoundedBox(3, boxY, 170, boxHeight);
      setTextColor((byte)0);
      textFits(13, boxY + cellSize, 150, 1000, 4034, 4046, 0);
      // The footer strip is repainted after the text so anything running into it is covered before
      // the icons are drawn.
      screenGraphics2.setColor(1252391);
      screenGraphics2.fillRect(0, 205 - topMargin - 2, 176, topMargin + 2);
      drawHeaderIcons((byte)12);
      needsRedraw = false;
   }

    /**
     * Per-frame step. State 19 does nothing. A transition timer of 1 to 50 runs only the
     * transition, and a timer above 50 ends it for this frame before any state logic.
     */
    public static final void updateGame() {
      if(gameState == 19) {
         return;
      } else {
         if(transitionTimer > 0 && transitionTimer <= 50) {
            updateTransition();
            return;
         }

         if(transitionTimer > 50) {
            finishTransition(false);
         } else {
            switch(gameState) {
            case 0:
            case 17:
               updateIntro();
               break;
            case 1:
               moveSelection(focusRow);
               handleMenuInput();
               currentLevel2 = 0;
               break;
            case 2:
               moveSelection(titleItems);
               handleMainInput();
               break;
            case 3:
               handleGameKeys();
               break;
            case 4:
               handleInput2();
               updateUnits(true);
               updatePieces(true);
               resultA = scanPath((byte)5, (byte)0);
               if(flashing) {
                  // The flash lasts 30 frames after flashing is set.
                  if(introState < 30) {
                     ++introState;
                  } else {
                     flashing = false;
                     introState = 0;
                  }
               }

               if(levelProgress[0] == maxLevel) {
                  changeScreen((byte)8);
               }

               ++animStep;
               break;
            case 5:
               updateMenuInput();
               break;
            case 6:
               updateSelectionMenu(0);
               break;
            case 7:
               updateFireButton(true);
               // introState climbs by 10 and clamps at 88, playing a sound when it gets there.
               // menuIndex then counts down to 9, jumps to 12 for a last pass with sound 2, and
               // then play starts in state 4. From 11 the passes are 11, 10, 9, 12, then state 4.
               if(introState < 88) {
                  introState += 10;
                  if(introState >= 88) {
                     introState = 88;
                     playSound(menuIndex != 12?1:2);
                  }
               } else if(menuIndex > 9 && menuIndex != 12) {
                  --menuIndex;
                  introState = 0;
               } else if(menuIndex == 9) {
                  menuIndex = 12;
                  introState = 0;
               } else {
                  countStack[0] = 0;
                  changeScreen((byte)4);
               }
               break;
            case 8:
               // Units keep moving without input until countStack[0] runs out, then the results
               // show in state 10.
               if(countStack[0] > 0) {
                  updateFireButton(false);
                  updateUnits(false);
                  updatePieces(false);
               } else {
                  changeScreen((byte)10);
               }
               break;
            case 9:
               if(isKeyTriggered(1)) {
                  if(currentLevel2 < 0) {
                     break;
                  }

                  // blockTile wraps around the choices array in both directions.
                  --blockTile;
                  if(blockTile < 0) {
                     blockTile = (byte)(choices.length - 1);
                  }

                  needsRedraw = true;
               } else if(isKeyTriggered(2)) {
                  if(currentLevel2 < 0) {
                     break;
                  }

                  ++blockTile;
                  if(blockTile >= choices.length) {
                     blockTile = 0;
                  }

                  menuIndex = blockTile;
                  needsRedraw = true;
               } else if(isKeyTriggered(131088)) {
                  if(blockTile == 0) {
                     modeChoice = 1;
                  } else if(blockTile == 1) {
                     modeChoice = 2;
                  } else if(blockTile == 2) {
                     modeChoice = 6;
                  }

                  if(blockTile != 2) {
                     changeScreen((byte)6);
                  } else if(currentLevel2 == 0 && saveData[380] != 0) {
                     currentLevel2 = -1;
                     needsRedraw = true;
                  } else if(currentLevel2 == -1) {
                     changeScreen((byte)13);
                  } else {
                     changeScreen((byte)6);
                  }
               } else if(isKeyTriggered(262144)) {
                  // This reduces to blockTile == 2 && currentLevel2 != 0, so backing out of the
                  // resume prompt returns to state 6 and anything else goes to 16.
                  if(blockTile == 2 && (blockTile != 2 || currentLevel2 != 0)) {
                     changeScreen((byte)6);
                     currentLevel2 = 0;
                  } else {
                     changeScreen((byte)16);
                     currentLevel2 = 0;
                  }
               }
               break;
            case 10:
               if(anyKeyTriggered()) {
                  if(isKeyTriggered(3) && (introState == 1 || introState == 2)) {
                     int menu = 6;
                     if(blockTile != 0) {
                        if(introState == 1) {
                           menu = 4;
                        } else {
                           menu = 5;
                        }
                     }

                     updateSelectionMenu(menu);
                  } else if(blockTile != 0) {
                     if(isKeyTriggered(131072) || isKeyTriggered(262144) || isKeyTriggered(16)) {
                        int index;
                        switch(introState) {
                        case 0:
                           sortIndices((byte)0);
                           ++introState;
                           break;
                        case 1:
                           for(index = 0; index < pieceCount; ++index) {
                              // Adds each piece's cost to the car ranked at that position by
                              // carOrder.
                              carFuel[carOrder[index]] += costs[index];
                           }

                           if(blockTile == 2) {
                              sortIndices((byte)1);
                              ++introState;
                              menuIndex = 0;
                              menuCursor = carOrder[0] == 0?1:2;
                           } else {
                              introState += 2;
                              menuCursor = carOrder[0] == 0?1:2;
                           }
                           break;
                        case 2:
                           ++currentLevel2;
                           menuCursor = carOrder[0] == 0?1:2;
                           if(blockTile == 2) {
                              // In mode 2, levels below 10 save progress: the level goes in
                              // saveData[380], which state 9 reads, and the six carFuel values go
                              // in 383 to 388, each cut to its low 8 bits. After the tenth level
                              // the saved level is cleared.
                              if(currentLevel2 < 10) {
                                 setSlotHidden(currentLevel2, false);
                                 changeScreen((byte)13);
                                 saveData[380] = currentLevel2;

                                 for(index = 0; index < 6; ++index) {
                                    saveData[383 + index] = (byte)carFuel[index];
                                 }
                              } else {
                                 ++introState;
                                 saveData[380] = 0;
                              }
                           } else if(blockTile == 1) {
                              ++introState;
                           }
                           break;
                        case 3:
                           changeScreen((byte)16);
                        }
                     }
                  } else if(introState == 0) {
                     ++introState;
                  } else {
                     changeScreen((byte)16);
                  }
               }
               break;
            case 11:
            case 18:
               if(isKeyHeld(1)) {
                  if(menuIndex > 0) {
                     needsRedraw = true;
                     --menuIndex;
                  }
               } else if(isKeyHeld(2)) {
                  // Down moves only while introState is 0, and there is no upper bound here.
                  if(introState == 0) {
                     ++menuIndex;
                     needsRedraw = true;
                  }
               } else if(isKeyTriggered(262144)) {
                  if(endingType == 5) {
                     changeScreen((byte)3);
                     setState((byte)0, (byte)-1);
                  } else {
                     changeScreen((byte)16);
                  }
               }
               break;
            case 13:
               if(isKeyTriggered(1)) {
                  --menuIndex;
                  if(menuIndex < 1) {
                     menuIndex = 3;
                  }
               } else if(isKeyTriggered(2)) {
                  ++menuIndex;
                  if(menuIndex > 3) {
                     menuIndex = 1;
                  }
               } else if(isKeyTriggered(131088)) {
                  changeScreen((byte)7);
               }

               // This runs every frame, so carSpeeds[0] always follows the highlighted option 1 to
               // 3.
               if(menuIndex == 1) {
                  carSpeeds[0] = maxUnits;
               } else if(menuIndex == 2) {
                  carSpeeds[0] = medFuel;
               } else if(menuIndex == 3) {
                  carSpeeds[0] = maxFuel;
               }
               break;
            case 14:
               updateSelectionMenu(3);
               break;
            case 15:
               updateSelectionMenu(1);
               break;
            case 21:
               handleInput();
            }

         }
      }
   }

}
