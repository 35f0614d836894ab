import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;

// Part of the game canvas class: the per-frame update of the player sprite. Members used here
// but declared in other parts of the class:
//   private int findFreeSlot(int i, int j)
//   private int findSpriteAt(int i, int j, int k)
//   private void updateCamera(int i, int j, int k, int l, int m, boolean flag)

final class GameScreen extends GameCanvas implements Runnable {

    private volatile Thread gameThread;
    private Random random = new Random();
    private static int gameState;
    private static byte heldKey;
    private static byte difficulty3;
    private String aboutText;
    private int columnOffset;
    private static boolean actionPending;
    private static byte dirCode;
    private int tileX = 0;
    private int tileY = 0;
    private int drawX2;
    private int drawY;
    private int bossY;
    private int cellValue;
    private int cellIndex;
    private int distY2;
    private int slotBase;
    private int otherBase;
    private int coinCount;
    private int frame;
    private int absAction;
    private int loopIndex;
    private int armor;
    private int tableBase;
    private int boost;
    private int hitSlot;
    private int bulletBase;
    private int animStep;
    private int playerX;
    private int playerY;
    private static boolean blocked;
    private byte tileMap[][] = new byte[64][13];
    private byte cellKinds[][] = new byte[64][12];
    private short spriteBase2 = 2944;
    // Sprite records of 32 shorts each; the record of sprite n starts at n << 5.
    private short sprites[] = new short[spriteBase2 + 108];
    private short levelTable[] = new short[704];
    private short pathOffset = spriteBase2;
    private short messageTimer = (short) (spriteBase2 + 12);
    private short eventBase = (short) (spriteBase2 + 61);
    private short flagBase = (short) (spriteBase2 + 83);
    private static short titleSprite;
    private static short boostAmount;
    private static short idleFrame;
    private static short fireFrame;
    private static short endFrame;
    private static short cursorSprite;
    private static short cursorSpeed;
    private static int channelState[];
    private short playerSlot = 1568;
    private byte grantTable[] = {0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    private byte activeFlags[] = {0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    private static byte hasBoost;
    private static byte blinkFlag;
    private static byte extraShotUnlocked;
    private static short shotType;
    private static short ammo;
    private static short energy;
    private static boolean fullScreen;

    /**
     * Runs one frame for the player, sprite 49, whose record starts at 49 << 5 = 1568. It steps
     * the state in field 10, then applies the shared death, hit, frame and cooldown rules. Tiles
     * are 20 pixels on a 64 x 13 map, so x stays below 1280. y is treated as the bottom pixel row,
     * so (y + 1) / 20 is the row under the feet: y = 59 is row 2, and row 3 is probed as ground.
     */
    private void updatePlayer() {
        slotBase = playerSlot;
        tableBase = 32;
        drawX2 = playerX = sprites[slotBase];
        tileX = drawX2 / 20;
        drawY = playerY = sprites[slotBase + 1];
        tileY = drawY / 20;
        absAction = sprites[slotBase + 4];
        // Field 11 is an offset added to the base frame in field 14 at the end. Clearing it here
        // means an offset (14 after a shot, 7 or 4 while carrying, 21 while riding) lasts only for
        // the frame that sets it.
        sprites[slotBase + 11] = 0;
        // sprites[slotBase + 10] holds the player's state
        switch (sprites[slotBase + 10]) {
        default:
            break;

        case 0:
            if (absAction == 0 || absAction == 3)
                sprites[slotBase + 4] = (short)(Math.abs(random.nextInt()) % 2 + 1);
            difficulty3 = (byte)sprites[slotBase + 4];
            sprites[slotBase + 14] = levelTable[tableBase];
            sprites[slotBase + 5] = levelTable[tableBase + 26];
            // Both tables are indexed by level 0 to 16. The boost flag is granted from level 2 and
            // the blink flag from level 3.
            hasBoost = grantTable[heldKey];
            blinkFlag = activeFlags[heldKey];
            channelState[8] = -1;
            // An x of 0 or a y at or past the screen bottom (240 = 12 rows) falls back to the
            // spawn point in fields 17 and 18.
            if (sprites[slotBase] == 0 || sprites[slotBase + 1] >= 240) {
                sprites[slotBase] = sprites[slotBase + 17];
                sprites[slotBase + 1] = sprites[slotBase + 18];
            }
            sprites[slotBase + 11] = 0;
            sprites[slotBase + 16] = 0;
            sprites[slotBase + 15] = 0;
            sprites[slotBase + 9] = 1;
            updateCamera(0, 0, 0, sprites[slotBase], sprites[slotBase + 1], true);
            sprites[slotBase + 10] = 1;
            // This gives sixty blink frames after spawning; the tail blanks the drawn frame while
            // field 30 counts down in state 1.
            sprites[slotBase + 30] = 60;
            sprites[flagBase] = 0;
            if (energy < 50)
                energy = 50;
            columnOffset = 0;
            sprites[eventBase] = 1;
            sprites[messageTimer] = 35;
            aboutText = new StringBuffer().append("Level ").append(heldKey).toString();
            break;

        case 6:
            sprites[slotBase + 14] -= animStep;
            if (sprites[slotBase + 14] < levelTable[tableBase + 30]) {
                sprites[slotBase + 14] = idleFrame;
                sprites[slotBase + 10] = 1;
            }
            break;

        case 5:
            if (drawY >= 240)
                sprites[slotBase + 14] = 0;
            fullScreen = true;
            break;

        // The sequence runs 16, then 9, then 6, then 1. The frame runs up from table entry 30 to
        // 31, the player moves to tile (field 25, field 26), and the frame runs back down.
        case 16:
            sprites[slotBase + 14] = levelTable[tableBase + 30];
            sprites[slotBase + 16] = 0;
            sprites[slotBase + 10] = 9;
            break;

        case 9:
            sprites[slotBase + 14] += animStep;
            if (sprites[slotBase + 14] > levelTable[tableBase + 31]) {
                sprites[slotBase + 14] = levelTable[tableBase + 31];
                // Tile coordinates times 20 give pixels, e.g. tile (3, 5) gives (60, 100).
                sprites[slotBase] = (short)(sprites[slotBase + 25] * 20);
                sprites[slotBase + 1] = (short)(sprites[slotBase + 26] * 20);
                if (sprites[slotBase + 4] == 3)
                    sprites[slotBase + 4] = 1;
                updateCamera(0, 0, 0, sprites[slotBase], sprites[slotBase + 1], true);
                sprites[slotBase + 10] = 6;
            }
            break;

        // Cell kinds 3 to 6 select a destination pair at pathOffset. Kind 4 gives distY2 = 2, so
        // the tile is (sprites[pathOffset + 2], sprites[pathOffset + 3]). This state is only
        // entered from state 14, which requires kind 3 to 6.
        case 11:
            cellValue = cellKinds[tileX][tileY];
            distY2 = (cellValue - 3) * 2;
            tileX = sprites[pathOffset + distY2];
            tileY = sprites[pathOffset + distY2 + 1];
            sprites[slotBase] = (short)(tileX * 20);
            // Adding 19 puts y on the bottom pixel row of the destination tile.
            sprites[slotBase + 1] = (short)(tileY * 20 + 19);
            updateCamera(0, 0, 0, sprites[slotBase], sprites[slotBase + 1], true);
            sprites[slotBase + 14] = cursorSprite;
            sprites[slotBase + 7] = 3;
            sprites[slotBase + 10] = 15;
            break;

        case 15:
            if (--sprites[slotBase + 7] == 0) {
                sprites[slotBase + 10] = 1;
                sprites[slotBase + 14] = idleFrame;
            }
            break;

        // The landing animation ends only when the frame equals table entry 11 exactly, so
        // animStep must land on it.
        case 3:
            sprites[slotBase + 14] += animStep;
            if (sprites[slotBase + 14] == levelTable[tableBase + 11]) {
                if (absAction == 3)
                    sprites[slotBase + 4] = 1;
                sprites[slotBase + 10] = 1;
            }
            break;

        // While dying, the body falls up to 6 pixels a frame through cells below 4; a living
        // player only passes cells below 2. It then animates to entry 13 when climbing, or entry 5
        // when facing sideways.
        case 7:
            cellValue = tileMap[tileX][(drawY + 1) / 20];
            if (cellValue < 4) {
                for (loopIndex = 1; loopIndex <= 6; loopIndex++)
                    if (cellValue < 4) {
                        sprites[slotBase + 1]++;
                        cellValue = tileMap[tileX][(sprites[slotBase + 1] + 1) / 20];
                    }

            } else {
                if (absAction == 3) {
                    sprites[slotBase + 14] += animStep;
                    if (sprites[slotBase + 14] == levelTable[tableBase + 13])
                        sprites[slotBase + 10] = 8;
                }
                if (absAction == 1 || absAction == 2) {
                    if (sprites[slotBase + 14] == levelTable[tableBase + 5]) {
                        sprites[slotBase + 10] = 8;
                    } else {
                        sprites[slotBase + 14] += animStep;
                    }
                }
            }
            break;

        case 14:
            sprites[slotBase + 14] = endFrame;
            if (--sprites[slotBase + 7] == 0)
                sprites[slotBase + 10] = 11;
            break;

        case 8:
            sprites[slotBase + 23] = 30;
            sprites[slotBase + 10] = 2;
            break;

        case 2:
            // The post-decrement means a loaded 30 runs the reset on the 31st frame, leaving the
            // counter at -1.
            if (sprites[slotBase + 23]-- == 0) {
                sprites[slotBase + 8]--;
                sprites[slotBase + 16] = 0;
                sprites[slotBase + 15] = 0;
                sprites[slotBase + 11] = 0;
                extraShotUnlocked = 0;
                // Halving rounds down: 7 ammo become 3. Energy restarts at 50 plus 5 per level,
                // e.g. 90 on level 8.
                ammo >>= 1;
                energy = (short)(50 + heldKey * 5);
                loopIndex = 0;
                // This clears spriteBase2 + 14 through spriteBase2 + 45, which leaves messageTimer
                // (+12) and eventBase (+61) untouched.
                for (; loopIndex <= 15; loopIndex++) {
                    sprites[spriteBase2 + 14 + loopIndex] = 0;
                    sprites[spriteBase2 + 30 + loopIndex] = 0;
                }

                // Field 8 counts lives; at zero or below the state becomes 5 rather than
                // respawning.
                if (sprites[slotBase + 8] <= 0) {
                    sprites[slotBase + 10] = 5;
                    break;
                }
                sprites[slotBase + 10] = 0;
                // This returns instead of breaking, so on the respawn frame the shared tail is
                // skipped: no frame composition and no cooldown countdown.
                return;
            }
            break;

        case 13:
            if (--sprites[slotBase + 6] == 0)
                sprites[slotBase + 10] = 1;
            break;

        // Bit 2 of field 29 disables gravity, climbing and the ground snap, and ends riding.
        case 1:
            if ((sprites[slotBase + 29] & 2) != 0)
                sprites[slotBase + 16] = 0;
            cellValue = tileMap[tileX][(drawY + 1) / 20];
            // The fall re-probes after each pixel, so it stops on the first cell of kind 2 or
            // more. The break below skips walking, firing and pickups while airborne.
            if (cellValue < 2 && (sprites[slotBase + 29] & 2) == 0) {
                // falling
                for (loopIndex = 1; loopIndex <= 6; loopIndex++)
                    if (cellValue < 2) {
                        sprites[slotBase + 1]++;
                        cellValue = tileMap[tileX][(sprites[slotBase + 1] + 1) / 20];
                    }

                sprites[slotBase + 15] = 0;
                sprites[slotBase + 16] = 0;
                sprites[slotBase + 14] = titleSprite;
                // cellValue is reused as a 2-pixel probe in the facing direction, so the sideways
                // drift happens only into a passable cell.
                cellValue = -2;
                if (absAction == 1)
                    cellValue = 2;
                drawX2 = (sprites[slotBase] + cellValue) / 20;
                drawY = sprites[slotBase + 1] / 20;
                if (tileMap[drawX2][drawY] < 2) {
                    if (absAction == 1)
                        sprites[slotBase]++;
                    if (absAction == 2)
                        sprites[slotBase]--;
                }
                tileX = sprites[slotBase] / 20;
                tileY = (sprites[slotBase + 1] + 1) / 20;
                // Row 12 lies below the screen (y 240 to 259). Reaching it zeroes field 5 and
                // starts the 30-frame countdown directly. Otherwise, a solid cell below starts the
                // landing animation.
                if (tileMap[tileX][tileY] > 1 || tileY == 12)
                    if (tileY == 12) {
                        sprites[slotBase + 5] = 0;
                        sprites[slotBase + 10] = 2;
                        sprites[slotBase + 23] = 30;
                    } else {
                        sprites[slotBase + 10] = 3;
                        sprites[slotBase + 14] = levelTable[tableBase + 10];
                    }
                dirCode = -1;
                actionPending = false;
                break;
            }
            if (dirCode == 4) {
                armor = levelTable[tableBase + 25];
                if (sprites[slotBase + 15] != 0)
                    armor = boostAmount;
                if (drawX2 - armor > 0) {
                    if (tileMap[(drawX2 - 6) / 20][tileY] < 3) {
                        // cellValue is y's offset inside its row; on a kind-2 cell, moving needs
                        // offset 13 or more. Unless bit 2 is set, y then snaps to the row's bottom
                        // pixel: y = 53 in row 2 gains 6 to reach 59.
                        cellValue = drawY - tileY * 20;
                        if (tileMap[tileX][tileY] != 2 || cellValue >= 13) {
                            if ((sprites[slotBase + 29] & 2) == 0) {
                                bossY = 19 - cellValue;
                                sprites[slotBase + 1] += bossY;
                            }
                            sprites[slotBase] -= armor;
                            sprites[slotBase + 4] = 2;
                            difficulty3 = 2;
                            // While riding, the facing is forced to 1 even when walking left.
                            if (sprites[slotBase + 16] != 0)
                                sprites[slotBase + 4] = 1;
                            sprites[slotBase + 14]++;
                            // Walking frames cycle from entry 0 to entry 1, then wrap.
                            if (sprites[slotBase + 14] > levelTable[tableBase + 1])
                                sprites[slotBase + 14] = levelTable[tableBase];
                        }
                    }
                }
            }
            if (dirCode == 2) {
                armor = levelTable[tableBase + 25];
                if (sprites[slotBase + 15] != 0)
                    armor = boostAmount;
                if (drawX2 + armor < 1280) {
                    if (tileMap[(drawX2 + armor) / 20][tileY] < 3) {
                        cellValue = drawY - tileY * 20;
                        if (tileMap[tileX][tileY] != 2 || cellValue >= 13) {
                            if ((sprites[slotBase + 29] & 2) == 0) {
                                bossY = 19 - cellValue;
                                sprites[slotBase + 1] += bossY;
                            }
                            sprites[slotBase] += armor;
                            sprites[slotBase + 4] = 1;
                            difficulty3 = 1;
                            sprites[slotBase + 14]++;
                            if (sprites[slotBase + 14] > levelTable[tableBase + 1])
                                sprites[slotBase + 14] = levelTable[tableBase];
                        }
                    }
                }
            }
            if (dirCode == 1 && (sprites[slotBase + 29] & 2) == 0) {
                cellValue = tileMap[tileX][(drawY - 2) / 20];
                cellIndex = tileMap[tileX][tileY];
                // For non-negative x this is x % 20 (x = 47 gives 7). Climbing needs 3 to 17,
                // keeping clear of column edges.
                distY2 = Math.abs(drawX2 / 20 * 20 - drawX2);
                if (cellValue > 0 && distY2 > 2 && distY2 < 18 && cellIndex > 1 && sprites[slotBase + 16] == 0) {
                    // x snaps to the column centre, facing 3 marks climbing, and each frame moves
                    // 2 pixels.
                    sprites[slotBase] = (short)(tileX * 20 + 10);
                    sprites[slotBase + 4] = 3;
                    sprites[slotBase + 1] -= 2;
                    frame = sprites[slotBase + 14];
                    // A frame outside entries 2 to 3 (one frame of slack allowed) restarts the
                    // climb cycle.
                    if (frame < levelTable[tableBase + 2] || frame > levelTable[tableBase + 3] + 1)
                        sprites[slotBase + 14] = levelTable[tableBase + 2];
                    sprites[slotBase + 14] += animStep;
                    if (sprites[slotBase + 14] > levelTable[tableBase + 3])
                        sprites[slotBase + 14] = levelTable[tableBase + 2];
                } else {
                    dirCode = 0;
                }
                // Climbing through kinds 3 to 6 starts the transfer via states 14, 11 and 15. It
                // needs x at 6 to 30 from the left neighbour's origin when that neighbour is also
                // 3 to 6, and otherwise more than 5 from this cell's origin.
                if (cellKinds[tileX][tileY] >= 3 && cellKinds[tileX][tileY] <= 6) {
                    blocked = false;
                    if (tileX - 1 >= 0 && cellKinds[tileX - 1][tileY] >= 3 && cellKinds[tileX - 1][tileY] <= 6) {
                        cellValue = drawX2 - (tileX - 1) * 20;
                        if (cellValue > 5 && cellValue < 31)
                            blocked = true;
                    } else {
                        cellValue = drawX2 - tileX * 20;
                        if (cellValue > 5)
                            blocked = true;
                    }
                    if (sprites[slotBase + 16] == 0 && blocked) {
                        sprites[slotBase + 7] = 3;
                        sprites[slotBase + 10] = 14;
                    }
                }
            }
            // columnOffset 49 or 51 requests a special shot; it resets only when a shot is
            // attempted with ammo available and field 12 clear.
            if (dirCode == 3 || columnOffset == 49 || columnOffset == 51) {
                if ((sprites[slotBase + 29] & 2) == 0 && dirCode == 3) {
                    cellValue = tileMap[tileX][(drawY + 2) / 20];
                    distY2 = Math.abs(drawX2 / 20 * 20 - drawX2);
                    if (cellValue < 4 && distY2 > 2 && distY2 < 18 && sprites[slotBase + 16] == 0) {
                        sprites[slotBase] = (short)(tileX * 20 + 10);
                        sprites[slotBase + 4] = 3;
                        sprites[slotBase + 1] += 2;
                        frame = sprites[slotBase + 14];
                        if (frame < levelTable[tableBase + 2] || frame > levelTable[tableBase + 3] + 1)
                            sprites[slotBase + 14] = levelTable[tableBase + 2];
                        sprites[slotBase + 14] += animStep;
                        if (sprites[slotBase + 14] > levelTable[tableBase + 3])
                            sprites[slotBase + 14] = levelTable[tableBase + 2];
                    } else {
                        dirCode = 0;
                    }
                }
                if (ammo > 0 && sprites[slotBase + 12] == 0 && sprites[slotBase + 16] == 0) {
                    if (columnOffset == 49 || columnOffset == 51) {
                        columnOffset = 0;
                        hitSlot = findFreeSlot(65, 73);
                        if (hitSlot != -1) {
                            sprites[bulletBase] = (short)drawX2;
                            sprites[bulletBase + 1] = (short)(drawY - 6);
                            sprites[bulletBase + 4] = (short)absAction;
                            sprites[bulletBase + 9] = sprites[slotBase + 9];
                            sprites[bulletBase + 3] = 2;
                            sprites[bulletBase + 27] = 49;
                            sprites[bulletBase + 11] = -1;
                            sprites[slotBase + 12] = 15;
                            ammo--;
                        }
                    } else if (sprites[slotBase + 15] == 0 && sprites[slotBase + 4] != 3 && blinkFlag != 0 && findFreeSlot(50, 57) != -1) {
                        blocked = false;
                        // Here blocked means the cell 20 pixels ahead is open, i.e. there is room
                        // to throw.
                        if (absAction == 1 && drawX2 + 20 < 1280 && tileMap[(drawX2 + 20) / 20][tileY] < 4)
                            blocked = true;
                        if (absAction == 2 && drawX2 - 20 > 0 && tileMap[(drawX2 - 20) / 20][tileY] < 4)
                            blocked = true;
                        if (blocked) {
                            sprites[slotBase + 13] = 0;
                            sprites[slotBase + 14] = levelTable[tableBase + 8];
                            sprites[slotBase + 12] = 15;
                            // The break leaves the switch, skipping pickups and shots on the frame
                            // the throw starts.
                            sprites[slotBase + 10] = 10;
                            break;
                        }
                    }
                }
            }
            if (dirCode == 0 && sprites[slotBase + 4] != 3)
                sprites[slotBase + 14] = idleFrame;
            // The press turns sprite 48 to face the player's way, then carries, drops or rides,
            // then collects pickups. It fires only if boost is still 0.
            if (actionPending) {
                hitSlot = findSpriteAt(49, 48, 48);
                if (hitSlot != 0)
                    sprites[(hitSlot << 5) + 4] = (short)absAction;
                boost = 0;
                if (sprites[slotBase + 15] == 0 && sprites[slotBase + 16] == 0) {
                    sprites[slotBase + 2] = idleFrame;
                    hitSlot = findSpriteAt(49, 24, 29);
                    if (hitSlot != 0) {
                        otherBase = hitSlot << 5;
                        // This picks up a sprite from 24 to 29 that is in state 1 and not linked
                        // to 91. Any old link on its partner is cleared first, then both sides
                        // point at each other.
                        if (sprites[otherBase + 15] != 91 && sprites[otherBase + 10] == 1) {
                            if (sprites[otherBase + 15] != 0) {
                                coinCount = sprites[otherBase + 15] << 5;
                                sprites[coinCount + 15] = 0;
                            }
                            sprites[otherBase + 15] = 49;
                            sprites[slotBase + 15] = (short)hitSlot;
                            boost = 1;
                        }
                    }
                    hitSlot = findSpriteAt(49, 30, 31);
                    if (hitSlot != 0) {
                        sprites[(hitSlot << 5) + 28] = 1;
                        boost = 1;
                    }
                }
                if (sprites[slotBase + 15] != 0 && boost == 0) {
                    // Dropping needs a cell below kind 4. The carried sprite is relinked both ways
                    // to a sprite from 21 to 23 at that spot, if there is one, and set to state 0.
                    if (tileMap[tileX][tileY] < 4) {
                        cellValue = sprites[slotBase + 15];
                        otherBase = cellValue << 5;
                        sprites[slotBase + 15] = 0;
                        sprites[otherBase + 15] = 0;
                        hitSlot = findSpriteAt(49, 21, 23);
                        if (hitSlot != 0) {
                            coinCount = hitSlot << 5;
                            sprites[otherBase + 15] = (short)hitSlot;
                            sprites[coinCount + 15] = (short)cellValue;
                        }
                        sprites[otherBase + 10] = 0;
                        boost = 1;
                    }
                } else {
                    if (sprites[slotBase + 16] == 0 && absAction == 1 && boost == 0) {
                        for (int k = 21; k <= 23; k++) {
                            otherBase = k << 5;
                            // Riding needs nonzero field 5, the same y, x within 16 pixels left of
                            // the sprite, and an open cell 13 pixels ahead. Pressing again while
                            // riding ends the ride.
                            if (sprites[slotBase + 5] != 0 && drawY == sprites[otherBase + 1]
                                    && drawX2 > sprites[otherBase] - 16 && drawX2 < sprites[otherBase]
                                    && drawX2 + 13 < 1280 && tileMap[(drawX2 + 13) / 20][tileY] < 4) {
                                sprites[slotBase + 16] = (short)k;
                                boost = 1;
                                break;
                            }
                        }

                    }
                    if (sprites[slotBase + 16] != 0 && boost == 0) {
                        sprites[slotBase + 16] = 0;
                        boost = 1;
                    }
                }
                hitSlot = findSpriteAt(49, 16, 16);
                if (hitSlot != 0) {
                    hasBoost = 1;
                    energy += 10;
                    sprites[(hitSlot << 5) + 28] = 1;
                    boost = 1;
                }
                hitSlot = findSpriteAt(49, 15, 15);
                if (hitSlot != 0) {
                    blinkFlag = 1;
                    // Ammo pickup gives 4 + level / 4, e.g. 6 on level 8.
                    ammo += 4 + heldKey / 4;
                    sprites[(hitSlot << 5) + 28] = 1;
                    boost = 1;
                }
                if (boost == 0 && absAction != 3 && hasBoost != 0 && energy > 0) {
                    // Fields 19 and 20 are 12-frame cooldowns for the two guns, and field 22 is a
                    // 3-frame cooldown they share. Each shot costs cursorSpeed energy, floored at
                    // 0.
                    if (sprites[slotBase + 19] <= 0 && sprites[slotBase + 22] <= 0 && drawX2 > 5) {
                        blocked = false;
                        // Math.min keeps the right probe inside column 63. On the left, drawX2 > 5
                        // keeps (drawX2 - 10) / 20 at 0, since Java truncates toward zero.
                        if (absAction == 1 && tileMap[Math.min(63, (drawX2 + 10) / 20)][tileY] < 4)
                            blocked = true;
                        if (absAction == 2 && tileMap[(drawX2 - 10) / 20][tileY] < 4)
                            blocked = true;
                        if (blocked) {
                            hitSlot = findFreeSlot(65, 73);
                            if (hitSlot != -1) {
                                sprites[bulletBase + 1] = (short)(drawY - 12);
                                if (absAction == 1)
                                    sprites[bulletBase] = (short)(drawX2 + 12);
                                if (absAction == 2)
                                    sprites[bulletBase] = (short)(drawX2 - 12);
                                sprites[bulletBase + 4] = (short)absAction;
                                sprites[bulletBase + 9] = sprites[slotBase + 9];
                                sprites[bulletBase + 3] = shotType;
                                sprites[bulletBase + 27] = 49;
                                if ((energy -= cursorSpeed) < 0)
                                    energy = 0;
                                sprites[slotBase + 22] = 3;
                                sprites[slotBase + 19] = 12;
                                sprites[slotBase + 11] = 14;
                            }
                        }
                    }
                    // tileX > 0 means x is 20 or more, so the left probe stays at column 0 or
                    // above.
                    if (extraShotUnlocked == 1 && sprites[slotBase + 20] <= 0 && sprites[slotBase + 22] <= 0 && tileX > 0) {
                        blocked = false;
                        if (absAction == 1 && tileMap[Math.min(63, (drawX2 + 20) / 20)][tileY] < 4)
                            blocked = true;
                        if (absAction == 2 && tileMap[(drawX2 - 20) / 20][tileY] < 4)
                            blocked = true;
                        if (blocked) {
                            hitSlot = findFreeSlot(65, 73);
                            if (hitSlot != -1) {
                                sprites[bulletBase + 1] = (short)(drawY - 12);
                                if (absAction == 1)
                                    sprites[bulletBase] = (short)(drawX2 + 12);
                                if (absAction == 2)
                                    sprites[bulletBase] = (short)(drawX2 - 12);
                                sprites[bulletBase + 4] = (short)absAction;
                                sprites[bulletBase + 9] = sprites[slotBase + 9];
                                sprites[bulletBase + 3] = shotType;
                                sprites[bulletBase + 27] = 49;
                                if ((energy -= cursorSpeed) < 0)
                                    energy = 0;
                                sprites[slotBase + 22] = 3;
                                sprites[slotBase + 20] = 12;
                                sprites[slotBase + 11] = 14;
                            }
                        }
                    }
                }
            }
            break;

        case 12:
            sprites[slotBase + 14] += animStep;
            if (sprites[slotBase + 14] == levelTable[tableBase + 9])
                sprites[slotBase + 10] = 1;
            break;

        // Field 13 counts frames with dirCode 3 held. At fireFrame the bullet gets field 11 =
        // count * 3 (5 frames give 15). This matches only on exact equality with fireFrame.
        case 10:
            if (dirCode == 3)
                sprites[slotBase + 13]++;
            sprites[slotBase + 14] += animStep;
            if (sprites[slotBase + 14] == fireFrame) {
                hitSlot = findFreeSlot(65, 73);
                if (hitSlot != -1) {
                    sprites[bulletBase] = (short)drawX2;
                    sprites[bulletBase + 1] = (short)(drawY - 12);
                    sprites[bulletBase + 4] = (short)absAction;
                    sprites[bulletBase + 9] = sprites[slotBase + 9];
                    sprites[bulletBase + 3] = 2;
                    sprites[bulletBase + 27] = 49;
                    sprites[bulletBase + 11] = (short)(sprites[slotBase + 13] * 3);
                    ammo--;
                    sprites[slotBase + 10] = 12;
                }
            }
            break;
        }
        // In states 0 and 1, a non-positive field 5 starts dying and drops any carry and ride.
        if (sprites[slotBase + 5] <= 0 && sprites[slotBase + 10] < 2) {
            if (absAction == 2 || absAction == 1)
                sprites[slotBase + 14] = levelTable[tableBase + 4];
            else
                sprites[slotBase + 14] = levelTable[tableBase + 12];
            sprites[slotBase + 16] = 0;
            sprites[slotBase + 15] = 0;
            sprites[slotBase + 10] = 7;
        }
        // Field 27 is a one-shot hit flag. In state 1 it gives one frame of state 13 plus 30 blink
        // frames.
        if (sprites[slotBase + 27] != 0) {
            sprites[slotBase + 27] = 0;
            if (sprites[slotBase + 10] == 1) {
                sprites[slotBase + 6] = 1;
                sprites[slotBase + 10] = 13;
                sprites[slotBase + 30] = 30;
            }
        }
        if (sprites[slotBase + 15] != 0 && (sprites[slotBase + 10] == 1 || sprites[slotBase + 10] == 11)) {
            sprites[slotBase + 11] = 7;
            if (absAction == 3)
                sprites[slotBase + 11] = 4;
        }
        if (sprites[slotBase + 16] != 0)
            sprites[slotBase + 11] = 21;
        sprites[slotBase + 2] = (short)(sprites[slotBase + 14] + sprites[slotBase + 11]);
        // While blinking, the drawn frame is 0 whenever animStep is nonzero.
        if (sprites[slotBase + 30] > 0 && sprites[slotBase + 10] == 1) {
            sprites[slotBase + 30]--;
            if (animStep != 0)
                sprites[slotBase + 2] = 0;
        }
        // Cooldowns tick after the shots, so a 12 set this frame allows the next shot exactly 12
        // frames later.
        if (sprites[slotBase + 22] > 0)
            sprites[slotBase + 22]--;
        if (sprites[slotBase + 19] > 0)
            sprites[slotBase + 19]--;
        if (sprites[slotBase + 20] > 0)
            sprites[slotBase + 20]--;
        if (sprites[slotBase + 12] > 0)
            sprites[slotBase + 12]--;
    }
}
