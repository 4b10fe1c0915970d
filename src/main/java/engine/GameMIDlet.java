package engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    private GameCanvas canvas;

    public void destroyApp(boolean unconditional) {
    }

    public void pauseApp() {
        if (this.canvas != null) {
            this.canvas.hideNotify();
        }
    }

    public void startApp() {
        // Only the first start builds the canvas and starts its timer; a later startApp, after a
        // pause, just resumes the existing canvas.
        if (Display.getDisplay(this).getCurrent() == null) {
            try {
                this.canvas = new GameCanvas(this);
                Display.getDisplay(this).setCurrent(this.canvas);
                this.canvas.startTimer();
            } catch (Exception e) {
                notifyDestroyed();
            }
        } else if (this.canvas != null) {
            this.canvas.showNotify();
        }
    }
}
