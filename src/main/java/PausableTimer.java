/**
 * Millisecond countdown that can be paused; every started timer joins the running GameScreen's
 * task list, so the time an app pause takes can be shifted out of it.
 */
class PausableTimer
{
    private long startMs;
    private int duration;
    private boolean paused;
    private int pausedElapsed;
    private boolean listed;
    public PausableTimer()
    {
    }
    public void start(int ms)
    {
        // A timer joins the GameScreen's list at most once, and only if a GameScreen exists when
        // start is first called.
        if (!listed && GameScreen.getInstance() != null)
        {
            GameScreen.getInstance().getTimers().add(this);
            listed = true;
        }
        duration = ms;
        startMs = System.currentTimeMillis();
        paused = false;
    }
    public void pause()
    {
        if (paused)
        {
            return;
        }
        pausedElapsed = getElapsed();
        paused = true;
    }
    public void resume()
    {
        if (!paused)
        {
            return;
        }
        // Setting the start back by the frozen elapsed time leaves the paused span out: paused at
        // 400 ms, elapsed reads 400 again after resume.
        startMs = System.currentTimeMillis() - pausedElapsed;
        paused = false;
    }
    public boolean isPaused()
    {
        return paused;
    }
    public boolean isExpired()
    {
        return getRemaining() <= 0;
    }
    public int getElapsed()
    {
        long elapsed = paused ? pausedElapsed : System.currentTimeMillis() - startMs;
        // Capped at duration, so getRemaining never goes below zero.
        if (elapsed > duration)
        {
            return duration;
        }
        return (int) elapsed;
    }
    public int getRemaining()
    {
        return duration - getElapsed();
    }
    public int getDuration()
    {
        return duration;
    }
    /**
     * Adds ms to the elapsed time; a negative value gives the time back.
     */
    public void shiftBy(int ms)
    {
        // While paused this has no effect, because resume rebuilds startMs from the frozen elapsed
        // time.
        startMs -= ms;
    }
}
