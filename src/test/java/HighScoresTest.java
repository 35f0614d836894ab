import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 9: the high-score table from the menu, the initials edit for a new high score, and the table and
 * the reached level kept in the record store "astralmobile" and loaded when the MIDlet starts anew.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighScoresTest {
    private static final int[] TABLE = {55000, 40100, 35510, 10000, 4000};

    @BeforeClass
    public static void toMenu() {
        MidletHarness.start();
        MidletHarness.toMenu(MidletHarness.RIGHT_SOFT);
    }

    /** The table shows five names and scores; "Menu" returns to the main menu. */
    @Test
    public void a_tableFromTheMenu() {
        MidletHarness.highlight(2);
        MidletHarness.press(MidletHarness.LEFT_SOFT);
        assertTrue("high-score table", MidletHarness.inState(3, 1, 2000));
        String[] shown = (String[]) MidletHarness.get("highScoreLabels");
        for (int row = 0; row < 5; row++) {
            assertEquals(4, shown[3 + 2 * row].length());
            assertEquals(String.valueOf(TABLE[row]), shown[4 + 2 * row]);
        }
        MidletHarness.press(MidletHarness.LEFT_SOFT);
        assertTrue("Menu", MidletHarness.inState(2, 2, 2000));
    }

    /**
     * The store holds the start's records; a new score (set as play would leave it) gets its initials
     * edited, Exit saves table and reached level, and the MIDlet started anew loads them.
     */
    @Test
    public void b_newScoreIsEditedSavedAndLoadedAgain() {
        byte[] defaultInitials = (byte[]) MidletHarness.get("initials");
        assertStore(1, defaultInitials, TABLE);

        MidletHarness.set("score", 20000);
        MidletHarness.set("newHighScore", true);
        MidletHarness.highlight(2);
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue("initials edit", MidletHarness.inState(3, 2, 2000));
        assertEquals("new row", 3, MidletHarness.getInt("editRow"));
        MidletHarness.press(MidletHarness.RIGHT);
        assertEquals(1, MidletHarness.getInt("cursorPos"));
        MidletHarness.press(MidletHarness.LEFT);
        assertEquals(0, MidletHarness.getInt("cursorPos"));
        MidletHarness.press(MidletHarness.DOWN);   // '_' -> '&'
        MidletHarness.press(MidletHarness.DOWN);   // '&' -> '-'
        MidletHarness.press(MidletHarness.UP);     // '-' -> '&'
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue("table with the new row", MidletHarness.inState(3, 1, 2000));
        String[] shown = (String[]) MidletHarness.get("highScoreLabels");
        assertEquals("&___", shown[9]);
        assertEquals("20000", shown[10]);
        MidletHarness.press(MidletHarness.LEFT_SOFT);
        assertTrue("Menu", MidletHarness.inState(2, 2, 2000));

        MidletHarness.set("reachedLevel", (byte) 3);
        byte[] initials = ((byte[]) MidletHarness.get("initials")).clone();
        int[] table = {55000, 40100, 35510, 20000, 10000};
        MidletHarness.highlight(5);
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue("saved at Exit", MidletHarness.waitFor(() -> MidletHarness.records("astralmobile")[0][0] == 3, 3000));
        assertStore(3, initials, table);

        MidletHarness.restart();
        MidletHarness.toMenu(MidletHarness.RIGHT_SOFT);
        assertEquals(3, MidletHarness.getInt("reachedLevel"));
        assertArrayEquals(initials, (byte[]) MidletHarness.get("initials"));
        assertArrayEquals(table, (int[]) MidletHarness.get("highScoreValues"));
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue("Start offers New Game / Continue", MidletHarness.inState(2, 3, 2000));
    }

    private static void assertStore(int level, byte[] initials, int[] table) {
        byte[][] records = MidletHarness.records("astralmobile");
        assertEquals(3, records.length);
        assertArrayEquals(new byte[] {(byte) level}, records[0]);
        assertArrayEquals(initials, records[1]);
        ByteBuffer scores = ByteBuffer.allocate(20);
        for (int score : table) {
            scores.putInt(score);
        }
        assertArrayEquals(scores.array(), records[2]);
    }
}
