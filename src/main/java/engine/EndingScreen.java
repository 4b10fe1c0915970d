/*
 * Shows a black 132 by 176 ending screen. When enabled, it reads the first player's depleted flag,
 * then draws a centered white game-over or cleared title. On the update where its counter reaches
 * 30 it queues a reset command with the engine.
 */
package engine;

import javax.microedition.lcdui.Graphics;

public class EndingScreen extends Widget {

    private int timer;
    public static final int RESULT_OVER = 0;
    public static final int RESULT_CLEARED = 1;
    private int result;
    
    public EndingScreen(GameEngine context) {
        super(context);

    }

    public void paint(Graphics g) {

        g.setClip(0, 0, 132, 176);
        g.setColor(0);
        g.fillRect(0, 0, 132, 176);

        // With mapVariant 0 the screen stays plain black and no title is drawn.
        if (parent.mapVariant == 0) {
            return;
        }
        String title;
        if (result == RESULT_OVER) {
            g.setColor(0x00ffffff);
            title = "游戏结束";
            // The title is centered across the 132-pixel width: a 48-pixel-wide string starts at x
            // = (132 - 48) / 2 = 42.
            g.drawString(title, (132 - ResourceUtil.textWidth(title)) / 2, 82, 0);
        }
        if (result == RESULT_CLEARED) {
            g.setColor(0x00ffffff);
            title = "游戏通关";
            g.drawString(title, (132 - ResourceUtil.textWidth(title)) / 2, 82, 0);
        }

    }

    public void onEnable(boolean show) {

        if (show) {
            // The result is fixed at the moment the screen is shown: a depleted first player means
            // game over, and a non-depleted one means cleared.
            Fighter player = (Fighter) parent.players.elementAt(0);

            if (player.depleted) {
                result = RESULT_OVER;
            }

            if (!player.depleted) {
                result = RESULT_CLEARED;
            }

        } else {
            System.gc();
            Thread.yield();
        }
    }

    public void update() {

        // Both results queue the same reset, and the test needs timer to equal 30 exactly, so the
        // command is queued on one update only while timer keeps counting up.
        if (result == RESULT_OVER && timer == 30) {
            parent.queueCommands(new String[]{"reset"}, true);
        }

        if (result == RESULT_CLEARED && timer == 30) {
            parent.queueCommands(new String[]{"reset"}, true);
        }

        timer++;

    }
}
