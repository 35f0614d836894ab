import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

final class GameScreen extends GameCanvas implements Runnable {
	private volatile Thread gameThread;
	private static byte defaultMode = 4;
	private Graphics screenGraphics;
	private InputStream resourceStream = null;
	private Image logoImage = null;
	private static boolean fullRedraw;
	private static int cameraX;
	private static int cameraY;
	private static int screenWidth;
	private static int screenHeight;
	private static byte[] levelData = new byte[1160];
	private static int delay;
	private int cameraX2;
	private int cameraY2;
	private int boardWidth;
	private int mapWidth;
	private static byte direction = 0;
	private static byte moveTimer;
	private static byte heldKey;
	private static byte musicVolume;
	private static byte loadedTileSet;
	private int playerState;
	private int lastFocusX;
	private int drawX2;
	private int drawY;
	private int dataPos;
	private int bossHp;
	private int shotCount;
	private int cellValue;
	private int slotBase;
	private int otherBase;
	private int loopIndex;
	private int tableBase;
	private int energy2;
	private int foundSlot;
	private int bulletBase;
	private int animStep;
	private byte[][] tileMap = new byte[64][13];
	private short[][] tileData = new short[64][12];
	private byte[][] cellTriggers = new byte[64][12];
	private byte[][] cellKinds = new byte[64][12];
	private short[] hitboxLeft = {0, 49, 32, 32, 32, 21, 24, 17, 91, 32, 16, 15, 4, 13, 4, 48, 32, 30, 32, 3, 58, 0};
	private short[] hitboxRight = {0, 49, 47, 47, 47, 23, 29, 20, 91, 47, 16, 15, 12, 13, 12, 48, 47, 31, 47, 3, 64, 0};
	private byte keyColorA;
	private byte keyColorB;
	private short spriteBase2 = 2944;
	/**
	 * The first 2944 entries are 92 slots of 32. The 108 entries after them hold level marker
	 * positions.
	 */
	private short[] sprites = new short[spriteBase2 + 108];
	private short[] levelTable = new short[704];
	private short pathOffset = spriteBase2;
	private short exitSlot = (short) (spriteBase2 + 58);
	private short exitTileX = (short) (spriteBase2 + 59);
	private short exitTileY = (short) (spriteBase2 + 60);
	private short playerTileXIndex = (short) (spriteBase2 + 62);
	private short playerTileYIndex = (short) (spriteBase2 + 63);
	private short exitTileXIndex = (short) (spriteBase2 + 64);
	private short exitTileYIndex = (short) (spriteBase2 + 65);
	private short crateXSlot = (short) (spriteBase2 + 66);
	private short crateYSlot = (short) (spriteBase2 + 67);
	private short altWarpXIndex = (short) (spriteBase2 + 68);
	private short altWarpYIndex = (short) (spriteBase2 + 69);
	private short coinXSlot = (short) (spriteBase2 + 74);
	private short coinYSlot = (short) (spriteBase2 + 75);
	private short keyXSlot = (short) (spriteBase2 + 76);
	private short keyYSlot = (short) (spriteBase2 + 77);
	private short doorXSlot = (short) (spriteBase2 + 78);
	private short doorYSlot = (short) (spriteBase2 + 79);
	private static byte[] spriteWidths;
	private static byte[] spriteHeights;
	private static byte[] anchorX;
	private static byte[] anchorY;
	private short selectedHighScore = 0;
	private int hudLeft;
	private int hudTop;
	private int hudRight;
	private int hudBottom;
	private int gaugeLevel;
	private int gaugeMax;
	private int gaugeWidth;
	private int gaugeHeight;
	private int barX;
	private int barY;
	private int barWidth;
	private int barHeight;
	private static byte bgmId;

