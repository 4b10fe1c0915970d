/*
 * Holds a sprite name with four short arrays, keeping the constructor's array references rather
 * than copies.
 */
package engine;

public class SpriteFrameData
{

    public short[] ids;
    public short[] extras;
    public String name;
    public short[] rows;
    public short[] frames;

    public SpriteFrameData(String name, short[] rows, short[] ids, short[] frames, short[] extras)
    {
        this.name = name;
        this.rows = rows;
        this.ids = ids;
        this.frames = frames;
        this.extras = extras;
    }
}
