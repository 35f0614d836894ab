import javax.microedition.lcdui.game.GameCanvas;

final class GameScreen extends GameCanvas implements Runnable {
    private volatile Thread gameThread;
    private static byte speed = 4;
    private static boolean fullRedraw;
    private static int screenHeight;
    private int areaWidth;
    private int bufferHeight;
    private static byte maxLevel = 9;
    private static int flag;
    private static int lastSpawnTick;
    private static byte heldKey;
    private String aboutText;
    private String[] messages2 = new String[12];
    private int tileX = 0;
    private int tileY = 0;
    private int drawX2;
    private int otherX;
    private int drawY;
    private int otherY;
    private int cellValue;
    private int slotBase;
    private int otherBase;
    private int frame;
    private int absAction;
    private int loopIndex;
    private int tableBase;
    private int foundSlot;
    private int bulletBase;
    private int animStep;
    private int playerX;
    private int playerY;
    private int prevPlayerX;
    private int goalX;
    private int deltaX;
    private int deltaY;
    private static boolean blocked;
    /**
     * 64 columns of 20 pixels cover x from 0 to 1279. The 13th row is needed because lookups of (y
     * + 1) / 20 can reach row 12 when y + 1 is 240.
     */
    private byte[][] tileMap = new byte[64][13];
    private short[][] tileData = new short[64][12];
    private static long lastTick;
    private static long frameTime2;
    private static byte[] jumpTable;
    private static byte[] offsetY;
    /**
     * The slot area holds 92 slots of 32 shorts (92 * 32 = 2944). Level-wide values such as
     * caughtCount follow in the 108 entries after spriteBase2.
     */
    private short spriteBase2 = 2944;
    private short[] sprites = new short[spriteBase2 + 108];
    /**
     * This holds 22 rows of 32 entries. Per-type rows are addressed as type << 5, and fixed blocks
     * by bases such as 160 or 192.
     */
    private short[] levelTable = new short[704];
    private short caughtCount = (short) (spriteBase2 + 10);
    private short endSlot = (short) (spriteBase2 + 11);
    private short messageTimer = (short) (spriteBase2 + 12);
    private short exitSlot = (short) (spriteBase2 + 58);
    private short exitTileX = (short) (spriteBase2 + 59);
    private short exitTileY = (short) (spriteBase2 + 60);
    private short eventBase = (short) (spriteBase2 + 61);
    private short bombUsedFlag = (short) (spriteBase2 + 84);
    private short alarmFlag = (short) (spriteBase2 + 85);
    private short keyTaken = (short) (spriteBase2 + 105);
    private static byte soundId;
    private static short[] mapRowA;
    private static short[] mapRowB;
    private static short[] mapRowC;
    private static short[] mapRowD;
    /**
     * 1568 is the base of slot 49 (49 * 32).
     */
    private short playerSlot = 1568;
    private static int energyValue;
    private static boolean levelComplete;
    private static byte level;

