/*
 * Builds per-layout animation tables and uses them to draw and step a Sprite's tiles. Each frame
 * is a short array keyed by IntKey(entry0*100 + entry1). drawFrame and advanceFrame read entry 2
 * as the frame count, 3 as the first tile, 4 as the ping-pong flag, and 5 and 6 as x and y
 * offsets. A table is built once from a layout string and looked up by sprite.animator.
 * advanceFrame moves sprite.frameIndex, and drawFrame turns it into a tile of the sheet named by
 * sprite.label.
 */
package engine;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class FrameTable
{

   public static final int FRAME_STILL= 0;
   public static final int FRAME_PINGPONG = 1;
   public static final int DIR_DOWN = 2;
   public static final int DIR_LEFT = 3;
   public static final int DIR_RIGHT = 4;
   public static final int DIR_UP = 5;
   public static final int FRAME_LOOP = 6;
    /**
     * Kept so drawFrame can choose its tile formula, again compared by reference.
     */
    public String layout;
    private Hashtable frames;

    public FrameTable(String s)
    {
        frames = new Hashtable();
        layout = s;
        // 65528 cast to short is -8, so every frame built here is drawn 8 pixels above the given
        // y.
        int i = 65528;
        // Branches compare by reference (==), so s must be the same interned string as the
        // literal, such as ResourceUtil.layoutKey; any other string leaves the table empty.
        if(s == "1*1*1")
        {
            addFrame(new short[] {
                0, 0, 1, 0, 0, 0, (short)i
            });
            addFrame(new short[] {
                1, 0, 1, 0, 0, 0, (short)i
            });
            addFrame(new short[] {
                2, 0, 1, 0, 0, 0, (short)i
            });
            addFrame(new short[] {
                3, 0, 1, 0, 0, 0, (short)i
            });
        } else
        if(s == "4*1*1")
        {
            addFrame(new short[] {
                0, 0, 1, 0, 0, 0, (short)i
            });
            addFrame(new short[] {
                1, 0, 1, 1, 0, 0, (short)i
            });
            addFrame(new short[] {
                2, 0, 1, 2, 0, 0, (short)i
            });
            addFrame(new short[] {
                3, 0, 1, 3, 0, 0, (short)i
            });
        } else
        if(s == "4*2*2")
        {
            addFrame(new short[] {
                0, 0, 2, 0, 0, 0, (short)i
            });
            addFrame(new short[] {
                1, 0, 2, 2, 0, 0, (short)i
            });
            addFrame(new short[] {
                2, 0, 2, 4, 0, 0, (short)i
            });
            addFrame(new short[] {
                3, 0, 2, 6, 0, 0, (short)i
            });
            addFrame(new short[] {
                0, 1, 2, 0, 0, 0, (short)i
            });
            addFrame(new short[] {
                1, 1, 2, 2, 0, 0, (short)i
            });
            addFrame(new short[] {
                2, 1, 2, 4, 0, 0, (short)i
            });
            addFrame(new short[] {
                3, 1, 2, 6, 0, 0, (short)i
            });
        } else
        if(s == "4*2*3")
        {
            // With 4*2*3, row 0 shows the single tile group*3+1 and row 1 ping-pongs over 3 tiles
            // starting at group*3.
            addFrame(new short[] {
                0, 0, 1, 1, 0, 0, (short)i
            });
            addFrame(new short[] {
                1, 0, 1, 4, 0, 0, (short)i
            });
            addFrame(new short[] {
                2, 0, 1, 7, 0, 0, (short)i
            });
            addFrame(new short[] {
                3, 0, 1, 10, 0, 0, (short)i
            });
            addFrame(new short[] {
                0, 1, 3, 0, 1, 0, (short)i
            });
            addFrame(new short[] {
                1, 1, 3, 3, 1, 0, (short)i
            });
            addFrame(new short[] {
                2, 1, 3, 6, 1, 0, (short)i
            });
            addFrame(new short[] {
                3, 1, 3, 9, 1, 0, (short)i
            });
        } else
        if(s == "4*2*4")
        {
            // With 4*2*4, row 0 of each group is one still tile at group*4 and row 1 cycles 4
            // tiles from the same start, e.g. key 201 shows tiles 8 to 11.
            addFrame(new short[] {
                0, 0, 1, 0, 0, 0, (short)i
            });
            addFrame(new short[] {
                1, 0, 1, 4, 0, 0, (short)i
            });
            addFrame(new short[] {
                2, 0, 1, 8, 0, 0, (short)i
            });
            addFrame(new short[] {
                3, 0, 1, 12, 0, 0, (short)i
            });
            addFrame(new short[] {
                0, 1, 4, 0, 0, 0, (short)i
            });
            addFrame(new short[] {
                1, 1, 4, 4, 0, 0, (short)i
            });
            addFrame(new short[] {
                2, 1, 4, 8, 0, 0, (short)i
            });
            addFrame(new short[] {
                3, 1, 4, 12, 0, 0, (short)i
            });
        }
    }

    public void addFrame(short[] frame)
    {
        // A frame whose first two entries match an earlier one replaces it.
        Object obj = new IntKey(frame[0] * 100 + frame[1]);
        frames.put(obj, frame);
    }

    public void drawFrame(Graphics g, int i, int tilesIndex, Sprite sprite)
    {
        short[] frame = (short[])frames.get(sprite.animator);
        TileSheet sheet = ResourceRegistry.getSprite(sprite.label);
        // The tile is sprite.phase-1 for 1*1*1, else first tile plus frameIndex; e.g.
        // {2,1,4,8,0,0,-8} with frameIndex 3 draws tile 11 at (i, tilesIndex-8). A missing frame
        // or sheet draws nothing.
        if(frame != null && sheet != null)
            sheet.drawTile(g, layout == "1*1*1" ? sprite.phase - 1 : frame[3] + sprite.frameIndex, i + frame[5], tilesIndex + frame[6]);
    }

    public void advanceFrame(Sprite sprite)
    {
        short[] frame = (short[])frames.get(sprite.animator);
        // Single-frame or unknown animations never advance, and frameTicks is left untouched.
        if(frame == null || frame[2] <= 1)
            return;
        sprite.frameTicks++;
        // frameTicks counts ticks and the tile changes only every phase ticks.
        if(sprite.frameTicks < sprite.phase)
            return;
        sprite.frameTicks = 0;
        sprite.frameIndex += sprite.frameStep;
        // Ping-pong bounces frameIndex between 0 and count-1 by flipping frameStep; otherwise frameIndex wraps
        // to 0 and frameStep is forced to +1.
        if(frame[4] != 0)
        {
            // With 3 frames in ping-pong, frameIndex runs 0,1,2 (step turns -1),1,0 (step turns
            // 1); looping with 4 frames runs 0,1,2,3,0.
            if(sprite.frameIndex >= frame[2] - 1)
            {
                sprite.frameIndex = (byte)(frame[2] - 1);
                sprite.frameStep = -1;
            }
            if(sprite.frameIndex <= 0)
            {
                sprite.frameIndex = 0;
                sprite.frameStep = 1;
            }
        } else
        {
            if(sprite.frameIndex >= frame[2])
                sprite.frameIndex = 0;
            sprite.frameStep = 1;
        }
    }
}
