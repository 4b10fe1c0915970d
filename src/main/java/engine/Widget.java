package engine;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Abstract base class for game screens.
 * <p>
 * Provides default handlers for text, list and item rendering, key input and
 * enable/disable handling. Subclasses implement update and paint.
 * </p>
 *
 * @see GameEngine
 */
public abstract class Widget {

    // ============================================================
    // INSTANCE FIELDS
    // ============================================================

    /** Reference to the parent game engine */
    public GameEngine parent;

    public boolean visible;

    public int focusIndex;

    public int selectedIndex;

    /** Value passed along with the enabled state */
    public int flags;

    /** Whether the screen is enabled/active */
    private boolean enabled;

    /**
     * Creates a new Widget bound to the given game engine.
     *
     * @param parent Reference to the parent GameEngine
     */
    public Widget(GameEngine parent) {
        this.visible = true;
        // Both indices start at -1, outside any 0-based position.
        this.focusIndex = -1;
        this.selectedIndex = -1;
        this.parent = parent;
    }

    /**
     * Text handler; the default does nothing.
     *
     * @param gc Graphics context for rendering
     * @param text Text to handle
     * @return false by default
     */
    public boolean handleText(Graphics gc, String text) {
        return false;
    }

    /**
     * List handler; the default does nothing.
     *
     * @param gc Graphics context for rendering
     * @param items Vector of items
     * @return false by default
     */
    public boolean handleList(Graphics gc, Vector items) {
        return false;
    }

    /**
     * Item handler; the default does nothing.
     *
     * @param gc Graphics context for rendering
     * @param listIndex Index of this item
     * @param item Item object
     * @param x X position for item rendering
     * @param y Y position for item rendering
     * @return false by default
     */
    public boolean handleItem(Graphics gc, int listIndex, Object item, int x, int y) {
        return false;
    }

    /**
     * Sets the screen's enabled state and flags.
     * <p>
     * onEnable() is called only when the enabled state changes.
     * </p>
     *
     * @param enabled true to enable the screen
     * @param propertyFlags Value stored in flags
     */
    public void setEnabled(boolean enabled, int propertyFlags) {
        try {
            // Collection runs before and after, even when the state does not change.
            System.gc();

            // Update enabled state if changed
            if (this.enabled != enabled) {
                // onEnable runs before the field changes, so isEnabled() inside it still returns
                // the old state.
                this.onEnable(enabled);
                this.enabled = enabled;
            }

            // flags are stored even when the enabled state is unchanged.
            this.flags = propertyFlags;

            System.gc();
        } catch (Exception err) {
            // If onEnable throws, enabled and flags keep their old values and the error is only
            // printed.
            System.out.println("enable:" + err);
            err.printStackTrace();
        }
    }

    /**
     * Checks whether the screen is currently enabled.
     *
     * @return true if the screen is active, false otherwise
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Optional callback invoked when screen enabled state changes.
     *
     * @param enabled true when screen is enabled, false when disabled
     */
    protected void onEnable(boolean enabled) {
        // Default implementation: no-op
    }

    // ============================================================
    // ABSTRACT METHODS - To be implemented by subclasses
    // ============================================================

    /**
     * Updates the screen state.
     */
    public abstract void update();

    /**
     * GameCanvas forwards key presses here with the translated action and the raw key code; the
     * default ignores them.
     */
    public void keyPressed(int gameAction, int keyCode) {
        // Default implementation: no-op
    }

    /**
     * Renders the screen to the graphics context.
     *
     * @param gc Graphics context for rendering
     */
    public abstract void paint(Graphics gc);
}