    // Updates the sprites in slots 21 to 23 (each slot holds 32 shorts).
    private void updateGhosts() {
        tableBase = 160;
        for (int slot = 21; slot <= 23; slot++) {
            slotBase = slot << 5;
            if (sprites[slotBase + 3] != 0) {
                blocked = false;
                switch (sprites[slotBase + 10]) {
                    // State 0 falls through, so a new sprite also runs its state 1 step on the
                    // same tick.
                    case 0:
                        sprites[slotBase + 5] = 70;
                        sprites[slotBase + 2] = levelTable[tableBase];
                        sprites[slotBase + 10] = 1;
                    case 1:
                        if ((sprites[slotBase + 29] & 2) != 0) {
                            // This snaps x to the centre of its 20-pixel column; for example, 57
                            // becomes 50.
                            sprites[slotBase] = (short) (sprites[slotBase] / 20 * 20 + 10);
                            blocked = true;
                        } else {
                            // The edge test comes first so that the column (x + 7) / 20 never
                            // exceeds 63.
                            if (sprites[slotBase] + 7 >= 1280 || tileMap[(sprites[slotBase] + 7) / 20][sprites[slotBase + 1] / 20] == 4) {
                                sprites[slotBase] = (short) (sprites[slotBase] / 20 * 20 + 10);
                                blocked = true;
                            }
                            cellValue = tileMap[sprites[slotBase] / 20][(sprites[slotBase + 1] + 1) / 20];
                            // A tile value below 2 under the sprite starts a fall. The sprite
                            // detaches from the player and switches to its falling frames.
                            if (cellValue < 2) {
                                frame = sprites[playerSlot + 16];
                                if (frame == slot) {
                                    sprites[playerSlot + 16] = 0;
                                }
                                if (sprites[slotBase + 15] == slot) {
                                    sprites[(sprites[slotBase + 15] << 5) + 15] = 0;
                                }
                                sprites[slotBase + 2] = levelTable[tableBase + 7];
                                sprites[slotBase + 10] = 2;
                                blocked = true;
                            }
                        }
                        break;
                    case 2:
                        // The counter runs from 0 to N inclusive, so with N = 3 the frame advances
                        // every 4 ticks. After the frame at tableBase + 8 it wraps to tableBase +
                        // 7.
                        if (sprites[slotBase + 7] >= levelTable[tableBase + 9]) {
                            sprites[slotBase + 7] = 0;
                            sprites[slotBase + 2]++;
                            if (sprites[slotBase + 2] > levelTable[tableBase + 8]) {
                                sprites[slotBase + 2] = levelTable[tableBase + 7];
                            }
                        } else {
                            sprites[slotBase + 7]++;
                        }
                        tileX = sprites[slotBase] / 20;
                        frame = 1;
                        while (frame <= 6) {
                            // The sprite falls up to 6 pixels per tick, testing each pixel, and
                            // passes through tile values below 3. A tile of 3 or more switches it
                            // to state 3.
                            if (sprites[slotBase + 1] + 1 < 240 && tileMap[tileX][(sprites[slotBase + 1] + 1) / 20] < 3) {
                                sprites[slotBase + 1]++;
                                // Each pixel step calls findSpriteAt over slots 32 to 47. A found
                                // sprite lower on screen (larger y) gets this slot in field 27 and
                                // loses 250 from field 5.
                                foundSlot = findSpriteAt(slot, 32, 47);
                                if (foundSlot != 0) {
                                    otherBase = foundSlot << 5;
                                    if (sprites[slotBase + 1] < sprites[otherBase + 1]) {
                                        sprites[otherBase + 27] = (short) slot;
                                        sprites[otherBase + 5] -= 250;
                                    }
                                }
                            } else if (sprites[slotBase + 1] + 1 < 240) {
                                sprites[slotBase + 2] = levelTable[tableBase + 2];
                                sprites[slotBase + 10] = 3;
                            } else {
                                // Reaching y + 1 = 240 removes the sprite.
                                clearSlot(slot);
                            }
                            frame++;
                        }
                        break;
                    case 3:
                        if (sprites[slotBase + 7] >= levelTable[tableBase + 6]) {
                            sprites[slotBase + 7] = 0;
                            sprites[slotBase + 2]++;
                            if (sprites[slotBase + 2] > levelTable[tableBase + 3]) {
                                spawnProjectile(sprites[slotBase], sprites[slotBase + 1], levelTable[tableBase + 4], false);
                                clearSlot(slot);
                            }
                            break;
                        }
                        sprites[slotBase + 7]++;
                        break;
                    default:
                        break;
                }
                // Field 5 starts at 70 in state 0. At 0 or below, the sprite detaches and plays
                // its state 3 frames.
                if (sprites[slotBase + 5] > 0) {
                    frame = sprites[playerSlot + 16];
                    if (blocked) {
                        if (frame == slot) {
                            sprites[playerSlot + 16] = 0;
                        }
                    } else if (frame == slot) {
                        // While the player's field 16 names this slot, the sprite sits 13 pixels
                        // right of the player. It animates only on ticks where x differs from the
                        // value kept in field 19.
                        sprites[slotBase] = (short) (sprites[playerSlot] + 13);
                        drawX2 = sprites[slotBase];
                        if (drawX2 != sprites[slotBase + 19]) {
                            if (sprites[slotBase + 20] >= levelTable[tableBase + 5]) {
                                sprites[slotBase + 20] = 0;
                                sprites[slotBase + 2]++;
                                if (sprites[slotBase + 2] == levelTable[tableBase + 1]) {
                                    sprites[slotBase + 2] = levelTable[tableBase];
                                }
                            } else {
                                sprites[slotBase + 20]++;
                            }
                        }
                        sprites[slotBase + 19] = (short) drawX2;
                    }
                } else {
                    if (sprites[playerSlot + 16] == slot) {
                        sprites[playerSlot + 16] = 0;
                    }
                    sprites[slotBase + 2] = levelTable[tableBase + 2];
                    sprites[slotBase + 10] = 3;
                }
            }
        }
    }

