/*
 * Keeps a screen's visibility and the last sound id and loop count (-1 when none); the show, hide,
 * key, play and refresh hooks are empty and isPlaying always returns false.
 */
package engine;

public final class BaseScreen
{

    boolean visible;
    private boolean paused = false;
    private static BaseScreen instance;
    private int delay;
    int lastSound;
    int lastLoopCount;

    public BaseScreen()
    {
    	// Each construction replaces the static instance with the newest screen.
    	instance = this;
        delay = 100;
        lastSound = -1;
        lastLoopCount = -1;
        paused = false;
      
    }

    public void onShow()
    {
    }
    public void onKey(int key){};
    public boolean isVisible()
    {
        return visible;
    }

    public boolean isPlaying()
    {
        return false;
    }

    public void playSound(int id, int loopCount)
    {
    }

    public void setVisible(boolean flag)
    {
        // Assigns flag to visible, then refreshes only when the new value is true.
        if(visible = flag)
            refresh();
    }

    /**
     * refresh runs whether or not flag is set; flag also forgets the stored sound.
     */
    public void stopSound(boolean flag)
    {
        if(flag)
        {
            lastSound = -1;
            lastLoopCount = -1;
        }
        refresh();
    }

    public void onHide()
    {
    }

    public void refresh()
    {
    }
}
