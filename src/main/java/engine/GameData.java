package engine;

import javax.microedition.lcdui.Font;

/**
 * Shared drawing font and the speed tables that sprites index.
 */
public class GameData {
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** Pixels moved per update; each divides the 16-pixel tile. */
    public static final byte[] scaleTable = {1, 2, 4, 8, 16};

    /** Updates per animation frame. */
    public static final byte[] phaseTable = {1, 2, 3, 4, 6};
}