    // Updates the sprites in slots 24 to 29.
    private void updateEnemies() {
        tableBase = 192;
        loopIndex = 24;
        while (loopIndex <= 29) {
            slotBase = loopIndex << 5;
            if (sprites[slotBase + 3] != 0) {
                // Bit 0 of field 29 is cleared on every tick and set again only in state 1. The
                // capture scan in updatePlayer3 therefore sees it only on enemies that were in
                // state 1 on their last update.
                sprites[slotBase + 29] &= 0xfffe;
                switch (sprites[slotBase + 10]) {
                    case 0:
                        sprites[slotBase + 2] = levelTable[tableBase];
                        sprites[slotBase + 10] = 1;
                    case 1:
                        sprites[slotBase + 29] |= 1;
                        if (sprites[slotBase + 15] != 0) {
                            otherBase = sprites[slotBase + 15] << 5;
                            // A link holds only while both slots name each other in field 15. A
                            // one-sided link sends the enemy back to state 0.
                            if (sprites[otherBase + 15] == loopIndex) {
                                // With partner 49 the enemy copies the player's position. With
                                // partner 91 it is left for the capture sequence to move. Any
                                // other partner carries it at x + 1, y - 9.
                                if (sprites[slotBase + 15] == 49) {
                                    sprites[slotBase + 2] = 0;
                                    sprites[slotBase] = sprites[playerSlot];
                                    sprites[slotBase + 1] = sprites[playerSlot + 1];
                                } else if (sprites[slotBase + 15] != 91) {
                                    if (sprites[slotBase + 7] == levelTable[tableBase + 2]) {
                                        sprites[slotBase + 7] = 0;
                                        sprites[slotBase + 2]++;
                                    } else {
                                        sprites[slotBase + 7]++;
                                    }
                                    if (sprites[slotBase + 2] > levelTable[tableBase + 1]) {
                                        sprites[slotBase + 2] = levelTable[tableBase];
                                    }
                                    sprites[slotBase] = (short) (sprites[otherBase] + 1);
                                    sprites[slotBase + 1] = (short) (sprites[otherBase + 1] - 9);
                                }
                            } else {
                                sprites[slotBase + 15] = 0;
                                sprites[slotBase + 10] = 0;
                            }
                        } else {
                            if (sprites[slotBase + 7] == levelTable[tableBase + 2]) {
                                sprites[slotBase + 7] = 0;
                                sprites[slotBase + 2]++;
                            } else {
                                sprites[slotBase + 7]++;
                            }
                            if (sprites[slotBase + 2] > levelTable[tableBase + 1]) {
                                sprites[slotBase + 2] = levelTable[tableBase];
                            }
                            tileX = sprites[slotBase] / 20;
                            cellValue = tileMap[tileX][(sprites[slotBase + 1] + 1) / 20];
                            // An unlinked enemy drops up to 5 pixels per tick while the tile below
                            // is under 4, and stops on a tile of 4. Reaching y 240 sends it to
                            // state 2.
                            if (cellValue < 4) {
                                frame = 1;
                                while (frame <= 5) {
                                    sprites[slotBase + 1]++;
                                    if (sprites[slotBase + 1] >= 240 || tileMap[sprites[slotBase] / 20][(sprites[slotBase + 1] + 1) / 20] == 4) {
                                        break;
                                    }
                                    frame++;
                                }
                                if (sprites[slotBase + 1] >= 240) {
                                    sprites[slotBase + 10] = 2;
                                }
                            }
                            // A one-tick event in field 27 sends the enemy to state 2 unless it
                            // still sits at its home position in fields 17 and 18.
                            if (sprites[slotBase + 27] != 0) {
                                sprites[slotBase + 27] = 0;
                                if (sprites[slotBase] != sprites[slotBase + 17] || sprites[slotBase + 1] != sprites[slotBase + 18]) {
                                    sprites[slotBase + 10] = 2;
                                }
                            }
                        }
                        break;
                    case 2:
                        sprites[slotBase + 2] = levelTable[tableBase + 3];
                        sprites[slotBase + 10] = 3;
                        break;
                    case 3:
                        sprites[slotBase + 2] += animStep;
                        if (sprites[slotBase + 2] > levelTable[tableBase + 4]) {
                            // After the state 3 frames, the enemy is put back at its home
                            // position.
                            sprites[slotBase] = sprites[slotBase + 17];
                            sprites[slotBase + 1] = sprites[slotBase + 18];
                            sprites[slotBase + 2] = levelTable[tableBase + 3];
                            sprites[slotBase + 10] = 4;
                        }
                        break;
                    case 4:
                        sprites[slotBase + 2] += animStep;
                        if (sprites[slotBase + 2] > levelTable[tableBase + 4]) {
                            sprites[slotBase + 10] = 0;
                        }
                        break;
                    default:
                        break;
                }
                // Field 27 is cleared at the end of every update, so an event written into it is
                // seen for one tick only.
                sprites[slotBase + 27] = 0;
            }
            loopIndex++;
        }
    }

