import static org.junit.Assert.*;

import org.junit.Test;

// Exit asks, shows the splash and the exiting message, and ends the app; without the
// descriptor's store properties there is no more-games link.
public class ExitTest {
    @Test
    public void exitAsksThenEndsTheApp() {
        GameApp app = GameHarness.startAtMainMenu();
        GameMenuScreen menu = app.menu;
        for (int i = 0; i < menu.mainMenu.getList().getCount(); i++) {
            // 41 is the more-games command, absent without the store properties.
            assertNotEquals(41, menu.mainMenu.getList().values[i]);
        }
        // 2 is Exit.
        GameHarness.choose(2);
        assertEquals(4, menu.state);
        assertEquals("Exit the game?", menu.confirmText);
        // No keeps the game.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertSame(menu.mainMenu, menu.currentMenu);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        // Right Soft opens the exit question from the main menu; Left Soft says Yes.
        GameHarness.press(GameHarness.LEFT_SOFT);
        // confirmState 7 is the exit splash; with no link its left soft key has no label.
        assertEquals(7, menu.confirmState);
        assertNull(app.softKeys[0]);
        GameHarness.waitFor(() -> menu.state == 7, 5000);
        assertEquals("Exiting...", app.tweaks.getString("STR_EXITING"));
        GameHarness.waitFor(() -> app.destroyed, 5000);
        // The ended app cannot be resumed.
        assertFalse(FGApp.app.isResumable());
    }
}
