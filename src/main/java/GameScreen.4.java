import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Canvas that draws the HUD into an off-screen buffer through bg, then copies only the changed
 * region to the screen through g.
 */
final class GameScreen extends GameCanvas implements Runnable {

    private volatile Thread gameThread;

    private Graphics g;

    private Graphics bg;

    private Image lvlImg = null;

    private static Image boardImg = null;

    private Image imgBuffer;

    private Image scrollBarsImg;

    private static int screenW;

    private static int screenH;

    private int scrollDY;

    private int viewportW;

    private int viewportH;

    private String aux;

    private String ch;

    private int x, y, hpo, i, h, idx, k, offset, n, num;

    private short hpM;

    private short iFHP;

    private short[] spriteRec = new short[spriteBase2 + 108];

    private short[] levelData = new short[704];

    private short indexIdx = (short) (spriteBase2 + 101);

    private short msgEndIdx = (short) (spriteBase2 + 102);

    private short iFlashIdx = (short) (spriteBase2 + 103);

	private static short oX[];

	private static short oY[];

	private static byte w2[];

	private static byte h2[];

	private static short iniX2[];

	private static short iniY2[];

	private static short hP[];

	private static int clM[];

	private static short bW[];

	private static short bH[];

	private short pR = 1568;

	private int digW;

	private int zeroCode;

	private static byte type;

	private static byte iFRndIdx;

	private static byte lvl;

	private static short iFAmmo;

	private static short iFire;

	private static int kills;

