/**
 * A Runnable that does nothing.
 */
class NoOpRunnable implements Runnable
{
    /**
     * Empty body: running it has no effect, so it fits wherever a Runnable is required.
     */
    public void run()
    {
    }
}
