import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

final class GameScreen extends GameCanvas implements Runnable {
  private volatile Thread gameThread;
  private Graphics screenGraphics; // Main graphics context
  private Graphics[] layerGraphics = new Graphics[2]; // Double buffers for the map
  private Image logoImage = null;
  private Image spriteSheet = null;
  private Image[] mapBuffers = { null, null };
  private static Image background;
  private static Image backdrop = null;
  private Image buffer;
  private static int bufferIndex = 0;
  private static boolean fullRedraw;
  private static int mapX;
  private static int lives;
  private static int mapY;
  private static int prevMapY;
  private static int screenWidth;
  private static int screenHeight;
  private static int bonus;
  private static int delay;
  private int cameraX2;
  private int boardWidth;
  private int mapWidth;
  private String aboutText;
  private String[] messages2 = new String[12];
  private Font textFont;
  private int boxHeight;
  private int spriteBase;
  private int tileX = 0;
  private int tileY = 0;
  private int drawX = 0;
  private int charIndex = 0;
  private int rowStartX = 0;
  private int charHeight = 0;
  private int drawX2;
  private int otherX;
  private int drawY2;
  private int otherY;
  private int bossX;
  private int flipOffset;
  private int cellValue;
  private int clipHeight;
  private int frame;
  private int absAction;
  private int loopIndex;
  private int textWidth;
  private int columnIndex;
  private int cameraShake;
  private int extraRow;
  private int lastAction = 0;
  private int lastSelect = 0;
  /**
   * The map is 64 columns by 12 rows of 20 px tiles, which is 1280x240 px.
   */
  private short[][] tileData = new short[64][12];
  private static short groundY;
  private short[] sprites = new short[stateOffset + 108];
  /**
   * These fields hold indices into sprites, not the values themselves; read and write them as
   * sprites[messageTimer] and so on.
   */
  private short messageTimer = (short) (stateOffset + 12);
  private short messageShown = (short) (stateOffset + 61);
  private short flashPending = (short) (stateOffset + 84);
  private short menuOpen = (short) (stateOffset + 88);
  private short itemMessage = (short) (stateOffset + 101);
  private short itemMessageTimer = (short) (stateOffset + 102);
  private static short[] mapRowA;
  private static short[] mapRowB;
  private static short[] mapRowC;
  private static short[] mapRowD;
  private static short[] spriteOffsetX;
  private static short[] spriteOffsetY;
  private static byte[] spriteWidths;
  private static byte[] spriteHeights;
  private static byte[] spriteFlipFlags;
  private static byte[] anchorX;
  private static byte[] anchorY;
  private static int[] channelState;
  private static short prevVolume;

