/*
 * Shows a sequence of logo images, each centred on a white screen. It advances to the next every
 * 16 updates and, after the last, queues the stage command with arguments 0 and 1. onEnable(true)
 * loads every logo and rewinds logoIndex and frameTicks, which update advances and paint reads.
 */
package engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends Widget {
    public SplashScreen(GameEngine gameContext) {
        super(gameContext);
        this.logoPaths = new String[]{"/logo1.png", "/logo3.png"};
        this.images = new Image[this.logoPaths.length];
    }

    public void paint(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 132, 176);
        // A logo that failed to load stays null and is skipped, leaving a plain white screen.
        if (this.images[this.logoIndex] != null) {
            int width = (132 - this.images[this.logoIndex].getWidth()) / 2;
            int height = (176 - this.images[this.logoIndex].getHeight()) / 2;
            // Anchor 20 is Graphics TOP|LEFT, so the halved leftover width and height centre the
            // image.
            graphics.drawImage(this.images[this.logoIndex], width, height, 20);
        }
    }

    public void onEnable(boolean enable) {
        int i = 0;
        try {
            if (enable) {
                // Loading stops at the first image that throws. The empty catch swallows that
                // error, so in that case logoIndex and frameTicks are not reset.
                while (true) {
                    if (i < this.logoPaths.length) {
                        this.images[i] = Image.createImage(this.logoPaths[i]);
                        i++;
                    } else {
                        this.logoIndex = 0;
                        this.frameTicks = 0;
                        return;
                    }
                }
            } else {
                this.images = null;
            }
        } catch (Exception e) {
        }
    }

    public void update() {
        this.frameTicks++;
        // With the check at more than 15, each logo stays for 16 updates: ticks 1 to 15 wait and
        // tick 16 advances.
        if (this.frameTicks > 15) {
            if (this.logoIndex < this.logoPaths.length - 1) {
                this.logoIndex++;
                this.frameTicks = 0;
                return;
            }
            this.parent.queueCommands(new String[]{"stage", String.valueOf(0), String.valueOf(1)}, false);
        }
    }

    private String[] logoPaths;
    private Image[] images;
    private int logoIndex;
    private int frameTicks;
}
