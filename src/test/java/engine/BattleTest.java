/*
 * Plays battles end to end through the headless engine, where state 3 is the battle. field builds
 * a fresh game, runs an msprite command, steps the hero down and sets the static game that
 * heroTurn, playTurns and fight read, so field or another assignment of game has to come first.
 * The helpers press keys on each hero turn until the battle state is left. enemy reaches the
 * battle's private fighter queue by reflection.
 */
package engine;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/** Encounters, a won fight, a lost fight and an escape, through the battle menu. */
public class BattleTest {
    static GameEngine game;

    static GameEngine field() throws Exception {
        game = TownTest.newGame();
        TownTest.run(new String[] {"msprite", "0", "6", "12", "2"});
        TownTest.step(GameHarness.DOWN);
        GameHarness.frames(20);
        return game;
    }

    /** Frames until it is the hero's turn in the command column, or the battle is over. */
    static boolean heroTurn() {
        // Stops after 300 frames or as soon as the engine leaves state 3, so a finished battle
        // returns false and ends the loop in playTurns.
        for (int i = 0; i < 300 && game.activeStateIndex == 3; i++) {
            GameHarness.frames(1);
            // A turn is ready only once every message has finished, the battle state is enabled
            // and the first player shows its cursor.
            if (game.messages.isFinished() && game.states[3].isEnabled()
                    && ((Fighter) game.players.elementAt(0)).showCursor) {
                return true;
            }
        }
        return false;
    }

    /** Plays the hero's turns with one command row until the battle ends, then its boxes. */
    static void fight(int commandRow) {
        playTurns(commandRow);
        TownTest.answer(0);
        GameHarness.frames(60);
        TownTest.answer(0);
    }

    /** Picks the same command row, then the first target, on each of the hero's turns. */
    static void playTurns(int commandRow) {
        while (heroTurn()) {
            // commandRow presses of DOWN pick the row counted from the top; the escape test uses
            // row 3.
            for (int i = 0; i < commandRow; i++) {
                GameHarness.press(GameHarness.DOWN);
            }
            // The first FIRE confirms the command and the second the first target, two frames
            // apart.
            GameHarness.press(GameHarness.FIRE);
            GameHarness.frames(2);
            GameHarness.press(GameHarness.FIRE);
            GameHarness.frames(2);
        }
    }

    /** The first fighter of the enemy side, as the battle screen holds it. */
    static Fighter enemy() throws Exception {
        Field f = BattleScene.class.getDeclaredField("fighters");
        f.setAccessible(true);
        ObjectQueue fighters = (ObjectQueue) f.get(game.states[3]);
        // There is no upper bound: the walk relies on the queue holding a fighter that faces left,
        // which marks the enemy side.
        for (int i = 0; ; i++) {
            if (((Fighter) fighters.peekAt(i)).facingLeft) {
                return (Fighter) fighters.peekAt(i);
            }
        }
    }

    @Test
    public void aSpellHitsByTheCastersLevel() throws Exception {
        GameHarness.start();
        Fighter hero = new Fighter(1, false);
        Fighter wolf = new Fighter(102, true);
        hero.addStat(0, 0, 40, true);
        hero.addStat(8, 3, 20, true);
        wolf.addStat(9, 3, 9, true);
        wolf.addStat(10, 3, 0, true);
        wolf.addStat(2, 3, 999, true);
        wolf.addStat(3, 0, 999, true);
        assertTrue(wolf.receiveSkill(hero, ResourceRegistry.getItemDef(8)));
        // The expected 831: 20 is the caster's stat 8 and 40 its stat 0 set above, so 20 * -30 =
        // -600, * 28 = -16800, * (60 + 40) = -1680000, / 10000 = -168 off the wolf's 999.
        assertEquals("magic 20 * -30 * 28 * (60 + 40) / 10000", 999 - 168, wolf.getStat(3, 0));
    }