    /**
     * Redraws at most one HUD field per call, in the order fire, ammo, health, lives, type, random
     * item, iFHP, kills. clM caches each field's last drawn value, so a field is repainted only
     * when its value differs.
     */
    private void pFH(boolean noTiles) {
	    if (noTiles) {
	    	g.setClip(0, 0, screenW, screenH);
	    	g.drawImage(imgBuffer, 0, scrollDY, Graphics.LEFT | Graphics.TOP);
	    	if (boardImg != null) {
	    		x = 0;
	    		y = scrollDY + 16;
	    		g.drawImage(boardImg, x, y, Graphics.LEFT | Graphics.TOP);
	    	}
	    }
	    i = -1;
	    bg.setClip(0, 0, viewportW, viewportH);
	    // Bar layout: each bar is 2 px wide on a 3 px step, so four bars end at x+11, matching the
	    // 11x6 clear.
	    if (clM[3] != iFire) {
	    	clM[3] = iFire;
	    	i = 3;
	    	x = iniX2[3]; y = iniY2[3];
	    	bg.setColor(2365981);
	    	bg.fillRect(x, y, 11, 6);
	    	if (iFire > 0) {
	    		// With k = 50, more than 150 gives 4 bars, more than 100 gives 3, more than 50
	    		// gives 2; 120 gives 3.
	    		if (iFire > 200) iFire = 200;
	            k = 50;
	            if (iFire > 3*k) n = 4;
	            else
	            	if (iFire > 2*k) n = 3;
	            	else
	            		if (iFire > k) n = 2;
                        else n = 1;
	            if (iFire > 3*k + k/2) {
	                // The flash starts once, when fire passes 175; the latch is cleared only after
	                // it drops back.
	                if (spriteRec[iFlashIdx] == 0) {
	                	spriteRec[iFlashIdx] = 1;
	                	spriteRec[indexIdx] = 0;
	                	spriteRec[msgEndIdx] = 35;
	                }
	            	bg.setColor(240, 0, 0);
	            } else {
	            	spriteRec[iFlashIdx] = 0;
	            	bg.setColor(12, 66, 212);
	            }
	        	for (k=1;k<=n;k++){
		        	bg.fillRect(x, y, 2, 6);
		        	x += 3;
	        	}
	        }
	    } else
	    	if (clM[7] != iFAmmo) {
                // Clamped before caching, so clM[7] holds the shown two-digit value.
                if (iFAmmo > 44) iFAmmo = 44;
	    		clM[7] = iFAmmo;
	    		i = 7;
	    		x = iniX2[7]; y = iniY2[7];
	    		this.pN(x, y, 90, 2, iFAmmo, bg, true, 2);
	    	} else
	    		if (clM[2] != spriteRec[pR + 5]) {
	    			clM[2] = spriteRec[pR + 5];
	    			i = 2;
	    			x = iniX2[2]; y = iniY2[2];
	    			bg.setColor(2365981);
	    			bg.fillRect(x, y, 11, 6);
	    			if (spriteRec[pR + 5] > 0) {
	        			hpo = spriteRec[pR + 5];
	        			offset = spriteRec[pR + 3]*32;
	    				hpM = levelData[offset + 26];
	    				if (hpo > hpM) spriteRec[pR + 5] = hpM;
	                    // Quarters of the maximum; with hpM 100 and hpo 60, k is 25 and 3 bars are
	                    // drawn.
	                    k = hpM/4;
	                    if (hpo > 3*k) n = 4;
	                    else
	                    	if (hpo > 2*k) n = 3;
	                    	else
	                    		if (hpo > k) n = 2;
                                else n = 1;
	                   	if (hpo <= 40) bg.setColor(242, 222, 0);
	                    else bg.setColor(12, 198, 84);
	                	for (k=1;k<=n;k++){
	    		        	bg.fillRect(x, y, 2, 6);
	    		        	x += 3;
	                	}
	    			}
	    		} else
	    			if (clM[1] != spriteRec[pR + 8]) {
	    				clM[1] = spriteRec[pR + 8];
	    				i = 1;
	    				num = spriteRec[pR + 8];
	    				x = iniX2[1]; y = iniY2[1];
	    				// Only one digit slot is reserved.
	    				if (num > 9) num = 9;
	    				this.pN(x, y, 90, 2, num, bg, true, 1);
	    			} else
	    				if (clM[8] != type) {
	    					clM[8] = type;
	    					i = 8;
	    					idx = hP[8];
	    					x = iniX2[8]; y = iniY2[8];
	    					if (lvl == 0) {
	    						x += 7; y += 1;
	    						idx = 87;
	    					}
	    					bg.drawImage(scrollBarsImg, 106, 0, Graphics.LEFT | Graphics.TOP);
	    					if (type != 0) {
	    						// Clip to one frame's size, then shift the sheet by its offset so
	    						// only that frame shows.
	    						bg.setClip(x, y, w2[idx], h2[idx]);
	    						x -= oX[idx]; y -= oY[idx];
	    						bg.drawImage(lvlImg, x, y, Graphics.LEFT | Graphics.TOP);
	    					}
	    				} else
	    					if (clM[6] != iFRndIdx) {
	    						clM[6] = iFRndIdx;
	    						i = 6;
		    					x = iniX2[6]; y = iniY2[6];
	    						idx = hP[6];
	    						idx = iFRndIdx == 0 ? 160 : idx;
	    						bg.setClip(x, y, w2[idx], h2[idx]);
	    						x -= oX[idx]; y -= oY[idx];
	    						bg.drawImage(lvlImg, x, y, Graphics.LEFT | Graphics.TOP);
	    					} else
	    						if (clM[0] != iFHP) {
	    							clM[0] = iFHP;
	    							i = 0;
			    					x = iniX2[0]; y = iniY2[0];
	    							idx = hP[0];
				    				n = w2[idx];
		    						h = h2[idx];
	    							bg.setClip(x, y, n, h);
	    							if (iFHP <= 0){
	    								x -= oX[idx]; y -= oY[idx];
	    								bg.drawImage(lvlImg, x, y, Graphics.LEFT | Graphics.TOP);
	    							} else {
	    								bg.setColor(2365981);
	    								bg.fillRect(x, y, n, h);
	    							}
	    						} else
	    							if (clM[9] != kills) {
	    								// On narrower viewports clM[9] is never updated, so this
	    								// branch is entered on every call without drawing.
	    								if (viewportW >= 160) {
	    									clM[9] = kills;
	    									i = 9;
	        	                		    k = 6;
	        	                		    n = (short) ((k * (w2[90] + 2)));
	        	                			// Six digit slots, right-aligned 4 px from the
	        	                			// viewport edge.
	        	                			iniX2[9] = (short) (viewportW - n - 4);
	        	                			bW[9] = (short) n;
			    					        x = iniX2[9]; y = iniY2[9];
	        	                			this.pN(x, y, 90, 2, kills, bg, true, k);
	    								}
	    							}
	         // i is -1 when nothing changed, and then no screen copy is made.
	         if (i != -1) {
    		x = iniX2[i];
    		y = iniY2[i] + scrollDY;
    		n = bW[i];
    		h = bH[i];
    		g.setClip(x, y, n, h);
    		// The buffer is placed at (0, scrollDY), so only field i's rectangle reaches the
    		// screen.
    		g.drawImage(imgBuffer, x - iniX2[i], y - iniY2[i], Graphics.LEFT | Graphics.TOP);
	     }
	}

    /**
     * Draws n right-aligned in espacios slots, rightmost digit first; glyphs for 0-9 sit at fI to
     * fI+9. Negative values show as 0.
     */
    private void pN(int x, int y, int fI, int cE,
			int n, Graphics gr, boolean blkBG, int espacios) {
	     if (n < 0) n = 0;
		 aux = "" + n;
		 k = aux.length();
		 digW = (w2[fI] + cE);
		 if (blkBG) {
			 gr.setColor(2365981);
			 gr.fillRect(x, y, espacios*digW, h2[fI]);
		 }
		 x += (espacios - 1)*digW;
		 for (idx=k-1; idx>=0; idx--){
			 ch = aux.substring(idx, idx+1);
			 zeroCode = Integer.parseInt(ch);
			 gr.setClip(x, y, w2[fI+zeroCode], h2[fI+zeroCode]);
			 // the source row is taken from the current draw row field, not the parameter
			 gr.drawImage(lvlImg, x - oX[fI+zeroCode], this.y - oY[fI+zeroCode],
					 Graphics.LEFT | Graphics.TOP);
			 x -= digW;
		 }
	}

}
