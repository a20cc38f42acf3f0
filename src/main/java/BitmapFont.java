/**
 * Renders text from a glyph sheet image. loadFont reads each character's sheet position and
 * advance width from a binary data file. The drawing and measuring methods then turn each char
 * into a glyph index through charToGlyph and add up advances plus letterSpacing. findLineBreak
 * splits text into lines that fit a pixel width, and drawWrapped, getTextHeight and
 * getWrappedWidth walk the text line by line with it, skipping leading spaces and tabs. The
 * alignment field is shared state read by drawString and drawWrapped. Before loadFont runs, every
 * advance is zero.
 */
class BitmapFont {

    GameImage sheet = new GameImage();
    /**
     * Sheet coordinates of each glyph, indexed by the low byte of the char code, 0 to 255.
     */
    private int[] glyphX = new int[256];
    private int[] glyphY = new int[256];
    /**
     * Pixel advance per glyph. Zero marks a glyph the font lacks: drawGlyph skips it and
     * charToGlyph then tries the other letter case.
     */
    private int[] glyphAdvance = new int[256];
    private int lineHeight;
    private int spaceWidth;
    private int letterSpacing;
    private int glyphHeight;
    /**
     * 0 puts the text's left edge at the anchor, 1 ends the text at the anchor, and any other
     * value centres it.
     */
    private int alignment = 0;

    public BitmapFont() {
    }

    public boolean loadFont(java.lang.String imagePath, java.lang.String dataPath) {
        ByteReader reader;
        DataBuffer data;
        DataBuffer header;
        int count;
        int k;
        int code;
        new FeatureFlags("line");
        new FeatureFlags("l");
        // The sheet image is loaded before the data file is checked, so a missing data file still
        // leaves the image loaded.
        sheet.loadImage(imagePath);
        data = GameScreen.getInstance().getFileStore().loadFile(dataPath);
        if (data == null) {
            GameScreen.fatal("Could not load font data file.");
            return false;
        }
        reader = new ByteReader();
        reader.setBuffer(data);
        header = new DataBuffer();
        header.allocate(6);
        reader.readInto(header, 6);
        // The first six bytes must spell FGFONT, and the int after them must be version 1.
        if (!new FeatureFlags(header).equalsText(new FeatureFlags("FGFONT"))) {
            GameScreen.fatal("non-font file told to load in FGFont");
            return false;
        }
        if (reader.readInt() != 1) {
            GameScreen.fatal("invalid font file version in FGFont");
            return false;
        }
        // Five header ints follow in fixed order: space width, glyph height, letter spacing, line
        // height and glyph record count.
        spaceWidth = reader.readInt();
        glyphHeight = reader.readInt();
        letterSpacing = reader.readInt();
        lineHeight = reader.readInt();
        count = reader.readInt();
        k = 0;
        // Each record is a char code and three ints. A code of -1 still has its three ints read
        // and dropped, so the stream stays aligned. Any other code must lie in 0..255 to index the
        // tables.
        while (k < count) {
            code = reader.readInt();
            if (code == -1) {
                reader.readInt();
                reader.readInt();
                reader.readInt();
            } else {
                glyphX[code] = reader.readInt();
                glyphY[code] = reader.readInt();
                glyphAdvance[code] = reader.readInt();
            }
            k++;
        }
        // The space glyph's advance is forced to the header's space width, overriding any record
        // for code 32.
        glyphAdvance[32] = spaceWidth;
        return true;
    }

    public void setAlignment(int i) {
        alignment = i;
    }

    /**
     * Draws one unwrapped line. With alignment 2 and a measured width of 40, the first glyph
     * starts at anchorX - 20.
     */
    public void drawString(GraphicsWrapper g, String text, int anchorX, int y) {
        String s;
        int len, width, x, glyph, n;
        s = text;
        len = s.length();
        // For an empty string last is -1, so measureRange returns 0 and the loop below draws
        // nothing.
        width = measureRange(s, 0, len - 1);
        if (alignment == 0) {
            x = anchorX;
        } else if (alignment == 1) {
            x = anchorX - width;
        } else {
            x = anchorX - width / 2;
        }
        for (n = 0; n < len; n++) {
            glyph = charToGlyph(s.charAt(n));
            drawGlyph(g, glyph, x, y);
            // The pen moves by advance plus letterSpacing even for spaces, which drawGlyph does
            // not paint.
            x = x + (glyphAdvance[glyph] + letterSpacing);
        }
    }

