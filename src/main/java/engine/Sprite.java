package engine;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite represents a movable object in the game with animation and state management.
 * <p>
 * A Sprite combines multiple concerns:
 * <ul>
 *   <li><b>Rendering</b> - Drawing and frame advancing (via {@link FrameTable})</li>
 *   <li><b>Behavior</b> - Placement and per-frame updates (via {@link ActorBehavior})</li>
 *   <li><b>State</b> - Tracks state and mode, combined into the animation key</li>
 * </ul>
 * </p>
 *
 * @see ActorBehavior
 * @see FrameTable
 */
public class Sprite {

    // ============================================================
    // INSTANCE FIELDS - Sprite State and Properties
    // ============================================================

    /** Identifier for this sprite instance */
    public int id;

    /** Current animation key combining state/mode (state*100 + mode) */
    public IntKey animator;

    /** Label for the sprite */
    public String label;

    /** Reference to the behavior strategy that controls this sprite */
    private ActorBehavior behavior;

    /** Controls whether this sprite is drawn */
    public boolean enabled = true;

    /** Whether script moves and waits change the animation; set by the "auto" command */
    public boolean animated;

    /** Controls whether the behavior strategy is updated */
    public boolean canUpdate;

    /** Reset to 1 whenever the animation is refreshed */
    public byte frameStep;

    /** Direction: 0 up, 1 right, 2 down, 3 left, 4 none; also used as the initial state */
    public byte direction;

    public boolean flipped;

    /** Frame table used for drawing and frame advancing */
    private FrameTable renderer;

    /** Queue attached to this sprite */
    public ObjectQueue queue;

    /** State (0-3) */
    private byte state;

    /** Mode (0-1) */
    private byte mode;

    /** How many tiles a wandering sprite may stray from its home tile */
    public byte range;

    public boolean ready;

    /** Facing taken while the triggered event starts */
    public byte triggerFacing;

    /** Optional text */
    public String text;

    /** Custom user data array for sprite-specific properties */
    public Object[] userData;

    /** Animation phase */
    public byte phase;

    /** State given back on the next update; -1 when there is nothing to restore */
    public byte savedFacing;

    /**
     * Creates a new Sprite with full initialization.
     *
     * @param id Sprite identifier
     * @param text Optional text
     * @param mapX Horizontal position in tile coordinates (×16 for pixels)
     * @param mapY Vertical position in tile coordinates (×16 for pixels)
     * @param direction Direction, also used as the initial state
     * @param mode Initial mode
     * @param scaleIndex Raw scale for "1*1*1" layouts, otherwise an index into the scale table
     * @param phase Raw phase for "1*1*1" layouts, otherwise an index into the phase table
     * @param renderer Frame table for rendering
     * @param label Label
     * @param behavior Behavior strategy for this sprite
     * @param queue Attached queue
     * @param range Tiles a wandering sprite may stray from home
     * @param userData Custom user data
     */
    public Sprite (
        int id,
        String text,
        int mapX,
        int mapY,
        byte direction,
        byte mode,
        byte scaleIndex,
        byte phase,
        FrameTable renderer,
        String label,
        ActorBehavior behavior,
        ObjectQueue queue,
        byte range,
        Object[] userData) {

        this.animated = true;
        this.canUpdate = true;
        // animator must exist before setState, setMode and setRenderer below, since each can call
        // refreshAnim, which writes animator.value.
        this.animator = new IntKey();

        // Initialize core sprite properties
        this.id = id;
        this.text = text;

        // Convert tile coordinates to pixel coordinates
        this.pixelX = mapX * 16;
        // Tile to pixel is ×16: tile (3, 2) starts at pixel (48, 32).
        this.pixelY = mapY * 16;

        // Set rendering properties
        this.direction = direction;
        // A direction outside 0-3 leaves state at 0; direction 0 equals the default state, so this call
        // returns without refreshing.
        setState(direction);
        setMode(mode);
        // renderer must not be null, since its layout is read below. kind is still 0 here, so this
        // refresh always writes the key state*100 + mode.
        setRenderer(renderer);

        // Scale and phase are taken raw for "1*1*1" layouts, otherwise looked up
        this.frameStep = 1;
        this.kind = 0;

        // Layout names are compared by reference
        if (renderer.layout == "1*1*1") {
            this.scale = scaleIndex;
            this.phase = phase;
            this.kind = 0;
        } else {
            // scaleIndex and phase are signed bytes used as indices, so each must be 0 up to its
            // table length minus one.
            this.scale = GameData.scaleTable[scaleIndex];
            this.phase = GameData.phaseTable[phase];
            this.kind = 1;
        }

        // "4*1*1" layouts get their own kind
        if (renderer.layout == "4*1*1") {
            // A "4*1*1" layout has also passed through the table branch above; only kind is
            // overridden.
            this.kind = 2;
        }

        // Set metadata and behavior
        this.label = label;
        // Runs after pixelX and pixelY are set, because setBehavior derives homeX and homeY from
        // them.
        setBehavior(behavior);
        setQueue(queue);
        this.range = range;
        this.userData = userData;
        this.behavior = behavior;
    }

