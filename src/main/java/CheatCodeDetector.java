/*
 * Recognizes key-sequence codes by keeping the last eight keys pressed and, after each key,
 * testing the registered patterns against the end of that history. addPattern parses strings of
 * direction letters, digits, '*' or '#' into key codes. pushKey returns the result value of the
 * first matching pattern in registration order, or -1 when none match.
 */
import javax.microedition.lcdui.Canvas;

class CheatCodeDetector
{
    /**
     * Room for 20 patterns, all created in the constructor, so addPattern only fills them in.
     */
    CheatPattern[] patterns = new CheatPattern[20];
    /**
     * Oldest key first; -1 marks slots not filled since clearHistory.
     */
    public int[] history = new int[8];

    int patternCount;
    int keysPressed;
    class CheatPattern
    {
        public int[] keys;
        public int keyCount;
        public int result;
        /**
         * Characters other than the listed ones are skipped. Keys are appended after any parsed
         * earlier, and at most 8 fit.
         */
        public void parse(String source)
        {
            for (int i = 0; i < source.length(); i++)
            {
                char key = source.charAt(i);
                switch (key)
                {
                    case 'U':
                    case 'u':
                        keys[keyCount] = GameScreen.keyUp;
                        keyCount++;
                        break;
                    case 'D':
                    case 'd':
                        keys[keyCount] = GameScreen.keyDown;
                        keyCount++;
                        break;
                    case 'R':
                    case 'r':
                        keys[keyCount] = GameScreen.keyRight;
                        keyCount++;
                        break;
                    case 'L':
                    case 'l':
                        keys[keyCount] = GameScreen.keyLeft;
                        keyCount++;
                        break;
                    case '#':
                        keys[keyCount] = Canvas.KEY_POUND;
                        keyCount++;
                        break;
                    case '*':
                        keys[keyCount] = Canvas.KEY_STAR;
                        keyCount++;
                        break;
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        // Canvas digit key codes are consecutive, so '7' maps to KEY_NUM0 + 7,
                        // which is KEY_NUM7.
                        keys[keyCount] = Canvas.KEY_NUM0 + (key - '0');
                        keyCount++;
                        break;
                }
            }
        }
        // Compares the pattern against the most recent keys at the end of the history
        public boolean matches(int[] recent)
        {
            // Example: a 3-key pattern starts at history[5] and must equal history[5], history[6]
            // and history[7] exactly.
            int offset = 8 - keyCount;
            for (int k = 0; k < keyCount; k++)
            {
                if (keys[k] != recent[offset])
                {
                    return false;
                }
                offset++;
            }
            return true;
        }
        {
            this.keys = new int[8];
            this.keyCount = 0;
        }
    }
    public CheatCodeDetector()
    {
        for (int i = 0; i < 20; i++)
        {
            patterns[i] = new CheatPattern();
        }
        clearHistory();
    }
    public void clearHistory()
    {
        for (int i = 0; i < 8; i++)
        {
            history[i] = -1;
        }
        keysPressed = 0;
    }
    public void addPattern(String pattern, int result)
    {
        patterns[patternCount].parse(pattern);
        patterns[patternCount].result = result;
        patternCount++;
    }
    public int pushKey(int key)
    {
        keysPressed++;
        // Shifts the history left by one, dropping the oldest key, before the new key goes in the
        // last slot.
        for (int i = 0; i < 7; i++)
        {
            history[i] = history[i + 1];
        }
        history[7] = key;
        // Patterns are tested in registration order, so an earlier pattern wins when several match
        // the same history.
        for (int i = 0; i < patternCount; i++)
        {
            if (patterns[i].matches(history))
            {
                return patterns[i].result;
            }
        }
        return -1;
    }
}
