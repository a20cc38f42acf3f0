import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet the host starts. It owns the game loop thread and the loading overlay that GameScreen
 * hands drawing, ticks and keys to while resources load.
 */
public class FGApp extends MIDlet implements Runnable {
    public static FGApp app;
    public Display display;
    GameApp game;
    Thread loop;
    boolean paused;
    boolean running;
    // The loading overlay: the loader being worked through and what it loads for (0 start-up, 1 battle).
    ImageLoader overlayLoader;
    int overlayId;

    public FGApp() {
        app = this;
        display = Display.getDisplay(this);
    }

    public void startApp() {
        // The host calls startApp first and again after each pause. Only the first call builds the
        // game and starts the loop thread; later calls resume it.
        if (game == null) {
            game = new GameApp();
            running = true;
            game.initialize();
            loop = new Thread(this);
            loop.start();
            return;
        }
        paused = false;
        game.resume();
    }

    public void pauseApp() {
        paused = true;
        if (game != null) {
            game.pause();
        }
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // With running false, the loop thread ends after its current tick and repaint.
        running = false;
        if (game != null && !game.destroyed) {
            game.destroy();
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isResumable() {
        return running;
    }

    public void forceExit() {
        game.quitApp();
    }

    public void run() {
        while (running) {
            game.tick();
            game.canvas.repaint();
            try {
                // The 20 ms sleep comes on top of the tick and repaint time, so the loop runs at
                // most about 50 ticks a second.
                Thread.sleep(20L);
            } catch (InterruptedException e) {
            }
        }
    }

    // Leaving the best times after the campaign's last battle closes that campaign: the next one
    // starts from the first level.
    public void startLevel(int playTimeSeconds) {
        game.savedLevel = -100;
        game.save();
    }

    public void start(ImageLoader loader, int id) {
        overlayLoader = loader;
        overlayId = id;
    }

    public boolean hasOverlay() {
        return overlayLoader != null;
    }

    public void paintOverlay(GraphicsWrapper g) {
        int w = game.getWidth();
        int h = game.getHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        int barW = w * 2 / 3;
        int x = (w - barW) / 2;
        int y = h / 2;
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, barW, 8);
        // The fill treats the progress as a percentage: with barW 160 at 50, it is 157 * 50 / 100
        // = 78 pixels wide.
        g.fillRect(x + 2, y + 2, (barW - 3) * overlayLoader.getProgress(barW) / 100, 5);
    }

    public void updateOverlay() {
        overlayLoader.loadNext();
        if (overlayLoader.isComplete()) {
            ImageLoader done = overlayLoader;
            // The overlay is cleared before the callbacks run. An overlay that a callback starts
            // through start() is therefore not wiped out, and hasOverlay is already false inside
            // them.
            overlayLoader = null;
            if (overlayId == 1) {
                game.battle.onLoaded();
            } else {
                game.onLoaded(done);
            }
        }
    }

    // Keys pressed while loading are dropped, so none reaches a screen that is not ready yet.
    public void overlayKeyPressed(int key) {
    }
}
