
/**
 * Shows a scrollable page of text: a title row at the top, the text wrapped to the screen width
 * below it, and an optional row of up and down icons at the bottom. The icons appear only when
 * there is more text above or below. setLayout measures how many wrapped lines fit and how far the
 * top line may scroll, paint draws from the current top line, and handleKey pages by a whole
 * screen. The font must be set through setLayout or loadFile before setText or paint, because the
 * layout math reads it.
 */
class HelpScreen
{
    private FeatureFlags text = new FeatureFlags();
    private BitmapFont font;
    private GameImage upIcon;
    private GameImage downIcon;
    private FeatureFlags title = new FeatureFlags();
    private int backColor;
    private int topLine;
    private int maxTopLine;
    private int linesPerPage;
    private int textAlignment;
    public HelpScreen()
    {
    }
    /**
     * The layout is set before the text, so setText can re-measure the loaded text with the new
     * font. A missing file leaves the old text in place.
     */
    public void loadFile(BitmapFont bitmapFont, GameImage upImage, GameImage downImage, String fileName, String titleText, int bgColor)
    {
        setLayout(bitmapFont, upImage, downImage, bgColor);
        setTitle(titleText);

        DataBuffer data = GameScreen.getInstance().getFileStore().loadFile(fileName);
        if (data == null)
        {
            GameScreen.logError("Could not find file in FGForm.init()");
            return;
        }

        String content = new FeatureFlags(data).getText();
        // The about page gets a header built from the application's MIDlet-Name, MIDlet-Version
        // and MIDlet-Vendor properties, placed before the file's own text.
        if (fileName.equals("about.txt"))
        {
            content = new StringBuffer().append("\n").append(FGApp.app.getAppProperty("MIDlet-Name")).append("\n").append("\nVersion ").append(FGApp.app.getAppProperty("MIDlet-Version")).append("\n").append("\nDeveloped By\n").append(FGApp.app.getAppProperty("MIDlet-Vendor")).append("\n").append(content).toString();
        }
        setText(content);
        textAlignment = 0;
    }
    /**
     * Drops the font too, so setLayout must be called again before setText or paint.
     */
    public void clear()
    {
        title.setText("");
        text.setText("");
        font = null;
        upIcon = null;
        downIcon = null;
        backColor = 0;
    }
    public void setTitle(String s)
    {
        title.setText(s);
    }
    public void setText(String s)
    {
        text.setText(s);
        // Running the layout again scrolls back to the top and recomputes the scroll limit for the
        // new text.
        setLayout(font, upIcon, downIcon, backColor);
    }
    public void setLayout(BitmapFont newFont, GameImage newUpIcon, GameImage newDownIcon, int newBackColor)
    {
        font = newFont;
        upIcon = newUpIcon;
        downIcon = newDownIcon;
        backColor = newBackColor;
        topLine = 0;
        // Example: a visible height of 200, with line height 2 and glyph height 10, gives 16 lines
        // per page; 40 wrapped lines then give a maxTopLine of 24.
        linesPerPage = getVisibleHeight() / (font.getLineHeight() + font.getGlyphHeight());
        maxTopLine = font.getLineCount(text.getText(), getTextWidth()) - linesPerPage;
        if (maxTopLine < 0)
        {
            maxTopLine = 0;
        }
    }
    private int getTextWidth()
    {
        // Two pixels of margin on each side; paint draws the body at x = 2.
        return GameScreen.getInstance().getWidth() - 4;
    }
    public void paint(GraphicsWrapper g)
    {
        int width = GameScreen.getInstance().getWidth();
        int height = GameScreen.getInstance().getHeight();

        boolean hasIcons = false;
        if (upIcon != null && downIcon != null)
        {
            hasIcons = true;
        }

        // 0xff00ff means no background fill
        if (backColor != 0xff00ff)
        {
            g.setColor(backColor);
            g.fillRect(0, 0, width, height);
        }

        int glyphHeight = font.getGlyphHeight();
        // Same sum as the title area in getVisibleHeight, so the body starts right under the title
        // row.
        int textY = glyphHeight + font.getLineHeight() + font.getGlyphHeight();

        int iconRowHeight = 0;
        if (hasIcons)
        {
            iconRowHeight = upIcon.getHeight();
            if (downIcon.getHeight() > iconRowHeight)
            {
                iconRowHeight = downIcon.getHeight();
            }
            // The icon row is as tall as the taller icon plus 2 pixels, and it takes that height
            // from the bottom of the screen.
            iconRowHeight += 2;
        }

        int bodyHeight = height - iconRowHeight;

        // The title is drawn at the screen's horizontal middle with alignment 2. The alignment is
        // set back to 0 after each string, so later users of the shared font start from 0.
        font.setAlignment(2);
        font.drawString(g, title.getText(), width / 2, glyphHeight);
        font.setAlignment(0);
        font.setAlignment(textAlignment);
        font.drawWrapped(g, text.getText(), 2, textY, getTextWidth(), getVisibleHeight(), topLine);
        font.setAlignment(0);

        int iconRowTop = bodyHeight;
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
            if (hasDown && hasUp)
            {
                iconsWidth = upIcon.getWidth() + downIcon.getWidth();
            }
            else
            {
                if (hasDown)
                {
                    iconsWidth = downIcon.getWidth();
                }
                else
                {
                    if (hasUp)
                    {
                        iconsWidth = upIcon.getWidth();
                    }
                    else
                    {
                        iconsWidth = 0;
                    }
                }
            }
            // Example: on a 176-pixel screen with two 12-pixel icons both shown, iconsWidth is 24
            // and the pair starts at x = 76.
            int iconX = (width - iconsWidth) / 2;
            if (hasUp)
            {
                int iconY = iconRowTop + (iconRowHeight - upIcon.getHeight()) / 2;
                // The up icon is drawn flipped vertically and the down icon as it is, so one
                // down-arrow image can serve for both.
                upIcon.drawFlippedV(g, iconX, iconY);
                iconX += upIcon.getWidth();
            }
            if (hasDown)
            {
                int iconY = iconRowTop + (iconRowHeight - downIcon.getHeight()) / 2;
                downIcon.draw(g, iconX, iconY);
            }
        }
    }
    public void handleKey(int key)
    {
        if (key == GameScreen.keyDown)
        {
            pageDown();
        }
        else
        {
            if (key == GameScreen.keyUp)
            {
                pageUp();
            }
        }
    }
    /**
     * Moves by a full page, linesPerPage - 1 and then one more. Example: with 16 lines per page
     * and maxTopLine 24, topLine goes from 0 to 16, then to 24 by clamping.
     */
    public void pageDown()
    {
        topLine += linesPerPage - 1;
        topLine++;
        if (topLine > maxTopLine)
        {
            topLine = maxTopLine;
        }
    }
    /**
     * Mirror of pageDown, clamped at 0.
     */
    public void pageUp()
    {
        topLine -= linesPerPage - 1;
        topLine--;
        if (topLine < 0)
        {
            topLine = 0;
        }
    }
    /**
     * Screen height minus the title area and, when both icons are set, the icon row; setLayout
     * divides this into lines per page.
     */
    private int getVisibleHeight()
    {
        int height = GameScreen.getInstance().getHeight();
        boolean hasIcons = false;
        if ((upIcon != null) && (downIcon != null))
        {
            hasIcons = true;
        }
        int titleAreaHeight = font.getGlyphHeight() + font.getLineHeight() + font.getGlyphHeight();
        int iconHeight = 0;
        if (hasIcons)
        {
            iconHeight = upIcon.getHeight();
            if (downIcon.getHeight() > iconHeight)
            {
                iconHeight = downIcon.getHeight();
            }
            iconHeight += 2;
        }
        return (height - iconHeight) - titleAreaHeight;
    }
}