	private void updatePlayer2() {
		// each sprite slot takes 32 entries in sprites; this is slot 13
		slotBase = 416;
		if ((energy2 = sprites[slotBase + 3]) != 0) {
			tableBase = energy2 << 5;
			switch (sprites[slotBase + 10]) {
			case 0:
				sprites[slotBase + 11] = levelTable[tableBase + 6];
				sprites[slotBase + 14] = 0;
				sprites[slotBase + 10] = 1;
			// Case 0 falls through on purpose, so a fresh sprite also runs its first state-1 frame
			// in the same call.
			case 1:
				// The frame shows only when animStep is 0, so the sprite blinks.
				if (animStep == 0)
					sprites[slotBase + 2] = levelTable[tableBase];
				else
					sprites[slotBase + 2] = 0;
				// Entry 11 keeps counting down past zero, so once it expires this branch runs
				// every frame. That lets entry 6 count 80 frames before slot 2 is cleared and the
				// cycle restarts.
				if (--sprites[slotBase + 11] <= 0) {
					if (sprites[slotBase + 14] == 0) {
						// Slot 2 is used for the spawned object only if it is empty. Otherwise the
						// spawn is retried on later frames.
						otherBase = 64;
						if (sprites[otherBase + 3] == 0) {
							sprites[otherBase + 3] = 13;
							sprites[otherBase] = sprites[slotBase];
							sprites[otherBase + 1] = sprites[slotBase + 1];
							sprites[otherBase + 2] = 276;
							sprites[slotBase + 14] = 1;
						}
					} else if (++sprites[slotBase + 6] >= 80) {
						sprites[slotBase + 6] = 0;
						clearSlot(2);
						sprites[slotBase + 10] = 0;
					}
				}
				if (sprites[slotBase + 28] == 1) {
					if (sprites[slotBase + 14] == 1)
						clearSlot(2);
					// drop downwards until a solid cell is reached
					for (cellValue = 0, loopIndex = 0; loopIndex < 240;) {
						if (cellValue >= 2) {
							sprites[slotBase + 2] = levelTable[tableBase + 3];
							sprites[slotBase + 10] = 2;
							break;
						}
						++sprites[slotBase + 1];
						cellValue = this.tileMap[sprites[slotBase] / 20][(sprites[slotBase + 1] + 1) / 20];
						loopIndex++;
					}
				}
				return;
			case 2:
				sprites[slotBase + 10] = 3;
				return;
			default:
				return;
			}
		} 
		
	}

	private void drawWipe() {
		this.screenGraphics.setClip(0, 0, screenWidth, screenHeight);
		this.screenGraphics.setColor(2363392);
		for (loopIndex = 0; loopIndex < screenHeight; loopIndex += 20)
			this.screenGraphics.drawLine(0, loopIndex + this.selectedHighScore, screenWidth,
					loopIndex + this.selectedHighScore);
		this.selectedHighScore++;
		// The line offset runs from 0 to 19, one step per call. When it wraps, direction takes the
		// value of moveTimer.
		if (this.selectedHighScore == 20) {
			this.selectedHighScore = 0;
			direction = moveTimer;
		}
	}

