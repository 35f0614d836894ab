import javax.microedition.lcdui.game.GameCanvas;

final class GameScreen extends GameCanvas implements Runnable {
    private volatile Thread gameThread; // thread running the game loop
    private static byte step = 4;
    private static boolean fullRedraw; // set when the tile map must be redrawn
    private static int screenHeight;
    private int mapWidth;
    private int currentLevel;
    private int loadStage;
    private int loadCount;
    private String aboutText; // caption text shown over the player
    private String[] messages = new String[12];
    private static byte stage;

    private int tileX = 0;
    private int tileY = 0;
    private int posX;
    private int posY;
    private int value;
    private int tileId;
    private int SLOT; // offset of the current object slot in objects
    private int targetSlot;
    private int index;
    private int direction;
    private int deltaY;
    private int typeOffset;
    private int otherTypeOffset;
    private int objectType;
    private int localPlus; // slot number found by a slot search
    private int freeSlot; // offset of the slot handed out by findFreeSlot
    private int floorCount;
    private static boolean exploding;

    private byte[][] tileTypes = new byte[64][13];
    private short[][] tiles = new short[64][12];
    private byte[][] occupancy = new byte[64][12];
    private byte[][] brickTypes = new byte[64][12];

    /**
     * This is declared above enemyData because that array's size reads it while the fields are
     * being initialised.
     */
    private short enemyStride = 10;
    private short[] enemyData = new short[enemyTypeCount * enemyStride];
    private short[] effectData = new short[effectTypeCount * effectStride];
    private static byte[] dx;

    private static short bombFirstFrame;
    private static short bombLastFrame;
    private static short bombFrameDelay;
    private static short bombFuse;
    private static short bombEffect;
    private static byte bombTimerField;
    private static byte ownerField;

    private short specialTile;
    private byte openedDoorTile;
    private short[] delays = {0, 0, 55, 20, 90, 0, 0, 0, 0, 80, 0, 0, 0, 0, 0, 85, 30, 0, 200, 0};

    // 32 shorts per object slot, followed by global state values
    private short[] objects = new short[slotDataSize + 108];
    private short[] typeData = new short[704];

    /**
     * Global values sit after the slot area at slotDataSize plus a fixed offset. objects has only
     * 108 shorts there, so each offset must stay below 108.
     */
    private short messageTimerIndex = (short) (slotDataSize + 12);
    private short messageFlagIndex = (short) (slotDataSize + 61);
    private short teleportAX = (short) (slotDataSize + 62);
    private short teleportAY = (short) (slotDataSize + 63);
    private short teleportBX = (short) (slotDataSize + 64);
    private short teleportBY = (short) (slotDataSize + 65);
    private short teleportATargetX = (short) (slotDataSize + 66);
    private short teleportATargetY = (short) (slotDataSize + 67);
    private short teleportBTargetX = (short) (slotDataSize + 68);
    private short teleportBTargetY = (short) (slotDataSize + 69);
    private short teleportFlagIndex = (short) (slotDataSize + 70);
    private short teleportTileXIndex = (short) (slotDataSize + 71);
    private short teleportTileYIndex = (short) (slotDataSize + 72);
    private short teleportTimerIndex = (short) (slotDataSize + 73);
    private short bonusXIndex = (short) (slotDataSize + 74);
    private short bonusYIndex = (short) (slotDataSize + 75);
    private short doorXIndex = (short) (slotDataSize + 76);
    private short doorYIndex = (short) (slotDataSize + 77);
    private short exitXIndex = (short) (slotDataSize + 78);
    private short exitYIndex = (short) (slotDataSize + 79);
    private short exitFlagIndex = (short) (slotDataSize + 80);

    private static short[] brokenTiles; // replacement tile after a hit, 0 for none
    private short emptyTile;
    /**
     * 1568 is 49 << 5, so the player's data starts at slot 49.
     */
    private short playerSlot = 1568;

