import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 3 and 5: the rules under level select and play, on level 3 of one running MIDlet (in name order).
 * The sprite slots are set only to stand in for what play would have led to.
 * Extends MidletHarness only to use its static helpers unqualified.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayRulesTest extends MidletHarness {
    // sprite slots (32 shorts each): +0 x, +1 y of the bottom row, +3 type (0 = empty), +4 facing,
    // +5 energy, +8 lives, +10 state, +15 linked slot; carts 21-23, crystals 24-29, units 32-47,
    // player 49, Pentakls 65-73
    private static final int PLAYER = 49 << 5, CART = 21 << 5, CRYSTAL = 24 << 5;

    @BeforeClass
    public static void toMenu() {
        start();
        toMenu(RIGHT_SOFT);
    }

    /** Level select labels its soft keys as they act: left "Select" starts the level, right "Next" moves. */
    @Test
    public void a_levelSelectLabelsItsSoftKeys() {
        continueToLevelSelect(3);
        Font bold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        int select = bold.stringWidth("Select"), next = bold.stringWidth("Next");
        assertTrue("left label Select, right label Next", waitFor(() -> {
            int[] widths = labelWidths(bold.getHeight());
            return Math.abs(widths[0] - select) <= 2 && Math.abs(widths[1] - next) <= 2;
        }, 2000));
        press(RIGHT_SOFT);
        assertEquals("Next moves the level", 2, getInt("columnIndex"));
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        assertEquals(3, getInt("columnIndex"));
        press(LEFT_SOFT);
        assertTrue("Select starts level 3", waitFor(() -> getInt("currentLevel") == 3 && getInt("screenState") == 6, 2000));
        toPlay();
        assertTrue("standing", waitFor(() -> s()[PLAYER + 10] == 1, 3000));
    }

    /** A Pentakl throw with every Pentakl slot taken ends without a Pentakl, and play goes on. */
    @Test
    public void b_throwWithEveryPentaklSlotTakenEnds() {
        int x = s()[PLAYER];
        assertEquals("open air above the player", 0, tileMap()[x / 20][2]);
        for (int slot = 65; slot <= 73; slot++) {
            s()[(slot << 5)] = (short) x;
            s()[(slot << 5) + 1] = 50;
            s()[(slot << 5) + 10] = 50; // a state in which a Pentakl stays where it is
            s()[(slot << 5) + 3] = 1;
        }
        set("ammo", (short) 5);
        press(DOWN);
        assertTrue("throwing", waitFor(() -> s()[PLAYER + 10] == 10, 2000));
        assertTrue("the throw ends", waitFor(() -> s()[PLAYER + 10] == 1, 3000));
        assertEquals("no Pentakl thrown", 5, getInt("ammo"));
        for (int slot = 65; slot <= 73; slot++) {
            assertEquals("slot " + slot + " kept", 50, s()[(slot << 5) + 10]);
            s()[(slot << 5) + 3] = 0;
        }
    }

    /** A cart that starts to fall lets go of the crystal it carries. */
    @Test
    public void c_fallingCartLetsGoOfItsCrystal() {
        assertEquals("a crystal lies in slot 24", 1, s()[CRYSTAL + 10]);
        int x = s()[CRYSTAL];
        s()[CART] = (short) x;
        s()[CART + 1] = 50; // in the air
        s()[CART + 10] = 0;
        s()[CART + 15] = 24;
        s()[CRYSTAL + 15] = 21;
        s()[CART + 3] = 5;
        assertTrue("the cart falls", waitFor(() -> s()[CART + 10] == 2, 2000));
        assertEquals("the crystal is let go", 0, s()[CRYSTAL + 15]);
        s()[CART + 3] = 0;
    }

    /** A unit in the last column knocked back to the right stops at the edge, and play goes on. */
    @Test
    public void d_unitKnockedBackAtTheRightEdgeStops() {
        int slot = 32;
        while (s()[(slot << 5) + 3] == 0) {
            slot++;
        }
        int unit = slot << 5;
        assertTrue("the player is left of the edge", s()[PLAYER] < 1200);
        s()[unit + 27] = 49; // hit by the player
        s()[unit + 10] = 7;
        s()[unit] = 1275;
        assertTrue("the slide stops", waitFor(() -> s()[unit + 10] == 10, 3000));
        assertEquals(1275, s()[unit]);
        int tick = getInt("agingDecal");
        assertTrue("play goes on", waitFor(() -> getInt("agingDecal") != tick, 1000));
    }

    /** Dying above an open pit, the body falls as far as the row under the screen, and a life is lost. */
    @Test
    public void e_dyingAboveAnOpenPitCostsALife() {
        int column = s()[PLAYER] / 20, lives = s()[PLAYER + 8];
        byte ground = tileMap()[column][11];
        tileMap()[column][11] = 0;
        s()[PLAYER + 5] = 0;
        assertTrue("a life lost", waitFor(() -> s()[PLAYER + 10] == 2, 5000));
        tileMap()[column][11] = ground;
        assertTrue("under the screen", s()[PLAYER + 1] >= 239);
        assertTrue("respawned", waitFor(() -> s()[PLAYER + 10] == 1, 5000));
        assertEquals(lives - 1, s()[PLAYER + 8]);
    }

    /**
     * The widths of the white soft key labels at the bottom left and bottom right of the canvas, read
     * from the GameCanvas buffer.
     */
    private static int[] labelWidths(int height) {
        Image buffer = (Image) get("offscreenBuffer");
        int w = buffer.getWidth(), h = buffer.getHeight();
        int[] rgb = new int[w * height];
        buffer.getRGB(rgb, 0, w, 0, h - height, w, height);
        int left = 0, right = 0;
        for (int i = 0; i < rgb.length; i++) {
            int x = i % w;
            if ((rgb[i] & 0xE0E0E0) == 0xE0E0E0) {
                if (x < w / 2) {
                    left = Math.max(left, x + 1);
                } else {
                    right = Math.max(right, w - x);
                }
            }
        }
        return new int[] {left, right};
    }

    private static byte[][] tileMap() {
        return (byte[][]) get("tileMap");
    }

    private static short[] s() {
        return (short[]) get("sprites");
    }
}
