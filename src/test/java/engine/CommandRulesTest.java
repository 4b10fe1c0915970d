/*
 * Checks the script rules the commands depend on: nested if and end skipping, the condition
 * parser's precedence, splitting script text into rows and fields, and the order queueCommands
 * gives new commands. run queues into the shared town game when one exists, so money carries over
 * between tests; each money test first sends money -999999, after which the asserted sums start
 * from 0.
 */
package engine;

import static org.junit.Assert.*;

import org.junit.Test;

/** The rules the scripts rest on: if/end nesting, condition precedence, queue order. */
public class CommandRulesTest {
    static GameEngine run(String[]... commands) throws Exception {
        GameEngine game = TownTest.game != null ? TownTest.game : TownTest.newGame();
        game.queueCommands(commands, false);
        GameHarness.frames(2);
        return game;
    }

    static String[] c(String line) {
        return line.split(" ");
    }

    @Test
    public void aFalseIfSkipsToItsMatchingEndCountingNestedOnes() throws Exception {
        GameEngine game = run(c("money -999999"));
        // The false if 0 skips past the nested if 1 and its end to its own end, so only money 1
        // runs: 0 + 1 = 1.
        run(c("if 0"), c("if 1"), c("money 5"), c("end"), c("money 7"), c("end"), c("money 1"));
        assertEquals(1, game.money);
        // Here the inner if 0 skips only money 5, and money 7 runs: 1 + 7 = 8.
        run(c("if 1"), c("if 0"), c("money 5"), c("end"), c("money 7"), c("end"));
        assertEquals(8, game.money);
    }

    @Test
    public void conditionsFollowTheirPrecedenceTable() throws Exception {
        run(c("money -999999"));
        GameEngine game = run(c("money 150"));
        ConditionParser p = new ConditionParser(game);
        // Read left to right, (1|0)&0 gives 0; "!1|0" below likewise reads as (!1)|0.
        assertFalse("& and | group left to right", p.evaluate("1|0&0"));
        assertTrue(p.evaluate("0&0|1"));
        assertTrue("comparisons bind tighter than =", p.evaluate("2>1=1"));
        assertTrue(p.evaluate("!0&(1|0)"));
        assertFalse("! binds to its operand", p.evaluate("!1|0"));
        assertTrue(p.evaluate("money>149&money<151"));
        assertFalse("an unclosed bracket is false", p.evaluate("(1"));
        assertEquals(game.stage.findSprite(0).mapX, p.resolveToken("status[3]", 0, 9));
    }

    @Test
    public void scriptTextSplitsIntoRowsKeepingQuotedSpacesAndEveryRow() throws Exception {
        GameHarness.start();
        Object[] rows = ResourceUtil.splitTable("\"你好 世界\" 1;say 2;", ';', ' ');
        assertArrayEquals(new String[] {"你好 世界", "1"}, (String[]) rows[0]);
        assertArrayEquals(new String[] {"say", "2"}, (String[]) rows[1]);
        StringBuffer script = new StringBuffer();
        for (int i = 0; i < 198; i++) {
            script.append("wait 1;");
        }
        assertEquals("as many rows as the separator buffer holds", 198,
                ResourceUtil.splitTable(script.toString(), ';', ' ').length);
    }

    @Test
    public void queueingWithFlagRunsTheNewCommandsBeforeThePendingOnes() throws Exception {
        GameEngine game = run();
        game.queueCommands(new Object[] {c("delay 1"), c("setcolor 0 1 1 1")}, false);
        // The true flag puts this setcolor ahead of the pending batch, which its delay holds back,
        // so setcolor 0 1 1 1 runs last.
        game.queueCommands(c("setcolor 0 2 2 2"), true);
        GameHarness.frames(4);
        assertEquals("the pending setcolor ran last", 1, ResourceUtil.colorScheme[0][0]);
        game.queueCommands(new Object[] {c("delay 1"), c("setcolor 0 1 1 1")}, false);
        game.queueCommands(c("setcolor 0 2 2 2"), false);
        GameHarness.frames(4);
        assertEquals(2, ResourceUtil.colorScheme[0][0]);
    }
}