    private void updateEnemies() {
        for (int slotIndex = 65; slotIndex <= 73; slotIndex++) {
            // Each slot is 32 shorts; slot 65 starts at offset 2080.
            SLOT = slotIndex << 5;
            objectType = objects[SLOT + 3];
            if (objectType != 0) {
                typeOffset = objectType * enemyStride;
                direction = objects[SLOT + 4];
                switch (objects[SLOT + 10]) {
                    case 0:
                        // The type's range is loaded only when field 11 is 0, so a nonzero range
                        // set at spawn is kept.
                        if (objects[SLOT + 11] == 0) {
                            objects[SLOT + 11] = enemyData[typeOffset + 8];
                        }
                        index = enemyData[typeOffset];
                        // Direction 1 uses frames at +2..+3 of the type entry; every other
                        // direction uses +0..+1.
                        if (direction == 1) {
                            index = enemyData[typeOffset + 2];
                        }
                        objects[SLOT + 2] = (short) index;
                        objects[SLOT + 10] = 1;
                        break;
                    case 1:
                        // Field 7 counts from 0 up to the delay, so the frame advances every delay
                        // + 1 ticks. Example: a delay of 3 advances every 4 ticks.
                        if (objects[SLOT + 7] == enemyData[typeOffset + 4]) {
                            objects[SLOT + 7] = 0;
                            objects[SLOT + 2]++;
                            if (direction == 2) {
                                if (objects[SLOT + 2] > enemyData[typeOffset + 1]) {
                                    objects[SLOT + 2] = enemyData[typeOffset];
                                }
                            } else if (objects[SLOT + 2] > enemyData[typeOffset + 3]) {
                                objects[SLOT + 2] = enemyData[typeOffset + 2];
                            }
                        } else {
                            objects[SLOT + 7]++;
                        }
                        value = enemyData[typeOffset + 5];
                        // Bit 0 of the type flags selects the lobbed path: fly straight while
                        // range remains, then drift by the dx table, then fall. Without it, the
                        // shot moves straight until its range runs out or it leaves x 0..1279.
                        if ((enemyData[typeOffset + 7] & 1) != 0) {
                            if (objects[SLOT + 11] < 0) {
                                objects[SLOT + 12] = -1;
                            } else {
                                objects[SLOT + 11]--;
                                if (direction == 2) {
                                    value = -value;
                                }
                                posX = objects[SLOT];
                                // stop on the map edge or a solid tile ahead
                                if (posX + value < 0 || (posX + value) / 20 > 63 || tileTypes[(posX + value) / 20][objects[SLOT + 1] / 20] == 4) {
                                    objects[SLOT + 11] = 0;
                                    objects[SLOT + 12] = -1;
                                }
                            }
                            // While range remains, the shot moves straight and skips both drift
                            // and falling this tick.
                            if (objects[SLOT + 11] > 0) {
                                objects[SLOT] += value;
                                break;
                            }
                            // A drift index of -1 switches drift off. Once the index runs past the
                            // end of dx, drift stops and only falling continues.
                            if (objects[SLOT + 12] != -1 && objects[SLOT + 12] < dx.length) {
                                if (direction == 1) {
                                    objects[SLOT] += dx[objects[SLOT + 12]];
                                }
                                if (direction == 2) {
                                    objects[SLOT] -= dx[objects[SLOT + 12]];
                                }
                                objects[SLOT + 12]++;
                            }
                            posX = objects[SLOT];
                            // fall up to 6 pixels; on landing spawn a bomb
                            int fallStep = 1;
                            while (fallStep <= 6) {
                                // The y + 1 < 240 test keeps the row index at 11 or less, because
                                // there are 12 rows of 20 pixels. Tile types below 4 can be fallen
                                // through, and 4 is solid.
                                if (objects[SLOT + 1] + 1 < 240 && tileTypes[posX / 20][(objects[SLOT + 1] + 1) / 20] < 4) {
                                    objects[SLOT + 1]++;
                                    fallStep++;
                                    continue;
                                }
                                if (objects[SLOT + 1] + 1 < 240) {
                                    // A bomb is spawned only when landing inside the map. Reaching
                                    // the bottom edge ends the shot with no bomb.
                                    localPlus = findFreeSlot(50, 57);
                                    if (localPlus != -1) {
                                        objects[freeSlot] = objects[SLOT];
                                        objects[freeSlot + 1] = objects[SLOT + 1];
                                        objects[freeSlot + 9] = objects[SLOT + 9];
                                        objects[freeSlot + 3] = -1;
                                        objects[freeSlot + ownerField] = objects[SLOT + 27];
                                    }
                                }
                                objects[SLOT + 10] = 2;
                                break;
                            }
                            break;
                        }
                        if (direction == 2) {
                            objects[SLOT] -= value;
                        }
                        if (direction == 1) {
                            objects[SLOT] += value;
                        }
                        // The range is decremented before the bounds test. The shot ends on the
                        // tick its range reaches 0 or its x leaves 0..1279.
                        if (--objects[SLOT + 11] > 0 && objects[SLOT] >= 0 && objects[SLOT] < 1280) {
                            break;
                        }
                        objects[SLOT + 10] = 2;
                        break;
                    case 2:
                        clearSlot(slotIndex);
                        // Uses continue rather than break, so a slot cleared this tick skips all
                        // the collision checks below.
                        continue;
                    default:
                        break;
                }
                int hit = 0;
                tileX = objects[SLOT] / 20;
                tileY = objects[SLOT + 1] / 20;
                if (tileX < 64 && tileTypes[tileX][tileY] == 4) {
                    hit = 1;
                    value = tiles[tileX][tileY];
                    if (brokenTiles[value] != 0) {
                        tiles[tileX][tileY] = brokenTiles[value];
                        fullRedraw = true;
                    }
                    if (objects[SLOT + 9] == 1) {
                        // Teleport pads react only to shots whose field 9 is 1, and only while the
                        // player's field 10 is 1. The player gets the pad's destination in fields
                        // 25 and 26 and state 16. The pad tile is removed and a 10-tick timer
                        // starts.
                        if (tileX == objects[teleportAX] && tileY == objects[teleportAY]) {
                            if (objects[playerSlot + 10] == 1) {
                                objects[playerSlot + 25] = objects[teleportATargetX];
                                objects[playerSlot + 26] = objects[teleportATargetY];
                                objects[playerSlot + 10] = 16;
                                tiles[tileX][tileY] = emptyTile;
                                objects[teleportFlagIndex] = 1;
                                objects[teleportTimerIndex] = 10;
                                objects[teleportTileXIndex] = (short) tileX;
                                objects[teleportTileYIndex] = (short) tileY;
                                fullRedraw = true;
                            }
                        } else if (tileX == objects[teleportBX] && tileY == objects[teleportBY] && objects[playerSlot + 10] == 1) {
                            objects[playerSlot + 25] = objects[teleportBTargetX];
                            objects[playerSlot + 26] = objects[teleportBTargetY];
                            objects[playerSlot + 10] = 16;
                            tiles[tileX][tileY] = emptyTile;
                            objects[teleportFlagIndex] = 1;
                            objects[teleportTimerIndex] = 10;
                            objects[teleportTileXIndex] = (short) tileX;
                            objects[teleportTileYIndex] = (short) tileY;
                            fullRedraw = true;
                        }
                    }
                    value = brickTypes[tileX][tileY];
                    // Values of 11 and up are breakable bricks that store the uncovered tile plus
                    // 11. Example: 14 uncovers tile 3, and that cell's type becomes 0, which is
                    // passable.
                    if (value >= 11) {
                        // breakable brick: the tile underneath is stored as value - 11
                        brickTypes[tileX][tileY] = 0;
                        tileId = tiles[tileX][tileY];
                        // On stage 2, breaking the special tile leaves brick type 10 in the cell
                        // instead of 0.
                        if (stage == 2 && tileId == specialTile) {
                            brickTypes[tileX][tileY] = 10;
                        }
                        tiles[tileX][tileY] = (short) (value - 11);
                        tileTypes[tileX][tileY] = 0;
                        fullRedraw = true;
                    } else if (value == 7) {
                        tiles[tileX][tileY] = emptyTile;
                        brickTypes[tileX][tileY] = 0;
                        localPlus = findFreeSlot(58, 64);
                        if (localPlus != -1) {
                            objects[freeSlot + 28] = 4;
                            objects[freeSlot + 3] = -1;
                            // The bonus appears at the bottom pixel row of its tile. Example: tile
                            // (5, 3) gives (100, 79).
                            posX = objects[bonusXIndex] * 20;
                            posY = objects[bonusYIndex] * 20 + 19;
                            objects[freeSlot] = (short) posX;
                            objects[freeSlot + 1] = (short) posY;
                            objects[messageFlagIndex] = 1;
                            objects[messageTimerIndex] = 35;
                            aboutText = messages[1];
                        }
                        fullRedraw = true;
                    } else if (value == 8) {
                        tiles[tileX][tileY] = emptyTile;
                        brickTypes[tileX][tileY] = 0;
                        tileTypes[objects[doorXIndex]][objects[doorYIndex]] = 0;
                        tiles[objects[doorXIndex]][objects[doorYIndex]] = (short) openedDoorTile;
                        fullRedraw = true;
                        objects[messageFlagIndex] = 1;
                        objects[messageTimerIndex] = 35;
                        aboutText = messages[2];
                    } else if (value == 9) {
                        tiles[tileX][tileY] = emptyTile;
                        brickTypes[tileX][tileY] = 0;
                        objects[exitFlagIndex] = 1;
                        objects[exitXIndex] = (short) posX;
                        objects[exitYIndex] = (short) posY;
                        fullRedraw = true;
                        delayDemo(delays[15]);
                        objects[messageFlagIndex] = 1;
                        objects[messageTimerIndex] = 35;
                        aboutText = messages[5];
                    }
                }
                if (objects[SLOT + 9] == 8) {
                    localPlus = findSpriteAt((byte) slotIndex, 48, 49);
                    // A result of 0 is treated as no overlap. A target is hit only if its field 30
                    // is 0 and its field 10 is 1. Damage comes off field 5, and field 27 takes the
                    // shooter's credit.
                    if (localPlus != 0 && objects[(localPlus << 5) + 30] == 0 && objects[(localPlus << 5) + 10] == 1) {
                        targetSlot = localPlus << 5;
                        objects[targetSlot + 5] -= enemyData[typeOffset + 6];
                        objects[targetSlot + 27] = objects[SLOT + 27];
                        hit = 1;
                    }
                }
                if (objects[SLOT + 9] == 1 || objects[SLOT + 9] == 7) {
                    localPlus = findSpriteAt((byte) slotIndex, 32, 47);
                    if (localPlus != 0) {
                        targetSlot = localPlus << 5;
                        if (objects[targetSlot + 30] == 0 && objects[targetSlot + 10] != 16) {
                            objects[targetSlot + 5] -= enemyData[typeOffset + 6];
                            objects[targetSlot + 27] = objects[SLOT + 27];
                            hit = 1;
                        }
                    }
                }
                if (hit == 0) {
                    localPlus = findSpriteAt((byte) slotIndex, 65, 73);
                    // Excluding slotIndex stops a shot matching itself, since it lies in the
                    // searched range. Two shots that meet remove each other.
                    if (localPlus != 0 && localPlus != slotIndex) {
                        clearSlot(localPlus);
                        hit = 1;
                    }
                    // Platforms in slots 17..20 absorb the shot but take no damage.
                    localPlus = findSpriteAt((byte) slotIndex, 17, 20);
                    if (localPlus != 0) {
                        hit = 1;
                    }
                }
                if (hit == 1) {
                    // Type word +9 is the effect spawned on impact, and 0 means none. If slots
                    // 74..81 are all busy, the shot is still removed without an effect.
                    if (enemyData[typeOffset + 9] != 0) {
                        localPlus = findFreeSlot(74, 81);
                        if (localPlus != -1) {
                            objects[freeSlot] = objects[SLOT];
                            objects[freeSlot + 1] = objects[SLOT + 1];
                            objects[freeSlot + 9] = objects[SLOT + 9];
                            objects[freeSlot + 3] = enemyData[typeOffset + 9];
                            objects[freeSlot + 27] = objects[SLOT + 27];
                        }
                    }
                    clearSlot(slotIndex);
                }
            }
        }
    }

