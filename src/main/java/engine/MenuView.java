package engine;

import javax.microedition.lcdui.Graphics;

public class MenuView extends Widget {
    public static final int VIEW_ENDING = 2;
    public static final int VIEW_SPLASH = 0;
    public static final int VIEW_TITLE = 1;
    private Widget current;

    public MenuView(GameEngine engine) {
        super(engine);
    }

    @Override // engine.Widget
    public void keyPressed(int gameAction, int keyCode) {
        if (this.current != null) {
            this.current.keyPressed(gameAction, keyCode);
        }
    }

    @Override // engine.Widget
    public void paint(Graphics g) {
        if (this.current != null) {
            this.current.paint(g);
        }
    }

    @Override // engine.Widget
    public void onEnable(boolean enable) {
        if (enable) {
            this.current = null;
            // flags picks the sub-view, one of VIEW_SPLASH, VIEW_TITLE or VIEW_ENDING, and a fresh
            // instance is built on every enable.
            switch (this.flags) {
                case VIEW_SPLASH:
                    this.current = new SplashScreen(this.parent);
                    break;
                case VIEW_TITLE:
                    this.current = new MainMenuScreen(this.parent);
                    break;
                case VIEW_ENDING:
                    this.current = new EndingScreen(this.parent);
                    break;
                default:
                    break;
            }
            this.current.onEnable(enable);
            return;
        }
        // Disabling forwards to the active sub-view and then drops it, so the next enable starts
        // from a new one.
        this.current.onEnable(enable);
        this.current = null;
    }

    @Override // engine.Widget
    public void update() {
        if (this.current != null) {
            this.current.update();
        }
    }
}