    public void drawStringWidth(GraphicsWrapper g, String text, int x, int y, int width) {

        drawWrapped(g, text, x, y, width, 10000, 0);
    }

    /**
     * Returns the pixel height of the text wrapped to width wrapWidth; the spacing after the last
     * line is taken off again.
     */
    public int getTextHeight(String text, int wrapWidth) {
        String s;
        int len, pos;
        int end, start, n, glyph, height;
        s = text;
        len = s.length();
        if (len == 0) {
            return 0;
        }
        pos = 0;
        height = 0;
        while (pos < len) {
            end = findLineBreak(s, pos, wrapWidth);
            start = pos;
            while (isSpace(s.charAt(start))) {
                start++;
                if (start >= len) {
                    break;
                }
            }
            n = start;
            while (n <= end) {
                glyph = charToGlyph(s.charAt(n));
                n++;
            }
            // Each line adds one step of lineHeight + glyphHeight - 2. With lineHeight 12 and
            // glyphHeight 6 the step is 16, so three lines give 48, and the return below yields
            // 44.
            height += lineHeight + (glyphHeight - 2);
            pos = end + 1;
        }
        return height - (glyphHeight - 2);
    }

    public int getStringWidth(String s) {

        return measureRange(s, 0, s.length() - 1);
    }

    /**
     * Returns the widest wrapped line in pixels. Each line is measured from its first non-space
     * character through the index findLineBreak returns.
     */
    public int getWrappedWidth(String text, int wrapWidth) {
        String s;
        int len, maxWidth;
        int pos, end, start, lineWidth, n, glyph;
        s = text;
        len = s.length();
        maxWidth = 0;
        pos = 0;
        while (pos < len) {
            end = findLineBreak(s, pos, wrapWidth);
            start = pos;
            while (isSpace(s.charAt(start))) {
                start++;
                if (start >= len) {
                    break;
                }
            }
            lineWidth = 0;
            n = start;
            while (n <= end) {
                glyph = charToGlyph(s.charAt(n));
                lineWidth += glyphAdvance[glyph] + letterSpacing;
                n++;
            }
            // One letterSpacing is removed for the gap after the last glyph. A line with no glyphs
            // gives -letterSpacing, which never beats the starting maximum of 0.
            n = lineWidth - letterSpacing;
            if (n > maxWidth) {
                maxWidth = n;
            }
            pos = end + 1;
        }
        return maxWidth;
    }

    public int getLineCount(String s, int wrapWidth) {
        // Undoes getTextHeight: it adds back the removed gap and divides by the same line step,
        // since getGlyphHeight is glyphHeight - 2. Height 44 with step 16 gives (44 + 4) / 16 = 3.
        return (getTextHeight(s, wrapWidth) + (glyphHeight - 2)) / (getLineHeight() + getGlyphHeight());
    }

    /**
     * Draws text wrapped to boxWidth, skipping lines before firstLine and stopping after the lines
     * that fit in boxHeight. y moves down one step only for drawn lines.
     */
    public void drawWrapped(GraphicsWrapper g, String text, int boxX, int y, int boxWidth, int boxHeight, int firstLine) {
        String s;
        int visibleLines;
        int len, pos, line, lastLine;
        int end, width, x, start, n, glyph;
        s = text;
        // boxHeight is a pixel height and becomes a number of whole lines; with a 16-pixel step,
        // boxHeight = 50 allows 3 lines.
        visibleLines = boxHeight / (lineHeight + (glyphHeight - 2));
        len = s.length();
        pos = 0;
        line = 0;
        lastLine = firstLine + visibleLines - 1;
        while (pos < len) {
            end = findLineBreak(s, pos, boxWidth);
            // Lines before firstLine are still broken so that pos moves past them, but they are
            // neither measured nor drawn.
            if (line >= firstLine) {
                // measureRange ignores leading spaces, matching the glyphs drawn from start below,
                // so alignment uses the visible width.
                width = measureRange(s, pos, end);
                if (alignment == 0) {
                    x = boxX;
                } else if (alignment == 1) {
                    // Right and centre alignment work inside the box of width boxWidth that starts
                    // at boxX.
                    x = boxX + boxWidth - width;
                } else {
                    x = boxX + (boxWidth - width) / 2;
                }
                start = pos;
                while (isSpace(s.charAt(start))) {
                    if (++start >= len) {
                        break;
                    }
                }
                n = start;
                while (n <= end) {
                    glyph = charToGlyph(s.charAt(n));
                    drawGlyph(g, glyph, x, y);
                    n++;
                    x = x + (glyphAdvance[glyph] + letterSpacing);
                }
                y = y + lineHeight + (glyphHeight - 2);
            }
            pos = end + 1;
            line++;
            if (line > lastLine) {
                return;
            }
        }
    }

