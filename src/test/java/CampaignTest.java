/*
 * Drives one shared GameApp, started once before all tests, through campaign battles, tech
 * purchases, victory, best times, saving and table parsing. Each test first brings the menus or
 * the battle into the state it needs. The helpers read GameHarness.app instead of this class's
 * fields, so other test classes can call them on the app they started. Direct field changes are
 * made while holding GameScreen.lock, the lock that waitFor takes around each check.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// The campaign from the main menu, its tech purchases, victory and best times.
public class CampaignTest {
    static GameApp app;
    static GameMenuScreen menu;
    static BattleScreen battle;

    @BeforeClass
    public static void startGame() {
        app = GameHarness.startAtMainMenu();
        menu = app.menu;
        battle = app.battle;
        typeCheatCode();
    }

    static void typeCheatCode() {
        GameApp app = GameHarness.app;
        // The keys are pressed one after another with nothing in between, and the assertion proves
        // the app recognised the sequence.
        int[] code = {GameHarness.UP, GameHarness.UP, GameHarness.DOWN, GameHarness.DOWN, 42, 35};
        for (int key : code) {
            GameHarness.press(key);
        }
        assertTrue(app.cheatsEnabled);
    }

    // Main menu to the first campaign battle, in play.
    static void newCampaign(int difficultyCommand) {
        GameMenuScreen menu = GameHarness.app.menu;
        GameHarness.toMainMenu();
        // If a campaign is already saved, this choice asks first (state 4), and the left soft key
        // accepts.
        GameHarness.choose(7);
        if (menu.state == 4) {
            GameHarness.press(GameHarness.LEFT_SOFT);
        }
        assertSame(menu.civMenu, menu.currentMenu);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertSame(menu.difficultyMenu, menu.currentMenu);
        GameHarness.choose(difficultyCommand);
        playWhenLoaded();
    }

    // Waits for the battle to load, then passes the era intro and the opponent screen.
    static void playWhenLoaded() {
        GameApp app = GameHarness.app;
        BattleScreen battle = app.battle;
        // All three have to hold together: the battle screen is current, no loading overlay covers
        // it, and it sits in state 6, the era intro; loading may take up to 20 seconds.
        GameHarness.waitFor(() -> app.navigator.current() == battle && !FGApp.app.hasOverlay() && battle.state == 6, 20000);
        GameHarness.press(GameHarness.FIRE);
        // When the opponent screen (state 2) follows the intro, a second press passes it; either
        // way the battle has to be in play, state 3, afterwards.
        if (battle.state == 2) {
            GameHarness.press(GameHarness.FIRE);
        }
        assertEquals(3, battle.state);
    }

    // The '0' cheat wins; once the castle has burnt, a key goes on.
    static void winAndGoOn(int cheat) {
        BattleScreen battle = GameHarness.app.battle;
        GameHarness.press(cheat);
        assertEquals(5, battle.state);
        GameHarness.waitFor(() -> UnitManager.pendingAction == 0, 10000);
        GameHarness.pause(350);
        GameHarness.press(GameHarness.LEFT_SOFT);
    }

    @Test
    public void aWonBattleLeadsToTheTechScreenAndTheNextBattle() {
        newCampaign(3);
        assertTrue(battle.campaignBattle);
        assertEquals(0, app.campaignLevel);
        // The enemy's food and ore income rates come from their own columns of the level table.
        assertEquals(app.difficultyPercent[battle.diffIndex] * app.levelTable.getCell(10, 1) / 100, battle.enemyFoodRate);
        // Multiplying before the integer division keeps precision: 75 percent of a cell of 30
        // gives 2250 / 100 = 22.
        assertEquals(app.difficultyPercent[battle.diffIndex] * app.levelTable.getCell(11, 1) / 100, battle.enemyOreRate);
        assertEquals(app.playerCiv, battle.sides[0].civId);
        assertEquals(app.getLevelCiv(1), battle.sides[1].civId);
        assertTrue(battle.introText.getText().startsWith("Battle 1\n\nAncient Era"));

        winAndGoOn(48);
        assertEquals(1, app.campaignLevel);
        assertTrue(app.hasTechToBuy(0));
        assertEquals(1, menu.state);
        assertTrue(menu.campaignMode);
        // The cursor starts on the next level of the first line; buying it starts the next battle.
        assertEquals(1, menu.techLevels[0]);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1, app.techCapsA[0]);
        assertTrue(menu.busy);
        playWhenLoaded();
        assertFalse(app.hasTechToBuy(0));
        assertEquals(1, battle.sides[0].lowAdvance);
        assertTrue(battle.introText.getText().startsWith("Battle 2"));
    }

    @Test
    public void winningTheLastBattleShowsVictoryThenTheBestTimes() {
        newCampaign(4);
        synchronized (GameScreen.lock) {
            // 754000 ms is later shown as a score of 754 seconds, printed as 12:34 because 754 =
            // 12 * 60 + 34.
            app.playTimeMs = 754000;
        }
        // This cheat ends the campaign at once: campaignLevel jumps to 20, the last battle, and
        // the menu shows victory as state 2, which unlocks Hard.
        winAndGoOn(35);
        assertEquals(20, app.campaignLevel);
        assertEquals(2, menu.state);
        assertTrue(app.hardUnlocked);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(5, menu.state);
        assertEquals(754, menu.currentScore);
        assertEquals(app.bestTimes[menu.newScoreRank], 754);
        assertEquals(1, app.bestDifficulties[menu.newScoreRank]);
        assertEquals("12:34", menu.scoreLines[menu.newScoreRank].getText());
        // Leaving the table closes the finished campaign.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertSame(menu.mainMenu, menu.currentMenu);
        // Closing the table sets savedLevel to -100, and the first main-menu entry reads Campaign
        // again instead of Continue.
        assertEquals(-100, app.savedLevel);
        assertEquals("Campaign", menu.mainMenu.getList().labels[0].getText());
    }

    @Test
    public void purchasesFollowOwnershipTheDifficultyCapAndOneStepAtATime() {
        newCampaign(3);
        synchronized (GameScreen.lock) {
            app.techCapsA[0] = 2;
            app.techCapsB[0] = 7;
            app.campaignLevel = 12;
            // Line A owns 2 and line B owns 7 at battle 12; rebuilding the tech screen from this
            // puts line A's cursor on 3, one past what is owned.
            menu.showCampaignTechScreen();
        }
        assertEquals(3, menu.techLevels[0]);
        // A level already owned is refused.
        buyAt(GameScreen.keyLeft, 1);
        // Two steps ahead of the owned level is refused.
        GameHarness.press(GameScreen.keyRight);
        // From 3 the cursor went to 2 (owned, reason 1), back to 3, and now to 4, two above the
        // owned 2, so the reason is 2.
        buyAt(GameScreen.keyRight, 2);
        // The next line: level 8 is past the easy cap of 7.
        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, menu.techType);
        assertEquals(8, menu.techLevels[1]);
        buyAt(0, 3);
        assertEquals(7, app.techCapsB[0]);
        // Back on the first line, one step ahead of the owned level is bought.
        GameHarness.press(GameHarness.UP);
        assertEquals(2, app.techCapsA[0]);
        assertFalse(menu.busy);
        // UP kept line A's cursor at 4, so one step left lands on 3, one above the owned 2: the
        // reason is 0, the cap rises to 3 and the menu turns busy.
        buyAt(GameScreen.keyLeft, 0);
        assertEquals(3, app.techCapsA[0]);
        assertTrue(menu.busy);
    }

    // After the enemy's tech was shown from the game menu, Continue still buys the player's.
    @Test
    public void continueAfterShowingTheEnemyTechBuysThePlayersLevel() {
        newCampaign(3);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.choose(24);
        assertEquals(1, menu.techSide);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.choose(16);
        synchronized (GameScreen.lock) {
            app.campaignLevel = 5;
            app.techCapsA[0] = 2;
            app.techCapsB[0] = app.techCapsC[0] = 0;
            menu.enterMenu(menu.mainMenu);
        }
        // Command 17 opens the tech screen on the player's line A with the cursor at 3, even
        // though the enemy view left techSide at 1.
        GameHarness.choose(17);
        assertEquals(3, menu.techLevels[0]);
        buyAt(0, 0);
        assertEquals(3, app.techCapsA[0]);
    }

    // Moves the cursor with a key (0 for none), waits out the slide and tries to buy.
    static void buyAt(int key, int lockReason) {
        if (key != 0) {
            GameHarness.press(key);
        }
        GameHarness.pause(350);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(lockReason, menu.lockReason);
    }

    @Test
    public void hardIsLockedUntilACampaignIsWonOnMedium() {
        GameHarness.toMainMenu();
        synchronized (GameScreen.lock) {
            app.hardUnlocked = false;
        }
        GameHarness.choose(13);
        // With Hard locked, this choice shows a notice in confirm state 4 instead of starting, and
        // the right soft key returns to the difficulty list.
        GameHarness.choose(5);
        assertEquals(4, menu.state);
        assertEquals("Win a campaign on Medium to unlock Hard.", menu.confirmText);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertSame(menu.difficultyMenu, menu.currentMenu);
        synchronized (GameScreen.lock) {
            app.campaignDifficulty = 1;
            // Leaving to menu state 2, the victory state, with a campaign difficulty of 1 is what
            // unlocks Hard.
            menu.exitToMenu(2);
        }
        assertTrue(app.hardUnlocked);
    }

    // Every campaign battle is fought against another civilisation, whichever the player leads.
    @Test
    public void eachCampaignBattleIsAgainstAnotherCivilisation() {
        synchronized (GameScreen.lock) {
            int saved = app.playerCiv;
            for (int civ = 0; civ < 4; civ++) {
                app.playerCiv = civ;
                for (int level = 1; level <= 20; level++) {
                    int enemy = app.getLevelCiv(level);
                    assertTrue("civ " + civ + " level " + level, enemy >= 0 && enemy < 4 && enemy != civ);
                }
                // Only battles 1 to 20 exist, so 21 gives -1 whichever civilisation the player
                // leads.
                assertEquals(-1, app.getLevelCiv(21));
            }
            app.playerCiv = saved;
        }
    }

    // Cells past the header's columns are dropped, not written into the next row.
    @Test
    public void aTableRowKeepsToTheHeadersColumns() {
        synchronized (GameScreen.lock) {
            byte[] bytes = "a\tb\n1\t2\t7\n3\t4\t9\n".getBytes();
            DataBuffer data = new DataBuffer();
            data.wrap(bytes, bytes.length);
            assertTrue(app.getFileStore().saveFile("extra.txt", data));
            TsvTable table = new TsvTable();
            assertTrue(table.loadTable("extra.txt"));
            assertEquals(2, table.getCell(1, 1));
            // getCell takes the column first, then the row, with row 0 being the header: (1, 1) is
            // 2 from the first data row and (0, 2) is 3; had the 7 run on into the next row, (0,
            // 2) would not be 3.
            assertEquals(3, table.getCell(0, 2));
        }
    }

    @Test
    public void bestTimesStayInOrderAndTheNewEntryIsMarked() {
        synchronized (GameScreen.lock) {
            for (int i = 0; i < 10; i++) {
                app.bestTimes[i] = -1;
            }
            int[] times = {300, 100, 200, 100};
            for (int i = 0; i < times.length; i++) {
                // i % 3 gives difficulties 0, 1, 2, 0 to the times 300, 100, 200, 100; in the
                // sorted table the first 100 (difficulty 1) stays ahead of the later one
                // (difficulty 0).
                app.addBestTime(times[i], i % 3);
            }
            assertArrayEquals(new int[] {100, 100, 200, 300, -1}, java.util.Arrays.copyOf(app.bestTimes, 5));
            assertArrayEquals(new int[] {1, 0, 2, 0}, java.util.Arrays.copyOf(app.bestDifficulties, 4));
            // With 100 at ranks 0 and 1, setScore marks rank 1, the later entry; 250 is not in the
            // table, so nothing is marked and the rank is -1.
            menu.setScore(100, 0);
            assertEquals(1, menu.newScoreRank);
            menu.setScore(250, 0);
            assertEquals(-1, menu.newScoreRank);
            // A full table keeps the ten best.
            for (int i = 0; i < 10; i++) {
                app.addBestTime(50, 0);
            }
            // Ten 50s fill every slot, so 900 ranks below them all and is not kept; slot 9 still
            // holds 50.
            app.addBestTime(900, 0);
            assertEquals(50, app.bestTimes[9]);
        }
    }

    @Test
    public void aCampaignIsSavedAndReadBackIntact() {
        synchronized (GameScreen.lock) {
            app.campaignLevel = 7;
            app.savedLevel = 7;
            app.playerCiv = 3;
            app.campaignDifficulty = 2;
            app.playTimeMs = 123456;
            app.techCapsA[0] = 4;
            app.techCapsC[0] = 2;
            app.helpSeen = true;
            app.bestTimes[0] = 42;
            app.save();
            app.campaignLevel = app.savedLevel = app.playerCiv = app.campaignDifficulty = app.playTimeMs = 0;
            app.techCapsA[0] = app.techCapsC[0] = 0;
            app.helpSeen = false;
            app.bestTimes[0] = 0;
            app.load();
            assertEquals(7, app.campaignLevel);
            assertEquals(7, app.savedLevel);
            assertEquals(3, app.playerCiv);
            assertEquals(2, app.campaignDifficulty);
            assertEquals(123456, app.playTimeMs);
            assertEquals(4, app.techCapsA[0]);
            assertEquals(2, app.techCapsC[0]);
            assertTrue(app.helpSeen);
            assertEquals(42, app.bestTimes[0]);
        }
    }

    @Test
    public void startingACampaignOverASavedOneAsksFirst() {
        GameHarness.toMainMenu();
        synchronized (GameScreen.lock) {
            app.savedLevel = 4;
            menu.enterMenu(menu.mainMenu);
        }
        assertEquals("Continue", menu.mainMenu.getList().labels[0].getText());
        // Over a saved campaign, starting anew asks first (confirmState 1); the right soft key
        // declines and returns to the main menu, and the left one accepts and opens the
        // civilisation list.
        GameHarness.choose(7);
        assertEquals(4, menu.state);
        assertEquals(1, menu.confirmState);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertSame(menu.mainMenu, menu.currentMenu);
        GameHarness.choose(7);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertSame(menu.civMenu, menu.currentMenu);
    }
}
