import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public class GameView extends GameCanvas implements Runnable {

	 public static byte cellSize;

	public static final String[] imageNames = {"logolq", "portada", "logocom", "portada", "tec", "fondo"};

	private static int animTick = 0;
	private static long startTime = 0;
	private static byte phase = 0;

	private static int cameraX, cameraY;
	public static Animation[] animations;
	private static StringBuffer logBuffer;
	private static final String[] helpTexts;
	private static final String[] captions;
	private static long frameTime;
	private static Player[] players;
	public static int offsetX, offsetY;
	private static int drawZ;
 	public static int mapWidth, mapHeight, mapDepth;
	public static int cellsPerLayer, rowStride;
	public static byte[] tileMap;
	private static int cursor, menuCols;
	private static byte[] bufferY, bufferZ, bufferA;
	public static byte[] tileFlags;
	public static byte[] tileOffsetX, tileOffsetY;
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
	private static short[] slotStartX, slotStartY, slotStartZ;
	private static short iconSize;
	private static boolean cameraReset;
	public static int curX, curY, curZ;
	public static int outX, outY, outZ;
	public static int baseX, baseY;
	public static int[] drawBounds;
	private static int[] anchorPos;
	private static boolean highlightEnabled;
	private static int[] fgColor;
	private static int highlightRow;
	public static int[] drawParams;

	// cargar mapa desde el flujo de datos de entrada
	public static boolean loadLevel2(int levelId, DataInputStream stream) {
		try {
			// buscar el bloque del nivel pedido
			while (true) {
				short length;
				// Each level block starts with a length; a zero length ends the list and means the
				// level was not found.
				if ((length = stream.readShort()) == 0) {
					return false;
				}
				// The id byte is read as unsigned (0..255). The length counts this byte, so
				// skipping length-1 lands on the next block.
				if (stream.readByte() + 128 == levelId) {
					break;
				}
				stream.skip(length - 1);
			}
			// The low nibble is the block count in x and the high nibble the count in y; each
			// block is 8 cells wide (initMap shifts by 3).
			byte size = stream.readByte();
			int blocksX = size & 15;
			int blocksY = size >> 4 & 15;
			int depth = stream.readByte() >> 1;
			initMap(blocksX, blocksY, depth);
			int groups;
			// Each group holds 4 z levels, so the group count is depth/4 rounded up. Example:
			// depth 6 gives 2 groups.
			if ((depth & 3) != 0) {
				groups = (depth >> 2) + 1;
			} else {
				groups = depth >> 2;
			}
			for (int y = 0; y < blocksY; y++) {
				for (int x = 0; x < blocksX; x++) {
					for (int group = 0; group < groups; group++) {
						readCell(stream, x, y, group);
					}
				}
			}
			markEmptyRows();
			cameraReset = true;
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	private static void readCell(DataInput input, int cellX, int cellY, int group) throws IOException {
		int originX = cellX << 3;
		int originY = cellY << 3;
		int originZ = group << 2;
		for (int count = input.readByte() + 128; count > 0; count--) {
			int tileType = input.readByte() + 128;
			// leer la cantidad de elementos
			for (int n = input.readByte() + 128; n > 0; n--) {
				// The location byte packs x in bits 0-2, y in bits 3-5 and z in bits 6-7, relative
				// to this block's origin. The masks make the byte's sign irrelevant.
				final int loc = input.readByte();
				int x = (loc & 7) + originX;
				int y = ((loc >> 3) & 7) + originY;
				int z = ((loc >> 6) & 3) + originZ;
				// Tile types with flag 0x20 become units instead of being stored in the map.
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
		mapWidth = xLen << 3;
		mapHeight = yLen << 3;
		mapDepth = zLen;
		cellsPerLayer = mapWidth * mapHeight;
		rowStride = mapWidth * mapDepth;
		// tileMap holds a z column per cell at row*rowStride + col*mapDepth + z; the per-cell
		// buffers use row*mapWidth + col.
		tileMap = new byte[cellsPerLayer * mapDepth];
		bufferY = new byte[cellsPerLayer];
		bufferZ = new byte[cellsPerLayer];
		bufferA = new byte[cellsPerLayer];
		clearCells();
		computeMapBounds(false);
	}

	private static void clearCells() {
		for (int i = 0; i < tileMap.length; i++) {
			// 127 marks an empty voxel. Every value of 125 or more is skipped when drawing.
			tileMap[i] = (byte) (127);
		}
		for (int i = 0; i < bufferY.length; i++) {
			 bufferY[i] = (byte) (127);
		}
	}
	// marcar con 125 las columnas del mapa totalmente vacías
	private static void markEmptyRows() {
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
								tileMap[(rowStart + z)] = (byte)125;
						}
				}
				++row;
				rowStart += mapDepth;
		}
	}
	// dibuja el mapa isométrico dentro del área de recorte
	private static void drawLayer(Graphics graphics, int clipX, int clipY, int anchorX, int anchorY, int clipW, int clipH) {
		byte lastOrientation = (byte) -1;
		graphics.setClip(clipX, clipY, clipW, clipH);
		// pintar toda el área con color de fondo
		graphics.setColor(anchorPos[0], anchorPos[1], anchorPos[2]);
		graphics.fillRect(clipX, clipY, clipW, clipH);
		graphics.setColor(fgColor[0], fgColor[1], fgColor[2]);
		screenToIso(anchorX - offsetX, anchorY - offsetY);
		int firstCol = curX - cursor - 2;
		int firstRow = curY - cursor;
		int colSpan = clipW / 48 + 2 + 2;
		// Adds 12 px per z level so that tall stacks standing below the clip, whose upper levels
		// rise into view, are still visited.
		int rowCount = (clipH + 12 * mapDepth + drawZ) / 12 + 3 + cursor;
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
		int idxStep = mapDepth - rowStride;
		int startIndex = (row * rowStride + col * mapDepth);
		int index = startIndex;
		int colStep = 1 - mapWidth;
		int startBuf = (row * mapWidth + col);
		int bufIndex = startBuf;

		for (int rowNum = 0; rowNum < rowCount; rowNum++) {
			int savedCol = col;
			int savedRow = row;
			int savedIndex = index;
			int savedBuf = bufIndex;

			// Walks one screen row of the diamond grid: each step does col+1 and row-1, which is
			// +48 px in x and 0 in y (cellToScreen gives +24 for each), and idxStep and colStep
			// move both array indices by the same cell step.
			for (int step = 0; step < colSpan && row >= 0 && col < mapWidth; step++) {
				if (col >= 0 && row < mapHeight) {
					for (int z = 0; z < mapDepth; z++) {
						// Resaltar el cursor si se selecciona una fila en particular
						if (highlightEnabled && z == highlightRow) {
							graphics.setClip(clipX, clipY, clipW, clipH);
							int lift = z * 12;
							int px = sx;
							int py = sy - lift;
							graphics.drawLine(px + 1, py - 12, px + 24, py);
							graphics.drawLine(px + 24, py, px + 1, py + 12);
							graphics.drawLine(px, py + 12, px - 24, py);
							graphics.drawLine(px - 24 + 1, py, px, py - 12);
						}

						// los valores 125 o mayores son celdas vacías
						byte Map = tileMap[index + z];
						if (Map < 125) { //o sea que exista
							int type = Map + 128;
							short sprite = pieceTypes[type];
							if (sprite >= 0) {
								int lift = z * 12;
								int spriteX = sx + tileOffsetX[type];
								int spriteY = sy + tileOffsetY[type] - lift;
								drawParams[0] = pieceTypes[type];
								drawParams[1] = 0;
								byte flags = tileFlags[type];
								int flip = 0;
								// Flag 0x40 flips horizontally with a 2 px shift, and 0x80 flips
								// vertically with a 1 px shift.
								if ((flags & 0x40) > 0) {
									flip = 8192;
									spriteX += 2;
								}
								if ((flags & 0x80) > 0) {
									flip |= 16384;
									spriteY++;
								}
								drawParams[2] = flip;
								drawParams[3] = -1;
								// The frame pack is switched only when the orientation changes
								// between consecutive tiles.
								if (lastOrientation != pieceDirs[type]) {
									setPackFrame(lastOrientation = pieceDirs[type], (byte) 0);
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

						byte bufCell = bufferY[bufIndex];
						// An overlay cell is drawn only at its own z level, after the tile there,
						// so it appears on top.
						if (bufCell < 125 && z == bufferZ[bufIndex]) {
							int type = bufCell + 128;
							short sprite = pieceTypes[type];
							if (sprite >= 0) {
								int lift = z * 12;
								int spriteX = sx + tileOffsetX[type];
								int spriteY = sy + tileOffsetY[type] - lift;
								drawParams[0] = pieceTypes[type];
								drawParams[1] = bufferA[bufIndex];
								byte flags2 = tileFlags[type];
								int flip2 = 0;
								if ((flags2 & 0x40) > 0) {
									flip2 = 8192;
									spriteX += 2;
								}
								if ((flags2 & 0x80) > 0) {
									flip2 |= 16384;
									spriteY++;
								}
								drawParams[2] = flip2;
								drawParams[3] = -1;
								if (lastOrientation != pieceDirs[type]) {
									setPackFrame(lastOrientation = pieceDirs[type], (byte) 0);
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

			// Rows alternate between advancing col (+24 x, +12 y) and advancing row (-24 x, +12
			// y), so each pass moves down half a cell and shifts by half a diamond. Here the first
			// move is along row, so every other row starts 24 px left.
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
	private static void drawSpriteCell(Graphics graphics, int clipX, int clipY, int destX, int destY, int destW, int destH, int cellX, int cellY, int cellZ, int cellOffX, int cellOffY, int cellOffZ) {
		byte lastOrientation = (byte) -1;

		// Cell bounds are pixel coordinates divided by 12, with truncation toward zero corrected
		// for negatives. The scan starts one cell left and one row below the sprite.
		int minCol = cellX / 12 - 1;
		int maxRow = cellY / 12 + 1;
		if (cellX < 0) minCol--;
		if (cellY < 0) maxRow--;
		int passCount = menuCols;

		cellToScreen(minCol, maxRow);
		int baseSx = baseX + offsetX;
		int sy = baseY + 12 + offsetY;
		int destRight = destX + destW;
		int destBottom = destY + destH;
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
							short sprite = pieceTypes[type];
							// Tiles with flag 8 are never redrawn over sprites. Tile height is the
							// low 3 flag bits times 12.
							if (sprite >= 0 && (tileFlags[type] & 8) <= 0) {
								int zPx = z * 12;
								int height = (tileFlags[type] & 7) * 12;
								int px = (col * 12);
								int py = row * 12;


								// A tile is redrawn over the sprite only if its box reaches past
								// the sprite's near corner on all three axes and lies at or beyond
								// the sprite's far extent (position plus footprint) on at least
								// one. That is, it stands in front.
								if (cellZ < zPx + height && cellX < px + 12 && cellY < py + 12
										&& (px >= limX || py >= limY || zPx >= limZ)) {
									int spriteX = sx + tileOffsetX[type];
									int spriteY = sy + tileOffsetY[type] - zPx;
									drawParams[0] = pieceTypes[type];
									drawParams[1] = 0;
									byte flags = tileFlags[type];
									int fopt = 0;
									if ((flags & 0x40) > 0) {
										fopt = 8192;
										spriteX += 2;
									}
									if ((flags & 0x80) > 0) {
										fopt |= 16384;
										spriteY++;
									}
									drawParams[2] = fopt;
									drawParams[3] = -1;
									if (lastOrientation != pieceDirs[type]) {
										setPackFrame(lastOrientation = pieceDirs[type], (byte) 0);
									}

									computeSpriteBounds(drawParams, drawBounds);
									int left = spriteX - drawBounds[2];
									int top = spriteY - drawBounds[3];
									int right, bottom;
									// clipX and clipY carry the view size here, so this is an
									// on-screen test plus an overlap test with the sprite
									// rectangle. The clip is then narrowed to the sprite so only
									// the covered part is repainted.
									if (left < clipX && top < clipY && (right = left + drawBounds[0]) > 0 && (bottom = top + drawBounds[1]) > 0 && destX < right && left < destRight && destY < bottom && top < destBottom) {
										graphics.setClip(destX, destY, destW, destH);
										drawSprite(spriteX, spriteY, drawParams);
									}
								}
							}
						}

						byte bufCell = bufferY[bufIndex];
						if (bufCell < 125 && z == bufferZ[bufIndex]) {
							int type = bufCell + 128;
							short sprite = pieceTypes[type];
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
								drawParams[0] = pieceTypes[type];
								drawParams[1] = bufferA[bufIndex];
								byte flags2 = tileFlags[type];
								int fopt2 = 0;
								if ((flags2 & 0x40) > 0) {
									fopt2 = 8192;
									spriteX += 2;
								}
								if ((flags2 & 0x80) > 0) {
									fopt2 |= 16384;
									spriteY++;
								}
								drawParams[2] = fopt2;
								drawParams[3] = -1;
								if (lastOrientation != pieceDirs[type]) {
									setPackFrame(lastOrientation = pieceDirs[type], (byte) 0);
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
		iconSize = 0;

		// extraer los objetos con el bit 0x10 activado y ubicación válida
		for (int idx = 0; idx < 30 && iconSize < 30; idx++) {
				if ((pieceFlags2[idx] & 0x10) == 0 || carPositions[idx] < 0 || 
				( (pieceFlags2[idx] & 0x4) > 0 ) ) continue;

				// Objects with flag 0x40 are ordered by their cell-snapped screen position. After
				// sorting, their slots are reset to the exact pixel position.
				if ((pieceFlags2[idx] & 0x40) > 0) {
						locateSprite(idx);
						cellToScreen(curX, curY);
						slotStartX[iconSize] = (short)idx; 
						slotStartY[iconSize] = (short) baseX;
						slotStartZ[iconSize] = (short) baseY;
						iconSize++;
				} else {
						isoToScreen(cells[idx], pieceScreenY[idx]);
						slotStartX[iconSize] = (short) idx;
						slotStartY[iconSize] = (short) baseX;
						slotStartZ[iconSize] = (short) baseY;
						iconSize++;
				}
		}

		// ordenar los objetos en pantalla usando selección ascendente según slotIndices[] + comparaciones de profundidad
		for (int i = 0; i < iconSize; i++) {
				int best = i;
				for (int j = i + 1; j < iconSize; j++) {
					byte rankJ, rankBest;
					// Lower slotIndices rank is drawn first, and so ends up behind.
					if ((rankJ = slotIndices[slotStartX[j]]) < (rankBest = slotIndices[slotStartX[best]])) {
							best = j;
					} else {
							// con el mismo ranking se desempata por profundidad
							if (rankJ != rankBest) continue;

							// objetos a menos de una celda (12) de distancia en pantalla
							int dz = slotStartZ[j] - slotStartZ[best];
							int absDz = dz < 0 ? -dz : dz;
							if (absDz < 12) {
								int dScore;
								// Same rank and within 12 px of screen y. If j stands higher but
								// starts below best's top (z plus height*12), their heights
								// overlap and j goes first. If j is entirely above best, best
								// keeps its place.
								if ((dScore = cellScores[slotStartX[j]] - cellScores[slotStartX[best]]) > 0) {
										if (cellScores[slotStartX[best]] + playerFlags[slotStartX[best]] * 12 > cellScores[slotStartX[j]]) {
												best = j;
										}
										continue;
								}
								// If j stands lower, it goes first only when its top does not
								// reach best's base.
								if (dScore < 0) {
										if (!(cellScores[slotStartX[j]] + playerFlags[slotStartX[j]] * 12 > cellScores[slotStartX[best]])) {
												best = j;
										}
										continue;
								}
							}
							// Otherwise the smaller screen y is drawn first. On a tie, the smaller
							// y plus height goes first, then the lower object index, which keeps
							// the order stable.
							if (dz < 0) {
								best = j;
							} else if (dz == 0) {
								if (slotStartZ[j] + cellScores[slotStartX[j]] < slotStartZ[best] + cellScores[slotStartX[best]]) {
										best = j;
								} else if (slotStartZ[j] + cellScores[slotStartX[j]] == slotStartZ[best] + cellScores[slotStartX[best]]
								 && slotStartX[j] < slotStartX[best]) {
										best = j;
								}
							}
					}
				}
				if (best != i) {
						short swapX = slotStartX[i];
						slotStartX[i] = slotStartX[best];
						slotStartX[best] = swapX;

						short swapY = slotStartY[i];
						slotStartY[i] = slotStartY[best];
						slotStartY[best] = swapY;

						short swapZ = slotStartZ[i];
						slotStartZ[i] = slotStartZ[best];
						slotStartZ[best] = swapZ;
				}
		}

		for (int i = 0; i < iconSize; i++) {
				int realIdx = slotStartX[i];
				if ((pieceFlags2[realIdx] & 0x40) > 0) {
						isoToScreen(cells[realIdx], pieceScreenY[realIdx]);
						slotStartY[i] = (short) baseX;
						slotStartZ[i] = (short) baseY;
				}
		}
	}
	private static void drawSprites(Graphics graphics, int viewW, int viewH) {
		for (int slot = 0; slot < iconSize; slot++) {

				short sprite = slotStartX[slot];

				setPackFrame(pieceFlags[sprite], directions[sprite]);

				int px = slotStartY[slot] + pieceOffsetX[sprite] + offsetX;
				int py = slotStartZ[slot] + levelData3[sprite] + offsetY - cellScores[sprite];

				int offX = cellMarks[sprite] + 128;
				int offY = levelData2[sprite] + 128;

				// The footprint (cellMarks and levelData2 read as unsigned) shifts the sprite
				// isometrically. Example: offX=5, offY=2 gives x+3 and y+(2+1)+1=y+4. Only an odd
				// offX adds the extra pixel.
				int sx = px + (offX - offY);
				int sy = py + ((offX >> 1) + (offY >> 1));
				if ((offX & 1) > 0) {
					sy++;
				}

				if ((pieceFlags2[sprite] & 8) <= 0) {
					drawParams[0] = carPositions[sprite];
					drawParams[1] = cellIndex[sprite];
					byte flags = pieceFlags2[sprite];
					int flip = 0;
					if ((flags & 1) > 0) {
						flip = 8192;
						sx += 2;
					}
					if ((flags & 2) > 0) {
						flip |= 16384;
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

				if (left < viewW && top < viewH && (left + spriteW) > 0 && (top + spriteH) > 0) {
					graphics.setClip(0, 0, viewW, viewH);
					drawSprite(sx, sy, drawParams);
					// Sprites with flag 32 skip repainting the tiles in front of them.
					if ((pieceFlags2[sprite] & 32) <= 0) {
						drawSpriteCell(graphics, viewW, viewH, left, top, spriteW, spriteH, cells[sprite],
						 pieceScreenY[sprite], cellScores[sprite], offX, offY, playerFlags[sprite] * 12);
					}
				}
		}
	}

	// convierte coordenadas del mundo (x, y) a posición de pantalla isométrica (baseX, baseY)
	public static void isoToScreen(int worldX, int worldY) {
		int snapX = worldX / 12 * 12;
		int snapY = worldY / 12 * 12;
		int remX = worldX - snapX;
		int remY = worldY - snapY;
		// The snapped part and the remainder add back to the full value, so this equals
		// baseX=2*(worldX-worldY) and baseY=worldX+worldY. Example: (30,6) gives (48,36). One
		// 12-unit cell maps to 24 px across, matching cellToScreen.
		baseX = (snapX << 1) - (snapY << 1) + (remX << 1) - (remY << 1);
		baseY = snapX + snapY + remX + remY;
	}

	// convierte coordenadas de pantalla a coordenadas de celda enteras (curX, curY)
	public static void screenToIso(int screenX, int screenY) {
		int doubleY = screenY << 1;
		// This inverts cellToScreen: screenX+2*screenY is 48*cellX and screenX-2*screenY is
		// -48*cellY. Java division truncates toward zero, so a negative numerator is stepped down.
		// Example: (30,0) gives cell (0,-1).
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
		baseX = (cellX * 24) - (cellY * 24);
		baseY = (cellX * 12) + (cellY * 12);
	}

	// ubica al sprite indicado por índice en coordenadas celda (curX, curY, curZ)
	public static void locateSprite(int piece) {
		setIsoFromWorld(cells[piece], pieceScreenY[piece], cellScores[piece]);
	}

	// ubica coordenadas celda desde valores en píxeles (px, py, pz)
	public static void setIsoFromWorld(int worldX, int worldY, int worldZ) {
		curX = worldX / 12;
		curY = worldY / 12;
		curZ = worldZ / 12;

		// corrección para valores negativos que deberían redondear hacia abajo
		if (worldX < 0) {
			curX--;
		}
		if (worldY < 0) {
			curY--;
		}
	}

	//ubica coordenadas de píxeles (outX, outY, outZ) según posiciones de celda
	public static void setWorldPos(int cellX, int cellY, int cellZ) {
		outX = cellX * 12;
		outY = cellY * 12;
		outZ = cellZ * 12;
	}

	// calcula la posición del sprite proyectada en pantalla (baseX, baseY)
	public static void projectSprite(int piece) {
		isoToScreen(cells[piece], pieceScreenY[piece]);

		int x = baseX + pieceOffsetX[piece] + offsetX;
		int y = baseY + levelData3[piece] + offsetY - cellScores[piece];

		int offX = cellMarks[piece] + 128;
		int offY = levelData2[piece] + 128;

		int px = x + (offX - offY);
		int py = y + ((offX >> 1) + (offY >> 1));
		if ((offX & 1) > 0) py++;

		baseX = px;
		baseY = py;
	}

	// coloca el tile en el mapa y marca las celdas que ocupa si corresponde
	public static void setCellTile(int tileType, int x, int y, int z) {
		// marca el tile en la celda dada
		int index = mapIndex(x, y, z);
		// Stored as type-128, so only types below 253 can be drawn. Types 253 to 255 coincide with
		// the 125..127 markers.
		tileMap[index] = (byte)(tileType - 128);

		byte flags;
		if (((flags = tileFlags[tileType]) & 0x10) == 0) {
			return;
		}

		// si el tile tiene el bit 0x10, marca con 254 las celdas desde z + 1 según su altura
		setVoxelsIfEmpty(x, y, z + 1, (flags & 7) - 1, 254);
	}

}
