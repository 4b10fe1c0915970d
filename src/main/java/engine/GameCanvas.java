package engine;

import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

/**
 * Main game canvas.
 * <p>
 * This canvas manages the game's main loop, rendering, input handling, and lifecycle state.
 * It runs a RenderTask on a timer to call game logic updates and paint operations.
 * </p>
 * <p>
 * Key responsibilities:
 * <ul>
 *   <li>Run the game's main loop via TimerTask</li>
 *   <li>Handle key events and route them to the GameEngine</li>
 *   <li>Track suspended state and loading state</li>
 *   <li>Display the resume prompt (suspended) and loading progress</li>
 * </ul>
 * </p>
 *
 * @see RenderTask
 * @see GameEngine
 */
public class GameCanvas extends FullCanvas {

    // ============================================================
    // TIMING CONSTANTS
    // ============================================================

    /** Frame period in milliseconds */
    private static final long FRAME_PERIOD = 66L;

    // ============================================================
    // INSTANCE FIELDS - Components and State
    // ============================================================

    /** Reference to game engine (recreated when needed) */
    GameEngine game;

    /** Reference to the parent MIDlet for lifecycle management */
    public GameMIDlet midlet;

    public HelpForm screen;

    /** Flag indicating loading is in progress */
    boolean busy;

    /** Flag to recreate the game engine on the next tick */
    boolean reload;

    public boolean paused;

    /** Set once the first engine has shown the logos; later engines go straight to the title */
    boolean logosShown;

    /** Reentrant guard for the timer task */
    boolean tick;

    /** Set while paint() runs; the timer task skips updates meanwhile */
    boolean painting = false;

    /** Reference to this canvas, passed to the game engine */
    public final GameCanvas self;

    /** Loading progress shown as a bar */
    private int progress;

    /** Sound playing when the canvas was suspended */
    private int savedSound;

    /** Its loop count */
    private int savedLoopCount;

    public BaseScreen baseScreen;

    /** Suspended state (paused with resume prompt) */
    public boolean suspended;

    /** Whether the canvas is currently hidden */
    boolean hidden;

    private Timer timer;
    TimerTask renderTask;

    // ============================================================
    // CONSTRUCTOR
    // ============================================================

    /**
     * Constructs a new GameCanvas and initializes the main timer task.
     *
     * @param midlet Reference to the parent MIDlet for lifecycle callbacks
     */
    public GameCanvas(GameMIDlet midlet) {
        // Set up state flags
        self = this;
        tick = false;
        // -1 means no sound has been saved yet.
        savedSound = -1;
        savedLoopCount = -1;
        baseScreen = new BaseScreen();
        suspended = false;

        // Initialize the render task that will run the game loop
        this.renderTask = new RenderTask(this);

        // Store MIDlet reference
        this.midlet = midlet;
        this.reload = false;
    }

    /**
     * Stops the timer and destroys the MIDlet.
     */
    public void quit() {
        // Cancel the repeating timer task
        this.stopTimer();

        // Notify the MIDlet that the app is destroyed
        this.midlet.destroyApp(true);
        this.midlet.notifyDestroyed();
    }

    /**
     * Called when the canvas is hidden.
     * Saves the playing sound, suspends the game state, and clears input.
     */
    public void hideNotify() {
        // Repeated hide notifications before showNotify keep the first saved sound.
        if (!this.hidden) {
            // Mark as hidden to prevent duplicate calls
            this.hidden = true;

            // Save the sound before suspending
            if (this.game != null && this.baseScreen != null) {
                // Only set when a game exists, so a hide before the engine is built never suspends
                // input.
                savedSound = this.baseScreen.lastSound;
                savedLoopCount = this.baseScreen.lastLoopCount;
                this.baseScreen.stopSound(false);

                // Set suspended state to pause game updates
                this.suspended = true;
            }

            // Clear any pressed keys
            KeyState.clearKeys();
        }
    }

    /**
     * Handles key press events.
     * Soft keys (-6, -7) are passed through unchanged.
     * When suspended, only the select key (8) resumes with the saved sound.
     *
     * @param keyCode Native key code
     */
    public void keyPressed(int keyCode) {
        int gameAction = 0;

        // Translate key codes to game actions
        // Soft keys (-6, -7) pass through directly
        if (!(keyCode == -6 || keyCode == -7)) {
            // Soft key codes skip translation and stay negative, apart from the game action
            // values.
            gameAction = this.getGameAction(keyCode);
        } else {
            gameAction = keyCode;
        }

        // Fallback if translation unsuccessful
        if (gameAction == 0 || gameAction > 8) {
            // Unmapped keys (0) and GAME_A to GAME_D (9 to 12) fall back to the raw key code.
            gameAction = keyCode;
        }

        // Handle suspended state
        if (this.suspended) {
            // Only respond to select key
            if (gameAction == FIRE) {
                // Resuming consumes the key: it is neither recorded in KeyState nor forwarded.
                this.suspended = false;
                resumeSound();
            }
            return;
        }

        // Update key state
        KeyState.setKey(true, gameAction);

        // Route to the active state of the game engine
        if (!this.busy && this.game != null && this.game.states != null
            && this.game.activeStateIndex != -1 && this.game.states[this.game.activeStateIndex] != null) {
            // Skipped while loading or before the engine has an active state; the raw code is
            // passed along with the action.
            this.game.states[this.game.activeStateIndex].keyPressed(gameAction, keyCode);
        }
    }

