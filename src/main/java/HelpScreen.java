import javax.microedition.midlet.MIDlet;

/**
 * Scrollable text page with a centred title, wrapped body text and optional up/down icons at the
 * bottom that show which scroll directions remain.
 */
class HelpScreen
{
    private FeatureFlags text = new FeatureFlags();
    private BitmapFont font;
    private GameImage leftIcon;
    private GameImage rightIcon;
    private FeatureFlags title = new FeatureFlags();
    private int backColor;
    private int topLine;
    private int maxTopLine;
    private int linesPerPage;
    private int fontStyle;
    public HelpScreen()
    {
    }
    /**
     * Layout is set before the file is read, so the font is in place when setText later recomputes
     * paging; on a missing file the title and layout stay set but the old text remains.
     */
    public void loadFile(BitmapFont bitmapFont, GameImage leftImage, GameImage rightImage, String fileName, String titleText, int bgColor)
    {
        setLayout(bitmapFont, leftImage, rightImage, bgColor);
        setTitle(titleText);

        DataBuffer data = GameScreen.getInstance().getStateManager().loadFile(fileName);
        if (data == null)
        {
            GameScreen.logError("Could not find file in FGForm.init()");
            return;
        }

        String content = new FeatureFlags(data).getText();
        // For the about file, the MIDlet name, version and vendor from the application properties
        // are placed above the file's own text.
        if (fileName.equals("about.txt"))
        {
            content = new StringBuffer().append("\n").append(((MIDlet) (FGApp.app)).getAppProperty("MIDlet-Name")).append("\n").append("\nVersion ").append(((MIDlet) (FGApp.app)).getAppProperty("MIDlet-Version")).append("\n").append("\nDeveloped By\n").append(((MIDlet) (FGApp.app)).getAppProperty("MIDlet-Vendor")).append("\n").append(content).toString();
        }
        setText(content);
        // Alignment for the body text; zero is reset here on every load.
        fontStyle = 0;
    }
    /**
     * Leaves font null, so setText, paint and getVisibleHeight must not run until setLayout or
     * loadFile supplies a font again.
     */
    public void clear()
    {
        title.setText("");
        text.setText("");
        font = null;
        leftIcon = null;
        rightIcon = null;
        backColor = 0;
    }
    public void setTitle(String s)
    {
        title.setText(s);
    }
    /**
     * Re-running setLayout with the current values recomputes the page count and maximum scroll
     * for the new text and returns to the top.
     */
    public void setText(String s)
    {
        text.setText(s);
        setLayout(font, leftIcon, rightIcon, backColor);
    }
    /**
     * Any layout change resets scrolling to the first line, because maxTopLine depends on the
     * font, the icons and the text width.
     */
    public void setLayout(BitmapFont newFont, GameImage newLeftIcon, GameImage newRightIcon, int newBackColor)
    {
        font = newFont;
        leftIcon = newLeftIcon;
        rightIcon = newRightIcon;
        backColor = newBackColor;
        topLine = 0;
        // Each line takes the line height plus the glyph height, so a 100 pixel visible height
        // with 8 plus 12 per line gives 5 lines per page.
        linesPerPage = getVisibleHeight() / (font.getLineHeight() + font.getGlyphHeight());
        maxTopLine = font.getLineCount(text.getText(), getTextWidth()) - linesPerPage;
        // Text shorter than one page cannot scroll, so the maximum top line is clamped to zero.
        if (maxTopLine < 0)
        {
            maxTopLine = 0;
        }
    }
    private int getTextWidth()
    {
        // Leaves a 2 pixel margin on each side, matching the x of 2 used when drawing the body.
        return GameScreen.getInstance().getWidth() - 4;
    }
    public void paint(GraphicsWrapper lp)
    {
        int width = GameScreen.getInstance().getWidth();
        int height = GameScreen.getInstance().getHeight();

        boolean hasIcons = false;
        // The icon row exists only when both icons are set; with just one, neither is drawn and no
        // height is reserved.
        if (leftIcon != null && rightIcon != null)
        {
            hasIcons = true;
        }

        // 0xff00ff means no background fill
        if (backColor != 0xff00ff)
        {
            lp.setColor(backColor);
            lp.fillRect(0, 0, width, height);
        }

        int glyphHeight = font.getGlyphHeight();
        // Body text starts below the title, which is drawn at the glyph height, plus one full
        // line.
        int textX = glyphHeight + font.getLineHeight() + font.getGlyphHeight();

        int iconRowHeight = 0;
        if (hasIcons)
        {
            iconRowHeight = leftIcon.getHeight();
            if (rightIcon.getHeight() > iconRowHeight)
            {
                iconRowHeight = rightIcon.getHeight();
            }
            // Two extra pixels of spacing are kept above and below the taller icon.
            iconRowHeight += 2;
        }

        int bodyHeight = height - iconRowHeight;

        font.setAlignment(2);
        font.drawString(lp, title.getText(), width / 2, glyphHeight);
        // Alignment is reset after the title and again after the body, so the shared font is left
        // at zero for other callers.
        font.setAlignment(0);
        font.setAlignment(fontStyle);
        font.drawWrapped(lp, text.getText(), 2, textX, getTextWidth(), getVisibleHeight(), topLine);
        font.setAlignment(0);

        int bodyTop = bodyHeight;
        if (hasIcons)
        {
            boolean hasUp = false;

            boolean hasDown = false;
            if (topLine > 0)
            {
                hasUp = true;
            }
            if (topLine < maxTopLine)
            {
                hasDown = true;
            }
            int iconsWidth;
            // Only the icons actually drawn count towards the width, so one or two icons are
            // centred as a group.
            if (hasDown && hasUp)
            {
                iconsWidth = leftIcon.getWidth() + rightIcon.getWidth();
            }
            else
            {
                if (hasDown)
                {
                    iconsWidth = rightIcon.getWidth();
                }
                else
                {
                    if (hasUp)
                    {
                        iconsWidth = leftIcon.getWidth();
                    }
                    else
                    {
                        iconsWidth = 0;
                    }
                }
            }
            int iconX = (width - iconsWidth) / 2;
            if (hasUp)
            {
                int iconY = bodyTop + (iconRowHeight - leftIcon.getHeight()) / 2;
                // The left icon is drawn flipped vertically to serve as the up arrow, and the
                // right icon as the down arrow.
                leftIcon.drawFlippedV(lp, iconX, iconY);
                iconX += leftIcon.getWidth();
            }
            if (hasDown)
            {
                int iconY = bodyTop + (iconRowHeight - rightIcon.getHeight()) / 2;
                rightIcon.draw(lp, iconX, iconY);
            }
        }
    }
    public void handleKey(int key)
    {
        if (key == GameScreen.keyRight)
        {
            pageDown();
        }
        else
        {
            if (key == GameScreen.keyLeft)
            {
                pageUp();
            }
        }
    }
    public void pageDown()
    {
        // Together these add exactly linesPerPage, so a page down moves one full page, clamped to
        // the last page.
        topLine += linesPerPage - 1;
        topLine++;
        if (topLine > maxTopLine)
        {
            topLine = maxTopLine;
        }
    }
    public void pageUp()
    {
        // Moves back one full page and stops at the top line.
        topLine -= linesPerPage - 1;
        topLine--;
        if (topLine < 0)
        {
            topLine = 0;
        }
    }
    /**
     * Height left for body text after the title area and the icon row; it must use the same icon
     * rule as paint or paging will not match the drawing.
     */
    private int getVisibleHeight()
    {
        int height = GameScreen.getInstance().getHeight();
        boolean hasIcons = false;
        if ((leftIcon != null) && (rightIcon != null))
        {
            hasIcons = true;
        }
        int textHeight = font.getGlyphHeight() + font.getLineHeight() + font.getGlyphHeight();
        int iconHeight = 0;
        if (hasIcons)
        {
            iconHeight = leftIcon.getHeight();
            if (rightIcon.getHeight() > iconHeight)
            {
                iconHeight = rightIcon.getHeight();
            }
            iconHeight += 2;
        }
        return (height - iconHeight) - textHeight;
    }
}