	private void loadLevel() {
		try {
			this.resourceStream = getClass().getResourceAsStream(new StringBuffer().append("/level").append(heldKey).toString());
			// If the resource is missing, the exception is swallowed and levelData keeps the
			// previous level's bytes.
			this.resourceStream.read(levelData);
		} catch (Exception ex) {
		}
		dataPos = 0;
		for (drawY = 0; drawY < 12; drawY++) {
			for (drawX2 = 0; drawX2 < 64; drawX2++) {
				this.cellTriggers[drawX2][drawY] = (this.cellKinds[drawX2][drawY] = (byte) 0);
				this.tileData[drawX2][drawY] = (short) levelData[dataPos];
				// A tile byte above 127 reads as negative, so it is lifted to 0..255 in two steps:
				// byte -56 gives 72, then 200.
				if (this.tileData[drawX2][drawY] < 0) {
					this.cellValue = (short) (128 + this.tileData[drawX2][drawY]);
					this.tileData[drawX2][drawY] = (short) (128 + this.cellValue);
				}
				this.cellValue = this.tileData[drawX2][drawY];
				this.tileMap[drawX2][drawY] = 0;
				// A tile number in [bossHp, shotCount] makes the cell solid.
				if (this.cellValue >= this.bossHp && this.cellValue <= this.shotCount)
					this.tileMap[drawX2][drawY] = 4;
				dataPos++;
			}
		}
		// object records of three bytes (type, x, y), ended by type -1
		while (true) {
			this.cellValue = levelData[dataPos];
			drawX2 = levelData[dataPos + 1];
			drawY = levelData[dataPos + 2];
			if ((this.cellValue > 0) && (this.cellValue <= 29)) {
				energy2 = (this.cellValue << 5);
				// The object type picks the slot range it may use. findFreeSlot also sets
				// bulletBase to that slot's base, which the writes below rely on.
				foundSlot = findFreeSlot(this.hitboxLeft[this.cellValue], this.hitboxRight[this.cellValue]);
				if (foundSlot >= 0) {
					sprites[(bulletBase + 17)] = ((short) (drawX2 * 20));
					sprites[(bulletBase + 18)] = ((short) (drawY * 20));
					// If flag 0x2 is clear, the object stands on the cell's bottom row. Types 1
					// and 6 are also centred, so cell (3,5) gives (70,119).
					if ((levelTable[(energy2 + 19)] & 0x2) == 0) {
						if ((this.cellValue == 1) || (this.cellValue == 6))
							sprites[(bulletBase + 17)] += 10;
						sprites[(bulletBase + 18)] += 19;
					}
					sprites[bulletBase] = sprites[(bulletBase + 17)];
					sprites[(bulletBase + 1)] = sprites[(bulletBase + 18)];
					sprites[(bulletBase + 3)] = ((short) this.cellValue);
					sprites[(bulletBase + 8)] = levelTable[(energy2 + 14)];
					if (this.cellValue == 1)
						sprites[(bulletBase + 8)] = ((short) bgmId);
					if (this.cellValue == 20)
						sprites[(bulletBase + 28)] = 2;
				}
			}
			if (this.cellValue == 67)
				this.cellTriggers[drawX2][drawY] = 2;
			if (this.cellValue == 68)
				this.tileMap[drawX2][drawY] = 1;
			if (this.cellValue == 69)
				this.tileMap[drawX2][drawY] = 2;
			if (this.cellValue == 70)
				this.tileMap[drawX2][drawY] = 3;
			if (this.cellValue == 37) {
				sprites[(this.spriteBase2 + 55)] = 1;
				sprites[(this.spriteBase2 + 56)] = ((short) drawX2);
				sprites[(this.spriteBase2 + 57)] = ((short) drawY);
				this.tileMap[drawX2][drawY] = 4;
				// This marker blocks two cells side by side, so x must be below 63.
				this.tileMap[(drawX2 + 1)][drawY] = 4;
			}
			if (this.cellValue == 38) {
				sprites[(this.spriteBase2 + 52)] = 1;
				sprites[(this.spriteBase2 + 53)] = ((short) drawX2);
				sprites[(this.spriteBase2 + 54)] = ((short) drawY);
			}
			if (this.cellValue == 39) {
				sprites[this.exitSlot] = 1;
				sprites[this.exitTileX] = ((short) drawX2);
				sprites[this.exitTileY] = ((short) drawY);
			}
			if (this.cellValue == 40)
				sprites[(this.spriteBase2 + 51)] = 1;
			if (this.cellValue == 44) {
				sprites[(this.spriteBase2 + 49)] = ((short) drawX2);
				sprites[(this.spriteBase2 + 50)] = ((short) drawY);
			}
			if (this.cellValue == 61)
				this.cellKinds[(drawX2 + 1)][drawY] = (this.cellKinds[drawX2][drawY] = (byte) 3);
			if (this.cellValue == 62) {
				sprites[this.pathOffset] = ((short) drawX2);
				sprites[(this.pathOffset + 1)] = ((short) drawY);
			}
			if (this.cellValue == 63)
				this.cellKinds[(drawX2 + 1)][drawY] = (this.cellKinds[drawX2][drawY] = (byte) 4);
			if (this.cellValue == 64) {
				sprites[(this.pathOffset + 2)] = ((short) drawX2);
				sprites[(this.pathOffset + 3)] = ((short) drawY);
			}
			if (this.cellValue == 65)
				this.cellKinds[(drawX2 + 1)][drawY] = (this.cellKinds[drawX2][drawY] = (byte) 5);
			if (this.cellValue == 66) {
				sprites[(this.pathOffset + 4)] = ((short) drawX2);
				sprites[(this.pathOffset + 5)] = ((short) drawY);
			}
			if (this.cellValue == 71)
				this.cellKinds[(drawX2 + 1)][drawY] = (this.cellKinds[drawX2][drawY] = (byte) 6);
			if (this.cellValue == 72) {
				sprites[(this.pathOffset + 6)] = ((short) drawX2);
				sprites[(this.pathOffset + 7)] = ((short) drawY);
			}
			if (this.cellValue == 52) {
				sprites[this.playerTileXIndex] = ((short) drawX2);
				sprites[this.playerTileYIndex] = ((short) drawY);
			}
			if (this.cellValue == 53) {
				sprites[this.crateXSlot] = ((short) drawX2);
				sprites[this.crateYSlot] = ((short) drawY);
			}
			if (this.cellValue == 54) {
				sprites[this.exitTileXIndex] = ((short) drawX2);
				sprites[this.exitTileYIndex] = ((short) drawY);
			}
			if (this.cellValue == 55) {
				sprites[this.altWarpXIndex] = ((short) drawX2);
				sprites[this.altWarpYIndex] = ((short) drawY);
			}
			if (this.cellValue == 45)
				this.cellKinds[drawX2][drawY] = ((byte) (11 + this.keyColorA));
			if (this.cellValue == 46)
				this.cellKinds[drawX2][drawY] = ((byte) (11 + this.keyColorB));
			if (this.cellValue == 41)
				this.cellKinds[drawX2][drawY] = 7;
			if (this.cellValue == 42) {
				sprites[this.coinXSlot] = ((short) drawX2);
				sprites[this.coinYSlot] = ((short) drawY);
			}
			if (this.cellValue == 43)
				this.cellKinds[drawX2][drawY] = 10;
			if (this.cellValue == 48)
				this.cellKinds[drawX2][drawY] = 8;
			if (this.cellValue == 49) {
				sprites[this.keyXSlot] = ((short) drawX2);
				sprites[this.keyYSlot] = ((short) drawY);
			}
			if (this.cellValue == 50)
				this.cellKinds[drawX2][drawY] = 9;
			if (this.cellValue == 51) {
				sprites[this.doorXSlot] = ((short) drawX2);
				sprites[this.doorYSlot] = ((short) drawY);
			}
			// The terminator record still consumes three bytes and has its x and y read, so the
			// list must end with type -1 inside the 1160-byte buffer.
			dataPos += 3;
			if (this.cellValue == -1)
				break;
		}
		// The tile image is reloaded only when the set number changed or none is loaded. The old
		// reference is dropped first.
		if ((loadedTileSet != musicVolume) || (this.logoImage == null)) {
			if (loadedTileSet != musicVolume) {
				if (this.logoImage != null)
					this.logoImage = null;
				gcAndPause();
			}
			try {
				this.logoImage = Image.createImage(new StringBuffer().append("/t").append(musicVolume).append(".png").toString());
				gcAndPause();
				loadedTileSet = musicVolume;
			} catch (Exception ex) {
			}
		}
		drawHud(true);
	}

