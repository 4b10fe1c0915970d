/*
 * Drives a first launch through the harness. With logosShown cleared, the restart plays the logos,
 * and pixel colours sampled after stepped frames check each logo, the wait screen and its blinking
 * image. FIRE must then reach the title menu, and the first run must leave a "setting" record
 * store.
 */
package engine;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartShowsLogosThenBlinkingWaitScreenThenTitleOnAKey() throws Exception {
        GameHarness.start();
        GameHarness.canvas.logosShown = false;
        GameHarness.restart();
        GameHarness.frames(2);
        assertEquals(0xC82828, GameHarness.pixel(66, 88));          // logo 1
        GameHarness.frames(16);
        assertEquals(0x2828C8, GameHarness.pixel(66, 88));          // logo 3
        GameHarness.frames(18);
        assertEquals(0x14143C, GameHarness.pixel(66, 20));          // wait screen
        boolean shown = false, hidden = false;
        // Twelve single frames are sampled because the image counts as blinking only if both its
        // colour and the background colour appear in that window.
        for (int i = 0; i < 12; i++) {
            GameHarness.frames(1);
            shown |= GameHarness.pixel(66, 158) == 0xE6E6E6;
            hidden |= GameHarness.pixel(66, 158) == 0x14143C;
        }
        assertTrue("the small wait image blinks", shown && hidden);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(0x1E3C1E, GameHarness.pixel(5, 5));            // title background
        assertEquals(0x5A3C1E, GameHarness.pixel(60, 150));         // menu panel
        assertNotNull("the first run writes the setting store", RecordStore.openRecordStore("setting", false));
    }
}