    // Updates the sprites in slots 30 and 31.
    private void updateSpecialEntities() {
        tableBase = 544;
        loopIndex = 30;
        while (loopIndex <= 31) {
            slotBase = loopIndex << 5;
            if (sprites[slotBase + 3] != 0) {
                switch (sprites[slotBase + 10]) {
                    case 0:
                        sprites[slotBase + 2] = levelTable[tableBase + 1];
                        sprites[slotBase + 9] = levelTable[tableBase + 18];
                        sprites[slotBase + 10] = 1;
                    case 1:
                        if (sprites[slotBase + 6] < 20) {
                            // Frames step downward and wrap from below levelTable[tableBase] back
                            // to levelTable[tableBase + 1].
                            if (sprites[slotBase + 7] == levelTable[tableBase + 2]) {
                                sprites[slotBase + 7] = 0;
                                sprites[slotBase + 2]--;
                            } else {
                                sprites[slotBase + 7]++;
                            }
                            if (sprites[slotBase + 2] < levelTable[tableBase]) {
                                sprites[slotBase + 2] = levelTable[tableBase + 1];
                            }
                        }
                        // The test uses the value before the increment, so field 6 counts 0 to 35
                        // and repeats every 36 ticks. The frames above animate only during the
                        // first 20 ticks of each cycle.
                        if (sprites[slotBase + 6]++ >= 35) {
                            sprites[slotBase + 6] = 0;
                        }
                        if (sprites[slotBase + 28] == 1) {
                            foundSlot = findFreeSlot(74, 81);
                            if (foundSlot != -1) {
                                sprites[bulletBase] = sprites[slotBase];
                                sprites[bulletBase + 1] = sprites[slotBase + 1];
                                sprites[bulletBase + 9] = sprites[slotBase + 9];
                                sprites[bulletBase + 3] = levelTable[tableBase + 31];
                                sprites[bulletBase + 27] = (short) loopIndex;
                            }
                            // The source sprite is cleared whether or not a free slot in 74 to 81
                            // was found.
                            clearSlot(loopIndex);
                        }
                        break;
                    default:
                        break;
                }
            }
            loopIndex++;
        }
    }

