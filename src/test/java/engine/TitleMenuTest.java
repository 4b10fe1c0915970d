/*
 * Exercises the title menu through the harness. One helper restarts the engine and gets past the
 * wait screen, and another moves the cursor down a number of rows and confirms with FIRE. Checks
 * are made on sampled pixels, the open message box, the active state index and which screen the
 * Display shows. The tests also pause and resume the midlet.
 */
package engine;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class TitleMenuTest {
    /** A fresh engine on the title menu, past the wait screen. */
    static GameEngine title() throws Exception {
        GameEngine game = GameHarness.restart();
        GameHarness.frames(3);
        GameHarness.press(GameHarness.FIRE);
        return game;
    }

    /**
     * Rows count from 0 at the top entry: row 1 is Continue, which the save test also uses, and
     * rows 2 and 3 open the two help texts.
     */
    static void choose(int row) {
        for (int i = 0; i < row; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
    }

    @Test
    public void cursorMovesAndWrapsAroundTheFiveEntries() throws Exception {
        title();
        // The cursor is found by its colour at x 38, and entry n sits at y 89 + 17n, so the fifth
        // entry (n = 4) is sampled at y 157.
        int cursor = 0x00C8C8;
        assertEquals(cursor, GameHarness.pixel(38, 89));
        GameHarness.press(GameHarness.UP);
        assertEquals("up from the first entry wraps to the last", cursor, GameHarness.pixel(38, 4 * 17 + 89));
        GameHarness.press(GameHarness.DOWN);
        assertEquals(cursor, GameHarness.pixel(38, 89));
    }

    @Test
    public void continueWithNoSaveShowsABox() throws Exception {
        GameEngine game = title();
        choose(1);
        assertFalse("a message box is open", game.messages.isFinished());
        // Index 0 is the title state, while a new game or a loaded save moves it to 4.
        assertEquals("still on the title", 0, game.activeStateIndex);
    }

    @Test
    public void helpAndAboutShowTheirTextsAndBackReturnsToTheCanvas() throws Exception {
        Display display = Display.getDisplay(GameHarness.midlet);
        String[] texts = new String[2];
        for (int row = 2; row <= 3; row++) {
            title();
            choose(row);
            // Polls up to 100 times at 20 ms, about two seconds, and stops as soon as the canvas
            // is no longer current.
            for (int i = 0; i < 100 && display.getCurrent() == GameHarness.canvas; i++) {
                Thread.sleep(20); // the host shows a new screen on its own thread
            }
            HelpForm form = (HelpForm) display.getCurrent();
            texts[row - 2] = ((StringItem) form.get(0)).getText();
            // texts[row - 2] maps rows 2 and 3 to slots 0 and 1, and row 2 must show primaryHelp
            // while row 3 must show secondaryHelp.
            assertEquals(row == 2 ? form.primaryHelp : form.secondaryHelp, texts[row - 2]);
            // Calling commandAction with the back command stands in for the user pressing Back on
            // the form.
            form.commandAction(form.backCommand, form);
            for (int i = 0; i < 100 && display.getCurrent() != GameHarness.canvas; i++) {
                Thread.sleep(20);
            }
            assertSame(GameHarness.canvas, display.getCurrent());
        }
        // The two rows must open different texts, so a menu that showed the same help twice would
        // fail here.
        assertFalse(texts[0].equals(texts[1]));
    }

    @Test
    public void hidingTheCanvasPausesUntilFire() throws Exception {
        GameEngine game = title();
        // pauseApp followed by startApp hides and reshows the canvas, after which it must stay
        // suspended behind a black prompt until FIRE.
        GameHarness.midlet.pauseApp();
        GameHarness.midlet.startApp();
        assertTrue(GameHarness.canvas.suspended);
        GameHarness.frames(1);
        assertEquals("the resume prompt's black screen", 0, GameHarness.pixel(5, 5));
        GameHarness.press(GameHarness.FIRE);
        assertFalse(GameHarness.canvas.suspended);
        assertEquals(0x1E3C1E, GameHarness.pixel(5, 5));
    }
}