    private void updateEffects() {
        for (int slotIndex = 74; slotIndex <= 81; slotIndex++) {
            SLOT = slotIndex << 5;
            if (objects[SLOT + 3] != 0) {
                // Effect types take 4 shorts each: first frame, last frame, frame delay and
                // damage. Example: type 3 starts at offset 12.
                typeOffset = objects[SLOT + 3] << 2;
                switch (objects[SLOT + 10]) {
                    case 0:
                        objects[SLOT + 2] = effectData[typeOffset];
                        // Damage is applied only in state 0, on the effect's first tick, so each
                        // effect hurts a target at most once.
                        if (objects[SLOT + 9] == 8) {
                            localPlus = findSpriteAt((byte) slotIndex, 49, 49);
                            if (localPlus != 0 && objects[(localPlus << 5) + 30] == 0 && objects[(localPlus << 5) + 10] == 1) {
                                targetSlot = localPlus << 5;
                                objects[targetSlot + 5] -= effectData[typeOffset + 3];
                                objects[targetSlot + 27] = objects[SLOT + 27];
                            }
                        }
                        if (objects[SLOT + 9] == 1 || objects[SLOT + 9] == 7) {
                            localPlus = findSpriteAt((byte) slotIndex, 32, 47);
                            if (localPlus != 0) {
                                targetSlot = localPlus << 5;
                                if (objects[targetSlot + 30] == 0) {
                                    objects[targetSlot + 5] -= effectData[typeOffset + 3];
                                    objects[targetSlot + 27] = (short) slotIndex;
                                }
                            }
                            localPlus = findSpriteAt((byte) slotIndex, 30, 31);
                            if (localPlus != 0) {
                                // Field 28 set to 1 triggers objects in slots 30..31 that the
                                // effect overlaps.
                                objects[(localPlus << 5) + 28] = 1;
                            }
                        }
                        objects[SLOT + 10] = 1;
                        break;
                    case 1:
                        if (objects[SLOT + 7] == effectData[typeOffset + 2]) {
                            objects[SLOT + 7] = 0;
                            objects[SLOT + 2]++;
                            // The effect plays from its first frame to its last once, then frees
                            // its slot.
                            if (objects[SLOT + 2] > effectData[typeOffset + 1]) {
                                clearSlot(slotIndex);
                            }
                            break;
                        }
                        objects[SLOT + 7]++;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void updateWalkers() {
        for (int slotIndex = 50; slotIndex <= 57; slotIndex++) {
            SLOT = slotIndex << 5;
            if (objects[SLOT + 3] != 0) {
                switch (objects[SLOT + 10]) {
                    case 0:
                        objects[SLOT + 2] = bombFirstFrame;
                        objects[SLOT + 10] = 1;
                        // falls through to start animating at once
                    case 1:
                        if (objects[SLOT + 7] == bombFrameDelay) {
                            objects[SLOT + 7] = 0;
                            objects[SLOT + 2]++;
                            if (objects[SLOT + 2] > bombLastFrame) {
                                objects[SLOT + 2] = bombFirstFrame;
                            }
                        } else {
                            objects[SLOT + 7]++;
                        }
                        break;
                    default:
                        break;
                }
                // The bomb marks its tile with occupancy 1 every tick it exists.
                occupancy[objects[SLOT] / 20][objects[SLOT + 1] / 20] = 1;
                // explode when the fuse runs out or something touches it
                exploding = false;
                // This is an equality test on a timer that increments after the check. Starting
                // from 0 with a fuse of 60, the bomb goes off on its 61st update.
                if (objects[SLOT + bombTimerField] == bombFuse) {
                    exploding = true;
                }
                localPlus = findSpriteAt((byte) slotIndex, 32, 47);
                if (localPlus != 0) {
                    exploding = true;
                }
                localPlus = findSpriteAt((byte) slotIndex, 30, 31);
                if (localPlus != 0) {
                    exploding = true;
                }
                if (exploding) {
                    // If no effect slot is free, the bomb is still removed, but no explosion
                    // appears.
                    localPlus = findFreeSlot(74, 81);
                    if (localPlus != -1) {
                        objects[freeSlot] = objects[SLOT];
                        objects[freeSlot + 1] = objects[SLOT + 1];
                        objects[freeSlot + 9] = objects[SLOT + 9];
                        objects[freeSlot + 3] = bombEffect;
                        objects[freeSlot + 27] = objects[SLOT + ownerField];
                    }
                    // The tile is found from the slot's position, so this clear runs before the
                    // slot is cleared.
                    occupancy[objects[SLOT] / 20][objects[SLOT + 1] / 20] = 0;
                    occupancy[objects[SLOT] / 20][objects[SLOT + 1] / 20] = 0;
                    clearSlot(slotIndex);
                }
                objects[SLOT + bombTimerField]++;
            }
        }
    }

    private void updatePlatforms() {
        typeOffset = 224;
        for (int slotIndex = 17; slotIndex <= 20; slotIndex++) {
            SLOT = slotIndex << 5;
            if (objects[SLOT + 3] != 0) {
                deltaY = 0;
                posX = objects[SLOT];
                tileX = posX / 20;
                posY = objects[SLOT + 1];
                tileY = posY / 20;
                direction = objects[SLOT + 4];
                switch (objects[SLOT + 10]) {
                    case 0:
                        // collect the stop rows of this column
                        occupancy[tileX][tileY] = 2;
                        floorCount = 0;
                        index = 0;
                        while (index < 12) {
                            if (occupancy[tileX][index] == 2) {
                                objects[SLOT + 21 + floorCount] = (short) index;
                                if (tileY == index) {
                                    objects[SLOT + 11] = (short) floorCount;
                                }
                                floorCount++;
                            }
                            index++;
                        }
                        objects[SLOT + 12] = (short) (floorCount - 1);
                        // Example: base frame 40 on stage 2 gives frame 41.
                        objects[SLOT + 2] = (short) (typeData[typeOffset] + (stage - 1));
                        // falls through to pick the first target row
                    case 1:
                        if (direction == 0) {
                            objects[SLOT + 11]--;
                            if (objects[SLOT + 11] < 0) {
                                objects[SLOT + 11] = 1;
                                objects[SLOT + 4] = 1;
                            }
                            objects[SLOT + 20] = objects[SLOT + 21 + objects[SLOT + 11]];
                        } else {
                            objects[SLOT + 11]++;
                            if (objects[SLOT + 11] > objects[SLOT + 12]) {
                                objects[SLOT + 11] = (short) (objects[SLOT + 12] - 1);
                                objects[SLOT + 4] = 0;
                            }
                            objects[SLOT + 20] = objects[SLOT + 21 + objects[SLOT + 11]];
                        }
                        objects[SLOT + 10] = 2;
                        break;
                    case 2:
                        if (direction == 0) {
                            deltaY = -typeData[typeOffset + 3];
                        }
                        if (direction == 1) {
                            deltaY = typeData[typeOffset + 3];
                        }
                        break;
                    case 3:
                        // Field 19 counts the wait at a stop. Reaching type word +2 resets it and
                        // picks the next stop.
                        objects[SLOT + 19]++;
                        if (objects[SLOT + 19] == typeData[typeOffset + 2]) {
                            objects[SLOT + 19] = 0;
                            objects[SLOT + 10] = 1;
                        }
                        break;
                    default:
                        break;
                }
                // In the wait state the platform does not move, so riders are left alone.
                if (objects[SLOT + 10] != 3) {
                    // carry the player and riders standing on the platform
                    value = posX + typeData[typeOffset + 4];
                    targetSlot = playerSlot;
                    if (objects[SLOT + 1] - 1 == objects[targetSlot + 1] && objects[targetSlot] > posX && objects[targetSlot] < value) {
                        objects[targetSlot + 1] = (short) (objects[SLOT + 1] - 1 + deltaY);
                        // Bit 2 of field 29 marks an object carried this tick.
                        objects[targetSlot + 29] |= 2;
                    }
                    index = 21;
                    while (index <= 23) {
                        targetSlot = index << 5;
                        // Slots 21..23 ride when their field 5 is nonzero. Slots 32..47 ride only
                        // with field 5 above 0 and bit 0x400 set in word 19 of their type block.
                        if (objects[targetSlot + 5] != 0 && objects[SLOT + 1] - 1 == objects[targetSlot + 1] && objects[targetSlot] > posX && objects[targetSlot] < value) {
                            objects[targetSlot + 1] = (short) (objects[SLOT + 1] - 1 + deltaY);
                            objects[targetSlot + 29] |= 2;
                        }
                        index++;
                    }
                    index = 32;
                    while (index <= 47) {
                        targetSlot = index << 5;
                        if (objects[targetSlot + 5] > 0 && objects[SLOT + 1] - 1 == objects[targetSlot + 1] && objects[targetSlot] > posX && objects[targetSlot] < value) {
                            otherTypeOffset = objects[targetSlot + 3] << 5;
                            if ((typeData[otherTypeOffset + 19] & 0x400) != 0) {
                                objects[targetSlot + 1] = (short) (objects[SLOT + 1] - 1 + deltaY);
                                objects[targetSlot + 29] |= 2;
                            }
                        }
                        index++;
                    }
                }
                objects[SLOT + 1] += deltaY;
                tileY = objects[SLOT + 1] / 20;
                // wait once the target row is reached exactly
                if (tileY == objects[SLOT + 20] && objects[SLOT + 10] == 2 && objects[SLOT + 1] - tileY * 20 == 0) {
                    objects[SLOT + 10] = 3;
                }
            }
        }
    }
}