    public void turnBack() {
      turningBack = true;
    }

    public boolean turningBack;

    /**
     * Gets the current state.
     *
     * @return Current state identifier
     */
    public byte getState() {
      return state;
    }

    /**
     * Renders the sprite at the specified offset position.
     * The sprite's internal pixel coordinates (pixelX, pixelY) are added to the offset.
     *
     * @param gc Graphics context to render onto
     * @param offsetX Horizontal offset
     * @param offsetY Vertical offset
     */
    public void draw(Graphics gc, int offsetX, int offsetY) {
        // Only draw if enabled and renderer exists
        if (this.enabled && renderer != null) {
            // Offset and sprite position add: offset -32 with pixelX 48 draws at x 16.
            renderer.drawFrame(gc, offsetX + pixelX, offsetY + pixelY, this);
        }
    }

    /** 0 = "1*1*1" layout, 1 = other layouts, 2 = "4*1*1" layout */
    private byte kind;

    // ============================================================
    // POSITION AND STATE FIELDS
    // ============================================================

    /** Set by trigger() */
    public boolean triggered;

    /** Cleared when a queue is assigned */
    public boolean moving;

    /** Scale value */
    public byte scale;

    /** Reset when a behavior is assigned */
    public byte counter;

    /** Pixel position X (world coordinates) */
    public int pixelX;

    /** Pixel position Y (world coordinates) */
    public int pixelY;

    /** Home tile X, where the behavior last placed the sprite */
    public short homeX;

    /** Home tile Y, where the behavior last placed the sprite */
    public short homeY;

    public boolean stepping;

    public short cellX;

    public short cellY;

    public short stepFrames;

    /** Reference to level tile map data */
    public byte[] tileMap;

    public byte frameTicks;

    /** Reset to 0 whenever the animation is refreshed */
    public byte frameIndex;

    public boolean passThrough;

    /** Height of the map in tiles */
    public int mapHeight;

    /** Width of the map in tiles */
    public int mapWidth;

    /** Tile ID written to the map by writeToMap() */
    public short tileId;

    public short stepY;

    public short stepX;

    /** Tile column written by writeToMap() */
    public short mapX;

    /** Tile row written by writeToMap() */
    public short mapY;


    /**
     * Writes the sprite's tile ID to the map data at (mapX, mapY).
     */
    public void writeToMap() {
        // Row-major index: mapWidth 20, mapX 3, mapY 2 gives cell 43. tileMap must be set by
        // setTileData first, and only the low 8 bits of tileId are stored.
        this.tileMap[(this.mapY*this.mapWidth) + this.mapX] = (byte)this.tileId;
    }

    /**
     * Sets the rendering frame table for this sprite and refreshes the animation.
     *
     * @param renderer Frame table to use for rendering
     */
    public void setRenderer(FrameTable renderer) {
        this.renderer = renderer;
        refreshAnim();
    }