  private void render() {
    if (fullRedraw) {
      // Redraw every visible tile into the current buffer. The scroll path is skipped this frame.
      tileX = mapX / 20;
      drawX = tileX * 20;
      rowStartX = drawX -= mapX;
      tileY = mapY / 20;
      charIndex = tileY * 20;
      charIndex -= mapY;
      drawY2 = 0; // Loop through rows
      // One extra row and column cover tiles that are only partly on screen.
      while (drawY2 < delay + 1) {
        drawX2 = 0;
        // Loop through columns
        while (drawX2 < bonus + 1) {
          if ((tileX + drawX2 < 64) && (tileY + drawY2 < 12)) {
            charHeight = tileData[tileX + drawX2][tileY + drawY2] - 1;
            layerGraphics[bufferIndex].setClip(drawX, charIndex, 20, 20);
            // Clip to one 20x20 cell, then shift the tile atlas (16 tiles per row) so the wanted
            // tile lands in it. tileData holds 1-based tile numbers: value 35 gives index 34,
            // atlas column 2 and row 2, so the atlas is drawn 40 px left and 40 px up.
            layerGraphics[bufferIndex].drawImage(logoImage, drawX - charHeight % 16 * 20, charIndex - charHeight / 16 * 20, 20);
          }
          drawX += 20;
          drawX2++;
        }
        drawX = rowStartX;
        charIndex += 20;
        drawY2++;
      }
      fullRedraw = false;
    } else {
      lastAction = 0;
      lastSelect = 0;
      if (lives != mapX) {
        lastAction = lives - mapX;
      }
      if (prevMapY != mapY) {
        lastSelect = prevMapY - mapY;
      }
      if ((lastAction != 0) || (lastSelect != 0)) {
        // Copy the previous frame, shifted by the scroll delta, into the other buffer so that
        // source and destination are never the same image. Then only the newly exposed edge strips
        // need tiles drawn.
        background = mapBuffers[bufferIndex];
        bufferIndex = (1 - bufferIndex);
        layerGraphics[bufferIndex].setClip(0, 0, screenWidth, screenHeight);
        layerGraphics[bufferIndex].drawImage(background, lastAction, lastSelect, 20);
        int edge = 0;
        // Determine the new tiles that must be drawn for horizontal scrolling
        if (lastAction != 0) {
          if (lastAction < 0) {
            edge = lastAction + bonus * 20;
          } else if (lastAction > 0) {
            edge = lastAction;
          }
          // Find the tile at the far edge of the exposed strip. When the strip starts inside a
          // tile, a second column is added. At most two columns are drawn, which covers the gap
          // only while one frame's scroll stays under 20 px.
          tileX = (mapX + edge) / 20;
          drawX = tileX * 20;
          drawX -= mapX;
          tileY = mapY / 20;
          charIndex = tileY * 20;
          charIndex -= mapY;
          // Calculate number of new tiles to be drawn to fill in the gap after horizontal scrolling
          cameraShake = 0;
          bossX = charIndex;
          if (lastAction < 0) {
            if (drawX + 20 < cameraX2 + bonus * 20) {
              cameraShake = 1;
            }
          } else if ((drawX > 0) && (tileX > 0)) {
            drawX -= 20;
            tileX--;
            cameraShake = 1;
          }
          drawX2 = 0;
          while (drawX2 <= cameraShake) {
            charIndex = bossX;
            drawY2 = 0;
            while (drawY2 < delay + 1) {
              if (((tileY + drawY2) < 12) && (tileX + drawX2 < 64)) {
                charHeight = tileData[tileX][tileY + drawY2] - 1;
                layerGraphics[bufferIndex].setClip(drawX, charIndex, 20, 20);
                layerGraphics[bufferIndex].drawImage(logoImage, drawX - charHeight % 16 * 20, charIndex - charHeight / 16 * 20, 20);
              }
              charIndex += 20;
              drawY2++;
            }
            drawX += 20;
            tileX++;
            drawX2++;
          }
        } // if (lastAction != 0)
        if (lastSelect != 0) {
          if (lastSelect < 0) {
            edge = lastSelect + delay * 20;
          } else if (lastSelect > 0) {
            edge = lastSelect;
          }
          // Determine the new tiles that must be drawn for vertical scrolling
          tileX = mapX / 20;
          drawX = tileX * 20;
          drawX -= mapX;
          tileY = (mapY + edge) / 20;
          charIndex = tileY * 20;
          charIndex -= mapY;
          extraRow = 0;
          bossX = drawX;
          if (lastSelect < 0) {
            if (charIndex + 20 < 0 + delay * 20) {
              extraRow = 1;
            }
          } else if ((charIndex > 0) && (tileY > 0)) {
            charIndex -= 20;
            tileY--;
            extraRow = 1;
          }
          drawY2 = 0;
          while (drawY2 <= extraRow) {
            drawX = bossX;
            drawX2 = 0;
            while (drawX2 < bonus + 1) {
              if ((tileX + drawX2 < 64) && ((tileY + drawY2) < 12)) {
                charHeight = tileData[tileX + drawX2][tileY] - 1;
                layerGraphics[bufferIndex].setClip(drawX, charIndex, 20, 20);
                layerGraphics[bufferIndex].drawImage(logoImage, drawX - charHeight % 16 * 20, charIndex - charHeight / 16 * 20, 20);
              }
              drawX += 20;
              drawX2++;
            }
            charIndex += 20;
            tileY++;
            drawY2++;
          }

        }
      }
    }

    // Record the position just drawn, so the next frame's delta and the next full redraw both
    // start from here.
    lives = mapX;
    prevMapY = mapY;
    screenGraphics.setClip(cameraX2, 0, boardWidth, mapWidth);
    screenGraphics.drawImage(mapBuffers[bufferIndex], cameraX2, 0, 20);
    loopIndex = 0;
    while (loopIndex < mapRowD.length) {
      if (mapRowD[loopIndex] > 0) {
        frame = mapRowC[loopIndex];
        drawX2 = mapRowA[loopIndex] + cameraX2;
        drawY2 = mapRowB[loopIndex];
        drawX2 -= mapX;
        drawY2 -= mapY;
        drawX2 -= anchorX[frame];
        drawY2 -= anchorY[frame];
        textWidth = spriteWidths[frame];
        clipHeight = spriteHeights[frame];
        if ((drawX2 + textWidth >= cameraX2) && (drawX2 < cameraX2 + boardWidth) &&
            (drawY2 + clipHeight >= 0) && (drawY2 < 0 + mapWidth)) {
          if (drawY2 + clipHeight > (mapWidth - 1)) {
            // Trim the clip so the sprite stops above row mapWidth - 1. With mapWidth 160, drawY2
            // 150 and height 20, the clip becomes 20 - (170 - 159) = 9 rows.
            clipHeight = clipHeight - (drawY2 + clipHeight - (mapWidth - 1));
          }
          screenGraphics.setClip(drawX2, drawY2, textWidth, clipHeight);
          drawX2 -= spriteOffsetX[frame];
          drawY2 -= spriteOffsetY[frame];
          screenGraphics.drawImage(spriteSheet, drawX2, drawY2, 20);
        }
      }
      loopIndex++;
    }

    spriteBase = 0;
    loopIndex = 2;
    while (loopIndex < 2 + 88) // Loop through the 88 object slots, 32 entries each
    {
      // Slot layout: 0 x, 1 y, 2 frame, 3 visible flag, 4 facing (2 means mirrored when the frame
      // allows flipping). x and y are map coordinates.
      if (sprites[spriteBase + 3] != 0) {
        frame = sprites[spriteBase + 2];
        drawX2 = sprites[spriteBase] + cameraX2;
        drawY2 = sprites[spriteBase + 1];
        textWidth = spriteWidths[frame];
        clipHeight = spriteHeights[frame];
        absAction = sprites[spriteBase + 4];
        drawX2 -= mapX;
        drawY2 -= mapY;
        if ((absAction == 2) && (spriteFlipFlags[frame] != 0)) {
          // Mirror the anchor as well. A 16 px frame with anchorX 4 is shifted 12 px left instead
          // of 4.
          drawX2 -= textWidth - anchorX[frame];
        } else {
          drawX2 -= anchorX[frame];
        }
        drawY2 -= anchorY[frame];
        if ((drawX2 + textWidth >= cameraX2) && (drawX2 < cameraX2 + boardWidth) &&
            (drawY2 + clipHeight >= 0) && (drawY2 < 0 + mapWidth)) {
          if (drawY2 + clipHeight > (mapWidth - 1)) {
            clipHeight = clipHeight - (drawY2 + clipHeight - (mapWidth - 1));
          }
          if ((absAction == 2) && (spriteFlipFlags[frame] != 0)) {
            // Mirrored drawing, one pixel column at a time
            tileY = drawY2;
            tileY -= spriteOffsetY[frame];
            cellValue = 0;
            flipOffset = spriteOffsetX[frame];
            columnIndex = drawX2;
            while (columnIndex < drawX2 + textWidth) {
              tileX = columnIndex - flipOffset;
              screenGraphics.setClip(columnIndex, drawY2, 1, clipHeight);
              // Each 1-px clip column shows the frame mirrored: screen column cellValue takes
              // source column flipOffset + textWidth - 1 - cellValue. For a 16 px frame, column 0
              // shows source column 15. This costs textWidth drawImage calls per sprite.
              screenGraphics.drawImage(spriteSheet, tileX - (textWidth - 1) + cellValue, tileY, 20);
              cellValue++;
              columnIndex++;
            }
          } else {
            screenGraphics.setClip(drawX2, drawY2, textWidth, clipHeight);
            drawX2 -= spriteOffsetX[frame];
            drawY2 -= spriteOffsetY[frame];
            screenGraphics.drawImage(spriteSheet, drawX2, drawY2, 20);
          }
        }
      }
      spriteBase += 32;
      loopIndex++;

    } // Finished looping through the object slots

    // Draw the counter in the bottom right corner
    if (sprites[468] != 0) {
      frame = groundY;
      // Leaves room for two glyphs of the frame's width plus 2 px each. An 8 px glyph starts 20 px
      // in from the board's right edge.
      drawX2 = cameraX2 + boardWidth - 2 * (spriteWidths[frame] + 2);
      // Sets the counter's vertical offset. With glyph height 10 and mapWidth 160, drawY2 = 160 -
      // 6 - 10 = 144.
      drawY2 = 0 + mapWidth - (spriteHeights[frame] - 4);
      drawY2 -= spriteHeights[frame];
      loopIndex = sprites[470];
      drawNumber(drawX2, drawY2, frame, 2, loopIndex, screenGraphics, false, 2);
    }

    // Draw pop-up message
    if (sprites[messageShown] != 0) {
      drawX2 = cameraX2 + (boardWidth >> 1);
      drawY2 = 0 + (mapWidth >> 1);
      screenGraphics.setClip(0, 0, screenWidth, screenHeight);
      textWidth = textFont.stringWidth(aboutText);
      screenGraphics.setClip(0, 0, screenWidth, screenHeight);
      screenGraphics.setColor((36 << 16) + (16 << 8) + 0);
      otherX = drawX2 - (textWidth >> 1) - 5;
      textWidth += 10;
      otherY = drawY2 - 5;
      clipHeight = boxHeight + 10;
      screenGraphics.fillRect(otherX, otherY, textWidth, clipHeight);
      screenGraphics.setColor((199 << 16) + (172 << 8) + 116);
      screenGraphics.drawRect(otherX, otherY, textWidth, clipHeight);
      screenGraphics.setColor((199 << 16) + (172 << 8) + 116);
      screenGraphics.setFont(textFont);
      screenGraphics.drawString(aboutText, drawX2, drawY2, Graphics.HCENTER | Graphics.TOP);
      // The pre-decrement hides the box on the frame where the timer reaches 0, so N shows it for
      // N frames.
      if ((--sprites[messageTimer]) <= 0) {
        sprites[messageShown] = 0;
      }
    }

    // Draw the indexed message while its timer runs
    if (sprites[itemMessageTimer] > 0) {
      // The timer is decremented before drawing, so a value of N shows the message for N frames.
      sprites[itemMessageTimer]--;
      drawX2 = cameraX2 + (boardWidth >> 1);
      drawY2 = 0 + (mapWidth >> 1);
      // messages2 has 12 entries, so sprites[itemMessage] must be 0 or 1 here.
      textWidth = textFont.stringWidth(messages2[10 + sprites[itemMessage]]);
      screenGraphics.setClip(0, 0, screenWidth, screenHeight);
      // Draw the message in the middle of the screen
      screenGraphics.setColor((36 << 16) + (16 << 8) + 0);
      otherX = drawX2 - (textWidth >> 1) - 5;
      textWidth += 10;
      otherY = drawY2 - 5;
      clipHeight = boxHeight + 10;
      screenGraphics.fillRect(otherX, otherY, textWidth, clipHeight);
      screenGraphics.setColor((199 << 16) + (172 << 8) + 116);
      screenGraphics.drawRect(otherX, otherY, textWidth, clipHeight);
      screenGraphics.setColor(250, 0, 0);
      screenGraphics.setFont(textFont);
      screenGraphics.drawString(messages2[10 + sprites[itemMessage]], drawX2, drawY2,
          Graphics.HCENTER | Graphics.TOP);
    }

    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
    screenGraphics.setColor((36 << 16) + (16 << 8) + 0);
    // Left side
    screenGraphics.fillRect(0, 0, cameraX2, mapWidth);
    // Right side
    screenGraphics.fillRect(cameraX2 + boardWidth, 0, screenWidth, mapWidth);

    // Flash the play area red for one frame
    if (sprites[flashPending] == 1) {
      sprites[flashPending] = 0;
      screenGraphics.setClip(0, 0, screenWidth, screenHeight);
      // Painted after the side bars and messages, so the flash covers the whole board, including
      // any message box.
      screenGraphics.setColor((255 << 16) + (0 << 8) + 0);
      screenGraphics.fillRect(cameraX2, 0, boardWidth, mapWidth);
    }

    // Display menu
    if (sprites[menuOpen] == 1) {
      // Drawn last so the menu stays on top of the flash.
      drawMenu(2, 4, false);
      drawSoftKeys(true, false, "Select", "");
    }
  }

  private void resetState() {
    loopIndex = 0;
    while (loopIndex <= (sprites.length) - 1) {
      sprites[loopIndex] = 0;
      loopIndex++;
    }
    loopIndex = 0;
    // -2 is the reset value for every channel slot. Both static arrays must already be allocated,
    // or this throws.
    while (loopIndex <= (channelState.length) - 1) {
      channelState[loopIndex] = (-2);
      loopIndex++;
    }
    loopIndex = 0;
    while (loopIndex <= (mapRowD.length) - 1) {
      mapRowD[loopIndex] = 0;
      loopIndex++;
    }
    prevVolume = 0;
  }

  private void fillRegion(int x, int y, int width, int height, int red, int green, int blue) {
    screenGraphics.setClip(0, 0, width, height);
    screenGraphics.setColor(red, green, blue);
    screenGraphics.fillRect(0, 0, width, height);
  }

  private void clearBackground(int value) {
    // Same dark brown as the side bars and message boxes.
    screenGraphics.setColor((36 << 16) + (16 << 8) + 0);
    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
    screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
  }

}
