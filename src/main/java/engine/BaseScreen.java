package engine;

public final class BaseScreen
{

    boolean visible;
    private boolean paused = false;
    private static BaseScreen instance;
    private int delay;
    int lastX;
    int lastY;

    public BaseScreen()
    {
    	instance = this;
        delay = 100;
        lastX = -1;
        lastY = -1;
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

    public boolean isBusy()
    {
        return false;
    }

    public void onPointer(int i, int tilesIndex)
    {
    }

    public void setVisible(boolean flag)
    {
        // The assignment stores flag, and refresh runs only when it is true.
        if(visible = flag)
            refresh();
    }

    /**
     * refresh runs whether or not flag is set; flag also resets the stored position.
     */
    public void reset(boolean flag)
    {
        if(flag)
        {
            lastX = -1;
            lastY = -1;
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
