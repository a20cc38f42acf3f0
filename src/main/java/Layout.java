/**
 * Loads a layout of rectangular items from a binary file and draws it at a given origin. Items
 * live in parallel arrays indexed 0..itemCount-1. Each item's text and name are stored as indexes
 * into stringTable, where setItem and load reuse one entry for equal strings. Name lookups search
 * that table, then nameIds. An item whose text starts with 0x becomes a filled rectangle. Every
 * other item keeps the 0xFF00FF marker colour and draws from sprites, filled by loadSprites.
 * Either load or init must run first, because both create stringTable and the arrays.
 */
class Layout {

    public int itemCount;
    /**
     * draw fills the whole layout area with this colour unless it equals the marker value.
     */
    public int backColor;
    public int width;
    public int height;
    public int[] itemX;
    /**
     * Fill colour per item, or the 0xFF00FF marker meaning the item draws a sprite. allocate sets
     * every entry to the marker.
     */
    public int[] itemColor;
    public int[] itemY;
    public boolean[] itemTiled;
    public int[] itemW;
    public int[] itemH;
    /**
     * Indexes into stringTable for each item's text; getTextAt resolves them.
     */
    private int[] textIds;
    private int[] nameIds;
    /**
     * After loadSprites, this holds null for hidden items and colour items.
     */
    public GameImage[] sprites;
    public ObjectList stringTable;
    public boolean[] hidden;

    public Layout() {
    }

    /**
     * Expects, in order: the magic FGLYT, version 3, width, height, back colour, a counted string
     * table, an item count, then one record per item whose text and name ids index that table.
     */
    public boolean load(String filename) {
        int i;
        DataBuffer data;
        ByteReader bytereader;
        DataBuffer header;
        FeatureFlags text;
        int layoutWidth;
        int layoutHeight;
        int color;
        int stringCount;
        int n;
        int textId, nameId;
        int x, y;
        int w, h;
        data = GameScreen.getInstance().getFileStore().loadFile(filename);
        if (data == null) {
            text = new FeatureFlags();
            text.setText("Could not load layout file: ");
            text.append(filename);
            GameScreen.fatal(text.getText());
            return false;
        }
        bytereader = new ByteReader();
        bytereader.setBuffer(data);
        header = new DataBuffer();
        header.allocate(5);
        // The header is copied byte by byte and its length is set by hand, because allocate only
        // sets capacity.
        i = 0;
        while (i < 5) {
            header.bytes[i] = bytereader.readByte();
            i++;
        }
        header.length = 5;
        text = new FeatureFlags();
        text.setData(header);
        // A wrong magic returns false with no fatal message, unlike a missing file or a wrong
        // version.
        if (!text.equalsText("FGLYT")) {
            return false;
        }
        if (bytereader.readInt() != 3) {
            text = new FeatureFlags();
            text.setText("Invalid version of layout file: ");
            text.append(filename);
            GameScreen.fatal(text.getText());
            return false;
        }
        layoutWidth = bytereader.readInt();
        layoutHeight = bytereader.readInt();
        color = bytereader.readInt();
        stringCount = bytereader.readInt();
        stringTable = new ObjectList(16, 8);
        n = 0;
        while (n < stringCount) {
            // Strings are interned in file order. The text and name ids in the item records below
            // refer to these table positions.
            internString(bytereader.readString().getText());
            n++;
        }

        allocate(bytereader.readInt(), color, layoutWidth, layoutHeight);
        n = 0;
        while (n < itemCount) {
            textId = bytereader.readInt();
            nameId = bytereader.readInt();
            x = bytereader.readInt();
            y = bytereader.readInt();
            // The tiled flag is one byte of the file; any value other than zero means tiled.
            boolean tiled = bytereader.readBoolean();
            w = bytereader.readInt();
            h = bytereader.readInt();
            // Items loaded from the file start visible. setItemById also turns a 0x text into the
            // item's colour.
            setItemById(n, x, y, tiled, w, h, textId, nameId, false);
            n++;
        }
        return true;
    }

    /**
     * Hides every item with this name, not only the first. An unknown name does nothing.
     */
    public void hideItem(String name) {
        int nameId, j;
        nameId = findString(name);
        if (nameId == -1) {
            return;
        }
        j = 0;
        while (j < itemCount) {
            if (nameIds[j] == nameId) {
                hidden[j] = true;
            }
            j++;
        }
    }

    /**
     * Uses the same visibility and marker test as loadSprites, so both visit the same items as
     * long as hidden flags do not change between the calls.
     */
    public void registerSprites(ImageLoader loader) {
        int i;

        i = 0;
        while (i < itemCount) {
            if (!isHidden(i) && itemColor[i] == 16711935) {
                loader.registerImage(getTextAt(i));
            }
            i++;
        }
    }

    public void loadSprites(ImageLoader loader) {
        int i;
        i = 0;
        while (i < itemCount) {
            if (!isHidden(i) && itemColor[i] == 16711935) {
                sprites[i] = loader.getImage(getTextAt(i));
            } else {
                sprites[i] = null;
            }
            i++;
        }
    }

    /**
     * Draws an image supplied by the caller at the named item's position plus the origin. An
     * unknown name draws nothing.
     */
    public void drawSpriteAt(GraphicsWrapper g, GameImage image, String name, int originX, int originY) {
        int index;
        index = indexOfName(name);
        if (index == -1) {
            return;
        }
        image.draw(g, itemX[index] + originX, itemY[index] + originY);
    }

