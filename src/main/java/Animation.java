/**
 * Holds up to 40 frame images and picks the one to show from a timer that runs for frame delay
 * times frame count. Frames are added after reset, play starts the timer, and getCurrentFrame
 * derives the frame index from the time remaining. When the timer has run out, is not paused and
 * play has not been called, getCurrentFrame restarts the timer and shows the first frame, so the
 * animation loops.
 */
class Animation
{
    /**
     * Fixed capacity of 40; addFrame refuses any more and reset clears all 40 slots.
     */
    GameImage[] frames = new GameImage[40];
    PausableTimer timer = new PausableTimer();
    int frameCount;
    int frameDelay;
    boolean playing;
    void reset(int frameDelay)
    {
        this.frameDelay = frameDelay;
        frameCount = 0;
        playing = false;
        timer.start(0);
        for (int i = 0; i < 40; i++)
        {
            frames[i] = null;
        }
    }
    public void resetDefault()
    {
        reset(100);
    }
    /**
     * Shares the other animation's frame images instead of copying them. Slots past the copied
     * count keep their old contents, which getFrame cannot reach, and the copy is left not
     * playing.
     */
    void copyFrom(Animation other)
    {
        frameCount = other.frameCount;
        frameDelay = other.frameDelay;
        playing = false;
        for (int i = 0; i < frameCount; i++)
        {
            frames[i] = other.frames[i];
        }
        timer.start(0);
    }
    void addFrame(GameImage frame)
    {
        if (frameCount >= 40)
        {
            GameScreen.logError("too namy frames added to anim.");
            return;
        }
        frames[frameCount] = frame;
        frameCount++;
    }
    void addFrames(ImageLoader loader, String nameBase, String imageExt, int count, boolean padDigits, boolean numbersFromZero)
    {
        for (int i = 0; i < count; i++)
        {
            addFrame(loader.getNumberedImage(nameBase, imageExt, i, padDigits, numbersFromZero));
        }
    }
    int getDuration()
    {
        return frameDelay * frameCount;
    }
    GameImage getFrame(int index)
    {
        if (index < 0)
        {
            return null;
        }
        if (index >= frameCount)
        {
            return null;
        }
        return frames[index];
    }
    void play()
    {
        timer.start(getDuration());
        playing = true;
    }
    /**
     * False until play has been called, so a looping animation never reports finished.
     */
    boolean isFinished()
    {
        if (!playing)
        {
            return false;
        }
        return timer.isExpired();
    }
    GameImage getCurrentFrame()
    {
        if (frameCount == 0)
        {
            return null;
        }
        int index;
        // Example: with a delay of 100 and 250 units remaining, index is 2. At the full duration
        // of 4 frames, 400 / 100 gives 4, which is clamped to the last frame, 3.
        if (timer.isPaused() || !timer.isExpired() || playing)
        {
            index = timer.getRemaining() / frameDelay;
            if (index >= frameCount)
            {
                index = frameCount - 1;
            }
            return frames[index];
        }
        // A looping animation restarts once its timer has run out
        timer.start(getDuration());
        return frames[0];
    }
    void pause()
    {
        timer.pause();
    }
    void resume()
    {
        timer.resume();
    }
}
