import org.microemu.app.Headless;

/**
 * Starts the real FGApp in MicroEmulator's headless host, in this test JVM, and drives it with key
 * presses through GameScreen, as the phone's keys do.
 */
class GameHarness {
    /**
     * MicroEmulator's key codes for the left and right soft keys.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = GameScreen.keyUp;
    static final int DOWN = GameScreen.keyDown;
    static final int FIRE = GameScreen.keyOk;

    static GameApp app;

    interface Condition {
        boolean holds();
    }

    // Starts the MIDlet from the descriptor and waits for its first screen.
    static GameApp start(String jad, String rms) {
        // The system class loader puts the MIDlet in this JVM's classes, so tests read the game's
        // static fields directly.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "--propertiesjad", jad, "FGApp"});
        waitFor(new Condition() {
            public boolean holds() {
                return GameScreen.getInstance() != null && ((GameApp) GameScreen.getInstance()).navigator.current() != null;
            }
        }, 20000);
        app = (GameApp) GameScreen.getInstance();
        return app;
    }

    static GameApp start() {
        return start("target/test.jad", "memory");
    }

    // Starts again after the last start was closed, with the record store kept on disk under
    // target/home, as a phone keeps it between runs.
    static GameApp restart() {
        // user.home points the file-backed record store at target/home, which CampaignContinueTest
        // clears first.
        System.setProperty("user.home", new java.io.File("target/home").getAbsolutePath());
        return start("target/test.jad", "file");
    }

    // Starts and answers the first-run questions (English, sound off) to reach the main menu.
    static GameApp startAtMainMenu() {
        start();
        // The language menu only shows on a first run; later starts go straight to the sound
        // question.
        if (app.menu.currentMenu == app.menu.languageMenu) {
            press(LEFT_SOFT);
            waitFor(new Condition() {
                public boolean holds() {
                    return app.menu.state == 4;
                }
            }, 5000);
        }
        press(RIGHT_SOFT);
        return app;
    }

    // Back to the main menu once any burning castle has fallen.
    static void toMainMenu() {
        // Waits for any pending castle action to end before changing menus.
        waitFor(() -> UnitManager.pendingAction == 0, 10000);
        synchronized (GameScreen.lock) {
            app.menu.enterMenu(app.menu.mainMenu);
        }
    }

    // Main menu, Quick Play, Easy: waits until the field is loaded and the era intro shows.
    static void loadQuickBattle() {
        toMainMenu();
        choose(13);
        choose(3);
        waitFor(() -> !FGApp.app.hasOverlay() && app.battle.state == 6, 20000);
    }

    static void press(int key) {
        // Down then up, like a real key; the 60 ms pause lets the game handle it.
        app.handleKeyDown(key);
        app.handleKeyUp(key);
        pause(60);
    }

    static void waitFor(Condition condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Checked under the game's lock so a half-done update is never seen; polled every 20
            // ms, and a timeout fails the test.
            synchronized (GameScreen.lock) {
                if (condition.holds()) {
                    return;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            pause(20);
        }
    }

    // Reads a private field of the game's own classes.
    static Object field(Object owner, String name) {
        try {
            // Only fields declared on the owner's own class, not inherited ones.
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void pause(long ms) {
        try {
            // An interrupt is ignored, so the sleep may end early.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // Selects the menu item with this command, moving down the list as a user would.
    static void choose(final int command) {
        final ListMenu menu = app.menu.currentMenu;
        // Back to the top first, as the search only moves down; the count bound makes a missing
        // command fail instead of looping.
        while (menu.getList().getSelectedIndex() > 0) {
            press(UP);
        }
        for (int i = 0; i < menu.getList().count && menu.getList().getSelectedValue() != command; i++) {
            press(DOWN);
        }
        if (menu.getList().getSelectedValue() != command) {
            throw new AssertionError("no menu item " + command);
        }
        press(LEFT_SOFT);
    }
}
