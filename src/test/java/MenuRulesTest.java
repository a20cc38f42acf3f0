/*
 * Checks three sets of rules outside any running game: the cheat detector's pattern matching, how
 * an OptionList moves and selects, and how GameScreen.loadConfig reads a list of boot entries into
 * static settings.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

// The rules under the menus: cheat matching, list wrap and stops, the boot file's parse.
public class MenuRulesTest {
    /**
     * Only the result of the last key is returned, so a match earlier in the sequence does not
     * show.
     */
    static int push(CheatCodeDetector detector, int... keys) {
        int result = -1;
        for (int key : keys) {
            result = detector.pushKey(key);
        }
        return result;
    }

    @Test
    public void aCheatMatchesOnlyWhenItEndsTheKeyHistory() {
        CheatCodeDetector detector = new CheatCodeDetector();
        detector.addPattern("UUDD*#", 1);
        detector.addPattern("LR5", 2);
        int up = GameScreen.keyUp;
        int down = GameScreen.keyDown;
        assertEquals(1, push(detector, up, up, down, down, 42, 35));
        // The same keys in another order, or with one more after, do not match.
        assertEquals(-1, push(detector, up, down, up, down, 42, 35));
        // The history carries across push calls, so earlier keys are still present; the extra key
        // after the pattern is what stops the match.
        assertEquals(-1, push(detector, up, up, down, down, 42, 35, 48));
        // Earlier keys do not matter, and the second pattern is found as well.
        assertEquals(2, push(detector, 49, 50, GameScreen.keyLeft, GameScreen.keyRight, 53));
        detector.clearHistory();
        // After clearHistory, a single key cannot complete either pattern.
        assertEquals(-1, push(detector, 35));
    }

    @Test
    public void aListStopsAtItsEndsUnlessItWraps() {
        OptionList list = new OptionList();
        list.addItem("a", 1);
        list.addItem("b", 2);
        list.addItem("c", 3);
        // Without wrap, previous on the first item and next on the last leave the selection where
        // it is.
        list.previous();
        assertEquals(1, list.getSelectedValue());
        list.next();
        list.next();
        list.next();
        assertEquals(3, list.getSelectedValue());
        list.setWrap(true);
        list.next();
        assertEquals(1, list.getSelectedValue());
        list.previous();
        assertEquals(3, list.getSelectedValue());
        list.selectValue(2);
        assertEquals(1, list.getSelectedIndex());
        // A value that is not in the list leaves the selection unchanged.
        list.selectValue(9);
        assertEquals(1, list.getSelectedIndex());
    }

    @Test
    public void theBootFileSetsTouchSizesAndKeys() {
        Vector entries = new Vector();
        // Every entry starts as False, and the ones this test checks are overwritten below.
        for (int i = 0; i < 64; i++) {
            entries.addElement("False");
        }
        entries.setElementAt("True", 6);
        entries.setElementAt("True", 11);
        // Numbers carry one trailing character that the parse cuts off.
        entries.setElementAt("240;", 12);
        entries.setElementAt("320;", 13);
        entries.setElementAt("-1;", 3);
        entries.setElementAt("-1;", 7);
        entries.setElementAt("0;", 17);
        for (int i = 20; i <= 26; i++) {
            // Entry i gets -20 - i, so entry 26 holds -46, the value bootKeyRight ends with.
            entries.setElementAt((-20 - i) + ";", i);
        }
        for (int i : new int[] {32, 34, 36, 37, 39, 40, 41, 42, 45, 54, 57}) {
            entries.setElementAt("0;", i);
        }
        // Entry 58 holds flag words, which set noRtDepack and fileCacheOn.
        entries.setElementAt("NO_RT_DEPACK FILE_CACHE_ALWAYS_ON", 58);
        GameScreen.configEntries = entries;
        GameScreen.loadConfig();
        assertTrue(GameScreen.touchEnabled);
        assertTrue(GameScreen.useFixedSize);
        assertEquals(240, GameScreen.fixedWidth);
        assertEquals(320, GameScreen.fixedHeight);
        assertEquals(-46, GameScreen.bootKeyRight);
        assertFalse(GameScreen.soundEnabled);
        assertTrue(GameScreen.noRtDepack);
        assertTrue(GameScreen.fileCacheOn);
        assertFalse(GameScreen.useMidpImage);
        // loadConfig drops the entry list once it has read it.
        assertNull(GameScreen.configEntries);
    }
}
