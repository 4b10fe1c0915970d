/*
 * Picks title entry 4, then checks that the render timer is cleared and the host no longer holds
 * the harness MIDlet.
 */
package engine;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEntryDestroysTheMidlet() throws Exception {
        TitleMenuTest.title();
        TitleMenuTest.choose(4);
        assertNull("the timer is stopped", GameHarness.canvas.renderTask);
        assertNotSame("the host has let the MIDlet go", GameHarness.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
