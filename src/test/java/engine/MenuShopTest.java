/*
 * Plays the in-game menu and the town shops by key presses. menu and shop each build a fresh town
 * game, run setup commands and open their screen, asserting state 1 for the menu or 2 for a shop.
 * pick walks rows with DOWN and confirms with FIRE, and the tests then read stats, money and
 * ResourceRegistry item progress. Held item counts live in the registry, so isAtLeast shows
 * whether an item is still owned.
 */
package engine;

import static org.junit.Assert.*;

import org.junit.Test;

/** The in-game menu (F1 on the map) and the town's shops. */
public class MenuShopTest {
    static GameEngine game;

    /**
     * DOWN presses count from where the cursor stands, so pick(0) confirms the highlighted row.
     */
    static void pick(int row) {
        for (int i = 0; i < row; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.frames(2);
    }

    static GameEngine menu(String[]... setup) throws Exception {
        game = TownTest.newGame();
        TownTest.run(setup);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.frames(2);
        assertEquals(1, game.activeStateIndex);
        return game;
    }

    static Fighter hero() {
        return (Fighter) game.players.elementAt(0);
    }

    @Test
    public void equipAndUnequipAHelmet() throws Exception {
        menu(new String[] {"item", "4", "1"});
        int defence = hero().getStat(7, 3);
        pick(1);        // 角色装备
        pick(0);        // the hero
        pick(1);        // the head slot
        // Row 1 because 卸下装备 sits first in this list; equipped[1] then holds item id 4 and defence
        // stat 7 rises by 2.
        pick(1);        // 皮帽, after 卸下装备
        assertEquals(4, hero().equipped[1]);
        assertEquals(defence + 2, hero().getStat(7, 3));
        pick(0);        // the head slot again, where the cursor came back to
        pick(0);        // 卸下装备
        assertEquals(0, hero().equipped[1]);
        assertEquals(defence, hero().getStat(7, 3));
        // Four SOFT_RIGHT presses back out through the equipment screens and the menu to the map,
        // state 4.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals("back on the map", 4, game.activeStateIndex);
    }

    @Test
    public void usingAnItemHealsAndUsesItUp() throws Exception {
        menu(new String[] {"item", "1", "1"});
        hero().addStat(3, 0, 10, true);
        pick(2);        // 使用物品
        pick(0);        // 药草
        pick(0);        // the hero
        assertEquals(40, hero().getStat(3, 0));
        // isAtLeast is false for an item with no progress entry, which is how addItemProgress
        // leaves an item whose count drops below 1, so the single 药草 is used up.
        assertFalse(ResourceRegistry.isAtLeast(1, 1));
    }

    @Test
    public void aWholePartyItemHealsEveryone() throws Exception {
        menu(new String[] {"item", "2", "1"}, new String[] {"aplayer", "2"});
        Fighter second = (Fighter) game.players.elementAt(1);
        hero().addStat(3, 0, 10, true);
        second.addStat(3, 0, 10, true);
        pick(2);
        pick(0);        // 全体药
        pick(0);        // 全体使用
        assertEquals(30, hero().getStat(3, 0));
        assertEquals(30, second.getStat(3, 0));
    }

    @Test
    public void savingFromTheMenuWorksInTownOnly() throws Exception {
        menu();
        pick(4);        // 系统菜单
        pick(1);        // 保存进度
        assertFalse("存档完成", game.messages.isFinished());
        assertEquals(4, game.activeStateIndex);
        TownTest.answer(0);
        // The scene command moves the party out of town, where saving is refused and the menu
        // stays open in state 1.
        TownTest.run(new String[] {"scene", "1", "5", "5", "2"});
        GameHarness.frames(20);
        GameHarness.press(GameHarness.SOFT_LEFT);
        pick(4);
        pick(1);
        assertFalse("此处不行", game.messages.isFinished());
        assertEquals(1, game.activeStateIndex);
    }

    static void shop(int npcX, int npcY, int facing, String... setup) throws Exception {
        game = TownTest.newGame();
        TownTest.run(new String[] {"money", setup[0]});
        TownTest.run(new String[] {"msprite", "0", String.valueOf(npcX), String.valueOf(npcY), String.valueOf(facing)});
        // The hero steps toward the sprite placed by msprite, LEFT for facing 3 and RIGHT
        // otherwise, then answers its first box.
        TownTest.step(facing == 3 ? GameHarness.LEFT : GameHarness.RIGHT);
        TownTest.answer(0);
        assertEquals(2, game.activeStateIndex);
    }

    @Test
    public void buyingTakesThePriceUntilTheMoneyRunsShort() throws Exception {
        shop(4, 8, 3, "25");
        pick(0);        // 药草, 10
        pick(0);        // 确定
        assertEquals(15, game.money);
        assertTrue(ResourceRegistry.isAtLeast(1, 1));
        // A second purchase leaves 15 - 10 = 5; the third costs 10, which 5 cannot pay, so no more
        // than two 药草 are held.
        pick(0);
        pick(0);
        pick(0);
        pick(0);
        assertEquals(5, game.money);
        assertFalse("买不起了", game.messages.isFinished());
        assertFalse(ResourceRegistry.isAtLeast(1, 3));
        TownTest.answer(0);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(4, game.activeStateIndex);
    }

    @Test
    public void sellingPaysHalfAndDropsTheItemWhenNoneIsLeft() throws Exception {
        game = TownTest.newGame();
        TownTest.run(new String[] {"item", "9", "1"});
        TownTest.run(new String[] {"msprite", "0", "9", "5", "1"});
        TownTest.step(GameHarness.RIGHT);
        TownTest.answer(0);
        pick(0);        // 复活药, 80
        pick(0);        // 确定
        // Half of the 80 price gives 40, and selling the only 复活药 drops its entry, so isAtLeast(9,
        // 1) is false.
        assertEquals(40, game.money);
        assertFalse(ResourceRegistry.isAtLeast(9, 1));
    }
}
