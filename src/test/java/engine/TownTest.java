/*
 * Plays the sample town from a new game. newGame starts the story from the title and queues two
 * dsprite commands. Each test then feeds script commands through queueCommands, walks the hero
 * tile by tile, and pages message boxes with answer. Assertions read the party, money, choice,
 * scene, sprite positions and ResourceRegistry flags and item counts. Every helper works on the
 * static game field, which newGame and the save test replace, so helpers always act on the engine
 * started last.
 */
package engine;

import static org.junit.Assert.*;

import org.junit.Test;

/** New game, walking, NPC scripts, trigger tiles, save and load, on the sample town. */
public class TownTest {
    static GameEngine game;

    /** 新的故事 from the title, then the merchant and the wandering child sent away. */
    static GameEngine newGame() throws Exception {
        game = TitleMenuTest.title();
        // A second FIRE picks the top entry, then 30 frames pass before the setup commands are
        // queued.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.frames(30);
        run(new String[] {"dsprite", "3"}, new String[] {"dsprite", "2"});
        return game;
    }

    static void run(String[]... commands) {
        // The false flag goes to queueCommands unchanged. The three frames let the queued commands
        // run before the caller asserts.
        game.queueCommands(commands, false);
        GameHarness.frames(3);
    }

    static Sprite hero() {
        // Sprite 0 is the hero, and the msprite commands below take it as sprite, tile x, tile y,
        // direction, as the save test's assertions on mapX, mapY and direction confirm.
        return game.stage.findSprite(0);
    }

    static void step(int direction) {
        GameHarness.press(direction);
        // Six frames let one step finish, so one step right from column 6 leaves pixelX at 7 * 16
        // = 112.
        GameHarness.frames(6);
    }

    /** Pages through whatever boxes are open, answering a choice box with the given side. */
    static void answer(int side) {
        // At most ten boxes are paged, each after a 30 frame wait. For a choice box, side is
        // pressed before FIRE: RIGHT selects the second option (choice 1), and 0 keeps the
        // default.
        for (int i = 0; i < 10 && !game.messages.isFinished(); i++) {
            GameHarness.frames(30);
            if (side != 0) {
                GameHarness.press(side);
            }
            GameHarness.press(GameHarness.FIRE);
        }
        GameHarness.frames(3);
    }

    @Test
    public void newGameRunsEventZero() throws Exception {
        newGame();
        assertEquals(4, game.activeStateIndex);
        assertEquals(0, game.stage.sceneId);
        assertEquals(1, game.players.size());
        Fighter hero = (Fighter) game.players.elementAt(0);
        assertEquals("勇者", hero.fighterName);
        assertEquals("magic puts the spell in the first free slot", 8, hero.skills[0]);
        assertEquals("equip wears the sword", 3, hero.equipped[0]);
        assertEquals(6, hero().mapX);
        assertEquals(6, hero().mapY);
        assertEquals("sprite_0", hero().label);
    }

    @Test
    public void arrowsWalkTileByTileWallsBlockAndTheViewClamps() throws Exception {
        newGame();
        step(GameHarness.RIGHT);
        assertEquals(7, hero().mapX);
        assertEquals(7 * 16, hero().pixelX);
        // Five more steps would reach column 12 if nothing blocked, but the border wall stops the
        // hero at 10.
        for (int i = 0; i < 5; i++) {
            step(GameHarness.RIGHT);
        }
        assertEquals("the border wall stops the hero", 10, hero().mapX);
        // 132 - 12 * 16 works out to -60, the leftmost offset the view may reach.
        assertEquals("the view stops at the map's right edge", 132 - 12 * 16, game.stage.offsetX);
        step(GameHarness.LEFT);
        step(GameHarness.UP);
        for (int i = 0; i < 3; i++) {
            step(GameHarness.LEFT);
        }
        // The hero has gone left, up and three left from (10, 6) to (6, 5), and this step up must
        // fail.
        step(GameHarness.UP);
        assertEquals("the wall under the houses blocks", 5, hero().mapY);
        step(GameHarness.DOWN);
        // From (6, 6), four steps left would reach column 2, but the guard there keeps the hero at
        // 3.
        for (int i = 0; i < 4; i++) {
            step(GameHarness.LEFT);
        }
        assertEquals("the guard blocks", 3, hero().mapX);
    }