    // Slot at offset 448 is handled while active; otherwise the slot at 2912 runs the capture sequence.
    private void updatePlayer3() {
        if (sprites[spriteBase2 + 52] == 1) {
            drawX2 = sprites[spriteBase2 + 53] * 20;
            drawY = sprites[spriteBase2 + 54] * 20;
            prevPlayerX = playerX;
            goalX = playerY;
            // This works in pixels: tile coordinates are scaled by 20, and the player must be
            // within 60 pixels on both axes.
            deltaX = Math.abs(drawX2 - prevPlayerX);
            deltaY = Math.abs(drawY - goalX);
            if (deltaX < 60 && deltaY < 60 && sprites[playerSlot + 30] == 0) {
                // Every tick in range with field 30 at 0 drains 10 from the player's field 5.
                sprites[playerSlot + 5] -= 10;
                sprites[playerSlot + 27] = -1;
            }
            // Indices 99 and 98 are fields 3 and 2 of slot 3, whose base is 96.
            if (sprites[99] != 0) {
                sprites[98] = levelTable[608];
            }
        }
        if (sprites[exitSlot] != 0) {
            tileX = playerX / 20;
            tileY = playerY / 20;
            if (tileX == sprites[exitTileX] && tileY == sprites[exitTileY]) {
                levelComplete = true;
            }
        }
        // 448 is the base of slot 14 (14 * 32). That is the slot number written into field 27 of
        // slots 32 to 47 below.
        slotBase = 448;
        if (sprites[slotBase + 3] != 0) {
            switch (sprites[slotBase + 10]) {
                case 0:
                    tileX = sprites[spriteBase2 + 49];
                    tileY = sprites[spriteBase2 + 50];
                    // This places the sprite one tile right of its tile's left edge, on the tile's
                    // bottom pixel row. For example, tile (3, 5) gives (80, 119).
                    sprites[slotBase] = (short) (tileX * 20 + 20);
                    sprites[slotBase + 1] = (short) (tileY * 20 + 19);
                    sprites[slotBase + 2] = 141;
                    sprites[slotBase + 10] = 1;
                    if (soundId > 0) {
                        // This writes a 2 by 2 block of consecutive values over columns tileX and
                        // tileX + 1 and rows tileY - 1 and tileY. It needs tileY of at least 1 and
                        // tileX of at most 62.
                        tileData[tileX][tileY - 1] = (short) soundId;
                        tileData[tileX + 1][tileY - 1] = (byte) (soundId + 1);
                        tileData[tileX][tileY] = (byte) (soundId + 2);
                        tileData[tileX + 1][tileY] = (byte) (soundId + 3);
                        fullRedraw = true;
                    }
                    // This starts a 59-step countdown timed from this moment.
                    if (sprites[spriteBase2 + 51] != 0) {
                        sprites[slotBase + 20] = 1;
                        sprites[slotBase + 22] = 59;
                        lastTick = System.currentTimeMillis();
                    }
                    sprites[bombUsedFlag] = 1;
                    // Every active sprite in slots 32 to 47 gets field 5 = -999 and field 27 = 14,
                    // the number of this slot.
                    for (int slot = 32; slot <= 47; slot++) {
                        otherBase = slot << 5;
                        if (sprites[otherBase + 3] != 0) {
                            sprites[otherBase + 8] = 0;
                            sprites[otherBase + 27] = 14;
                            sprites[otherBase + 5] = -999;
                        }
                    }
                    if (sprites[spriteBase2 + 52] == 1) {
                        sprites[spriteBase2 + 52] = 0;
                        if (sprites[99] != 0) {
                            clearSlot(3);
                        }
                    }
                    if (sprites[spriteBase2 + 55] != 0) {
                        drawX2 = sprites[spriteBase2 + 56];
                        drawY = sprites[spriteBase2 + 57];
                        // This opens two adjacent tiles. If findFreeSlot finds a slot in 32 to 47,
                        // field 3 = 18 and the opening's pixel position are written through
                        // bulletBase.
                        tileMap[drawX2][drawY] = 0;
                        tileMap[drawX2 + 1][drawY] = 0;
                        tileData[drawX2][drawY] = 5;
                        tileData[drawX2 + 1][drawY] = 6;
                        foundSlot = findFreeSlot(32, 47);
                        if (foundSlot != -1) {
                            sprites[bulletBase + 3] = 18;
                            sprites[bulletBase + 8] = 1;
                            sprites[bulletBase + 17] = (short) (drawX2 * 20 + 22);
                            sprites[bulletBase + 18] = (short) (drawY * 20 + 19);
                            sprites[bulletBase + 4] = -1;
                        }
                    }
                    // Indices 419 and 444 are fields 3 and 28 of slot 13, whose base is 416.
                    if (sprites[419] != 0) {
                        sprites[444] = 1;
                    }
                    sprites[eventBase] = 1;
                    sprites[messageTimer] = 35;
                    aboutText = messages2[7];
                // State 0 falls through, so the placement tick also animates and runs the check
                // against slot 49.
                case 1:
                    sprites[slotBase + 2] += animStep;
                    if (sprites[slotBase + 2] > 143) {
                        sprites[slotBase + 2] = 141;
                    }
                    foundSlot = findSpriteAt(14, 49, 49);
                    if (foundSlot != 0) {
                        // A nonzero result completes the level unless heldKey equals maxLevel. In
                        // that case keyTaken ensures the player is sent to state 16 only once,
                        // aimed three tiles left of the exit tile.
                        if (heldKey == maxLevel) {
                            if (sprites[keyTaken] == 0) {
                                sprites[keyTaken] = 1;
                                sprites[playerSlot + 25] = (short) (sprites[exitTileX] - 3);
                                sprites[playerSlot + 26] = sprites[exitTileY];
                                sprites[playerSlot + 10] = 16;
                            }
                        } else {
                            levelComplete = true;
                        }
                    }
                    break;
                default:
                    break;
            }
            // Once-per-second countdown
            if (sprites[slotBase + 20] != 0) {
                // Each check of 1000 ms or more lowers field 22 by one, even after a longer gap
                // such as 2500 ms. At 0, the player's fields 5 and 8 are zeroed on every further
                // second.
                frameTime2 = System.currentTimeMillis();
                if (frameTime2 - lastTick >= 1000L) {
                    lastTick = frameTime2;
                    if (sprites[slotBase + 22] == 0) {
                        sprites[playerSlot + 5] = 0;
                        sprites[playerSlot + 8] = 0;
                    } else {
                        sprites[slotBase + 22]--;
                    }
                    // Starting from 59, this message appears after 30 decrements.
                    if (sprites[slotBase + 22] == 29) {
                        sprites[eventBase] = 1;
                        sprites[messageTimer] = 35;
                        aboutText = messages2[8];
                        return;
                    }
                }
            }
        } else {
            // 2912 is the base of slot 91 (91 * 32), the last slot below spriteBase2.
            slotBase = 2912;
            // The number captured so far selects the jumpTable and offsetY entries. Through
            // spawnProjectile it also selects entry 13 plus the count.
            loopIndex = sprites[caughtCount];
            if (sprites[slotBase + 3] != 0) {
                switch (sprites[slotBase + 10]) {
                    case 0:
                        // One enemy is checked per tick. Field 19 cycles through 0 to 5, so each
                        // of slots 24 to 29 is tried every 6 ticks.
                        absAction = 24 + sprites[slotBase + 19];
                        otherBase = absAction << 5;
                        // An enemy can be taken only if bit 0 of field 29 is set and it has no
                        // partner. It must share this sprite's y and be within 60 pixels of x +
                        // 20.
                        if ((sprites[otherBase + 29] & 1) != 0 && sprites[otherBase + 15] == 0) {
                            drawX2 = sprites[otherBase];
                            cellValue = Math.abs(drawX2 - (sprites[slotBase] + 20));
                            if (cellValue < 60) {
                                drawY = sprites[otherBase + 1];
                                if (drawY == sprites[slotBase + 1]) {
                                    // Field 21 becomes the horizontal step: 1 if the enemy is left
                                    // of the target x, -1 if it is right.
                                    if (drawX2 < sprites[slotBase] + jumpTable[loopIndex]) {
                                        sprites[slotBase + 21] = 1;
                                    }
                                    if (drawX2 > sprites[slotBase] + jumpTable[loopIndex]) {
                                        sprites[slotBase + 21] = -1;
                                    }
                                    // The two-way link makes updateEnemies leave the enemy alone,
                                    // since it skips partners of slot 91.
                                    sprites[otherBase + 15] = 91;
                                    sprites[slotBase + 15] = (short) absAction;
                                    sprites[slotBase + 20] = (short) loopIndex;
                                    sprites[slotBase + 10] = 1;
                                }
                            }
                        }
                        sprites[slotBase + 19]++;
                        if (sprites[slotBase + 19] > 5) {
                            sprites[slotBase + 19] = 0;
                        }
                        break;
                    case 1:
                        if (sprites[slotBase + 15] != 0) {
                            otherBase = sprites[slotBase + 15] << 5;
                            drawX2 = sprites[slotBase] + jumpTable[sprites[slotBase + 20]];
                            otherX = sprites[otherBase];
                            // The enemy moves 1 pixel per tick toward the target x, then 1 pixel
                            // per tick upward until y equals this y minus offsetY.
                            if (drawX2 == otherX) {
                                sprites[otherBase + 1]--;
                                drawY = sprites[slotBase + 1] - offsetY[sprites[slotBase + 20]];
                                otherY = sprites[otherBase + 1];
                                if (drawY == otherY) {
                                    // Each sprite type owns the 32-entry row of levelTable at type
                                    // << 5. Entries 6 and 7 of that row are the lifted frame and
                                    // the last frame before release.
                                    tableBase = sprites[otherBase + 3] << 5;
                                    sprites[otherBase + 2] = levelTable[tableBase + 6];
                                    sprites[slotBase + 10] = 2;
                                }
                            } else {
                                sprites[otherBase] += sprites[slotBase + 21];
                            }
                        } else {
                            sprites[slotBase + 10] = 0;
                        }
                        break;
                    case 2:
                        if (sprites[slotBase + 15] != 0) {
                            absAction = sprites[slotBase + 15];
                            otherBase = absAction << 5;
                            tableBase = sprites[otherBase + 3] << 5;
                            sprites[otherBase + 2]++;
                            if (sprites[otherBase + 2] > levelTable[tableBase + 7]) {
                                drawX2 = sprites[slotBase] + jumpTable[loopIndex];
                                drawY = sprites[slotBase + 1] - offsetY[loopIndex];
                                spawnProjectile(drawX2, drawY, levelTable[tableBase + 9], true);
                                clearSlot(absAction);
                                addScore((short) 80);
                                spawnSprites((short) drawX2, (short) (drawY - 2), (short) 3);
                                sprites[caughtCount]++;
                                sprites[endSlot] = 1;
                                sprites[slotBase + 10] = 0;
                                // The sixth capture sets field 3 of slot 14, which switches this
                                // method to the slot 14 branch, and removes slot 91.
                                if (sprites[caughtCount] == 6) {
                                    otherBase = 448;
                                    sprites[otherBase + 3] = -1;
                                    clearSlot(91);
                                }
                                if (sprites[caughtCount] < 6) {
                                    sprites[eventBase] = 1;
                                    sprites[messageTimer] = 35;
                                    // The remaining count is prefixed to messages2[3]; for
                                    // example, 4 captured gives 2. With one left, messages2[4] is
                                    // used instead.
                                    if (6 - sprites[caughtCount] > 1) {
                                        aboutText = new StringBuffer().append(6 - sprites[caughtCount]).append(messages2[3]).toString();
                                    } else {
                                        aboutText = messages2[4];
                                    }
                                }
                            }
                        } else {
                            sprites[slotBase + 10] = 0;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Non-queued entries take the first free slot of 0..12; queued ones go to 13 + captured count.
    private void spawnProjectile(int x, int y, int kind, boolean queued) {
        if (!queued) {
            // An entry of 0 in mapRowD is free. The first free one among 0 to 12 is set to 200.
            // When all 13 are busy, nothing is spawned.
            for (int slot = 0; slot <= 12; slot++) {
                if (mapRowD[slot] == 0) {
                    mapRowD[slot] = 200;
                    mapRowA[slot] = (short) x;
                    mapRowB[slot] = (short) y;
                    mapRowC[slot] = (short) kind;
                    return;
                }
            }
        } else {
            // updatePlayer3 calls this before raising the captured count, so six captures fill
            // entries 13 to 18.
            int slot = 13 + sprites[caughtCount];
            mapRowA[slot] = (short) x;
            mapRowB[slot] = (short) y;
            mapRowC[slot] = (short) kind;
            mapRowD[slot] = 1;
        }
    }

    // Adds points; crossing 2000, 5000 and 20000 grants one bonus each.
    private void addScore(short points) {
        energyValue += points;
        // This reuses the shared blocked field, so a value set during a ghost update does not
        // survive a call.
        blocked = false;
        // Only the threshold for the current level is tested, so bonuses come in order, at most
        // one per call. Going from 1900 to 5100 grants one bonus now and the next on the following
        // call.
        if (energyValue >= 2000 && level == 0) {
            blocked = true;
        } else if (energyValue >= 5000 && level == 1) {
            blocked = true;
        } else if (energyValue >= 20000 && level == 2) {
            blocked = true;
        }
        if (blocked) {
            sprites[playerSlot + 8]++;
            level++;
            sprites[alarmFlag] = 1;
            sprites[eventBase] = 1;
            sprites[messageTimer] = 35;
            aboutText = messages2[6];
        }
    }
}
