package engine;

import java.util.TimerTask;

/**
 * TimerTask that drives the main game loop.
 * Scheduled repeatedly on the timer, it handles game logic updates and triggers rendering.
 */
class RenderTask extends TimerTask {

    /** Reference to the parent canvas */
    private final GameCanvas canvas;

    /**
     * Creates a new RenderTask bound to the given canvas.
     *
     * @param canvas Parent GameCanvas for callbacks and state access
     */
    RenderTask (GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Timer callback.
     * Performs the following sequence:
     * <ol>
     *   <li>Check if hidden or already updating (reentrant guard)</li>
     *   <li>Create or recreate the game engine if needed</li>
     *   <li>Run game update logic unless painting or suspended</li>
     *   <li>Trigger paint via canvas repaint</li>
     * </ol>
     * The reentrant guard is cleared on every exit once this run has taken it.
     */
    public void run() {
        // Skip update while canvas is hidden
        if (this.canvas.hidden) {
            // Returns before taking the guard, so a hidden canvas does no work at all.
            return;
        }

        // Reentrant guard: prevent simultaneous update operations
        if (this.canvas.tick) {
            return;
        }

        // Cleared by the finally block on every path from here, including the early returns
        // below.
        this.canvas.tick = true;
        try {
            // Handle game engine creation or reset
            if (this.canvas.game == null || this.canvas.reload) {
                // Cleared first; if construction throws, game stays null and the next run tries
                // again.
                this.canvas.reload = false;

                // Reset game engine
                this.canvas.game = null;
                ResourceRegistry.clearAll();
                // The old engine reference and cached resources are dropped before the new engine
                // is built, so both are not held at once.
                System.gc();

                // Create new game engine instance
                this.canvas.game = new GameEngine(this.canvas.self);
                this.canvas.tick = false;
                this.canvas.painting = false;
                // The run that builds the engine does no update or repaint; the first update comes
                // one period later.
                return;
            }

            // Skip while a paint is in progress
            if (this.canvas.painting) {
                // A paint in progress skips both this update and the repaint.
                return;
            }

            // Perform game logic update with synchronization
            synchronized (this.canvas.game) {
                // While suspended the game is not updated, but the repaint below still shows the
                // resume prompt.
                if (!this.canvas.suspended) {
                    this.canvas.game.update();
                }
            }

            // Request repaint and process repaint queue
            this.canvas.repaint();
            this.canvas.serviceRepaints();
        } catch (Exception err) {
            // Reset reentrant guard on error
            err.printStackTrace();
            this.canvas.tick = false;
            return;
        } finally {
            // Always clear reentrant guard
            this.canvas.tick = false;
        }
    }
}
