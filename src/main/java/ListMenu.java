/**
 * A vertical list of options with an optional caption, drawn with the item font; the selection
 * moves with up and down, and arrows show when items lie outside the visible window.
 */
class ListMenu
{
    protected OptionList list = new OptionList();
    protected BitmapFont itemFont;
    protected BitmapFont titleFont;
    protected GameImage scrollUpImage;
    protected GameImage scrollDownImage;
    protected int width;
    protected int height;
    /**
     * The most items shown at once; topIndex is the first of them.
     */
    protected int visibleCount;
    /**
     * -1 centres the menu on the screen in that direction; setPosition fixes the left edge and top
     * instead.
     */
    protected int fixedX = -1;
    protected int fixedY = -1;
    protected int topIndex;
    public void init(BitmapFont itemFont, BitmapFont titleFont, GameImage scrollUpImage, GameImage scrollDownImage, int width, int height, int visibleCount)
    {
        this.itemFont = itemFont;
        this.titleFont = titleFont;
        this.scrollUpImage = scrollUpImage;
        this.scrollDownImage = scrollDownImage;
        this.visibleCount = visibleCount;
        list.clear();
        topIndex = 0;
    }
    public OptionList getList()
    {
        return list;
    }
    private int getShownCount()
    {
        return list.getCount() < visibleCount ? list.getCount() : visibleCount;
    }
    private int getCaptionHeight()
    {
        // An empty caption takes no height at all, not even a margin.
        if (list.getCaption().length() == 0)
        {
            return 0;
        }
        return titleFont.getLineHeight() + getMarginHeight();
    }
    /**
     * Width is the widest item or caption plus a space each side; height covers the caption and
     * the visible items.
     */
    public void layout()
    {
        // For example, a 40-pixel caption and items of 30 and 55 pixels with a 3-pixel space give
        // a width of 55 + 6 = 61.
        width = titleFont.getStringWidth(list.getCaption().getText());
        for (int i = 0; i < list.getCount(); i++)
        {
            int itemWidth = itemFont.getStringWidth(list.labels[i].getText());
            if (itemWidth > width)
            {
                width = itemWidth;
            }
        }
        width += itemFont.getSpaceWidth() * 2;
        int shown = getShownCount();
        // Margins go only between items, so three 10-pixel items take 30 + 2 margins, plus the
        // caption; getMarginHeight is 0 here unless it is overridden.
        height = getCaptionHeight() + shown * getItemHeight();
        if (shown > 1)
        {
            height += (shown - 1) * getMarginHeight();
        }
    }
    public int getWidth()
    {
        return width;
    }
    public int getHeight()
    {
        return height;
    }
    public void setPosition(int x, int y)
    {
        fixedX = x;
        fixedY = y;
    }
    public void paint(GraphicsWrapper g)
    {
        int screenWidth = GameScreen.getInstance().getWidth();
        int y = fixedY;
        if (y == -1)
        {
            y = (GameScreen.getInstance().getHeight() - height) / 2;
        }
        // The centre places the caption and the arrows, while paintItem draws the items from the
        // menu's left edge.
        int center = fixedX == -1 ? screenWidth / 2 : fixedX + width / 2;
        if (list.getCaption().length() > 0)
        {
            titleFont.setAlignment(2);
            titleFont.drawString(g, list.getCaption().getText(), center, y);
            titleFont.setAlignment(0);
        }
        int top = y + getCaptionHeight();
        int itemY = top;
        int shown = getShownCount();
        for (int i = topIndex; i < topIndex + shown; i++)
        {
            paintItem(g, i, itemY);
            itemY += getItemHeight() + getMarginHeight();
        }
        if (topIndex > 0)
        {
            // The up arrow is drawn flipped vertically just above the first visible item, and the
            // down arrow just below the last.
            scrollUpImage.drawFlippedV(g, center - scrollUpImage.getWidth() / 2, top - scrollUpImage.getHeight());
        }
        if (topIndex + shown < list.getCount())
        {
            scrollDownImage.draw(g, center - scrollDownImage.getWidth() / 2, itemY);
        }
    }
    /**
     * keyUp is the UP action and keyDown the DOWN action; the visible window follows the
     * selection.
     */
    public void handleKey(int key)
    {
        if (key == GameScreen.keyUp)
        {
            list.previous();
        }
        else if (key == GameScreen.keyDown)
        {
            list.next();
        }
        // The window moves only as far as it must: with visibleCount 4 and topIndex 0, selecting
        // index 5 sets topIndex to 2.
        int selected = list.getSelectedIndex();
        if (selected < topIndex)
        {
            topIndex = selected;
        }
        if (selected >= topIndex + visibleCount)
        {
            topIndex = selected - visibleCount + 1;
        }
    }
    public void paintItem(GraphicsWrapper g, int i, int y)
    {
        itemFont.drawString(g, list.labels[i].getText(), fixedX == -1 ? (GameScreen.getInstance().getWidth() - width) / 2 : fixedX, y);
    }
    public int getItemHeight()
    {
        return itemFont.getLineHeight();
    }
    public int getMarginHeight()
    {
        // A margin of 0 packs the items with no gap between lines.
        return 0;
    }
}