    @Test
    public void anEnemyHealsOneFighterOfItsOwnSideWhateverThePartySize() throws Exception {
        field();
        TownTest.run(new String[] {"aplayer", "2"}, new String[] {"fight", "0", "1", "2", "1", "102"});
        GameHarness.frames(20);
        Fighter wolf = enemy();
        wolf.skills = new short[] {10};
        wolf.addStat(5, 0, 99, true);
        wolf.addStat(2, 3, 999, true);
        wolf.addStat(3, 0, 999, true);
        int casts = 0;
        boolean casting = false;
        for (int i = 0; i < 3000 && casts < 8; i++) {
            GameHarness.frames(1);
            // A cast is counted once, on the first frame where the wolf is active with actionCode
            // 2; casting keeps the previous frame's state, so a cast lasting several frames is not
            // counted twice.
            if (wolf.active && wolf.actionCode == 2 && !casting) {
                casts++;
                // With two players in the party, the heal still has one target, the wolf itself.
                assertEquals(1, wolf.targets.size());
                assertSame(wolf, wolf.targets.elementAt(0));
            }
            casting = wolf.active && wolf.actionCode == 2;
            // Any player showing its cursor takes the first command and target, so the battle
            // keeps moving between the wolf's turns.
            for (int k = 0; k < game.players.size(); k++) {
                if (game.messages.isFinished() && ((Fighter) game.players.elementAt(k)).showCursor) {
                    GameHarness.press(GameHarness.FIRE);
                    GameHarness.frames(2);
                    GameHarness.press(GameHarness.FIRE);
                }
            }
        }
        assertEquals(8, casts);
    }

    @Test
    public void walkingOnTheFieldStartsAFight() throws Exception {
        field();
        for (int i = 0; i < 40 && game.activeStateIndex != 3; i++) {
            // Alternates DOWN and UP so the hero walks back and forth, for at most 40 steps, until
            // state 3 is entered.
            TownTest.step(i % 2 == 0 ? GameHarness.DOWN : GameHarness.UP);
            GameHarness.frames(20);
        }
        assertEquals(3, game.activeStateIndex);
    }

    @Test
    public void aWonFightPaysMoneyAndExperience() throws Exception {
        field();
        Fighter hero = (Fighter) game.players.elementAt(0);
        int exp = hero.getStat(1, 0);
        TownTest.run(new String[] {"fight", "1", "1", "2", "1", "101"});
        GameHarness.frames(20);
        fight(0);
        assertEquals(4, game.activeStateIndex);
        assertEquals(15, game.money);
        assertEquals(exp + 6, hero.getStat(1, 0));
        assertEquals(1, game.battleResult);
    }

    @Test
    public void anEscapeReturnsToTheMap() throws Exception {
        field();
        TownTest.run(new String[] {"fight", "1", "1", "2", "1", "101"});
        GameHarness.frames(20);
        fight(3);
        assertEquals(4, game.activeStateIndex);
        assertEquals(0, game.battleResult);
        assertEquals(0, game.money);
    }

    @Test
    public void aLostFightEndsTheGameAndReturnsToTheTitle() throws Exception {
        field();
        ((Fighter) game.players.elementAt(0)).addStat(3, 0, 1, true);
        TownTest.run(new String[] {"fight", "0", "1", "2", "1", "103"});
        GameHarness.frames(20);
        fight(3);
        // 40 frames are more than the 30 updates EndingScreen counts before it queues reset, which
        // frames then turns into a new engine through RenderTask, as restart does.
        GameHarness.frames(40);
        assertNotSame("the engine was rebuilt by reset", game, GameHarness.canvas.game);
        assertEquals(0, GameHarness.canvas.game.activeStateIndex);
    }

    @Test
    public void beatingTheBossClearsTheGameThenReturnsToTheTitle() throws Exception {
        field();
        Fighter hero = (Fighter) game.players.elementAt(0);
        hero.addStat(2, 3, 999, true);
        hero.addStat(3, 0, 999, true);
        TownTest.run(new String[] {"msprite", "0", "9", "4", "0"});
        TownTest.step(GameHarness.UP);
        TownTest.answer(0);
        GameHarness.frames(20);
        playTurns(0);
        // FIRE is pressed only while a message is showing, paging through text until the engine
        // reaches state 0.
        for (int i = 0; i < 200 && game.activeStateIndex != 0; i++) {
            GameHarness.frames(1);
            if (!game.messages.isFinished()) {
                GameHarness.press(GameHarness.FIRE);
            }
        }
        assertEquals("the cleared screen", 2, game.states[0].flags);
        // EndingScreen chooses the cleared result from the first player's depleted field alone,
        // and that player is this hero.
        assertFalse(hero.depleted);
        GameHarness.frames(40);
        assertNotSame(game, GameHarness.canvas.game);
    }
}