    public void draw(GraphicsWrapper g, int originX, int originY) {
        int clipX, clipY, clipW, clipH;
        int n;
        int x, y;

        // The caller's clip is saved here and restored at the end, so items are cut to the layout
        // area without affecting later drawing.
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();
        g.setClip(originX, originY, width, height);
        // 0xFF00FF marks "no colour"
        if (backColor != 16711935) {
            g.setColor(backColor);
            g.fillRect(originX, originY, width, height);
        }
        n = 0;
        while (n < itemCount) {

            if (!isHidden(n)) {
                x = originX + itemX[n];
                y = originY + itemY[n];
                if (itemColor[n] != 16711935) {
                    g.setColor(itemColor[n]);
                    g.fillRect(x, y, itemW[n], itemH[n]);
                } else {
                    if (itemTiled[n]) {
                        // Visible sprite items need loadSprites to have run first, or sprites[n]
                        // is null here.
                        sprites[n].drawTiled(g, x, y, itemW[n], itemH[n]);
                    } else {
                        sprites[n].draw(g, x, y);
                    }
                }
            }
            n++;
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Returns the first item carrying this name, or -1.
     */
    public int indexOfName(String name) {
        int nameId, j;
        nameId = findString(name);
        if (nameId == -1) {
            return -1;
        }
        j = 0;
        while (j < itemCount) {
            if (nameIds[j] == nameId) {
                return j;
            }
            j++;
        }
        return -1;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    int getCount() {
        return itemCount;
    }

    int getX(int i) {
        return itemX[i];
    }

    int getY(int i) {
        return itemY[i];
    }

    int getW(int i) {
        return itemW[i];
    }

    int getH(int i) {
        return itemH[i];
    }

    String getTextAt(int i) {
        return getString(textIds[i]);
    }

    String getIdName(int i) {
        return getString(nameIds[i]);
    }

    public boolean isHidden(int i) {
        return hidden[i];
    }

    public void setHidden(int i, boolean flag) {
        hidden[i] = flag;
    }

    public int getXByName(String name) {
        int i;
        i = indexOfName(name);
        // -1 is returned both for an unknown name and for an item whose x really is -1.
        if (i == -1) {
            return -1;
        } else {
            return getX(i);
        }
    }

    public int getYByName(String name) {
        int i;
        i = indexOfName(name);
        if (i == -1) {
            return -1;
        } else {
            return getY(i);
        }
    }

    public int getWByName(String name) {
        int i;
        i = indexOfName(name);
        if (i == -1) {
            return -1;
        } else {
            return getW(i);
        }
    }

    public int getHByName(String name) {
        int i;
        i = indexOfName(name);
        if (i == -1) {
            return -1;
        } else {
            return getH(i);
        }
    }

    /**
     * Returns null for an unknown name, and also for items that loadSprites left empty.
     */
    public GameImage getSpriteByName(String name) {
        int i;
        i = indexOfName(name);
        if (i == -1) {
            return null;
        } else {
            return sprites[i];
        }
    }

    /**
     * Starts a fresh string table and empty items for a layout built in code, then filled with
     * setItem.
     */
    public boolean init(int count, int color, int w, int h) {
        stringTable = new ObjectList(16, 8);
        return allocate(count, color, w, h);
    }

    public void setItem(int i, int x, int y, boolean tiled, int w, int h, String text, String name, boolean hiddenFlag) {
        int textId;
        int nameId;
        textId = internString(text);
        nameId = internString(name);
        setItemById(i, x, y, tiled, w, h, textId, nameId, hiddenFlag);
    }

    public void setItemById(int i, int x, int y, boolean tiled, int w, int h, int textId, int nameId, boolean hiddenFlag) {
        itemX[i] = x;
        itemY[i] = y;
        itemTiled[i] = tiled;
        itemW[i] = w;
        itemH[i] = h;
        textIds[i] = textId;
        nameIds[i] = nameId;
        hidden[i] = hiddenFlag;
        // a text of the form 0xRRGGBB gives a plain colour instead of a sprite
        FeatureFlags text = new FeatureFlags(getTextAt(i));
        // Text without the 0x prefix leaves itemColor as it was, so an item given a colour earlier
        // keeps it.
        if (text.startsWith("0x")) {
            FeatureFlags hex = text.substring(2);
            itemColor[i] = hex.parseHex();
        }
        return;
    }

    /**
     * Replaces every item array, discarding earlier items, and always returns true. stringTable is
     * left untouched.
     */
    private boolean allocate(int i, int color, int w, int h) {
        width = w;
        height = h;
        backColor = color;
        itemCount = i;
        itemX = new int[itemCount];
        itemY = new int[itemCount];
        itemTiled = new boolean[itemCount];
        itemW = new int[itemCount];
        itemH = new int[itemCount];
        textIds = new int[itemCount];
        nameIds = new int[itemCount];
        sprites = new GameImage[itemCount];
        hidden = new boolean[itemCount];
        itemColor = new int[itemCount];
        i = 0;
        while (i < itemCount) {
            itemColor[i] = 16711935;
            i++;
        }
        return true;
    }

    /**
     * Linear search by text: returns the existing index, or appends the string and returns its new
     * last index.
     */
    private int internString(String s) {
        int i;
        i = 0;
        while (i < stringTable.getSize()) {
            if (((FeatureFlags) stringTable.get(i)).equalsText(s)) {
                return i;
            }
            i++;
        }
        FeatureFlags entry = new FeatureFlags(s);
        stringTable.add(entry);
        return stringTable.getSize() - 1;
    }

    private String getString(int i) {
        return ((FeatureFlags) stringTable.get(i)).getText();
    }

    /**
     * The same search as internString, but nothing is added and -1 means absent.
     */
    private int findString(String s) {
        int i;
        i = 0;
        while (i < stringTable.getSize()) {
            if (((FeatureFlags) stringTable.get(i)).equalsText(s)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    public void clearSprites() {
        int i;
        i = 0;
        while (i < itemCount) {
            sprites[i] = null;
            i++;
        }
    }
}
