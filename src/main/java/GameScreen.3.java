import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

final class GameScreen extends GameCanvas implements Runnable {

    // The main game thread.
    private volatile Thread gameThread;
    private static byte shiftBits = 4;
    private Graphics screenGraphics;
    private Graphics[] layerGraphics = new Graphics[2];
    private AstralMobile midlet;
    private Random random = new Random();
    private Image logoImage = null;
    private Image[] mapBuffers = {null, null};
    private static Image background;
    private Image buffer;
    private Image fontImage;
    private static boolean fullRedraw;
    private static int screenWidth;
    private static int screenHeight;
    private static int centerX;
    private static int visibleRows;
    private int cameraX;
    private int boardWidth;
    private int cameraY;
    private int cameraY2;
    private int mapWidth;
    private int cursorX;
    private int offsetY;
    private static byte direction = 0;
    private static byte facing = 0;
    private static byte jumpState;
    private static byte animFrame;
    private static byte moveTimer;
    private static byte maxLevel = 9;
    private static int flag;
    private static int lastSpawnTick;
    private static byte heldKey;
    private static byte levelCount;
    private String aboutText;
    private String[] messages = new String[45];
    private String[] messages2 = new String[12];
    private static byte musicVolume;
    private int hitX;
    private int columnOffset;
    private int pressedKey;
    private int actionCode;
    private static boolean actionPending;
    private boolean pendingInput = false;
    private int difficulty = 2;
    private boolean debugMode = false;
    private int tileX = 0;
    private int tileY = 0;
    private int drawX2;
    private int otherX;
    private int drawY;
    private int otherY;
    private int bossHp;
    private int shotCount;
    private int cellValue;
    private int distY2;
    private int slotBase;
    private int otherBase;
    private int frame;
    private int absAction;
    private int loopIndex;
    private int tableBase;
    private int energy2;
    private int foundSlot;
    private int cameraShake;
    private int extraRow;
    private int animStep;
    private short clampStep;
    private short bossMaxHp;
    private byte[][] tileMap = new byte[64][13];
    private short[][] tileData = new short[64][12];
    private short startPos;
    private byte keyColorA;
    private byte keyColorB;
    private byte moveZ;
    private short[] ENEMY_TABLE =
    {
        0, 0, 105, 181, 216, 0, 0, 0, 0, 242, 0, 0, 0, 0, 0, 194, 168, 0, 233, 0
    };
    private byte[] attackDelay =
    {
        0, 0, 4, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0
    };
    private byte[] itemValues =
    {
        0, 0, 100, 0, 120, 0, 0, 0, 0, 15, 0, 0, 0, 0, 0, 22, 13, 0, 0, 0
    };
    private short[] attackFrame =
    {
        0, 0, 124, 191, 240, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 210, 179, 0, 0, 0
    };
    private short[] frameOffsets =
    {
        0, 0, 125, 192, 241, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 211, 180, 0, 0, 0
    };
    private short[] sprites = new short[stateBase + 108];
    private short[] levelTable = new short[704];
    // Indices of level state values stored in sprites after stateBase.
    private short messageTimer = (short) (stateBase + 12);
    private short eventBase = (short) (stateBase + 61);
    private short spriteWalk = (short) (stateBase + 70);
    private short spriteTurn = (short) (stateBase + 71);
    private short spriteLook = (short) (stateBase + 72);
    private short spriteSmile = (short) (stateBase + 73);
    private short doorXSlot = (short) (stateBase + 78);
    private short doorYSlot = (short) (stateBase + 79);
    private short spriteCoin = (short) (stateBase + 80);
    private short alarmFlag = (short) (stateBase + 85);
    private short spriteLever = (short) (stateBase + 86);
    private short spriteSwitch = (short) (stateBase + 87);
    private short sentinelIndex = (short) (stateBase + 88);
    private short alertIndex = (short) (stateBase + 103);
    private static short[] flagTable;
    private static byte soundId;
    private short lastSpriteId;
    private short emptyTile;
    private byte[] moveSpeeds =
    {
        0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 0, 0
    };
    private static short[] mapRowD;
    private short playerSlot = 1568;
    private byte[] dirDeltas =
    {
        1, 1, -1, -1, -1, -1, 1, 1
    };
    private static byte menuIndex;
    private short animCounter;
    private int[] highScoreValues = {55000, 40100, 35510, 10000, 4000};
    private static byte bgmId;
    private static byte hasBoost;
    private static byte blinkFlag;
    private static byte extraShotUnlocked;
    private static short shotType;
    private static short ammo;
    private static short energy;
    private static int energyValue;
    private static short prevVolume;
    private static boolean levelComplete;
    private static boolean exitRequested;
    private static byte level;
    private static boolean fullScreen;
    private static boolean smoothScroll;

