/*
 * Plays to the first tech screen on a record store kept on disk, closes the MIDlet, starts it
 * again and checks that the language, the level and the unbought purchase come back through
 * Continue. The store is then rebuilt with an empty first record, and FileStore still has to open,
 * read from the jar and save.
 */
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// A campaign saved in the record store is resumed by Continue after the app is closed.
public class CampaignContinueTest {
    /**
     * Deletes children first so a directory is already empty when its own delete runs; listFiles
     * returns null for a plain or missing file, which ends the recursion.
     */
    static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    @Test
    public void continueResumesTheCampaignAfterARestart() throws Exception {
        delete(new File("target/home"));
        GameApp app = GameHarness.restart();
        // Kept to show that the restart built a new GameApp, so the state checked below came from
        // the store and not from memory.
        GameApp first = app;
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitFor(() -> GameHarness.app.menu.state == 4, 5000);
        GameHarness.press(GameHarness.LEFT_SOFT);
        CampaignTest.typeCheatCode();
        CampaignTest.newCampaign(3);
        CampaignTest.winAndGoOn(48);
        // The tech screen is left without buying: the purchase waits in the saved campaign.
        assertEquals(1, app.menu.state);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        // destroyApp and notifyDestroyed end the MIDlet as the platform would.
        FGApp.app.destroyApp(true);
        FGApp.app.notifyDestroyed();

        app = GameHarness.restart();
        assertNotSame(first, app);
        assertEquals(0, app.language);
        assertEquals(1, app.campaignLevel);
        assertEquals(4, app.menu.state);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertFalse(app.getSoundPlayer().isEnabled());
        assertEquals("Continue", app.menu.mainMenu.getList().labels[0].getText());
        GameHarness.choose(17);
        assertEquals(1, app.menu.state);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1, app.techCapsA[0]);
        CampaignTest.playWhenLoaded();
        assertTrue(app.battle.campaignBattle);
        assertEquals(1, app.battle.sides[0].lowAdvance);

        // A store whose index record is empty starts again and still serves the jar's files.
        synchronized (GameScreen.lock) {
            RecordStore.deleteRecordStore("fgfs");
            RecordStore store = RecordStore.openRecordStore("fgfs", true);
            // The first record added, the index record, is left with no bytes.
            store.addRecord(new byte[0], 0, 0);
            store.closeRecordStore();
            FileStore files = new FileStore();
            files.open();
            assertNotNull(files.loadFile("levels.txt"));
            DataBuffer data = new DataBuffer();
            data.wrap(new byte[] {7}, 1);
            assertTrue(files.saveFile("note.txt", data));
            assertEquals(7, files.loadFile("note.txt").bytes[0]);
        }
    }
}