    @Test
    public void walkingIntoAnNpcRunsItsScriptOnce() throws Exception {
        newGame();
        // Places the hero at (3, 6), right beside the guard, so the next step left walks into it.
        run(new String[] {"msprite", "0", "3", "6", "3"});
        step(GameHarness.LEFT);
        assertFalse("the guard speaks", game.messages.isFinished());
        assertEquals("the guard turns to face the hero", 1, game.stage.findSprite(1).getState());
        answer(0);
        // The hero stays against the guard for 20 more frames without a new box opening.
        GameHarness.frames(20);
        assertTrue("the script does not start again", game.messages.isFinished());
    }

    @Test
    public void setSpriteHidesThenShowsAnNpc() throws Exception {
        newGame();
        run(new String[] {"setSprite", "1", "1"});
        assertFalse(game.stage.findSprite(1).enabled);
        run(new String[] {"setSprite", "1", "0"});
        assertTrue(game.stage.findSprite(1).enabled);
    }

    @Test
    public void aChoiceLeadsToTheBranchItNames() throws Exception {
        newGame();
        run(new String[] {"msprite", "0", "5", "10", "3"});
        step(GameHarness.LEFT);
        answer(0);
        assertEquals("好: the grandson joins", 2, game.players.size());
        step(GameHarness.LEFT);
        // Walking into the grandson again and answering RIGHT records choice 1 and takes him back
        // out of the party.
        answer(GameHarness.RIGHT);
        assertEquals(1, game.choice);
        assertEquals("不用: he leaves", 1, game.players.size());
    }

    @Test
    public void theChestGivesItsItemsAndMoneyOnce() throws Exception {
        newGame();
        run(new String[] {"msprite", "0", "9", "11", "1"});
        step(GameHarness.RIGHT);
        answer(0);
        assertEquals(100, game.money);
        // The item command's arguments are an item id and a count, as the save test shows, so this
        // checks the chest gave at least two of item 1.
        assertTrue(ResourceRegistry.isAtLeast(1, 2));
        step(GameHarness.RIGHT);
        // A second visit still opens a box, but money staying at 100 shows the gift is given only
        // once.
        assertFalse("the second visit says it is empty", game.messages.isFinished());
        answer(0);
        assertEquals(100, game.money);
    }

    @Test
    public void theInnTileHealsAfterTheNight() throws Exception {
        newGame();
        Fighter hero = (Fighter) game.players.elementAt(0);
        // Changes stat (3, 0) so that the heal is visible; the final assertion expects it back
        // equal to getStat(2, 3).
        hero.addStat(3, 0, 1, true);
        run(new String[] {"msprite", "0", "3", "10", "3"});
        step(GameHarness.LEFT);
        // Column 2 is the inn tile, and the hero stands on it rather than being blocked.
        assertEquals(2, hero().mapX);
        GameHarness.frames(30);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.frames(2);
        assertTrue("the night text runs", game.effects.active);
        GameHarness.frames(40);
        answer(0);
        assertEquals(hero.getStat(2, 3), hero.getStat(3, 0));
    }

    @Test
    public void theDoorLeadsToTheField() throws Exception {
        newGame();
        // From (6, 12) facing down, the next step crosses the door into scene 1 at tile (6, 1).
        run(new String[] {"msprite", "0", "6", "12", "2"});
        step(GameHarness.DOWN);
        GameHarness.frames(20);
        assertEquals(1, game.stage.sceneId);
        assertEquals(6, hero().mapX);
        assertEquals(1, hero().mapY);
    }

    @Test
    public void aSaveRestoresPartyItemsMoneyFlagsAndPlaceAfterARestart() throws Exception {
        newGame();
        run(new String[] {"aplayer", "2"}, new String[] {"item", "1", "3"}, new String[] {"money", "250"},
                new String[] {"trigger", "10"}, new String[] {"msprite", "0", "8", "5", "1"});
        ((Fighter) game.players.elementAt(0)).addStat(3, 0, 17, true);
        run(new String[] {"save"});
        game = TitleMenuTest.title();
        // An empty party after the restart shows nothing carried over in memory, so everything
        // asserted below must come from the save.
        assertEquals(0, game.players.size());
        // Row 1 is Continue, which now finds the save and loads it into state 4.
        TitleMenuTest.choose(1);
        GameHarness.frames(20);
        assertEquals(4, game.activeStateIndex);
        assertEquals(2, game.players.size());
        assertEquals(17, ((Fighter) game.players.elementAt(0)).getStat(3, 0));
        assertEquals(250, game.money);
        assertTrue(ResourceRegistry.isAtLeast(1, 3));
        assertTrue(ResourceRegistry.isFlagSet(10));
        assertEquals(8, hero().mapX);
        assertEquals(5, hero().mapY);
        assertEquals(1, hero().direction);
    }
}
