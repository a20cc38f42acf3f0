/**
 * Reads a text file of key=value lines into parallel key and value arrays and looks values up by
 * exact key. loadTweaks sizes the arrays by counting '=' bytes in the whole file, which covers
 * every stored line. It then fills them line by line, skipping lines that start with // or have no
 * '='. count ends as the number of pairs stored.
 */
class TweakTable {

    public int count;
    public FeatureFlags[] keys;
    public FeatureFlags[] values;

    public TweakTable() {
    }

    public boolean loadTweaks(String filename) {
        DataBuffer data;
        int i;
        int j;
        int eq;
        FeatureFlags line, value;
        FeatureFlags key;
        count = 0;
        keys = null;
        values = null;

        data = GameScreen.getInstance().getFileStore().loadFile(filename);
        if (data == null) {
            return false;
        }
        count = 0;
        i = 0;
        while (i < data.length) {
            if (data.bytes[i] == 61) {
                count++;
            }
            i++;
        }
        keys = new FeatureFlags[count];
        values = new FeatureFlags[count];
        i = 0;
        while (i < count) {
            keys[i] = null;
            values[i] = null;
            i++;
        }
        i = 0;
        j = 0;
        do {
            line = readLine(data, i);
            if (!line.startsWith("//")) {
                eq = line.indexOf('=', 0);
                if (eq != -1) {

                    // Key is the text before the first '=' and value the rest, both trimmed, so
                    // "speed = 4" gives key "speed" and value "4".
                    key = line.substring(0, eq).trim();

                    value = line.substring(eq + 1).trim();

                    if (j >= count) {
                        GameScreen.fatal("more tweaks in tweaks file than was allocated for. This is an internal error in FGTweaks that must be due to a bug.");
                        return false;
                    }
                    keys[j] = key;
                    values[j] = value;
                    j++;
                }
            }
            // Skips the line and one terminator byte. A CR LF pair yields an empty line next,
            // which has no '=' and is skipped.
            i += line.length();
            i++;
        } while (i < data.length);

        count = j;
        return true;
    }

    boolean hasTweak(String s) {
        if (indexOfKey(s) == -1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * An unknown key yields the text UNDEF.
     */
    String getString(String s) {

        return findValue(s).getText();
    }

    FeatureFlags findValue(String s) {
        int i;

        i = indexOfKey(s);
        if (i == -1) {
            return new FeatureFlags("UNDEF");
        } else {
            return values[i];
        }
    }

    private int indexOfKey(String s) {
        int i;

        for (i = 0; i < count; i++) {
            if (keys[i].equalsText(s)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Collects bytes from start up to the next CR, LF or end of data. A start at or beyond the end
     * returns an empty line.
     */
    public static FeatureFlags readLine(DataBuffer data, int start) {
        int pos;
        FeatureFlags line = new FeatureFlags();
        char c;
        if (data.length <= start) {
            return line;
        }
        pos = start;
        do {
            c = (char) data.bytes[pos];
            if (c == '\n' || c == '\r') {
                return line;
            }

            line.append(c);
            pos++;
        } while (pos < data.length);
        return line;
    }
}
