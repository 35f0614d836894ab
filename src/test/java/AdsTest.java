import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 14 (issue 5): displayAds() starts an ad check (AdsRunnable -> AdSdk.shouldExit()) on its first
 * call and skips a second call within the interval. The game calls it when the sound prompt is
 * answered and when About's Next returns to the menu.
 */
public class AdsTest {
    @Test
    public void firstCallChecksAndASecondWithinTheIntervalIsSkipped() {
        MidletHarness.start();
        assertTrue(MidletHarness.inState(1, 6, 10000));
        assertEquals("no ad check before the first call", 0, AdSdk.shouldExitCalls);

        MidletHarness.toMenu(MidletHarness.RIGHT_SOFT);
        assertTrue("first call: an ad check", MidletHarness.waitFor(() -> AdSdk.shouldExitCalls == 1, 3000));
        long firstCall = (Long) MidletHarness.get(MidletHarness.midlet, "currentTime");

        MidletHarness.highlight(4);
        MidletHarness.press(MidletHarness.FIRE);   // About
        assertTrue(MidletHarness.waitFor(() -> MidletHarness.getInt("subStep") == 1, 2000));
        MidletHarness.press(MidletHarness.LEFT_SOFT);   // Next: back to the menu
        assertTrue(MidletHarness.inState(2, 2, 2000));
        assertTrue("second call made", (Long) MidletHarness.get(MidletHarness.midlet, "currentTime") > firstCall);
        MidletHarness.sleep(500);
        assertEquals("second call within the interval: no ad check", 1, AdSdk.shouldExitCalls);
    }
}
