import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameView extends GameCanvas implements Runnable {
    public static byte fontHeight;
    public static final int[] textColors = {16777215, 16711680, 16711680};
    public static final String[] imageNames = {"logolq", "portada", "logocom", "portada", "tec", "fondo"};
    public static boolean running = false;
    private static long startTime = 0L;
    public static long deltaTime = 0L;
    private static long frameStartTime = 0L;
    private static boolean paused = false;
    private static byte subState = 0;
    public static byte[] textData;
    private static Vector logLines = new Vector<>(1, 1);
    public static final int[] spawnOrder = {0, 5, 3, 6, 2, 7, 1, 4};
    private static final String[] messages;
    public static boolean soundOn;
    private static long lastFrameTime;
    public static byte[] saveData;
    public static int viewX;
    public static int viewY;
    private static int tickCount;
    private static boolean repaintNeeded;
    private static int frameCount;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapLayers;
    public static int tileSize;
    public static byte[] tileMap;
    private static int cameraX;
    private static int cameraY;
    public static byte[] tileFlags;
    public static short[] tileData;
    public static byte[] heightMap;
    public static byte[] sideMap;
    public static byte[] flagMap;
    private static short levelId;
    private static int timer;
    private static Image bufferImage;
    public static int tileX;
    public static int tileY;
    public static int tileZ;
    private static int scrollOffset;
    public static int[] spriteParams;
    private static Graphics graphics;
    private static byte gameState;
    private static int introState;
    private static int selection;
    private static boolean dirty;
    public static Image screenImage;
    private static byte introTicks;
    public static final int[] carPoints;
    public static int titleY;
    public static int topMargin;
    public static int bottomHeight;
    public static int listTop;
    public static final int[] confirmOptions;
    public static final int[] carNameIds;
    public static byte gameMode;
    public static int raceCount;
    private static byte currentLevel;
    public static final int[] levelNameIds;
    public static final short[] levelResources;
    public static byte digitWidth;
    private static int[] finishPoints;
    private static byte carCount;
    public static final int[] carCountOptions;
    public static final int[] raceCountOptions;
    private static byte[] carModels;
    private static byte[] availableModels;
    private static int[] modelNameIds;
    private static int[] carFuel;
    private static int fuelMin;
    private static int fuelMed;
    private static int fuelMax;
    private static byte placedCars;
    private static int[] raceTimes;
    private static byte[] startOrder;
    private static int leaderIndex;
    private static int difficulty;
    private static byte returnMenu;
    private static byte[] loadBuffer;
    public static final int[] screenTitleIds;
    private static boolean introDirty;

    // Carrega o nivel; indices >= 10 sao pistas personalizadas
    private static final void loadLevel(byte levelIndex, boolean restart) {
        // resume is 1 only when no level is current (currentLevel == -1), meaning the championship
        // is picked up from saveData instead of started fresh.
        int resume = currentLevel != -1 ? 0 : 1;
        clearLevel();
        if (!restart) {
            if (levelIndex < 10) {
                if (resume != 0) {
                    // Resuming restores level and race count from bytes 380 and 381; a fresh start
                    // stores the race count there instead.
                    currentLevel = saveData[380];
                    raceCount = saveData[381];
                    carCount = 6;
                } else {
                    currentLevel = levelIndex;
                    saveData[381] = (byte) raceCount;
                }
                log(new StringBuffer().append("CARGANDO NIVEL: ").append(currentLevel).toString());
                loadTrack((int) currentLevel);
                loadLevelResource(levelResources[currentLevel]);
                log("NIVEL CARGADO!!");
            } else {
                currentLevel = customLevelSlot((byte) (levelIndex - 10));
                // The 1024-byte buffer exists only while a custom level is read and is released
                // right after.
                loadBuffer = new byte[1024];
                loadCustomLevel(currentLevel);
                loadBuffer = null;
            }
            spawnTileObjects();
            updateCamera(false);
            initRace();
        }
        // Goals are found again even on restart, since placeCars needs them.
        finishPoints = findFinishPoints();
        log(new StringBuffer().append("[loadLevel(").append(levelIndex).append(")] -> Numero de metas: ").append(finishPoints.length)
                .toString());
        int index = 0;
        int sortMode;
        if (!restart) {
            if (resume == 0) {
                sortMode = gameMode == 0 ? 2 : 3;
                if (gameMode == 2 && currentLevel > 0) {
                    sortMode = 1;
                }
            } else {
                // Resuming restores the six cars' points from bytes 383..388 and their models from
                // 389..394.
                for (int car = 0; car < 6; car++) {
                    carPoints[car] = saveData[383 + car];
                }
                sortMode = 1;
                placedCars = 6;
            }
        } else {
            if (gameMode == 2 && currentLevel > 0) {
                sortMode = 1;
                placedCars = carCount;
            } else {
                sortMode = gameMode == 0 ? 2 : 3;
            }
            log(new StringBuffer().append("loadLevel -> Reiniciando nivel, tipo de ordenacion: ").append(sortMode).toString());
        }
        orderCars((byte) sortMode);
        log(new StringBuffer().append("[loadLevel(").append(levelIndex).append(")] -> Orden de los coches: ").append(startOrder[0])
                .append(",").append(startOrder[1]).append(",").append(startOrder[2]).append(",").append(startOrder[3]).append(",")
                .append(startOrder[4]).append(",").append(startOrder[5]).toString());
        if (placedCars > 0) {
            placedCars = 0;
        }
        if (!restart) {
            if (gameMode != 1 && (gameMode != 2 || currentLevel != 0)) {
                if (resume != 0) {
                    for (int car = 0; car < 6; car++) {
                        carModels[car] = saveData[389 + car];
                    }
                }
            } else {
                // In mode 1, and in mode 2 on level 0, rival models are drawn again.
                assignRandomCars(carCount);
            }
        }
        int tileCount;
        if ((tileCount = countTrackTiles(false)) < 0) {
            log("ERROR FATAL: La pista es erronea, no se han podido contar los tiles");
        }
        // Gasolina proporcional ao tamanho da pista
        fuelMin = tileCount;
        if (difficulty == 1) {
            fuelMin += tileCount >> 2;
        }
        fuelMed = fuelMin << 1;
        fuelMax = fuelMin * 3;
        log(new StringBuffer().append("[GASOLINA] -> Tiles: ").append(tileCount).append(", MIN: ").append(fuelMin)
                .append(", MED: ").append(fuelMed).append(", MAX: ").append(fuelMax).toString());
        placeCars(startOrder, finishPoints);
        leaderIndex = -1;
        System.gc();
    }

    // Coloca os carros na largada (dois por meta) e sorteia a gasolina dos rivais
    private static final void placeCars(byte[] order, int[] goals) {
        placedCars = 0;
        int goalIndex = 0;
        for (int car = 0; car < carCount; car++) {
            placeCar(order[car], goals[goalIndex], car, goals[1]);
            // Two cars share each goal: cars 0 and 1 use goals[0], cars 2 and 3 use goals[1], and
            // so on, so goals needs at least (carCount + 1) / 2 entries.
            if ((car & 1) > 0) {
                goalIndex++;
            }
        }
        // Starts at 1, so carFuel[0] is never touched here. fuelLevel is always 0, 1 or 2, so
        // every other car gets one of the three amounts.
        for (byte car = 1; car < carCount; car++) {
            int fuelLevel;
            if ((fuelLevel = randomInt(0, 9) % 3) == 0) {
                carFuel[car] = fuelMin;
            } else if (fuelLevel == 1) {
                carFuel[car] = fuelMed;
            } else if (fuelLevel == 2) {
                carFuel[car] = fuelMax;
            }
        }
    }

    // Sorteia modelos distintos para os carros rivais
    private static void assignRandomCars(int count) {
        for (int slot = 1; slot < count; slot++) {
            carModels[slot] = (byte) randomInt(0, availableModels.length - 1);
        }
        // Redraws a slot until its model differs from every other slot, so count must not exceed
        // the number of available models or the loop cannot finish.
        for (int slot = 1; slot < count; slot++) {
            carModels[slot] = (byte) randomInt(0, availableModels.length - 1);
            int repeated = 1;
            while (repeated != 0) {
                repeated = 0;
                for (int other = 0; other < count; other++) {
                    if (slot != other && carModels[slot] == carModels[other]) {
                        carModels[slot] = (byte) randomInt(0, availableModels.length - 1);
                        repeated = 1;
                        break;
                    }
                }
            }
        }
        if (gameMode == 2) {
            // In mode 2 the six models are kept in bytes 389..394 so a resumed championship can
            // restore them.
            for (int slot = 0; slot < 6; slot++) {
                saveData[389 + slot] = carModels[slot];
            }
        }
    }

    private static void spawnTileObjects() {
        int cellCount = mapWidth * mapHeight * mapLayers;
        int spawned = 0;
        for (int cell = 0; cell < cellCount; cell++) {
            int tile;
            int objectType;
            // Adding 128 maps the signed tile byte from -128..127 onto 0..255 before the lookup;
            // 253 from objectForTile means the cell spawns nothing.
            if ((objectType = objectForTile(tile = tileMap[cell] + 128)) != 253) {
                locateTile(cell);
                addObject(objectType, 0, tileX, tileY, tileZ);
            }
        }
    }

    // Tipo de objeto para cada tile; 253 = nenhum
    private static final int objectForTile(int tile) {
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
        // Fills bytes 9..18 of the record: the first five come from textData[656..660] and the
        // other five are spaces (32).
        for (int i = 0; i < 10; i++) {
            saveData[offset + 9 + i] = i <= 4 ? textData[656 + i] : (byte) 32;
        }
    }

    // Cria os dados salvos padrao: 20 registros de 19 bytes e o estado do campeonato
    private static final void initSaveData() {
        if (saveData.length > 1) {
            return;
        }
        int unused = 0;
        saveData = new byte[435];
        for (int record = 0; record < 20; record++) {
            /**
             * Each record is: byte 0 status, bytes 1..4 an int, bytes 5..8 an int, bytes 9..18 the
             * 10-byte name.
             */
            int offset = record * 19;
            saveData[offset] = 0;
            writeInt(-1, saveData, offset + 1);
            writeInt(Integer.MAX_VALUE, saveData, offset + 5);
            writeDefaultName(offset);
        }
        saveData[380] = 0;
        saveData[381] = 0;
        for (int offset = 395; offset < 435; offset += 4) {
            writeInt(Integer.MAX_VALUE, saveData, offset);
        }
        loadRecords();
        // Runs after loadRecords and overwrites bytes 1..4 of all 20 records with the checksum of
        // a one-byte level holding -1.
        byte[] emptyLevel = {-1};
        for (int record = 0; record < 20; record++) {
            int sum;
            writeInt(sum = checksum(-1, emptyLevel, emptyLevel.length), saveData, record * 19 + 1);
        }
        System.gc();
    }

    private static final void drawRoundPanel(int x, int y, int width, int height) {
        graphics.setColor(13096411);
        graphics.fillRoundRect(x, y, width, height, 20, 20);
        graphics.setColor(0, 0, 0);
        graphics.drawRoundRect(x, y, width, height, 20, 20);
    }

    private static final void drawScreenFrame(byte screen) {
        // Shift binds looser than minus, so this is (176 - width) >> 1, which centres the image
        // horizontally; for a 120-pixel image x is 28.
        int x = 176 - screenImage.getWidth() >> 1;
        graphics.drawImage(screenImage, x, 0, 20);
        if (screen <= 11 && screen != 2) {
            selectFont((byte) 0);
            drawText(4, titleY, screenTitleIds[screen]);
        }
        drawSoftKeyLabels(screen);
    }

    // Textos das softkeys; -1 = sem texto
    private static final void drawSoftKeyLabels(byte screen) {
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
        // Soft-key labels sit 2 pixels into the bottom bar; the right one is right-aligned with a
        // 5-pixel margin, and -1 hides a label.
        int y = 205 - bottomHeight;
        selectFont((byte) 0);
        if (leftLabel != -1) {
            drawText(5, y + 2, leftLabel);
        }
        if (rightLabel != -1) {
            drawText(176 - textWidth(rightLabel) - 5, y + 2, rightLabel);
        }
    }

    // Selecao >= 3 indica o dialogo de confirmacao aberto
    private static final void handleLevelSelectInput() {
        // With selection 0 the list holds the 10 built-in levels plus any custom ones, so the last
        // index is 10 + count - 1; otherwise it spans the 20 save records, 0..19.
        byte lastLevel = (byte) (selection == 0 ? 10 + customLevelCount() - 1 : 19);
        if (isKeyPressed(1)) {
            // Selections 3 and 4 are the two confirmation options and wrap into each other: up
            // from 3 goes to 4, down from 4 goes to 3.
            if (selection >= 3) {
                selection--;
                if (selection < 3) {
                    selection = 4;
                }
            } else if (currentLevel > 0) {
                currentLevel--;
            }
            dirty = true;
            return;
        }
        if (isKeyPressed(2)) {
            if (selection >= 3) {
                selection++;
                if (selection > 4) {
                    selection = 3;
                }
            } else if (currentLevel < lastLevel) {
                currentLevel++;
            }
            dirty = true;
            return;
        }
        if (isKeyPressed(131088)) {
            switch (selection) {
                case 0:
                    changeState((byte) 14);
                    return;
                case 1:
                    changeState((byte) 3);
                    return;
                case 2:
                    {
                        loadCustomLevel(currentLevel);
                        setState((byte) 0, (byte) -1);
                        return;
                    }
                case 3:
                    if (gameState == 5) {
                        changeState((byte) 16);
                        return;
                    }
                    if (gameState == 3) {
                        setState((byte) 0, (byte) -1);
                        return;
                    }
                    break;
                case 4:
                    {
                        eraseLevel(currentLevel);
                        // After erasing, selection returns to the list that owns the level, picked
                        // from returnMenu when in state 5.
                        if (gameState == 5) {
                            selection = returnMenu == 4 ? 0 : 1;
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
        if (isKeyPressed(262144)) {
            switch (selection) {
                case 0:
                    if (gameMode == 1) {
                        changeState((byte) 15);
                        return;
                    }
                    changeState((byte) 6);
                    return;
                case 1:
                case 2:
                    // A non-zero status byte means the record is in use, so the confirmation is
                    // opened instead of overwriting it straight away.
                    if (saveData[currentLevel * 19] != 0) {
                        selection = 3;
                    } else if (gameState == 5) {
                        changeState((byte) 16);
                    } else if (gameState == 3) {
                        setState((byte) 0, (byte) -1);
                    }
                    dirty = true;
                    return;
                case 3:
                case 4:
                    changeState((byte) 16);
                    break;
                default:
                    break;
            }
        }
    }

    private static final void drawLevelSelect() {
        if (!dirty) {
            return;
        }
        if (selection >= 3) {
            int boxWidth = maxTextWidth(confirmOptions) + fontHeight;
            // Height leaves one font row of padding plus 2-pixel gaps between options; with 2
            // options and fontHeight 12 it is 3 * 12 + 2 = 38. The box hugs the right edge just
            // above the soft-key bar.
            int boxHeight = (confirmOptions.length + 1) * fontHeight + (confirmOptions.length - 1) * 2;
            int boxX = 176 - boxWidth;
            int boxY = 205 - bottomHeight - boxHeight;
            graphics.setColor(1252391);
            graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
            int textY = boxY + (fontHeight >> 1);
            for (int option = 0; option < confirmOptions.length; option++) {
                selectFont(option == selection - 3 ? (byte) 1 : (byte) 0);
                drawText(boxX + (boxWidth - textWidth(confirmOptions[option]) >> 1), textY + option * (fontHeight + 2), confirmOptions[option]);
            }
            return;
        }
        int screen;
        if ((screen = selection == 0 ? 0 : 6) == 6 && saveData[currentLevel * 19] != 0) {
            screen = 7;
        }
        drawScreenFrame((byte) screen);
        byte lastLevel = (byte) (selection == 0 ? 10 + customLevelCount() - 1 : 19);
        byte visibleRows = (byte) ((205 - topMargin - bottomHeight) / (fontHeight + 2));
        selectSpriteSheet((byte) 2, (byte) 0);
        spriteParams[0] = 4;
        spriteParams[1] = 0;
        spriteParams[2] = 0;
        // Setas de rolagem acima e abaixo da lista
        int first;
        // Keeps the current level on the last visible row once it scrolls past the first page;
        // with 8 visible rows and level 10, rows 3..10 are shown. An up arrow is drawn only when
        // rows are hidden above.
        if ((first = currentLevel - visibleRows + 1) <= 0) {
            first = 0;
        } else {
            // The 16384 flag is set for the top arrow only and cleared at once, since spriteParams
            // is shared by every later drawSprite call.
            spriteParams[2] = 16384;
            drawSprite(156, listTop + frameHeight(spriteParams[0], spriteParams[1]), spriteParams);
            spriteParams[2] = 0;
        }
        int last;
        if ((last = first + visibleRows - 1) >= lastLevel) {
            last = lastLevel;
        } else {
            drawSprite(156, listTop + (visibleRows - 1) * (fontHeight + 2), spriteParams);
        }
        selectFont((byte) 0);
        int unused = 0;
        byte[] name = new byte[10];
        int rowY = listTop;
        int selectedY = 0;
        for (int level = first; level <= last; level++) {
            // The current row is skipped here and drawn after the loop in the highlighted font; it
            // always falls within first..last, so selectedY is set.
            if (level == currentLevel) {
                selectedY = rowY;
            } else if (selection == 0) {
                if (level < 10) {
                    drawText(38, rowY, levelNameIds[level]);
                    spriteParams[0] = 0;
                } else {
                    byte slot;
                    readLevelName(slot = customLevelSlot((byte) (level - 10)), name);
                    drawBytes(name, 38, rowY, 0, name.length - 1);
                    // Status byte 0, positive and negative pick sprite frames 11, 2 and 7.
                    if (saveData[slot * 19] == 0) {
                        spriteParams[0] = 11;
                    } else if (saveData[slot * 19] > 0) {
                        spriteParams[0] = 2;
                    } else {
                        spriteParams[0] = 7;
                    }
                }
            } else {
                readLevelName((byte) level, name);
                drawBytes(name, 38, rowY, 0, name.length - 1);
                if (saveData[level * 19] == 0) {
                    spriteParams[0] = 11;
                } else if (saveData[level * 19] > 0) {
                    spriteParams[0] = 2;
                } else {
                    spriteParams[0] = 7;
                }
            }
            if (level != currentLevel) {
                drawSprite(20, rowY - 4, spriteParams);
            }
            rowY += fontHeight + 2;
        }
        // Linha selecionada desenhada por ultimo com a fonte destacada
        selectFont((byte) 1);
        if (selection == 0) {
            if (currentLevel < 10) {
                drawText(38, selectedY, levelNameIds[currentLevel]);
                spriteParams[0] = 0;
            } else {
                byte slot;
                readLevelName(slot = customLevelSlot((byte) (currentLevel - 10)), name);
                drawBytes(name, 38, selectedY, 0, name.length - 1);
                if (saveData[slot * 19] == 0) {
                    spriteParams[0] = 11;
                } else if (saveData[slot * 19] > 0) {
                    spriteParams[0] = 2;
                } else {
                    spriteParams[0] = 7;
                }
            }
        } else {
            readLevelName(currentLevel, name);
            drawBytes(name, 38, selectedY, 0, name.length - 1);
            if (saveData[currentLevel * 19] == 0) {
                spriteParams[0] = 11;
            } else if (saveData[currentLevel * 19] > 0) {
                spriteParams[0] = 2;
            } else {
                spriteParams[0] = 7;
            }
        }
        drawSprite(20, selectedY - 4, spriteParams);
        spriteParams[0] = 9;
        drawSprite(4, selectedY, spriteParams);
        dirty = false;
    }

    // Menus 0-3 sao listas de opcoes; 4-6 sao listas paginadas de resultados
    private static final void handleListMenuInput(int menu) {
        int[] items;
        // Menus 4 and 5 have no item array and list the placed cars; menu 6 uses raceCount rather
        // than the length of raceTimes.
        int itemCount = (items = listItemsFor(menu)) != null ? items.length : (int) placedCars;
        if (menu == 6) {
            itemCount = raceCount;
        }
        int rowsPerPage = (205 - topMargin - bottomHeight) / (fontHeight + 2);
        int nextState = -1;
        int page = selection / rowsPerPage;
        // Ceiling division minus one; 12 items at 5 rows per page gives pages 0..2.
        int lastPage = itemCount / rowsPerPage + (itemCount % rowsPerPage > 0 ? 1 : 0) - 1;
        if (isKeyPressed(1)) {
            if (menu < 4) {
                if (selection > 0) {
                    selection--;
                }
            } else if (page > 0) {
                page--;
                selection = (page + 1) * rowsPerPage - 1;
            }
        } else if (isKeyPressed(2)) {
            if (menu < 4) {
                if (selection < items.length - 1) {
                    selection++;
                }
            } else if (page < lastPage) {
                page++;
                selection = (page + 1) * rowsPerPage - 1;
            }
        } else if (isKeyPressed(131088)) {
            // Confirm does nothing on menu 2.
            if (menu != 2) {
                if (menu == 0) {
                    carModels[0] = availableModels[selection];
                } else if (menu == 1) {
                    carCount = (byte) carCountOptions[selection];
                } else if (menu == 3) {
                    raceCount = raceCountOptions[selection];
                    // Only the first raceCount times are cleared.
                    for (int race = 0; race < raceCount; race++) {
                        raceTimes[race] = 0;
                    }
                }
                if (menu == 0) {
                    if (gameMode == 1) {
                        nextState = 15;
                    } else if (gameMode != 2) {
                        selection = 0;
                        nextState = 5;
                    } else {
                        nextState = 14;
                    }
                } else if (menu == 1) {
                    if (gameMode == 1) {
                        selection = 0;
                        nextState = 5;
                    } else {
                        nextState = 14;
                    }
                } else if (menu == 3) {
                    nextState = 13;
                }
            }
        } else if (isKeyPressed(262144)) {
            if (menu == 0) {
                nextState = 9;
            } else if (menu != 1) {
                if (menu == 3) {
                    if (gameMode != 2) {
                        selection = 0;
                        nextState = 5;
                    } else if (gameMode == 1) {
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
            changeState((byte) nextState);
        }
    }

    private static final int[] listItemsFor(int menu) {
        int[] items = null;
        switch (menu) {
            case 0:
                items = carNameIds;
                break;
            case 1:
                items = carCountOptions;
                break;
            case 3:
                items = raceCountOptions;
                break;
            case 4:
                items = null;
                break;
            case 5:
                items = null;
                break;
            case 6:
                items = raceTimes;
                break;
            default:
                break;
        }
        return items;
    }

    private static final void drawListMenu(int menu) {
        int rowsPerPage = (205 - topMargin - bottomHeight) / (fontHeight + 2);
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
        // Same item count rule as handleListMenuInput, kept as a last index.
        int lastIndex = ((items = listItemsFor(menu)) == null ? (int) placedCars : items.length) - 1;
        if (menu == 6) {
            lastIndex = raceCount - 1;
        }
        drawScreenFrame((byte) screen);
        selectSpriteSheet((byte) 2, (byte) 0);
        spriteParams[0] = 4;
        spriteParams[1] = 0;
        spriteParams[2] = 0;
        int first;
        if ((first = selection - rowsPerPage + 1) <= 0) {
            first = 0;
        } else {
            spriteParams[2] = 16384;
            drawSprite(156, listTop + frameHeight(spriteParams[0], spriteParams[1]), spriteParams);
            spriteParams[2] = 0;
        }
        int last;
        if ((last = first + rowsPerPage - 1) >= lastIndex) {
            last = lastIndex;
        } else {
            drawSprite(156, listTop + (rowsPerPage - 1) * (fontHeight + 2), spriteParams);
        }
        if (menu < 4) {
            selectSpriteSheet((byte) 2, (byte) 0);
            spriteParams[0] = menu <= 1 ? 6 : 0;
            spriteParams[1] = 0;
            spriteParams[2] = 0;
        }
        int textX = 38;
        int rowY = listTop;
        int selectedY = 0;
        int highlighted = menu < 4 ? selection : -1;
        int bestTime = raceTimes[0];
        // Destaca o melhor tempo
        if (gameMode == 0 && gameState == 10) {
            for (int race = 0; race < raceTimes.length; race++) {
                if (raceTimes[race] < bestTime) {
                    bestTime = raceTimes[race];
                    highlighted = race;
                }
            }
        }
        for (int row = first; row <= last; row++) {
            if (menu < 4) {
                drawSprite(20, rowY - 4, spriteParams);
            }
            // Destaca o carro do jogador na classificacao
            if (gameMode != 0 && menu >= 4 && menu < 6 && startOrder[row] == 0) {
                highlighted = row;
            }
            if (row == highlighted) {
                selectedY = rowY;
                selectFont((byte) 1);
            } else {
                selectFont((byte) 0);
            }
            if (menu >= 4) {
                drawString(19, rowY, String.valueOf(row + 1), 20);
                // Indented past the row number by one digit width plus 10 pixels.
                textX = 19 + (digitWidth + 10);
            }
            switch (menu) {
                case 0:
                    drawText(38, rowY, items[row]);
                    break;
                case 1:
                case 3:
                    drawString(38, rowY, String.valueOf(items[row]), 20);
                    break;
                case 4:
                case 5:
                    drawText(textX, rowY, modelNameIds[carModels[startOrder[row]]]);
                    if (menu == 5) {
                        // Points go after a gap of text 886's width plus 10 pixels.
                        drawString(textX += 10 + textWidth(886), rowY, String.valueOf(carPoints[startOrder[row]]), 20);
                    }
                    break;
                case 6:
                    drawTime(items[row], textX, rowY);
                    break;
                default:
                    break;
            }
            rowY += fontHeight + 2;
        }
        if (menu < 4) {
            spriteParams[0] = 9;
            drawSprite(4, selectedY, spriteParams);
        }
    }

    // Sequencia de abertura; no estado 3 pergunta pelo som
    private static final void updateIntro() {
        if (introState == 3) {
            // Key 15 only flips the sound flag and redraws; the other keys set it and leave the
            // intro.
            if (isKeyPressed(15)) {
                introDirty = true;
                soundOn = !soundOn;
                return;
            }
            if (isKeyPressed(131072)) {
                soundOn = true;
                changeState((byte) 16);
                return;
            }
            if (isKeyPressed(262144)) {
                soundOn = false;
                changeState((byte) 16);
                return;
            }
            if (isKeyPressed(16)) {
                changeState((byte) 16);
                return;
            }
        } else {
            introTicks++;
            // && binds tighter than ||: the step happens after more than 45 ticks, or on any key
            // once introState is above 1. Stage 2 is always skipped.
            if (introTicks > 45 || anyKeyPressed() && introState > 1) {
                introState++;
                if (introState == 2) {
                    introState++;
                }
                introDirty = true;
                if (introState < 3) {
                    showIntroImage(introState);
                    introTicks = 0;
                    return;
                }
                // From state 17 the intro ends the main loop instead of reaching the sound prompt.
                if (gameState == 17) {
                    running = false;
                    return;
                }
                log(new StringBuffer().append("gameState: ").append(gameState).toString());
                log(new StringBuffer().append("introState: ").append(introState).toString());
                showIntroImage(3);
            }
        }
    }

    private static void showIntroImage(int index) {
        // Drops the old image before loading so both are not held at once.
        screenImage = null;
        screenImage = loadScreenImage(index);
    }
}