    /**
     * Copies the glyph's cell from the sheet, using its advance as the width and lineHeight as the
     * height. Spaces and missing glyphs paint nothing.
     */
    private void drawGlyph(GraphicsWrapper g, int glyph, int x, int y) {

        if (glyph == 32) {
            return;
        }
        if (glyphAdvance[glyph] == 0) {
            return;
        }

        sheet.drawRegion(g, x, y, glyphX[glyph], glyphY[glyph], glyphAdvance[glyph], lineHeight);
    }

    /**
     * Returns the index of the last character on the line that starts at lineStart with width limit
     * maxWidth. It breaks after the last whole word that fits, and also at a newline.
     */
    private int findLineBreak(String s, int lineStart, int maxWidth) {
        int len, width, stop, breakAt, inWord;
        int seenSpace, n, glyph;
        len = s.length();
        width = 0;
        stop = 0;
        // skip leading whitespace
        while (stop == 0 && isSpace(charToGlyph(s.charAt(lineStart)))) {
            lineStart++;
            if (lineStart >= len) {
                return len - 1;
            }
        }
        // Until the first space, breakAt follows every character, so a first word wider than
        // maxWidth is split. With advances of 10, no spacing and maxWidth 30, "abcd ef" breaks
        // after c (index 2). After a space, breakAt moves only to word ends, so "ab cde" breaks
        // after b (index 1).
        breakAt = lineStart;
        inWord = 0;
        seenSpace = 0;
        n = lineStart;
        while (n < len) {
            glyph = charToGlyph(s.charAt(n));
            width += glyphAdvance[glyph];
            // The width is tested before the newline check, so a newline that does not fit ends
            // the line at the previous break.
            if (width > maxWidth) {
                return breakAt;
            }
            if (glyph == 10) {
                // A newline ends the line and is its last character, so the next line starts just
                // after it.
                return n;
            }
            if (isSpace(glyph)) {
                seenSpace = 1;
                if (inWord != 0) {
                    breakAt = n - 1;
                }
                inWord = 0;
            } else {
                if (seenSpace == 0) {
                    breakAt = n;
                }
                inWord = 1;
            }
            // Spacing is added after the width test, so each test counts the current advance plus
            // the spacing after every earlier character.
            width += letterSpacing;
            n++;
        }
        return len - 1;
    }

    /**
     * Sums advance plus letterSpacing over first..last inclusive. Leading spaces and tabs are
     * skipped, but spaces after text count, and the final spacing is dropped. Advances 5 and 5
     * with spacing 1 give 12 - 1 = 11.
     */
    private int measureRange(String s, int first, int last) {
        int seenText, width, n, glyph;
        seenText = 0;
        width = 0;
        n = first;
        while (n <= last) {
            glyph = charToGlyph(s.charAt(n));
            if (isSpace(glyph)) {
                if (seenText != 0) {
                    width += glyphAdvance[glyph] + letterSpacing;
                }
            } else {
                width += glyphAdvance[glyph] + letterSpacing;
                seenText = 1;
            }
            n++;
        }
        if (width > 0) {
            width -= letterSpacing;
        }
        return width;
    }

    private boolean isSpace(int code) {
        if (code == 32 || code == 9) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses the low byte of the char. If the font has no glyph there, a letter falls back to the
     * opposite case, so 'b' (98) becomes 'B' (66).
     */
    private int charToGlyph(char c) {
        int code, glyph;
        code = c;
        if (code < 0) {
            code += 256;
        }
        glyph = code & 255;
        if (glyphAdvance[glyph] == 0) {
            if (c >= 'a' && c <= 'z') {
                glyph = (c - 97) + 65;
            } else if (c >= 'A' && c <= 'Z') {
                glyph = (c - 65) + 97;
            }
        }
        return glyph;
    }

    public int getGlyphHeight() {
        // The same two-pixel reduction is added to lineHeight for every line step in this class.
        return glyphHeight - 2;
    }

    public int getSpaceWidth() {
        return spaceWidth;
    }

    public int getLineHeight() {
        return lineHeight;
    }
}
