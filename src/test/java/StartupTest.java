import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// FGApp starts in MicroEmulator, asks the first-run questions and opens the main menu.
// The first run comes first; the About page is then opened from the main menu it reached.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {
    /**
     * Name order runs the first-run test before the About test, which builds on the main menu the
     * first run reached.
     */
    static GameApp app;

    @BeforeClass
    public static void startGame() {
        app = GameHarness.start();
    }

    @Test
    public void firstRunReachesTheMainMenuWithItsItems() {
        // Two languages ship, so the first run asks for one, then whether to play sound.
        assertSame(app.menu.languageMenu, app.menu.currentMenu);
        assertEquals(2, app.menu.languageMenu.getList().getCount());
        // Select takes the highlighted first language. The sound question follows once menu.state
        // is 4.
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitFor(() -> app.menu.state == 4, 5000);
        assertEquals("Enable sound?", app.menu.confirmText);
        assertEquals("Yes", app.softKeys[0]);
        GameHarness.press(GameHarness.LEFT_SOFT);

        // Answering both questions marks the first run done and turns sound on.
        assertTrue(app.progress.started);
        assertTrue(app.getSoundPlayer().isEnabled());
        assertSame(app.menu.mainMenu, app.menu.currentMenu);
        OptionList items = app.menu.mainMenu.getList();
        String[] labels = {"Campaign", "Quick Play", "Options", "Help", "About", "Exit"};
        assertEquals(labels.length, items.getCount());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], items.labels[i].getText());
        }
        assertEquals("Select", app.softKeys[0]);
        assertEquals("Exit", app.softKeys[2]);

        // Up and down move the selection; the list stops at its ends.
        GameHarness.press(GameHarness.DOWN);
        // Selection reads item values, not positions: one DOWN from Campaign gives 13.
        assertEquals(13, items.getSelectedValue());
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.UP);
        // The second UP stops at the top item, whose value is 7.
        assertEquals(7, items.getSelectedValue());
    }

    @Test
    public void theAboutPageShowsTheDescriptorAboveItsText() {
        // Waits for the first run to be done before using the main menu.
        GameHarness.waitFor(() -> app.progress.started, 5000);
        // About shows the descriptor's name, version and vendor above about.txt.
        GameHarness.choose(28);
        assertEquals(3, app.menu.state);
        String about = GameHarness.field(app.menu.infoPanel, "text").toString();
        // Name, version and vendor come first, each after a blank line.
        assertTrue(about, about.startsWith("\nFG Battles\n\nVersion 1.0.0\n\nDeveloped By\nFG Games\n"));
        assertTrue(about, about.contains("A battle of castles"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertSame(app.menu.mainMenu, app.menu.currentMenu);
    }
}
