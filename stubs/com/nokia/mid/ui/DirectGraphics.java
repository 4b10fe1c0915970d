/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves: draws an
 * image flipped or rotated through MIDP 2.0 Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;

    /** Clockwise transforms for 0, 90, 180 and 270 degrees, plain and mirrored. */
    private static final int[] PLAIN = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};
    private static final int[] MIRRORED = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180,
            Sprite.TRANS_MIRROR_ROT270};

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * manipulation is FLIP_HORIZONTAL and FLIP_VERTICAL or'ed with a counter-clockwise rotation of
     * 0, 90, 180 or 270 degrees.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int quarters = (4 - (manipulation & 0x1FFF) / 90 % 4) % 4;
        boolean mirror = (manipulation & FLIP_HORIZONTAL) != 0;
        if ((manipulation & FLIP_VERTICAL) != 0) {
            // A vertical flip is a horizontal one turned half way round.
            mirror = !mirror;
            quarters = (quarters + 2) % 4;
        }
        int transform = mirror ? MIRRORED[quarters] : PLAIN[quarters];
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