    /**
     * Runs one tick of the game flow. facing is the top-level step: 0 resets the run, 1 shows the
     * level intro, 2 builds the level, 3 plays it. A step that changes facing falls straight into
     * the next if-block in the same call.
     */
    private void updateState() {
        if (facing == 0) {
            background = null;
            gcAndPause();
            bgmId = 3;
            hasBoost = 0;
            blinkFlag = 0;
            extraShotUnlocked = 0;
            shotType = 1;
            ammo = 0;
            energy = 50;
            energyValue = 0;
            level = 0;
            fullRedraw = true;
            facing = 1;
        }
        if (facing == 1) {
            if (jumpState == 0) {
                // Level number
                clearBackground(0x241000);
                screenGraphics.setColor(0xCCAF76);
                screenGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                String levelName = "Level " + heldKey;
                screenGraphics.drawString(levelName, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                refreshScreen();
                animCounter = 64;
                jumpState = 1;
            } else if (jumpState == 1) {
                // The intro stays up for 64 ticks, or less if actionCode is 2 or actionPending is
                // set.
                if (--animCounter == 0 || actionCode == 2 || actionPending) {
                    // Intro texts start at messages[20], so level 1 uses index 20 and level 9 uses
                    // index 28. An empty string skips the text page.
                    cellValue = 20 + (heldKey - 1);
                    if (messages[cellValue].length() > 0) {
                        drawWrappedText(cellValue, 10, 20, 5, 5, true, 0xCCAF76, true, false, false, false);
                        drawSoftKeys(true, false, "Next", "");
                        jumpState = 2;
                    } else {
                        jumpState = 3;
                        animCounter = 16;
                    }
                }
            } else if (jumpState == 2) {
                // The ad is shown at most once per text page. pendingInput blocks repeats until
                // the player continues, and it only fires from level number difficulty (2) up.
                if (!pendingInput && heldKey >= difficulty) {
                    pendingInput = true;
                    debugMode = true;
                    midlet.displayAdsNOW();
                }
                if (actionCode == 2 || actionPending) {
                    pendingInput = false;
                    clearBackground(0x241000);
                    jumpState = 3;
                    animCounter = 16;
                }
            } else if (jumpState == 3) {
                if (--animCounter == 0) {
                    jumpState = 0;
                    facing = 2;
                }
            }
        }
        if (facing == 2) {
            resetState();
            levelComplete = false;
            fullScreen = false;
            // moveSpeeds maps a level number to a tileset variant (1 or 2). Levels 0, 10 and 11
            // map to 0, so neither branch runs and loadLevel() is not called.
            musicVolume = moveSpeeds[heldKey];
            clearBackground(0x241000);
            if (musicVolume == 1) {
                bossHp = 57;
                shotCount = 96;
                flagTable[88] = 87;
                flagTable[89] = 87;
                flagTable[90] = 87;
                keyColorA = 29;
                keyColorB = 29;
                moveZ = 29;
                soundId = 51;
                lastSpriteId = 58;
                emptyTile = 59;
                loadLevel();
            } else if (musicVolume == 2) {
                bossHp = 105;
                shotCount = 143;
                keyColorA = 7;
                keyColorB = 32;
                moveZ = 29;
                soundId = 0;
                lastSpriteId = 135;
                emptyTile = 136;
                startPos = 113;
                loadLevel();
                // mark tiles 59, 61 and 62 as type 4
                for (drawY = 0; drawY < 12; drawY++) {
                    for (drawX2 = 0; drawX2 < 64; drawX2++) {
                        cellValue = tileData[drawX2][drawY];
                        if (cellValue == 59 || cellValue == 61 || cellValue == 62) {
                            tileMap[drawX2][drawY] = 4;
                        }
                    }
                }
            }
            // Each buffer is dropped and the heap collected before the new image is made, so the
            // old and new images are never held at once. A failed createImage is swallowed and
            // leaves that buffer null.
            try {
                mapBuffers[0] = null;
                gcAndPause();
                // Tiles are 20 pixels high, so the buffer height is visibleRows * 20.
                mapBuffers[0] = Image.createImage(boardWidth, visibleRows * 20);
                layerGraphics[0] = mapBuffers[0].getGraphics();
                mapBuffers[1] = null;
                gcAndPause();
                mapBuffers[1] = Image.createImage(boardWidth, visibleRows * 20);
                layerGraphics[1] = mapBuffers[1].getGraphics();
            } catch (Exception ex) {
            }
            facing = 3;
        }
        if (facing == 3) {
            cellValue = 2;
            // sprites[sentinelIndex] == 1 means paused. menuIndex 0 resumes and redraws the whole
            // HUD, and menuIndex 1 leaves the level through the smoothScroll path.
            if (sprites[sentinelIndex] == 1) {
                // paused: handle the menu choice
                if (actionPending || actionCode == cellValue) {
                    if (menuIndex == 0) {
                        sprites[sentinelIndex] = 0;
                        clearBackground(0x241000);
                        drawHud(true);
                    } else if (menuIndex == 1) {
                        smoothScroll = true;
                    }
                }
            } else {
                // The pause key is ignored while fullScreen is set.
                if (actionCode == cellValue && !fullScreen) {
                    sprites[sentinelIndex] = 1;
                    menuIndex = 0;
                }
                // Fires only when columnOffset has reached exactly 42. It clears the alert,
                // empties energy and takes 40 from the player slot's value at offset 5.
                if (sprites[alertIndex] == 1 && columnOffset == 42) {
                    columnOffset = 0;
                    triggerBomb();
                    sprites[alertIndex] = 0;
                    energy = 0;
                    sprites[playerSlot + 5] -= 40;
                }
                updateTimers();
                updatePlayer();
                updateUnits();
                // Sprite slots are 32 shorts wide, so slot n starts at n << 5. Slot 48 starts at
                // 1536, and the player slot 1568 is slot 49. Offsets used below: 0 x, 1 y, 2
                // frame, 3 type (0 = empty), 4 direction (1 right, 2 left), 5 hp, 7 frame tick, 10
                // state, 19 attack cooldown, 27 attacker slot, 30 timer, 31 target slot.
                loopIndex = 48;
                slotBase = loopIndex << 5;
                energy2 = sprites[slotBase + 3];
                enemyUpdate:
                if (energy2 != 0) {
                    // Each type has a 32-short record in levelTable, so type t starts at t << 5.
                    // The 704 entries give 22 records.
                    tableBase = energy2 << 5;
                    drawX2 = sprites[slotBase];
                    drawY = sprites[slotBase + 1];
                    tileX = drawX2 / 20;
                    tileY = drawY / 20;
                    absAction = sprites[slotBase + 4];
                    clampStep = levelTable[tableBase + 25];
                    // Only states 0 and 1 use a plain break and go on to the shared targeting and
                    // walking code below. Every other state leaves through break enemyUpdate.
                    switch (sprites[slotBase + 10]) {
                        case 0:
                            // Before its first spawn, slot 48 waits: while spriteCoin is 0 it only
                            // places slot 2 (offset 64) on the door tile. Door tile 3,5 gives x =
                            // 3*20+10 = 70 and y = 100.
                            if (sprites[slotBase + 28] == 0) {
                                if (sprites[spriteCoin] == 0) {
                                    drawX2 = (short) (sprites[doorXSlot] * 20 + 10);
                                    drawY = (short) (sprites[doorYSlot] * 20);
                                    frame = levelTable[tableBase + 12];
                                    otherBase = 64;
                                    sprites[otherBase + 3] = -1;
                                    sprites[otherBase] = (short) drawX2;
                                    sprites[otherBase + 1] = (short) drawY;
                                    sprites[otherBase + 2] = (short) frame;
                                    break enemyUpdate;
                                } else {
                                    clearSlot(2);
                                    sprites[slotBase + 28] = 1;
                                }
                            }
                            sprites[slotBase + 5] = levelTable[tableBase + 26];
                            // Chooses direction 1 or 2 at random.
                            sprites[slotBase + 4] = (short) (Math.abs(random.nextInt()) % 2 + 1);
                            sprites[slotBase + 2] = ENEMY_TABLE[energy2];
                            sprites[slotBase + 30] = 20;
                            // The respawn x is one tile (20 px) to the right of the position
                            // stored at offset 17.
                            sprites[slotBase] = (short) (sprites[slotBase + 17] + 20);
                            sprites[slotBase + 1] = sprites[slotBase + 18];
                            sprites[slotBase + 2] = levelTable[tableBase];
                            sprites[slotBase + 9] = levelTable[tableBase + 18];
                            // Offset 8 counts the respawns left. Once it is used up, slot 48 is
                            // cleared instead of coming back.
                            if (sprites[slotBase + 8]-- <= 0) {
                                clearSlot(48);
                                break enemyUpdate;
                            }
                            sprites[slotBase + 27] = 0;
                            // State 7 blinks the sprite for 20 ticks. The frame shows only on
                            // ticks where animStep is nonzero.
                            sprites[slotBase + 10] = 7;
                            sprites[slotBase + 13] = (short) 32;
                            break;
                        case 1:
                            break;
                        case 3:
                            // State 3 was entered on a hit with the frame saved at offset 14. The
                            // frame comes back here, and the hit is handled next tick in state 4.
                            sprites[slotBase + 2] = sprites[slotBase + 14];
                            sprites[slotBase + 10] = 4;
                            break enemyUpdate;
                        case 4:
                            // At hp 0 or below, the sprite goes to the death animation. Otherwise,
                            // while hp is at least half the full hp from offset 26, it turns to
                            // face the slot that hit it. Below half it takes direction flag + 1.
                            if (sprites[slotBase + 5] <= 0) {
                                sprites[slotBase + 2] = levelTable[tableBase + 4];
                                sprites[slotBase + 10] = 5;
                            } else {
                                cellValue = levelTable[tableBase + 26];
                                distY2 = sprites[slotBase + 5];
                                sprites[slotBase + 30] = 10;
                                if (distY2 >= (int) (cellValue / 2)) {
                                    if (flag + 1 != 0) {
                                        // turn towards the slot that hit it
                                        sprites[slotBase + 31] = sprites[slotBase + 27];
                                        otherBase = sprites[slotBase + 31] << 5;
                                        otherX = sprites[otherBase];
                                        if (otherX < drawX2)
                                            sprites[slotBase + 4] = 2;
                                        if (otherX > drawX2)
                                            sprites[slotBase + 4] = 1;
                                    }
                                } else {
                                    sprites[slotBase + 4] = (short) (flag + 1);
                                }
                                sprites[slotBase + 10] = 1;
                            }
                            sprites[slotBase + 27] = 0;
                            break enemyUpdate;
                        case 5:
                            // The frame advances once every (levelTable[+21] + 1) ticks. When it
                            // reaches levelTable[+5], the sprite moves to the projectile state.
                            if (sprites[slotBase + 7] == levelTable[tableBase + 21]) {
                                sprites[slotBase + 7] = 0;
                                sprites[slotBase + 2]++;
                                if (sprites[slotBase + 2] == levelTable[tableBase + 5])
                                    sprites[slotBase + 10] = 6;
                            } else {
                                sprites[slotBase + 7]++;
                            }
                            break enemyUpdate;
                        case 6:
                            // A left-facing sprite (direction 2) uses frameOffsets and any other
                            // direction uses attackFrame. The type 2 values are 125 and 124.
                            frame = frameOffsets[energy2];
                            if (absAction != 2)
                                frame = attackFrame[energy2];
                            spawnProjectile(drawX2, drawY, frame, false);
                            sprites[slotBase + 30] = levelTable[tableBase + 15];
                            // State 8 keeps the sprite hidden until the timer from levelTable[+15]
                            // runs out. It then returns to state 0 and respawns.
                            sprites[slotBase + 10] = 8;
                            break enemyUpdate;
                        case 7:
                            if (animStep != 0) {
                                sprites[slotBase + 2] = ENEMY_TABLE[energy2];
                            } else {
                                sprites[slotBase + 2] = 0;
                            }
                            if (--sprites[slotBase + 30] == 0) {
                                sprites[slotBase + 2] = levelTable[tableBase];
                                sprites[slotBase + 10] = 1;
                            }
                            break enemyUpdate;
                        case 8:
                            sprites[slotBase + 2] = 0;
                            if (--sprites[slotBase + 30] == 0)
                                sprites[slotBase + 10] = 0;
                            break enemyUpdate;
                        case 9:
                            // There is no break here on purpose. State 9 sets the first attack
                            // frame and then animates in the same tick as state 10.
                            sprites[slotBase + 2] = levelTable[tableBase + 10];
                            sprites[slotBase + 10] = 10;
                        case 10:
                            if (sprites[slotBase + 7] == levelTable[tableBase + 22]) {
                                sprites[slotBase + 7] = 0;
                                sprites[slotBase + 2]++;
                                if (sprites[slotBase + 2] == levelTable[tableBase + 11]) {
                                    // last attack frame: damage the target
                                    sprites[slotBase + 19] = levelTable[tableBase + 28];
                                    cellValue = sprites[slotBase + 31];
                                    foundSlot = findSpriteAt(loopIndex, cellValue, cellValue);
                                    if (foundSlot != 0) {
                                        otherBase = foundSlot << 5;
                                        // The victim records which slot hit it. Its own state
                                        // machine picks this up at offset 27 as a hit.
                                        sprites[otherBase + 27] = (short) loopIndex;
                                        sprites[otherBase + 5] -= levelTable[tableBase + 30];
                                    }
                                    sprites[slotBase + 10] = 11;
                                }
                            } else {
                                sprites[slotBase + 7]++;
                            }
                            break enemyUpdate;
                        case 11:
                            sprites[slotBase + 2] = ENEMY_TABLE[energy2];
                            sprites[slotBase + 10] = 1;
                            break enemyUpdate;
                        default:
                            break enemyUpdate;
                    }
                    if (sprites[slotBase + 19] > 0)
                        sprites[slotBase + 19]--;
                    if (sprites[slotBase + 30] > 0)
                        sprites[slotBase + 30]--;
                    if (sprites[slotBase + 31] == 0) {
                        // look for a target among slots 32..47
                        sprites[slotBase + 13]++;
                        if (sprites[slotBase + 13] > 47) {
                            sprites[slotBase + 13] = 32;
                        }
                        otherBase = sprites[slotBase + 13] << 5;
                        if (sprites[otherBase + 5] > 0) {
                            otherX = sprites[otherBase];
                            otherY = sprites[otherBase + 1];
                            if (drawY == otherY) {
                                cellValue = Math.abs(drawX2 - otherX);
                                // A target is taken only if it is alive, on exactly the same y,
                                // and closer than levelTable[+24] pixels.
                                if (cellValue < levelTable[tableBase + 24]) {
                                    sprites[slotBase + 31] = sprites[slotBase + 13];
                                }
                            }
                        }
                    }
                    if (sprites[slotBase + 27] != 0) {
                        // hit: hide the sprite and switch to state 3
                        sprites[slotBase + 14] = sprites[slotBase + 2];
                        sprites[slotBase + 2] = 0;
                        sprites[slotBase + 10] = 3;
                    } else {
                        if (sprites[slotBase + 31] > 0) {
                            otherBase = sprites[slotBase + 31] << 5;
                            otherX = sprites[otherBase];
                            otherY = sprites[otherBase + 1];
                            cameraShake = Math.abs(drawX2 - otherX);
                            extraRow = Math.abs(drawY - otherY);
                            // The target is dropped as soon as it dies or changes row.
                            if (sprites[otherBase + 5] <= 0 || drawY != otherY) {
                                sprites[slotBase + 31] = 0;
                                break enemyUpdate;
                            }
                            // An attack starts only when the cooldown is 0, the target is nearer
                            // than itemValues[type] pixels and it lies on the side the sprite
                            // faces. For type 2 that range is 100 px.
                            if (sprites[slotBase + 19] == 0) {
                                cellValue = itemValues[energy2];
                                if (cameraShake < cellValue) {
                                    if (absAction == 2 && otherX < drawX2) {
                                        sprites[slotBase + 10] = 9;
                                        break enemyUpdate;
                                    }
                                    if (absAction == 1 && otherX > drawX2) {
                                        sprites[slotBase + 10] = 9;
                                        break enemyUpdate;
                                    }
                                }
                            }
                        }
                        if (absAction == 1) {
                            // walk right, turn around at walls or ledges
                            cellValue = ((drawX2 + 6) / 20);
                            // The sprite moves on only if the column ahead is below 3 on its row
                            // and above 1 on row (y + 1) / 20. If not, it turns around.
                            if (drawX2 + 6 < 1280 && tileMap[cellValue][tileY] < 3 && tileMap[cellValue][(sprites[slotBase + 1] + 1) / 20] > 1) {
                                sprites[slotBase] += clampStep;
                                // The map is 64 tiles of 20 px, so 1280 is the right edge. A step
                                // past it is undone and the sprite turns.
                                if (sprites[slotBase] > 1280) {
                                    sprites[slotBase] -= clampStep;
                                    sprites[slotBase + 4] = 2;
                                }
                                sprites[slotBase + 2]++;
                                // The walk cycle loops between levelTable[+0] and levelTable[+1].
                                if (sprites[slotBase + 2] > levelTable[tableBase + 1]) {
                                    sprites[slotBase + 2] = levelTable[tableBase];
                                }
                                if (extraRow == drawY && drawX2 > cameraShake
                                        && lastSpawnTick < attackDelay[energy2]
                                        && cameraShake < 160) {
                                    sprites[slotBase + 4] = 2;
                                }
                            } else {
                                sprites[slotBase + 4] = 2;
                            }
                        } else if (absAction == 2) {
                            // walk left, turn around at walls or ledges
                            cellValue = ((drawX2 - 6) / 20);
                            // Same rule for walking left. x - 6 must stay above 0 before the
                            // column is read.
                            if (drawX2 - 6 > 0
                                    && tileMap[cellValue][tileY] < 3 && tileMap[cellValue][(sprites[slotBase + 1] + 1) / 20] > 1) {
                                sprites[slotBase] -= clampStep;
                                // A step below x = 0 is undone and the sprite turns right.
                                if (sprites[slotBase] < 0) {
                                    sprites[slotBase] += clampStep;
                                    sprites[slotBase + 4] = 1;
                                }
                                sprites[slotBase + 2]++;
                                if (sprites[slotBase + 2] > levelTable[tableBase + 1]) {
                                    sprites[slotBase + 2] = levelTable[tableBase];
                                }
                                if (extraRow == drawY && drawX2 < cameraShake
                                        && lastSpawnTick < attackDelay[energy2]
                                        && cameraShake < 150) {
                                    sprites[slotBase + 4] = 1;
                                }
                            } else {
                                sprites[slotBase + 4] = 1;
                            }
                        }
                    }
                }
                updateSpecialEntities();
                updatePlayer3();
                updateEnemies();
                updateGhosts();
                updateFlyers();

                spawnSprites((short) 0, (short) 0, (short) 0);
                updateBoss();
                updateProjectiles();
                updateEffects();
                // Only one of the 13 mapRowD counters goes down per tick, in round robin. Each
                // counter drops by 1 every 13 ticks.
                if (mapRowD[prevVolume] > 0)
                    mapRowD[prevVolume]--;
                prevVolume++;
                if (prevVolume > 12)
                    prevVolume = 0;

                advanceAnimations();
                spawnOrUpdateEnemy(false, (short) 0, (short) 0);
                // Slot 16 (offset 512) and slot 15 (offset 480) run the same item logic. State 0
                // falls into state 1 on purpose, so the first frame is set and animated in the
                // same tick.
                slotBase = 512;
                if (sprites[slotBase + 3] != 0) {
                    tableBase = sprites[slotBase + 3] << 5;
                    switch (sprites[slotBase + 10]) {
                        case 0:
                            sprites[slotBase + 2] = levelTable[tableBase];
                            sprites[slotBase + 10] = 1;
                        case 1:
                            sprites[slotBase + 2] += animStep;
                            if (sprites[slotBase + 2] > levelTable[tableBase + 1]) {
                                sprites[slotBase + 2] = levelTable[tableBase];
                            }
                            // The item bobs only while findSpriteAt(16, 49, 49) returns 0.
                            if (findSpriteAt(16, 49, 49) == 0) {
                                // bob up and down
                                if (sprites[slotBase + 31] == levelTable[tableBase + 4]) {
                                    sprites[slotBase + 31] = 0;
                                    sprites[slotBase + 6]++;
                                    if (sprites[slotBase + 6] > (dirDeltas.length - 1)) {
                                        sprites[slotBase + 6] = 0;
                                    }
                                    sprites[slotBase + 1] += dirDeltas[sprites[slotBase + 6]];
                                } else {
                                    sprites[slotBase + 31]++;
                                }
                            }
                            // Offset 28 set to 1 hides the item for levelTable[+3] ticks in state
                            // 2. It then returns to state 0 and shows again.
                            if (sprites[slotBase + 28] == 1) {
                                sprites[slotBase + 28] = 0;
                                sprites[slotBase + 2] = 0;
                                sprites[slotBase + 19] = levelTable[tableBase + 3];
                                sprites[slotBase + 10] = 2;
                            }
                            break;
                        case 2:
                            if (--sprites[slotBase + 19] <= 0) {
                                sprites[slotBase + 10] = 0;
                            }
                            break;
                    }
                }
                slotBase = 480;
                if (sprites[slotBase + 3] != 0) {
                    tableBase = sprites[slotBase + 3] << 5;
                    switch (sprites[slotBase + 10]) {
                        case 0:
                            sprites[slotBase + 2] = levelTable[tableBase];
                            sprites[slotBase + 10] = 1;
                        case 1:
                            sprites[slotBase + 2] += animStep;
                            if (sprites[slotBase + 2] > levelTable[tableBase + 1]) {
                                sprites[slotBase + 2] = levelTable[tableBase];
                            }
                            if (findSpriteAt(15, 49, 49) == 0) {
                                // bob up and down
                                if (sprites[slotBase + 31] == levelTable[tableBase + 4]) {
                                    sprites[slotBase + 31] = 0;
                                    sprites[slotBase + 6]++;
                                    if (sprites[slotBase + 6] > (dirDeltas.length - 1)) {
                                        sprites[slotBase + 6] = 0;
                                    }
                                    sprites[slotBase + 1] += dirDeltas[sprites[slotBase + 6]];
                                } else {
                                    sprites[slotBase + 31]++;
                                }
                            }
                            if (sprites[slotBase + 28] == 1) {
                                sprites[slotBase + 28] = 0;
                                sprites[slotBase + 2] = 0;
                                sprites[slotBase + 19] = levelTable[tableBase + 3];
                                sprites[slotBase + 10] = 2;
                            }
                            break;
                        case 2:
                            if (--sprites[slotBase + 19] <= 0) {
                                sprites[slotBase + 10] = 0;
                            }
                            break;
                    }
                }

                drawHud(false);
                // A delayed tile change: after spriteSmile more ticks, lastSpriteId is written
                // into tileData at (spriteTurn, spriteLook). A full redraw is then forced so the
                // buffers pick it up.
                if (sprites[spriteWalk] != 0) {
                    if (sprites[spriteSmile] == 0) {
                        sprites[spriteWalk] = 0;
                        tileX = sprites[spriteTurn];
                        tileY = sprites[spriteLook];
                        tileData[tileX][tileY] = lastSpriteId;
                        fullRedraw = true;
                    } else {
                        sprites[spriteSmile]--;
                    }
                }

                // While the alarm runs, bossMaxHp takes animStep once every 9 ticks (spriteSwitch
                // counts 0..8). After 21 such steps the alarm ends and bossMaxHp is set to -1.
                if (sprites[alarmFlag] == 1) {
                    if (sprites[spriteSwitch] == 8) {
                        sprites[spriteSwitch] = 0;
                        bossMaxHp = (short) animStep;
                        if (sprites[spriteLever] == 20) {
                            sprites[spriteLever] = 0;
                            sprites[alarmFlag] = 0;
                            bossMaxHp = -1;
                        } else {
                            sprites[spriteLever]++;
                        }
                    } else {
                        sprites[spriteSwitch]++;
                    }
                }

                if (levelComplete) {
                    bgmId = (byte) sprites[playerSlot + 8];
                    // After the last level (maxLevel 9) the game leaves through the smoothScroll
                    // path. Otherwise the next level number is set and facing goes back to the
                    // intro.
                    if (heldKey == maxLevel) {
                        smoothScroll = true;
                    } else {
                        heldKey++;
                        clearBackground(heldKey);
                        facing = 1;
                        // Setting background to each buffer and then to null, followed by a
                        // collection, drops all references to both map images before the next
                        // level builds new ones.
                        background = mapBuffers[0];
                        background = null;
                        gcAndPause();
                        background = mapBuffers[1];
                        background = null;
                        gcAndPause();
                        // The current direction is stored in moveTimer before direction is set to
                        // 10.
                        moveTimer = direction;
                        direction = 10;
                    }
                }
            }

            // While fullScreen is set, messages2[0] stays on screen because its timer is refilled
            // every tick. actionPending ends the level.
            if (fullScreen) {
                sprites[eventBase] = 1;
                aboutText = messages2[0];
                sprites[messageTimer] = 35;
                if (actionPending) {
                    smoothScroll = true;
                }
            }
            if (smoothScroll) {
                smoothScroll = false;
                // levelCount keeps the highest level number reached.
                if (heldKey >= levelCount) {
                    levelCount = heldKey;
                }
                background = mapBuffers[0];
                background = null;
                gcAndPause();
                background = mapBuffers[1];
                background = null;
                logoImage = null;
                gcAndPause();
                animFrame = 0;
                facing = 0;
                // Finishing the last level sets direction 9. Any other exit sets direction 2 and
                // shows an ad.
                if (levelComplete && heldKey == maxLevel) {
                    direction = 9;
                } else {
                    direction = 2;
                    midlet.displayAds();
                }
                // highScoreValues is sorted in descending order, so index 4 is the lowest entry. A
                // score above it sets direction 3 and exitRequested.
                if (fullScreen && energyValue > highScoreValues[4]) {
                    jumpState = 0;
                    exitRequested = true;
                    direction = 3;
                }
                fullScreen = false;
                moveTimer = direction;
                direction = 10;
            }
        }
    }

}