	private void updateCamera(int step, int extraStep, int scrollDir, int focusX, int focusY, boolean reset) {
		if (reset) {
			fullRedraw = true;
			cameraX = (cameraY = 0);
			// A reset forces a full-width step and right scroll, so the camera snaps straight to
			// the clamped target. With boardWidth 176 and focusX 300, it lands at 256.
			step = 1280;
			scrollDir = 1;
		}
		// Scrolling right keeps the focus at least a quarter of the view from the left edge.
		// Scrolling left keeps it within three quarters. Both are clamped to the 1280-pixel map.
		if ((scrollDir == 1) && (cameraX < focusX - this.boardWidth / 4)) {
			cameraX += step;
			// The extra step applies only when the focus moved since the last call.
			if ((this.lastFocusX - focusX != 0))
				cameraX += extraStep;
			if (cameraX + this.boardWidth / 4 > focusX)
				cameraX = (focusX - this.boardWidth / 4);
			if (cameraX + this.boardWidth > 1280)
				cameraX = (1280 - this.boardWidth);
		}
		if ((scrollDir == 2) && (cameraX + this.boardWidth > focusX + this.boardWidth / 4)) {
			cameraX -= step;
			if ((this.lastFocusX - focusX != 0))
				cameraX -= extraStep;
			if (cameraX + this.boardWidth / 4 * 3 < focusX)
				cameraX = (focusX - this.boardWidth / 4 * 3);
			if (cameraX < 0)
				cameraX = 0;
		}
		// Vertically, the focus is placed three quarters down a view of mapWidth pixels, clamped
		// to the 240-pixel map.
		cameraY = (focusY - this.mapWidth / 4 * 3);
		if (cameraY + this.mapWidth > 240)
			cameraY = (240 - this.mapWidth);
		if (cameraY < 0)
			cameraY = 0;
		this.lastFocusX = focusX;
	}

