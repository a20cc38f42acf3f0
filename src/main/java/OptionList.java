/**
 * Holds up to 16 labelled options, each with an int value, and a selected index that next and
 * previous move. At either end the selection wraps round when wrap is set and otherwise stays at
 * the end.
 */
class OptionList
{
    protected FeatureFlags caption = new FeatureFlags();
    /**
     * Label objects are created once and reused through setText, so clear and addItem allocate
     * nothing for them.
     */
    protected FeatureFlags[] labels = new FeatureFlags[16];
    protected int[] values = new int[16];
    protected boolean[] enabled = new boolean[16];

    protected int count = 0;
    protected int selected = 0;
    protected boolean wrap;
    public void setWrap(boolean wrap)
    {
        this.wrap = wrap;
    }
    public OptionList()
    {
        for (int i = 0; i < 16; i++)
        {
            labels[i] = new FeatureFlags();
        }
    }
    public void clear()
    {
        caption.setText("");
        count = 0;
        selected = 0;
        setWrap(false);
    }
    public void addItem(String label, int value)
    {
        // Items past the sixteenth are ignored without notice.
        if (count >= 16)
        {
            return;
        }
        labels[count].setText(label);
        values[count] = value;
        enabled[count] = true;
        count++;
    }
    public void previous()
    {
        selected--;
        if (selected < 0)
        {
            if (wrap)
            {
                selected = count - 1;
            }
            else
            {
                selected = 0;
            }
        }
    }
    public void next()
    {
        // Example: with 3 items and selected 2, next gives 0 when wrapping and otherwise stays at
        // 2.
        selected++;
        if (selected >= count)
        {
            if (wrap)
            {
                selected = 0;
            }
            else
            {
                selected = count - 1;
            }
        }
    }
    public int getSelectedValue()
    {
        return values[selected];
    }
    public int getSelectedIndex()
    {
        return selected;
    }
    /**
     * Each matching index is taken in turn, so with duplicate values the last one wins; an absent
     * value leaves the selection unchanged.
     */
    public void selectValue(int value)
    {
        for (int index = 0; index < count; index++)
        {
            if (value == values[index])
            {
                selected = index;
            }
        }
    }
    public void setCaption(String text)
    {
        // Replaces the caption object, so a reference from an earlier getCaption keeps the old
        // text.
        caption = new FeatureFlags(text);
    }
    public FeatureFlags getCaption()
    {
        return caption;
    }
    public int getCount()
    {
        return count;
    }
}