    /**
      * Updates the animation key and resets frameIndex and frameStep.
      */
    private void refreshAnim() {
        // The animation key is kept unless this is a "4*1*1" sprite in mode 1
        if (kind < 2
            || (kind == 2 && mode != 1)
        ) {
          // State 3, mode 1 gives key 301. For a "4*1*1" sprite in mode 1 the previous key stays.
          animator.value = state*100 + mode;
        }
        // Reset animation frameIndex and frameStep
        frameIndex = 0;
        // frameIndex and frameStep are reset even when the key is kept.
        frameStep = 1;
    }

    /**
     * Sets the behavior strategy and recalculates the tile position.
     *
     * @param behavior Behavior strategy for this sprite
     */
    public void setBehavior(ActorBehavior behavior) {
        this.behavior = behavior;
        // Recalculate tile position
        homeX = (short)(pixelX / 16);
        homeY = (short)(pixelY / 16);
        // Reset counter
        counter = 0;
    }

    /**
     * Sets the map data reference and dimensions.
     *
     * @param width Map width in tiles
     * @param height Map height in tiles
     * @param tiles Map tile byte[]
     */
    public void setTileData(int width, int height, byte[] tiles) {
        this.mapWidth = width;
        this.mapHeight = height;
        this.tileMap = tiles;
        // The map fields are assigned before placeOnStart so the behavior sees the new map;
        // behavior must be non-null here.
        behavior.placeOnStart(this);
    }

    /**
     * Moves the sprite to a new tile position and sets its direction.
     *
     * @param tileXPos Target tile X position
     * @param tileYPos Target tile Y position
     * @param direction Direction, also used as the new state
     */
    public void moveTo(int tileXPos, int tileYPos, byte direction) {
        // Writes tileId at the current mapX and mapY before the position changes.
        writeToMap();
        pixelX = tileXPos*16;
        pixelY = tileYPos*16;
        // The behavior runs before direction and state change, so it still sees the old values.
        behavior.placeOnStart(this);
        this.direction = direction;
        // A direction outside 0-3 is stored but leaves state unchanged.
        this.setState(this.direction);
    }

    /**
     * Sets the queue for this sprite.
     *
     * @param queue Queue to attach
     */
    public void setQueue(ObjectQueue queue) {
        this.queue = queue;
        moving = false;
    }

    /**
     * Sets the animation phase directly.
     *
     * @param phase Animation phase to set
     */
    public void setPhase(byte phase) {
        this.phase = phase;
    }

    /**
     * Sets the mode (0 or 1); other values are ignored.
     *
     * @param mode Mode to set
     */
    public void setMode(byte mode) {
        // An unchanged mode returns before refreshAnim, so frameIndex and frameStep are not reset.
        if (mode == this.mode || !(mode >= 0)) {
            return;
        }
        if (!(mode < 2)) {
            return;
        }
        this.mode = mode;
        refreshAnim();
    }

    /**
     * Sets the state (0-3); other values are ignored.
     * Updates the animation accordingly.
     *
     * @param state State index to set
     */
    public void setState(byte state) {
        // Same early return as setMode: repeating the current state does not restart the
        // animation.
        if (state == this.state) {
            return;
        }
        if (!(state >= 0)) {
            return;
        }
        // Only allow states 0-3 as valid sprite states
        if (!(state < 4)) {
            return;
        }
        this.state = state;
        refreshAnim();
    }

    /**
     * Starts the sprite's event facing the given way, and remembers the current direction.
     *
     * @param triggerFacing Facing while the event starts
     */
    public void trigger(int triggerFacing) {
        this.triggered = true;
        // Only the low 8 bits are kept: triggerFacing 200 is stored as -56.
        this.triggerFacing = (byte)triggerFacing;
        this.savedFacing = this.direction;
    }

    /**
     * The behavior runs before the frame advance, so the frame table sees this tick's state and
     * mode changes; with canUpdate false the animation still advances.
     */
    public void update() {
        // Run the behavior strategy if updates are allowed and one is assigned
        if (this.canUpdate) {
            if (this.behavior != null) {
                this.behavior.update(this);
            }
        }
        // Advance animation frame
        if (this.renderer != null) {
              this.renderer.advanceFrame(this);
        }
    }
}
