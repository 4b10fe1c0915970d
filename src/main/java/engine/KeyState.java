/*
 * Tracks seven logical keys in static arrays shared by every caller. setKey records presses and
 * releases, wasPressed polls a key and consumes its press edge, and clearKeys resets everything.
 */
package engine;

import javax.microedition.lcdui.Canvas;

public class KeyState {

    public static final int KEY_UP = 0;
    public static final int KEY_RIGHT = 1;
    public static final int KEY_DOWN = 2;
    public static final int KEY_LEFT = 3;
    public static final int KEY_FIRE = 4;
    public static final int KEY_SOFT_LEFT = 5;
    public static final int KEY_SOFT_RIGHT = 6;

    private static boolean[] pressed = new boolean[7];
    private static boolean[] justPressed = new boolean[7];

    public static void clearKeys() {
        int i = 0;
        while (i < 7) {
            justPressed[i] = pressed[i] = false;
            i++;
        }
    }

    public static boolean wasPressed(int key, boolean just) {
        if (key <= -1) {
            return false;
        }
        // A held key always reports true. With just set, a press since the last poll also counts
        // after the key is released. The edge flag is cleared in every branch, so a tap is
        // reported once.
        if (pressed[key] || justPressed[key] && just) {
            justPressed[key] = false;
            return true;
        } else {
            justPressed[key] = false;
        }
        return false;
    }

    public static void setKey(boolean down, int code) {
        int idx = -1;
        switch (code) {
            case -6:
                idx = KEY_SOFT_LEFT;
                break;
            case -7:
                idx = KEY_SOFT_RIGHT;
                break;
            case Canvas.UP:
                idx = KEY_UP;
                break;
            case Canvas.LEFT:
                idx = KEY_LEFT;
                break;
            case Canvas.RIGHT:
                idx = KEY_RIGHT;
                break;
            case Canvas.DOWN:
                idx = KEY_DOWN;
                break;
            case Canvas.FIRE:
                idx = KEY_FIRE;
                break;
        }
        // Codes other than the two soft keys and the five game actions are ignored. A release
        // leaves justPressed set until it is polled.
        if (idx >= 0) {
            pressed[idx] = down;
            if (down) {
                justPressed[idx] = true;
            }
        }
    }

}