    /**
     * Handles key release events.
     * Updates the key state.
     *
     * @param keyCode Native key code
     */
    public void keyReleased(int keyCode) {
        int gameAction = 0;

        // Ignore if suspended
        if (this.suspended) {
            // Releases are dropped while suspended; clearKeys on hide and show resets any held
            // key.
            return;
        }

        // Translate key codes like keyPressed()
        if (!(keyCode == -6 || keyCode == -7)) {
            gameAction = this.getGameAction(keyCode);
        } else {
            gameAction = keyCode;
        }

        if (gameAction == 0 || gameAction > 8) {
            gameAction = keyCode;
        }

        // Clear key in state
        KeyState.setKey(false, gameAction);
    }

    /**
     * Renders the game to the screen.
     * <p>
     * Displays different content based on state:
     * <ul>
     *   <li>Suspended: Black screen with resume prompt</li>
     *   <li>Busy or no game: Black screen with progress bar and loading text</li>
     *   <li>Normal: Game rendering via GameEngine</li>
     * </ul>
     * </p>
     *
     * @param g Graphics context to render onto
     */
    protected void paint(Graphics g) {
        // RenderTask skips updates while this is set; it is cleared after the catch, so a caught
        // exception still releases it.
        this.painting = true;

        try {
            g.setFont(GameData.font);
            if (this.suspended) {
                // Suspended state: show resume prompt
                g.setColor(0,0,0);
                // The screen is fixed at 132×176; the prompt text starts at y 82.
                g.fillRect(0, 0, 132,176);
                g.setColor(255,255,255);
                g.drawString("按确定键继续", (132/2), 82, Graphics.HCENTER| Graphics.TOP);
            } else if (this.busy || this.game == null) {
                // Loading state: show progress bar and status text
                g.setColor(0,0,0);
                g.fillRect(0, 0, 132,176);
                g.setColor(255,255,255);

                // Draw progress bar if loading
                if (this.progress > 0) {
                    g.setColor(255,255,255);
                    g.drawRect(41, 95, 50, 10);
                    g.setColor(255,0,0);
                    // Fill width is progress/2: percent 60 fills 30 pixels.
                    g.fillRect(42, 96, this.progress/2, 9);
                }

                // Draw status text
                g.setColor(255,255,255);
                g.drawString("读取中...", (132/2), 82, Graphics.HCENTER| Graphics.TOP);
            } else {
                // Normal state: delegate to game engine
                synchronized (this.game) {
                    this.game.render(g);
                }
            }
        } catch (Exception err) {
            System.out.println("main paint:" + err);
            err.printStackTrace();
        }

        this.painting = false;
    }

    /**
     * Replays the sound saved when the canvas was suspended.
     */
    public void resumeSound() {
        if (this.baseScreen != null) {
            // Replays the sound saved in hideNotify, or -1, -1 if none was saved.
            this.baseScreen.playSound(savedSound, savedLoopCount);
        }
    }

    /**
     * Sets a flag to recreate the game engine on the next timer tick.
     */
    public void restartGame() {
        // The engine is rebuilt by RenderTask on its next run, not here.
        this.reload = true;
    }

    /**
     * Controls the loading state and displays progress.
     * <p>
     * When loading is active, the canvas shows a progress bar.
     * </p>
     *
     * @param busy Whether loading is in progress
     * @param percent Loading progress value
     */
    public void setLoading(boolean busy, int percent) {
        try {
            this.busy = busy;

            // Ending loading keeps the last progress value and does not repaint.
            if (busy) {
                // Update progress and force repaint
                this.progress = percent;
                this.repaint();
                // serviceRepaints blocks until the pending paint is done, so the bar shows even
                // while the caller keeps loading on this thread.
                this.serviceRepaints();
            }
        } catch (Exception e) {
            // Ignore rendering errors during state transitions
        }
    }

    /**
     * Called when the canvas becomes visible again.
     */
    public void showNotify() {
        if (this.hidden) {
            // Mark as visible
            this.hidden = false;

            if (this.game != null) {
                if (this.suspended) {
                    // Resets the base screen again on return, as hideNotify did.
                    this.baseScreen.stopSound(false);
                }

                // Flag the stage for refresh
                if (this.game.stage != null) {
                    this.game.stage.needsRedraw = true;
                }
            }

            // Clear any keys that were pressed before hiding
            KeyState.clearKeys();
        }
    }

    public void startTimer() {
        timer = new Timer();
        // First run after 1 ms, then every 66 ms (about 15 per second) with fixed delay, so a slow
        // run pushes later ones back.
        timer.schedule(renderTask, 1L, FRAME_PERIOD);
    }

    public void stopTimer() {
        // Throws NullPointerException if startTimer never ran; after this call startTimer has no
        // task to schedule.
        timer.cancel();
        timer = null;
        renderTask.cancel();
        renderTask = null;
    }
}