	// returns the first slot in [firstSlot, lastSlot] whose box overlaps the box of slot, or 0
	private int findSpriteAt(int slot, int firstSlot, int lastSlot) {
		// The hud fields serve only as scratch values here. A box spans from position minus anchor
		// to that plus width or height. Edges are inclusive, so touching boxes count.
		this.hudRight = (slot << 5);
		if ((this.hudLeft = sprites[(this.hudRight + 2)]) == 0)
			return 0;
		this.gaugeLevel = (sprites[this.hudRight] - anchorX[this.hudLeft]);
		this.barX = (sprites[(this.hudRight + 1)] - anchorY[this.hudLeft]);
		this.gaugeWidth = (this.gaugeLevel + spriteWidths[this.hudLeft]);
		this.barWidth = (this.barX + spriteHeights[this.hudLeft]);
		for (this.hudTop = firstSlot; this.hudTop <= lastSlot; this.hudTop++) {
			this.hudBottom = (this.hudTop << 5);
			if ((this.hudLeft = sprites[(this.hudBottom + 2)]) != 0) {
				this.barY = (sprites[(this.hudBottom + 1)] - anchorY[this.hudLeft]);
				if (this.barWidth >= this.barY) {
					this.barHeight = (this.barY + spriteHeights[this.hudLeft]);
					if (this.barX <= this.barHeight) {
						this.gaugeMax = (sprites[this.hudBottom] - anchorX[this.hudLeft]);
						if (this.gaugeWidth >= this.gaugeMax) {
							this.gaugeHeight = (this.gaugeMax + spriteWidths[this.hudLeft]);
							if (this.gaugeLevel <= this.gaugeHeight)
								return this.hudTop;
						}
					}
				}
			}
		}
		// A hit in slot 0 cannot be told apart from no hit.
		return 0;
	}

	/**
	 * A slot is free when its type entry (offset 3) is 0. Returns -1 if none in the range is free.
	 */
	private int findFreeSlot(int firstSlot, int lastSlot) {
		this.foundSlot = -1;
		for (int i = firstSlot; i <= lastSlot; i++)
			if (sprites[((i << 5) + 3)] == 0) {
				this.foundSlot = i;
				this.bulletBase = (this.foundSlot << 5);
				break;
			}
		return this.foundSlot;
	}

	private void clearSlot(int index) {
		index <<= 5;
		for (int i = 0; i < 32; i++)
			sprites[(index++)] = 0;
	}

}
