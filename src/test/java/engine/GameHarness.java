package engine;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet once per JVM in MicroEmulator's headless host, stops the canvas timer and
 * drives frames by calling the loop's own steps.
 */
class GameHarness {
    static GameMIDlet midlet;
    static GameCanvas canvas;
    static Image screen;
    static Graphics g;

    static synchronized void start() throws Exception {
        if (canvas != null) {
            return;
        }
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "engine.GameMIDlet"});
        for (int i = 0; i < 200 && canvas == null; i++) {
            midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
            if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof GameCanvas) {
                canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
            } else {
                Thread.sleep(50);
            }
        }
        canvas.renderTask.cancel();
        while (canvas.tick) {
            Thread.sleep(10);
        }
        screen = Image.createImage(132, 176);
        g = screen.getGraphics();
        // runs the first start through the logos, so later engines go straight to the title
        frames(40);
    }

    /** A fresh engine, as the "reset" command builds it: straight to the title. */
    static GameEngine restart() throws Exception {
        start();
        canvas.reload = true;
        frames(1);
        return canvas.game;
    }

    /** One run of the canvas loop: build the engine if asked, else update and paint. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            if (canvas.game == null || canvas.reload) {
                new RenderTask(canvas).run();
            } else {
                if (!canvas.suspended) {
                    canvas.game.update();
                }
                canvas.paint(g);
            }
        }
    }

    /** Holds a key for two frames, as a player's press lasts. */
    static void press(int gameAction) {
        int code = gameAction < 0 ? gameAction : canvas.getKeyCode(gameAction);
        canvas.keyPressed(code);
        frames(2);
        canvas.keyReleased(code);
        frames(1);
    }

    /** The colour shown at (x, y) after the last frame, as 0xRRGGBB. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT,
            FIRE = Canvas.FIRE, SOFT_LEFT = -6, SOFT_RIGHT = -7;
}
