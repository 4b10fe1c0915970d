/*
 * Runs the title screen in two stages. Stage 0 shows a blinking wait image until a key is pressed
 * after loading finishes; stage 1 shows the main menu. A menu confirm queues the trigger command,
 * loads a save, opens one of two screens through showScreen, or stops the stage. onEnable(true)
 * loads the images, starts the music and then clears ready, which keyPressed needs before it moves
 * to stage 1; onEnable(false) drops the images and stops the sound. paint counts ticks that
 * handleList uses to sway the cursor sprite.
 */
package engine;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainMenuScreen extends Widget {
    private static final int EXTRA_ONE = 1;
    private static final int EXTRA_ZERO = 0;
    private static final int FLAG_ONE = 1;
    private static final int FLAG_ZERO = 0;

    public MainMenuScreen(GameEngine gameContext) {
        super(gameContext);
        this.ready = true;
        this.stage = 0;
        this.tick = 0;
        this.waitTimer = 0;
        // Only slots 1 (mainItems) and 3 (optionItems) hold lists, and handleSelection acts on
        // list 1 alone.
        this.navigator = new ListNavigator(new Vector[]{null, this.mainItems, null, this.optionItems, null});
        // Entry order fixes the cursor numbers 0 to 4 that handleSelection switches on.
        ResourceUtil.fillItems(this.mainItems, new String[]{"新的故事", "继续游戏", "帮助", "关于", "退出游戏"}, null, new int[]{0, 0, 0, 0, 0});
        ResourceUtil.fillItems(this.optionItems, new String[]{"打开", "关闭", "取消"}, null, null);
    }

    // Leaves the wait screen (stage 0) for the menu (stage 1) once loading is done.
    public void keyPressed(int gameAction, int keyCode) {
        if (!this.ready && this.stage == 0) {
            KeyState.clearKeys();
            this.stage = 1;
        }
    }

    public void onEnable(boolean enable) {
        try {
            if (enable) {
                // ready stays true while loading. It drops to false only after every image loads,
                // so if loading throws, keyPressed never leaves stage 0.
                this.ready = true;
                // The wait images are needed only while still on stage 0, so re-enabling after the
                // menu is reached skips them.
                if (this.stage == 0) {
                    this.waitImage = ResourceUtil.loadImage("/wait.png");
                    this.waitSmallImage = ResourceUtil.loadImage("/wait_s.png");
                }
                this.sprite = ResourceRegistry.getSprite("system_9").getImage();
                this.background = ResourceUtil.loadImage("/logoback.png");
                this.menuImage = ResourceUtil.loadImage("/menu.png");
                this.parent.setProgress(true, 80);
                this.parent.host.baseScreen.playSound(0, -1);
                this.ready = false;
                return;
            }
            // Disabling drops every image reference and stops the sound that enabling started.
            this.background = null;
            this.menuImage = null;
            this.waitSmallImage = null;
            this.waitImage = null;
            this.sprite = null;
            this.parent.host.baseScreen.stopSound(true);
        } catch (Exception e) {
            // A failed load is only logged, leaving ready true and any fields loaded so far in
            // place.
            System.out.println(new StringBuffer().append("setEnable:").append(e).toString());
            e.printStackTrace();
        }
    }

    public void update() {
        if (this.stage == 1) {
            handleSelection();
        }
    }

    public void handleSelection() {
        // Input is handled only while no message box is open, and only on a confirm result (2) from
        // the main list (1). Cursor positions follow the order of mainItems.
        if (this.parent.messages.isFinished() && (this.navigator.handleInput() == 2 && this.navigator.currentList == 1)) {
            switch (this.navigator.cursor) {
                case 0:
                    // Cursor 0 queues the trigger command with argument 0 rather than acting
                    // directly.
                    this.parent.queueCommands(new String[]{"trigger", "0"}, false);
                    break;
                case 1:
                    // A failed load of save 1 shows an invalid-save message; nothing else changes.
                    if (!this.parent.loadGame(1)) {
                        this.parent.showMessage(-1, "无效存档", (String) null, true);
                    }
                    break;
                case 2:
                    ResourceUtil.showScreen(this.parent.host, true);
                    break;
                case 3:
                    ResourceUtil.showScreen(this.parent.host, false);
                    break;
                case 4:
                    this.parent.stopStage();
                    break;
                default:
                    break;
            }
        }
    }

    public void paint(Graphics graphics) {
        graphics.setClip(0, 0, 132, 176);
        // tick counts paints, so the cursor sway in handleList follows the frame rate; stage 0
        // adds a second step per paint.
        this.tick++;
        switch (this.stage) {
            case 0:
                this.tick++;
                graphics.drawImage(this.waitImage, 0, 0, 20);
                // waitTimer runs from 0 to 19. Values 0 through 10 draw the small image (11
                // paints) and 11 through 19 hide it (9 paints), giving a 20-paint blink. The image
                // is centred horizontally, 10 px above the bottom edge, with anchor 20 meaning
                // TOP|LEFT.
                if (this.waitTimer <= 10) {
                    graphics.drawImage(this.waitSmallImage, (132 - this.waitSmallImage.getWidth()) / 2, (176 - this.waitSmallImage.getHeight()) - 10, 20);
                    this.waitTimer++;
                    return;
                } else if (this.waitTimer > 10) {
                    this.waitTimer++;
                    if (this.waitTimer >= 20) {
                        this.waitTimer = 0;
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case 1:
                // The background covers the full 132x176 screen, then the clip is reset before the
                // menu image and the list are drawn.
                ResourceUtil.drawImageClippedOffset(graphics, this.background, 0, 0, 0, 0, 132, 176);
                graphics.setClip(0, 0, 132, 176);
                graphics.drawImage(this.menuImage, 30, 81, 20);
                this.navigator.paint(this, graphics, 0, 0);
                return;
            default:
                return;
        }
    }

    public boolean handleList(Graphics graphics, Vector items) {
        graphics.setClip(0, 0, 132, 176);
        int y = this.navigator.cursor;
        switch (this.navigator.currentList) {
            case 1: {
                // nudge the cursor sideways every fourth tick
                int offset = this.tick % 4 == 0 ? 2 : 0;
                // Rows are 17 px apart starting at y 88; for example, cursor 2 draws at y 122.
                graphics.drawImage(this.sprite, 32 + offset, y * 17 + 88, 20);
                break;
            }
            default:
                break;
        }
        // Returns true for every list, including ones it draws nothing for.
        return true;
    }

    private ListNavigator navigator;
    private Vector mainItems = new Vector();
    private Vector optionItems = new Vector();
    Image background;
    boolean ready;
    Image sprite;
    Image waitImage;
    Image waitSmallImage;
    Image menuImage;
    int tick;
    int waitTimer;
    int stage;
}
