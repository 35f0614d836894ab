import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;

final class GameScreen extends GameCanvas implements Runnable {
  private volatile Thread gameThread;
  private static byte stepSize = 4;
  private Random random = new Random();
  private static boolean fullRedraw;
  private static int screenHeight;
  private static int playerState;
  private static int flag;
  private static int lastSpawnTick;
  private static int clockTicks;
  private static byte heldKey;
  private int tileX = 0;
  private int tileY = 0;
  private int drawX2;
  private int otherX;
  private int drawY;
  private int otherY;
  private int cellValue;
  private int distY2;
  private int slotBase;
  private int otherBase;
  private int frame;
  private int absAction;
  private int tableBase;
  private int boost;
  private int energy2;
  private int foundSlot;
  private int bulletBase;
  private int animStep;
  private int playerX;
  private int playerY;
  private int questStep;
  private int prevPlayerX;
  private int goalX;
  private int deltaX;
  private int deltaY;
  private int enemyCount;
  private short clampStep;
  private static boolean blocked;
  private byte[][] tileMap = new byte[64][13];
  private short[][] tileData = new short[64][12];
  private byte[][] cellTriggers = new byte[64][12];
  private byte[][] cellKinds = new byte[64][12];
  private static byte[] pathDeltas;
  private short pressedKeys;
  private byte keyColorB;
  private byte[] itemTypes = {0, 0, 11, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  private byte[] itemLevels = {0, 0, 15, 0, 14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  private short[] itemSprites = {0, 0, 105, 181, 216, 0, 0, 0, 0, 242, 0, 0, 0, 0, 0, 194, 168, 0, 233, 0};
  private byte[] attackDelay = {0, 0, 4, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0};
  private byte[] itemValues = {0, 0, 100, 0, 120, 0, 0, 0, 0, 15, 0, 0, 0, 0, 0, 22, 13, 0, 0, 0};
  private short[] itemDelays = {0, 0, 116, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  private short[] itemIds = {0, 0, 129, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  private byte[] damage = {0, 0, 25, 15, 5, 0, 0, 0, 0, 10, 0, 0, 0, 0, 0, 5, 5, 0, 110, 0};
  private short[] attackFrame = {0, 0, 124, 191, 240, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 210, 179, 0, 0, 0};
  private short[] frameOffsets = {0, 0, 125, 192, 241, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 211, 180, 0, 0, 0};
  private short[] deathFrame = {0, 0, 55, 20, 90, 0, 0, 0, 0, 80, 0, 0, 0, 0, 0, 85, 30, 0, 200, 0};
  private byte[] frameFlags = {0, 0, 1, 1, 2, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 3, 0};
  private short[] sprites = new short[spriteBase2 + 108];
  private short[] levelTable = new short[704];
  private short pathOffset = spriteBase2;
  private short caughtCount = (short) (spriteBase2 + 10);
  private short idleDelay = (short) (spriteBase2 + 11);
  private short slotCounter = (short) (spriteBase2 + 104);
  private static byte[] spriteHeights;
  private short playerSlot = 1568;

  // Updates the enemies held in slots 32..47.
  private void updateUnits() {
    for (int slot = 32; slot <= 47; slot++) {
      slotBase = slot << 5;
      energy2 = sprites[slotBase + 3];
      if (energy2 != 0) {
        drawX2 = sprites[slotBase];
        drawY = sprites[slotBase + 1];
        // Tiles are 20 pixels square. An x of 1279 is column 63, the last of the 64 columns of
        // tileMap.
        tileX = drawX2 / 20;
        tileY = drawY / 20;
        tableBase = energy2 << 5;
        absAction = sprites[slotBase + 4];
        clampStep = levelTable[tableBase + 25];

        // blocked is reused here as "chase slot 49". Slot 48 (base 1536) becomes the target only
        // while it is alive and this unit is already locked on it through offset 31. With flag 4
        // set, it also needs caughtCount above 3, no sprite of slot 49 at this unit and idleDelay
        // at zero.
        blocked = true;
        otherBase = 1536;
        if (sprites[otherBase + 5] > 0 && sprites[slotBase + 31] == 48) {
          if ((levelTable[tableBase + 19] & 4) != 0) {
            if (sprites[caughtCount] > 3) {
              foundSlot = findSpriteAt(slot, 49, 49);
              if (foundSlot == 0 && sprites[idleDelay] == 0) {
                blocked = false;
              }
            }
          } else {
            blocked = false;
          }
        }

        // prevPlayerX, goalX and enemyCount hold the chosen target's x, y and base for the rest of
        // this pass. Falling back to slot 49 also resets the lock at offset 31 to 49.
        if (blocked) {
          prevPlayerX = playerX;
          goalX = playerY;
          enemyCount = playerSlot;
          deltaX = Math.abs(drawX2 - prevPlayerX);
          deltaY = Math.abs(drawY - goalX);
          sprites[slotBase + 31] = 49;
        } else {
          prevPlayerX = sprites[otherBase];
          goalX = sprites[otherBase + 1];
          enemyCount = 1536;
          deltaX = Math.abs(drawX2 - sprites[otherBase]);
          deltaY = Math.abs(drawY - sprites[otherBase + 1]);
        }

        switch (sprites[slotBase + 10]) {
          case 0: // init enemy
            sprites[slotBase + 5] = levelTable[tableBase + 26];
            if (sprites[slotBase + 4] != -1) {
              sprites[slotBase + 4] = 2;
            } else {
              // This gives 1 or 2 even for Integer.MIN_VALUE, whose absolute value stays negative
              // but leaves remainder 0.
              sprites[slotBase + 4] = (short) (Math.abs(random.nextInt()) % 2 + 1);
            }
            sprites[slotBase + 2] = itemSprites[energy2];
            sprites[slotBase + 30] = 40;
            sprites[slotBase] = sprites[slotBase + 17];
            sprites[slotBase + 1] = sprites[slotBase + 18];
            sprites[slotBase + 2] = levelTable[tableBase];
            sprites[slotBase + 9] = levelTable[tableBase + 18];
            // The post-decrement checks the count before taking one off. A count of 0 or less
            // clears the slot for good, and the slot is not respawned.
            if (sprites[slotBase + 8]-- <= 0) {
              clearSlot(slot);
              continue;
            }
            sprites[slotBase + 27] = 0;
            // The unit appears in the spawn blink state, which counts down the 40 ticks set in
            // offset 30.
            sprites[slotBase + 10] = 2;
            continue;
          case 1: // normal enemy walking
            // Offset 19 is the attack cooldown, reloaded from levelTable offset 28 after each
            // attack.
            if (sprites[slotBase + 19] > 0) sprites[slotBase + 19]--;

            if (animStep == 0) {
              // animStep alternates the two kinds of contact checks between ticks. Harm to slots
              // 48 and 49 only lands while the victim's offset 30 is zero and its state is 1.
              foundSlot = findSpriteAt(slot, 48, 49);
              if (foundSlot != 0) {
                if (sprites[(foundSlot << 5) + 30] == 0 && sprites[(foundSlot << 5) + 10] == 1) {
                  sprites[(foundSlot << 5) + 27] = (short) slot;
                  sprites[(foundSlot << 5) + 5] -= damage[energy2];
                }
              }

              foundSlot = findSpriteAt(slot, 21, 23);
              if (foundSlot != 0) {
                otherBase = foundSlot << 5;
                otherX = sprites[otherBase];
                otherY = sprites[otherBase + 1];
                cellValue = Math.abs(otherX - drawX2);
                distY2 = Math.abs(otherY - drawY);
                frame = spriteHeights[sprites[slotBase + 2]];
                if (energy2 != 9 && absAction == 3) {
                  // A stomp counts only if this unit is below the other sprite, within 7 pixels
                  // horizontally, and more than half its sprite height away. Bit 4 in offset 29
                  // records it so the hit state can tell a stomp apart.
                  if (drawY > otherY && cellValue < 7 && distY2 > frame >> 1) {
                    sprites[slotBase + 29] |= 4;
                    sprites[slotBase + 5] -= 3;
                    sprites[slotBase + 27] = (short) foundSlot;
                    sprites[otherBase + 5] -= 5;
                  }
                }
              }
            } else {
              foundSlot = findSpriteAt(slot, 24, 29);
              if (foundSlot != 0) {
                otherBase = foundSlot << 5;
                otherX = sprites[otherBase] / 20;
                // The +1 probes the tile just under the feet. A y of 39 reads row 2, not row 1.
                otherY = (sprites[otherBase + 1] + 1) / 20;
                if (sprites[otherBase + 15] == 0 && sprites[otherBase + 1] < drawY
                    && (absAction == 3 || absAction == 4) && tileMap[otherX][otherY] < 4) {
                  sprites[slotBase + 5] -= 80;
                  sprites[slotBase + 27] = (short) foundSlot;
                } else if (sprites[otherBase + 15] == 0) {
                  sprites[otherBase + 27] = (short) slot;
                }
              }
            }

            // A recorded attacker puts the frame aside in offset 14 and blanks it for one tick.
            // State 4 restores the frame on the next tick, so a hit shows as a flicker.
            if (sprites[slotBase + 27] != 0) {
              sprites[slotBase + 14] = sprites[slotBase + 2];
              sprites[slotBase + 2] = 0;
              sprites[slotBase + 31] = sprites[slotBase + 27];
              sprites[slotBase + 10] = 4;
              continue;
            }

            // The empty branch is the common case. A door is taken only on cellKinds 3 to 6, far
            // enough from the target, with lastSpawnTick within attackDelay, and with flag 0x1000
            // clear.
            if ((levelTable[tableBase + 19] & 0x1000) != 0
                || cellKinds[tileX][tileY] < 3
                || cellKinds[tileX][tileY] > 6
                || deltaX <= 50 + lastSpawnTick
                || deltaY <= 60
                || lastSpawnTick > attackDelay[energy2]) {
            } else {
              sprites[slotBase + 2] = itemDelays[energy2];
              sprites[slotBase + 7] = 5;
              sprites[slotBase + 10] = 11;
              continue;
            }

            if ((sprites[slotBase + 29] & 2) == 0) {
              // Without the support flag (bit 2 of offset 29), a tile value below 2 under the feet
              // makes the unit fall. It falls at most 6 pixels per tick.
              cellValue = tileMap[tileX][(drawY + 1) / 20];
              if (cellValue < 2) {
                for (frame = 1; frame <= 6; frame++) {
                  if (cellValue < 2) {
                    sprites[slotBase + 1]++;
                    cellValue = tileMap[tileX][(sprites[slotBase + 1] + 1) / 20];
                  }
                }
                tileY = (sprites[slotBase + 1] + 1) / 20;
                // Row 12 is the extra bottom row of tileMap. Landing there, or landing with no hit
                // points, hides the unit for the respawn delay in levelTable offset 15.
                if (tileMap[tileX][tileY] > 1 || tileY == 12) {
                  if (tileY != 12 && sprites[slotBase + 5] > 0) {
                    sprites[slotBase + 2] = levelTable[tableBase];
                    if (absAction == 4) sprites[slotBase + 4] = 1;
                  } else {
                    sprites[slotBase + 30] = levelTable[tableBase + 15];
                    sprites[slotBase + 10] = 3;
                  }
                }
                continue;
              } else if ((levelTable[tableBase + 19] & 0x2000) != 0
                  && cellKinds[tileX][tileY] == 10
                  && deltaX > 40
                  && lastSpawnTick < 5
                  && tileMap[tileX - 1][tileY] < 4
                  && tileMap[tileX + 1][tileY] < 4) {
                sprites[slotBase + 10] = 16;
                sprites[slotBase + 6] = 7;
                sprites[slotBase + 2] = levelTable[tableBase + 12];
                continue;
              } else if ((levelTable[tableBase + 19] & 0x4000) == 0
                  && sprites[slotBase + 19] == 0
                  && sprites[enemyCount + 15] == 0
                  && sprites[enemyCount + 5] > 0) {
                if ((levelTable[tableBase + 19] & 0x100) != 0
                    && (absAction == 2 || absAction == 1)
                    && deltaY < 5
                    && deltaX < itemValues[energy2]) {
                  if (absAction == 2 && prevPlayerX < drawX2) {
                    sprites[slotBase + 10] = 13;
                    continue;
                  }
                  if (absAction == 1 && prevPlayerX > drawX2) {
                    sprites[slotBase + 10] = 13;
                    continue;
                  }
                }
                // A ranged attack also needs a key held, and facing toward the target with an open
                // tile (below 4) in front. The tileX bounds checks keep the neighbour index inside
                // 0 to 63.
                if (lastSpawnTick <= attackDelay[energy2] && heldKey > 0
                    && deltaX < itemValues[energy2]
                    && deltaY < 20
                    && (absAction == 1 || absAction == 2)) {
                  blocked = false;
                  if (drawX2 < prevPlayerX && absAction == 1 && tileX + 1 < 64 && tileMap[tileX + 1][tileY] < 4) {
                    blocked = true;
                  }
                  if (drawX2 > prevPlayerX && absAction == 2 && tileX - 1 >= 0 && tileMap[tileX - 1][tileY] < 4) {
                    blocked = true;
                  }
                  if (blocked) {
                    sprites[slotBase + 10] = 13;
                    continue;
                  }
                }
              }

              if (absAction == 1) {
                // This probes 6 pixels ahead. The 1280 check keeps the column index at 63 or less,
                // and failing any probe turns the unit around.
                cellValue = (drawX2 + 6) / 20;
                if (drawX2 + 6 < 1280
                    && tileMap[cellValue][tileY] < 3
                    && tileMap[cellValue][(sprites[slotBase + 1] + 1) / 20] > 1) {
                  // With flag 0x800, a trigger cell ahead makes the unit turn back if the cell
                  // behind is free. Otherwise it stands still this tick.
                  if ((levelTable[tableBase + 19] & 0x800) != 0
                      && tileX + 1 < 64
                      && cellTriggers[tileX + 1][tileY] == 1) {
                    if (tileX - 1 > 0
                        && cellTriggers[tileX - 1][tileY] != 1
                        && tileMap[tileX - 1][tileY] < 4) {
                      sprites[slotBase + 4] = 2;
                      continue;
                    } else {
                      sprites[slotBase + 2] = itemSprites[energy2];
                      continue;
                    }
                  }
                  if ((levelTable[tableBase + 19] & 0x40) != 0
                      && prevPlayerX > drawX2
                      && deltaY < 10
                      && deltaX < levelTable[tableBase + 24]) {
                    // Flag 0x40 gives a 1.5x burst when the target is close ahead, so a step of 4
                    // becomes 6.
                    clampStep = (short) (clampStep + (clampStep >> 1));
                  }
                  sprites[slotBase] += clampStep;
                  // Stepping past the right edge is undone before turning, so x never stays above
                  // 1280.
                  if (sprites[slotBase] > 1280) {
                    sprites[slotBase] -= clampStep;
                    sprites[slotBase + 4] = 2;
                  }
                  sprites[slotBase + 6]++;
                  // The frame advances every levelTable[tableBase + 20] ticks and wraps from
                  // offset 1 back to offset 0 of the level row.
                  if (sprites[slotBase + 6] >= levelTable[tableBase + 20]) {
                    sprites[slotBase + 6] = 0;
                    sprites[slotBase + 2]++;
                    if (sprites[slotBase + 2] > levelTable[tableBase + 1]) {
                      sprites[slotBase + 2] = levelTable[tableBase];
                    }
                  }
                  if (deltaY < 20 && drawX2 > prevPlayerX && flag == 1) {
                    // The unit turns back toward the target only when it has walked past it on the
                    // same row. This happens either as the lastSpawnTick unit within range or
                    // under flag 0x80.
                    if (slot == lastSpawnTick && deltaX < 120 && (levelTable[tableBase + 19] & 0x1000) == 0
                        || (levelTable[tableBase + 19] & 0x80) != 0 && lastSpawnTick < 4 && deltaX < 80 && deltaX > 30) {
                      sprites[slotBase + 4] = 2;
                    }
                  } else if ((levelTable[tableBase + 19] & 4) != 0) {
                    drawX2 = sprites[slotBase];
                    tileX = drawX2 / 20;
                    // cellValue is x mod 20. Ladder choices happen only within 8 to 11 pixels of a
                    // column's left edge, so the unit climbs near the tile centre; x 48 gives 8.
                    cellValue = drawX2 - tileX * 20;
                    if (cellValue >= 8 && cellValue <= 11) {
                      boost = 0;
                      questStep = tileMap[tileX][(sprites[slotBase + 1] + 1) / 20];
                      if (questStep < 4) {
                        // Directions 3 and 4 move up and down. A lower tile value below 4 leads to
                        // direction 4, and tile value 2 above leads to direction 3.
                        if (drawY < goalX && (drawX2 == prevPlayerX || deltaX < 50)) {
                          sprites[slotBase + 4] = 4;
                        } else {
                          boost = 4;
                        }
                      } else {
                        questStep = tileMap[tileX][(sprites[slotBase + 1] - 1) / 20];
                        if (questStep == 2) {
                          if (drawY > goalX && (drawX2 == prevPlayerX || deltaX < 50)) {
                            sprites[slotBase + 4] = 3;
                          } else {
                            boost = 3;
                          }
                        }
                      }
                      // Without a climb the unit may take a random-looking direction from
                      // clockTicks. Any value other than 1, 2 or the ladder direction is ignored.
                      if (boost != 0 && (drawY != goalX || slot == lastSpawnTick)
                          && (clockTicks == 1 || clockTicks == 2 || clockTicks == boost)) {
                        sprites[slotBase + 4] = (short) clockTicks;
                      }
                    }
                  }
                } else {
                  sprites[slotBase + 4] = 2;
                }
              }

              if (absAction == 2) {
                cellValue = (drawX2 - 6) / 20;
                // This mirrors the rightward walk. The probe is 6 pixels to the left, and the > 0
                // check keeps the column index at 0 or more.
                if (drawX2 - 6 > 0
                    && tileMap[cellValue][tileY] < 3
                    && tileMap[cellValue][(sprites[slotBase + 1] + 1) / 20] > 1) {
                  if ((levelTable[tableBase + 19] & 0x800) != 0
                      && tileX - 1 >= 0
                      && cellTriggers[tileX - 1][tileY] == 1) {
                    if (tileX + 1 < 64
                        && cellTriggers[tileX + 1][tileY] != 1
                        && tileMap[tileX + 1][tileY] < 4) {
                      sprites[slotBase + 4] = 1;
                      continue;
                    } else {
                      sprites[slotBase + 2] = itemSprites[energy2];
                      continue;
                    }
                  }
                  if ((levelTable[tableBase + 19] & 0x40) != 0
                      && prevPlayerX < drawX2
                      && deltaY < 10
                      && deltaX < levelTable[tableBase + 24]) {
                    clampStep = (short) (clampStep + (clampStep >> 1));
                  }
                  sprites[slotBase] -= clampStep;
                  if (sprites[slotBase] < 0) {
                    sprites[slotBase] += clampStep;
                    sprites[slotBase + 4] = 1;
                  }
                  sprites[slotBase + 6]++;
                  if (sprites[slotBase + 6] >= levelTable[tableBase + 20]) {
                    sprites[slotBase + 6] = 0;
                    sprites[slotBase + 2]++;
                    if (sprites[slotBase + 2] > levelTable[tableBase + 1]) {
                      sprites[slotBase + 2] = levelTable[tableBase];
                    }
                  }
                  if (deltaY < 20 && drawX2 < prevPlayerX) {
                    if (slot == lastSpawnTick && deltaX < 160 && (levelTable[tableBase + 19] & 0x1000) == 0
                        || (levelTable[tableBase + 19] & 0x80) != 0 && lastSpawnTick < 5 && deltaX < 80 && deltaX > 40) {
                      sprites[slotBase + 4] = 1;
                    }
                  } else if ((levelTable[tableBase + 19] & 4) != 0) {
                    drawX2 = sprites[slotBase];
                    tileX = drawX2 / 20;
                    cellValue = drawX2 - tileX * 20;
                    if (cellValue >= 8 && cellValue <= 11) {
                      boost = 0;
                      questStep = tileMap[tileX][(sprites[slotBase + 1] + 1) / 20];
                      if (questStep < 4) {
                        if (drawY < goalX && (drawX2 == prevPlayerX || deltaX < 50)) {
                          sprites[slotBase + 4] = 4;
                        } else {
                          boost = 4;
                        }
                      } else {
                        questStep = tileMap[tileX][(sprites[slotBase + 1] - 1) / 20];
                        if (questStep == 2) {
                          if (drawY > goalX && (drawX2 == prevPlayerX || deltaX < 50)) {
                            sprites[slotBase + 4] = 3;
                          } else {
                            boost = 3;
                          }
                        }
                      }
                      if (boost != 0 && (drawY != goalX || slot == lastSpawnTick)
                          && (clockTicks == 1 || clockTicks == 2 || clockTicks == boost)) {
                        sprites[slotBase + 4] = (short) clockTicks;
                      }
                    }
                  }
                } else {
                  sprites[slotBase + 4] = 1;
                }
              }

              if (absAction == 3) {
                sprites[slotBase + 2] += animStep;
                frame = sprites[slotBase + 2];
                // Climbing frames are clamped to the range between levelTable offsets 2 and 3.
                // Anything outside restarts at offset 2.
                if (frame < levelTable[tableBase + 2] || frame > levelTable[tableBase + 3]) {
                  frame = levelTable[tableBase + 2];
                }
                sprites[slotBase + 2] = (short) frame;
                // Climbing moves 2 pixels per tick. Turns are only decided when y mod 20 is 19,
                // the bottom pixel of a row.
                sprites[slotBase + 1] -= 2;
                drawY = sprites[slotBase + 1];
                tileY = drawY / 20;
                questStep = tileMap[tileX][tileY];
                cellValue = drawY - drawY / 20 * 20;
                if (cellValue == 19) {
                  if (questStep == 1) {
                    if (deltaY < 20 && deltaX < 120 + lastSpawnTick) {
                      if (drawX2 >= prevPlayerX) sprites[slotBase + 4] = 2;
                      if (drawX2 <= prevPlayerX) sprites[slotBase + 4] = 1;
                    } else if (flag == 0) {
                      sprites[slotBase + 4] = 2;
                    } else {
                      sprites[slotBase + 4] = 1;
                    }
                  } else if (questStep == 2) {
                    if (drawY == goalX && deltaX < 120 + lastSpawnTick) {
                      if (drawX2 > prevPlayerX) sprites[slotBase + 4] = 2;
                      if (drawX2 < prevPlayerX) sprites[slotBase + 4] = 1;
                    } else if (drawY < goalX && deltaX > 20
                        && (clockTicks == 1 || clockTicks == 2 || clockTicks == 3)) {
                      sprites[slotBase + 4] = (short) clockTicks;
                    }
                  }
                }
              }

              if (absAction == 4) {
                sprites[slotBase + 2] += animStep;
                frame = sprites[slotBase + 2];
                if (frame < levelTable[tableBase + 2] || frame > levelTable[tableBase + 3]) {
                  frame = levelTable[tableBase + 2];
                }
                sprites[slotBase + 2] = (short) frame;
                sprites[slotBase + 1] += 2;
                drawY = sprites[slotBase + 1];
                tileY = drawY / 20;
                questStep = tileMap[tileX][tileY];
                cellValue = drawY - drawY / 20 * 20;
                if (cellValue == 19 && questStep == 2) {
                  if (deltaY < 20 && deltaX < 120 + lastSpawnTick) {
                    if (drawX2 >= prevPlayerX) {
                      sprites[slotBase + 4] = 2;
                    }
                    if (drawX2 <= prevPlayerX) {
                      sprites[slotBase + 4] = 1;
                    }
                  } else if (tileMap[tileX][(drawY + 1) / 20] == 3) {
                    sprites[slotBase + 4] = (short) clockTicks;
                  } else if (flag == 0) {
                    sprites[slotBase + 4] = 2;
                  } else {
                    sprites[slotBase + 4] = 1;
                  }
                }
              }
            } else {
              sprites[slotBase + 2] = itemSprites[energy2];
            }
            continue;
          case 2: // spawn blink
            if (animStep != 0) {
              sprites[slotBase + 2] = itemSprites[energy2];
            } else {
              sprites[slotBase + 2] = 0;
            }
            // The frame alternates with animStep while offset 30 counts down. Breaking out of the
            // switch at zero sets state 1.
            sprites[slotBase + 30]--;
            if (sprites[slotBase + 30] == 0) {
              sprites[slotBase + 2] = levelTable[tableBase];
              break;
            }
            continue;
          case 3: // hidden wait
            sprites[slotBase + 2] = 0;
            // After the wait the slot restarts at state 0. There offset 8 decides whether it
            // respawns.
            if (--sprites[slotBase + 30] == 0) {
              sprites[slotBase + 10] = 0;
            }
            continue;
          case 4: // hit start
            sprites[slotBase + 2] = sprites[slotBase + 14];
            sprites[slotBase + 10] = 5;
            continue;
          case 5: // hit
            blocked = true;
            // A unit hit while climbing drops up to 6 pixels per tick onto a tile of 4 or more.
            // blocked is true only once the last probe reached such a tile, so the hit is resolved
            // after landing.
            if (absAction == 3 || absAction == 4) {
              cellValue = tileMap[tileX][(drawY + 1) / 20];
              for (frame = 1; frame <= 6; frame++) {
                if (cellValue < 4) {
                  sprites[slotBase + 1]++;
                  cellValue = tileMap[tileX][(sprites[slotBase + 1] + 1) / 20];
                  blocked = false;
                } else {
                  blocked = true;
                }
              }
            }
            if (blocked) {
              sprites[slotBase + 10] = 1;

              // With no hit points left the unit dies. Flag 0x20 instead gives knockback to
              // walkers, unless hit points are exactly -999.
              if (sprites[slotBase + 5] <= 0) {
                sprites[slotBase + 2] = levelTable[tableBase + 4];
                sprites[slotBase + 10] = 6;
                if ((levelTable[tableBase + 19] & 0x20) != 0) {
                  if ((absAction == 1 || absAction == 2) && sprites[slotBase + 5] != -999) {
                    sprites[slotBase + 10] = 7;
                  }
                }
                continue;
              }
              // Offset 5 started at levelTable offset 26. Recovery depends on the fraction left:
              // 100 of 200 is at least half, 40 is below a quarter.
              cellValue = levelTable[tableBase + 26];
              distY2 = sprites[slotBase + 5];
              if ((levelTable[tableBase + 19] & 0x1000) != 0) {
                if ((absAction == 3 || absAction == 4) && slot == lastSpawnTick) {
                  sprites[slotBase + 4] = 3;
                } else if (distY2 > cellValue / 4) {
                  if (drawX2 > prevPlayerX) {
                    sprites[slotBase + 4] = 2;
                  }
                  if (drawX2 < prevPlayerX) {
                    sprites[slotBase + 4] = 1;
                  }
                } else {
                  // flag + 1 maps flag 0 to direction 1 and flag 1 to direction 2.
                  sprites[slotBase + 4] = (short) (flag + 1);
                }
              } else if (distY2 >= cellValue / 2) {
                if ((absAction == 3 || absAction == 4) && deltaX < 20) {
                  if ((sprites[slotBase + 29] & 4) != 0) {
                    // This clears the stomp bit 4 set in the walking state, leaving the other bits
                    // of offset 29.
                    sprites[slotBase + 29] = (short) (sprites[slotBase + 29] & 0xfffb);
                    if (slot == lastSpawnTick) {
                      sprites[slotBase + 4] = 3;
                    } else {
                      sprites[slotBase + 4] = (short) (flag + 1);
                    }
                  } else {
                    sprites[slotBase + 4] = 3;
                  }
                } else if (deltaX >= 20 + lastSpawnTick && sprites[slotBase + 27] != 49) {
                  sprites[slotBase + 4] = (short) (flag + 1);
                } else {
                  if (drawX2 > prevPlayerX) sprites[slotBase + 4] = 2;
                  if (drawX2 < prevPlayerX) sprites[slotBase + 4] = 1;
                }
              } else if ((absAction == 3 || absAction == 4) && lastSpawnTick < 5) {
                sprites[slotBase + 4] = 3;
              } else {
                sprites[slotBase + 4] = (short) (flag + 1);
              }
              sprites[slotBase + 27] = 0;
            }
            continue;
          case 6: // dying
            if (sprites[slotBase + 7] == levelTable[tableBase + 21]) {
              sprites[slotBase + 7] = 0;
              sprites[slotBase + 2]++;
              if (sprites[slotBase + 2] >= levelTable[tableBase + 5]) {
                sprites[slotBase + 2] = levelTable[tableBase + 5];
                sprites[slotBase + 10] = 10;
              }
            } else {
              sprites[slotBase + 7]++;
            }
            continue;
          case 7: { // knockback start
            // The unit faces the attacker recorded in offset 27 and is pushed the other way. This
            // state then falls through into state 8 on purpose.
            otherBase = sprites[slotBase + 27] << 5;
            otherX = sprites[otherBase];
            if (drawX2 > otherX) sprites[slotBase + 4] = 2;
            if (drawX2 < otherX) sprites[slotBase + 4] = 1;
            absAction = sprites[slotBase + 4];
            sprites[slotBase + 28] = 0;
            sprites[slotBase + 6] = 10;
            sprites[slotBase + 10] = 8;
          }
          case 8: // knockback
            if (sprites[slotBase + 7] == levelTable[tableBase + 21]) {
              sprites[slotBase + 7] = 0;
              if (sprites[slotBase + 2] < levelTable[tableBase + 5]) {
                sprites[slotBase + 2]++;
              }
            } else {
              sprites[slotBase + 7]++;
            }

            sprites[slotBase + 6]--;
            // A unit facing right (1) slides 6 pixels left per tick, and one facing left (2)
            // slides right, for 10 ticks.
            if (absAction == 1) cellValue = -6;
            if (absAction == 2) cellValue = 6;
            drawX2 = sprites[slotBase];
            // A wall tile (4) or column 0 or 63 stops the slide at once. -1 in offset 28 then
            // skips the pathDeltas steps.
            if (tileMap[(drawX2 + cellValue) / 20][sprites[slotBase + 1] / 20] == 4
                || drawX2 / 20 == 0
                || drawX2 / 20 == 63) {
              sprites[slotBase + 6] = 0;
              sprites[slotBase + 28] = -1;
            }

            if (sprites[slotBase + 6] <= 0) {
              // Offset 28 walks pathDeltas one entry per tick while it stays below the table
              // length.
              if (sprites[slotBase + 28] != -1
                  && sprites[slotBase + 28] < pathDeltas.length) {
                if (absAction == 1) sprites[slotBase] -= pathDeltas[sprites[slotBase + 28]];
                if (absAction == 2) sprites[slotBase] += pathDeltas[sprites[slotBase + 28]];
                sprites[slotBase + 28]++;
              }
              drawX2 = sprites[slotBase];
              for (int step = 1; step <= 8; step++) {
                // The unit settles up to 8 pixels per tick. It enters state 10 once its feet hit
                // row 240 or a tile of 4 or more.
                if (sprites[slotBase + 1] + 1 >= 240 || tileMap[drawX2 / 20][(sprites[slotBase + 1] + 1) / 20] >= 4) {
                  sprites[slotBase + 10] = 10;
                  break;
                }
                sprites[slotBase + 1]++;
              }
            } else {
              sprites[slotBase] += cellValue;
            }
            continue;
          case 9:
          case 10: // dead
            frame = frameOffsets[energy2];
            if (absAction != 2) frame = attackFrame[energy2];
            // Drops happen only when the feet are above the bottom of the map, and the projectile
            // only when tile value above 1 is underneath. A kill recorded from slot 48 spawns
            // nothing.
            if (drawY + 1 < 240) {
              blocked = true;
              if (tileMap[drawX2 / 20][(drawY + 1) / 20] <= 1) blocked = false;
              if (frame != 0 && blocked) {
                spawnProjectile(drawX2, drawY, frame, false);
              }
              if (sprites[slotBase + 27] != 48) {
                if (blocked) spawnOrUpdateEnemy(true, (short) drawX2, (short) drawY);
                spawnSprites((short) drawX2, (short) (drawY - 2), (short) frameFlags[energy2]);
              }
            }
            addScore(deathFrame[energy2]);
            sprites[slotCounter]++;
            // The dead unit waits levelTable offset 15 ticks hidden before state 0 runs again.
            sprites[slotBase + 30] = levelTable[tableBase + 15];
            sprites[slotBase + 10] = 3;
            continue;
          case 11: // door enter
            if (--sprites[slotBase + 7] == 0) {
              cellValue = cellKinds[tileX][tileY];
              // Door kinds 3 to 6 index pairs of tile coordinates after pathOffset. Kind 5 reads
              // the x at pathOffset + 4 and the y at pathOffset + 5.
              distY2 = (cellValue - 3) << 1;
              tileX = sprites[pathOffset + distY2];
              tileY = sprites[pathOffset + distY2 + 1];
              sprites[slotBase] = (short) (tileX * 20);
              // +19 puts the feet on the bottom pixel of the target row, matching the y mod 20 ==
              // 19 checks.
              sprites[slotBase + 1] = (short) (tileY * 20 + 19);
              sprites[slotBase + 2] = itemIds[energy2];
              sprites[slotBase + 7] = 5;
              sprites[slotBase + 10] = 12;
            }
            continue;
          case 12: // door exit
            if (--sprites[slotBase + 7] == 0) {
              // On exit the unit faces the target when it is close. Otherwise it takes direction
              // flag + 1.
              if (deltaY >= 20 || deltaX >= 40 + lastSpawnTick) {
                sprites[slotBase + 4] = (short) (flag + 1);
              } else {
                if (drawX2 > prevPlayerX) sprites[slotBase + 4] = 2;
                if (drawX2 < prevPlayerX) sprites[slotBase + 4] = 1;
              }
              sprites[slotBase + 2] = itemSprites[energy2];
              break;
            }
            continue;
          case 13:
            if ((levelTable[tableBase + 19] & 0x10) != 0) {
              sprites[slotBase + 2] = levelTable[tableBase + 10];
            }
            // State 13 sets the attack start frame once and falls through into state 14.
            sprites[slotBase + 10] = 14;
          case 14: // attack pose
            blocked = false;
            if ((levelTable[tableBase + 19] & 0x10) != 0) {
              // With flag 0x10 the attack fires when the frame reaches levelTable offset 11.
              // Without it the attack fires at once and the unit walks again.
              if (sprites[slotBase + 7] == levelTable[tableBase + 22]) {
                sprites[slotBase + 7] = 0;
                sprites[slotBase + 2]++;
                if (sprites[slotBase + 2] == levelTable[tableBase + 11]) {
                  blocked = true;
                  sprites[slotBase + 10] = 15;
                }
              } else {
                sprites[slotBase + 7]++;
              }
            } else {
              blocked = true;
              sprites[slotBase + 10] = 1;
            }
            if (blocked) {
              sprites[slotBase + 19] = levelTable[tableBase + 28];
              // Flag 0x100 makes a melee hit on slot 48 or 49 at this unit. Otherwise a free slot
              // from 65 to 73 is sought.
              if ((levelTable[tableBase + 19] & 0x100) != 0) {
                foundSlot = findSpriteAt(slot, 48, 49);
                if (foundSlot != 0) {
                  otherBase = foundSlot << 5;
                  sprites[otherBase + 27] = (short) slot;
                  sprites[otherBase + 5] -= levelTable[tableBase + 30];
                }
              } else {
                foundSlot = findFreeSlot(65, 73);
                if (foundSlot != -1) {
                  cellValue = itemTypes[energy2];
                  if (absAction == 2) cellValue = -cellValue;
                  sprites[bulletBase] = (short) (drawX2 + cellValue);
                  sprites[bulletBase + 1] = (short) (drawY - itemLevels[energy2]);
                  sprites[bulletBase + 4] = (short) absAction;
                  sprites[bulletBase + 9] = sprites[slotBase + 9];
                  sprites[bulletBase + 3] = levelTable[tableBase + 27];
                  sprites[bulletBase + 27] = (short) slot;
                }
              }
            }
            continue;
          case 15:
            sprites[slotBase + 2] = itemSprites[energy2];
            break;
          case 16:
            sprites[slotBase + 2] += animStep;
            if (sprites[slotBase + 2] == levelTable[tableBase + 13]) {
              sprites[slotBase + 2] = levelTable[tableBase + 12];
              if (--sprites[slotBase + 6] == 0) {
                blocked = true;
                // The block is placed only if no sprite in slots 21 to 49 is within 30 pixels
                // horizontally. Setting cellValue to 30 makes this unit's own slot never count.
                for (frame = 21; frame <= 49; frame++) {
                  otherX = sprites[frame << 5];
                  cellValue = Math.abs(drawX2 - otherX);
                  if (frame == slot) cellValue = 30;
                  if (cellValue < 30) {
                    blocked = false;
                    break;
                  }
                }
                if (blocked) {
                  // The cell becomes a wall tile (4), and fullRedraw makes the whole map be drawn
                  // again.
                  tileData[tileX][tileY] = pressedKeys;
                  tileMap[tileX][tileY] = 4;
                  cellKinds[tileX][tileY] = (byte) (11 + keyColorB);
                  fullRedraw = true;
                  if (drawX2 >= prevPlayerX) {
                    absAction = 2;
                    // The unit steps one tile off the new block, toward the far side from the
                    // target. It goes the other way if that side is a wall or the map edge.
                    if (drawX2 - 20 <= 0 || tileMap[tileX - 1][tileY] >= 4) {
                      cellValue = 20;
                    } else {
                      cellValue = -20;
                    }
                  } else {
                    absAction = 1;
                    if (drawX2 + 20 < 1280 && tileMap[tileX + 1][tileY] < 4) {
                      cellValue = 20;
                    } else {
                      cellValue = -20;
                    }
                  }
                  sprites[slotBase] += (short) cellValue;
                  sprites[slotBase + 4] = (short) absAction;
                  sprites[slotBase + 2] = itemSprites[energy2];
                }
                break;
              }
            }
            continue;
          default:
            continue;
        }
        sprites[slotBase + 10] = 1;
      }
    }
    // idleDelay only holds for the pass that follows a change to it. It is reset once all 16 slots
    // have run.
    sprites[idleDelay] = 0;
  }
}
