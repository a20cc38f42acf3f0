/*
 * Drives the running game through GameHarness key presses and menu choices to check sound,
 * language, help, cheats and pausing, reading the results from the shared GameApp and its menu
 * screen. One game is started for the whole class at the main menu, and each menu test first
 * returns there with toMainMenu, so the tests do not depend on each other's order. Direct writes
 * to game state are made while holding GameScreen.lock, so the game's own thread cannot update
 * between a write and its check. The sound-removal check and the last timer check build
 * SoundPlayer and PausableTimer objects on their own, apart from the running game.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

// Options, sound, language, help, cheats and pause on hide.
public class OptionsTest {
    static GameApp app;
    static GameMenuScreen menu;

    @BeforeClass
    public static void startGame() {
        app = GameHarness.startAtMainMenu();
        menu = app.menu;
    }

    /**
     * Reads the label at this index in whichever menu is current, so after a language switch it
     * returns the reloaded text.
     */
    static String label(int index) {
        return menu.currentMenu.getList().labels[index].getText();
    }

    @Test
    public void soundIsSwitchedOnAndOffAndTheSettingIsSaved() {
        GameHarness.toMainMenu();
        GameHarness.choose(14);
        assertSame(menu.optionsMenu, menu.currentMenu);
        assertEquals("Sound is off", label(0));
        GameHarness.choose(26);
        assertTrue(app.getSoundPlayer().isEnabled());
        assertEquals("Sound is on", label(0));
        // Clearing the flag and then calling load under the lock shows that load restores the
        // saved setting; without the lock the game thread could act between the two calls.
        synchronized (GameScreen.lock) {
            app.getSoundPlayer().setEnabled(false);
            app.load();
        }
        assertTrue(app.getSoundPlayer().isEnabled());
        GameHarness.choose(25);
        assertFalse(app.getSoundPlayer().isEnabled());
        assertEquals("Sound is off", label(0));
        // Back returns to where Options was opened from.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertSame(menu.mainMenu, menu.currentMenu);
    }

    // Removing the sound that plays stops it at once.
    @Test
    public void removingThePlayingSoundStopsIt() {
        SoundPlayer sounds = new SoundPlayer();
        // A one-element array lets the proxy's lambda record that stop was called.
        final boolean[] stopped = {false};
        SoundPlayer.SoundEntry playing = sounds.new SoundEntry();
        playing.id = 7;
        // A dynamic proxy implements Player so the test can see which methods removeSound calls;
        // every call returns null, and only a call named stop sets the flag.
        playing.player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
                (proxy, method, args) -> {
                    stopped[0] |= method.getName().equals("stop");
                    return null;
                });
        sounds.queue.addElement(playing);
        // Marking the entry as current makes it the playing sound, which is the case where
        // removing it must stop it.
        sounds.current = playing;
        sounds.removeSound(7);
        assertTrue(stopped[0]);
    }

    @Test
    public void theLanguageSwitchReloadsEveryText() {
        GameHarness.toMainMenu();
        GameHarness.choose(14);
        GameHarness.choose(39);
        assertSame(menu.languageMenu, menu.currentMenu);
        GameHarness.choose(35);
        // The switch reloads the texts before returning to Options, so the test waits up to five
        // seconds for the options menu with menu state 0 instead of checking at once.
        GameHarness.waitFor(() -> menu.currentMenu == menu.optionsMenu && menu.state == 0, 5000);
        assertEquals(1, app.language);
        assertEquals("Son coupe", label(0));
        // The difficulty list is not on screen, so checking it shows that the reload reaches every
        // menu and not only the current one.
        assertEquals("Difficile", menu.difficultyMenu.getList().labels[2].getText());
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals("Campagne", label(0));
        // And back to English.
        GameHarness.choose(14);
        GameHarness.choose(39);
        GameHarness.choose(34);
        GameHarness.waitFor(() -> menu.currentMenu == menu.optionsMenu && menu.state == 0, 5000);
        assertEquals("Sound is off", label(0));
    }

    @Test
    public void helpPagesScrollWithinTheirText() {
        GameHarness.toMainMenu();
        GameHarness.choose(15);
        assertSame(menu.helpMenu, menu.currentMenu);
        GameHarness.choose(30);
        assertEquals(3, menu.state);
        HelpScreen help = menu.infoPanel;
        // The scroll fields are read by name through GameHarness.field.
        int perPage = (Integer) GameHarness.field(help, "linesPerPage");
        int last = (Integer) GameHarness.field(help, "maxTopLine");
        assertTrue(last > 0);
        GameHarness.press(GameHarness.DOWN);
        // One DOWN moves the top line by a page, clamped to the last top line: with 8 lines a page
        // and a last top of 5, it lands on 5.
        assertEquals(Math.min(perPage, last), GameHarness.field(help, "topLine"));
        for (int i = 0; i < 10; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        // Ten more presses are enough to reach the bottom and show that the top line stays clamped
        // there; ten UP presses likewise stop at 0.
        assertEquals(last, GameHarness.field(help, "topLine"));
        for (int i = 0; i < 10; i++) {
            GameHarness.press(GameHarness.UP);
        }
        assertEquals(0, GameHarness.field(help, "topLine"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertSame(menu.helpMenu, menu.currentMenu);
        GameHarness.choose(31);
        assertTrue(GameHarness.field(help, "text").toString().startsWith("Infantry beats ranged units"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        // With touch on, Controls shows the touch variant.
        GameScreen.touchEnabled = true;
        GameHarness.choose(30);
        // The flag is cleared right after the choice because the page text is picked when the page
        // opens, and the static flag is shared with later tests.
        GameScreen.touchEnabled = false;
        assertTrue(GameHarness.field(help, "text").toString().startsWith("Touch the unit icons"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        // Two backs: from the Controls page to Help, then from Help to the main menu.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertSame(menu.mainMenu, menu.currentMenu);
    }

    /**
     * Loads a quick battle and uses FIRE to pass the intro, leaving the battle in state 3, the
     * state in which the other tests press their keys.
     */
    static void startQuickBattle() {
        GameHarness.loadQuickBattle();
        GameHarness.press(GameHarness.FIRE);
        assertEquals(3, app.battle.state);
    }

    @Test
    public void cheatsWorkOnlyOnceTheirCodeIsTypedOnTheMenus() {
        startQuickBattle();
        BattleScreen battle = app.battle;
        // Key code 48, the MIDP code for 0, does nothing before cheats are on, so the state stays
        // 3.
        GameHarness.press(48);
        assertEquals(3, battle.state);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        // The code is typed on the in-game menu opened by RIGHT_SOFT: up, up, down, down, then 42
        // and 35, the MIDP codes for star and pound.
        int[] code = {GameHarness.UP, GameHarness.UP, GameHarness.DOWN, GameHarness.DOWN, 42, 35};
        for (int key : code) {
            GameHarness.press(key);
        }
        assertTrue(app.cheatsEnabled);
        GameHarness.choose(12);
        synchronized (GameScreen.lock) {
            battle.sides[0].food = 0;
            battle.sides[0].ore = 0;
        }
        // Food and ore were zeroed under the lock first, so the star key visibly refills both to
        // their caps rather than matching them by chance.
        GameHarness.press(42);
        assertEquals(app.foodCap, battle.sides[0].food);
        assertEquals(app.oreCap, battle.sides[0].ore);
        // Key 0 now ends the battle at once, with the player, side 0, as the winner in state 5.
        GameHarness.press(48);
        assertEquals(5, battle.state);
        assertEquals(0, battle.winningSide);
        // Waits for the end sequence to finish so that the next test starts with no action
        // pending.
        GameHarness.waitFor(() -> UnitManager.pendingAction == 0, 10000);
    }

    @Test
    public void hidingTheAppPausesTheBattleAndShowingItResumes() {
        startQuickBattle();
        BattleScreen battle = app.battle;
        int before;
        synchronized (GameScreen.lock) {
            // A five-second repair timer, read under the lock, gives a reference for the remaining
            // time.
            battle.repairTimer.start(5000);
            before = battle.repairTimer.getRemaining();
        }
        FGApp.app.pauseApp();
        assertTrue(FGApp.app.isPaused());
        assertTrue(battle.paused);
        GameHarness.pause(800);
        FGApp.app.startApp();
        GameHarness.waitFor(() -> !battle.paused, 5000);
        int after = battle.repairTimer.getRemaining();
        // The time spent hidden does not count: the timer was shifted by it.
        assertTrue("before " + before + " after " + after, before - after < 400);
        assertEquals(3, battle.state);

        // A timer that ran out weeks ago, as one never started has, stays run out across a pause.
        PausableTimer done = new PausableTimer();
        done.start(0);
        // Shifting by Integer.MAX_VALUE and then by more pushes the timer's values past the int
        // range; this is the case checked to stay expired after a pause and resume.
        done.shiftBy(Integer.MAX_VALUE);
        done.shiftBy(1000);
        done.pause();
        done.resume();
        assertTrue(done.isExpired());
    }
}
