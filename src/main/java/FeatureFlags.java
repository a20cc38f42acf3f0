/**
 * The game's mutable text: a growable run of characters with the search, compare and number
 * helpers the loaders and screens use.
 */
class FeatureFlags
{
    /**
     * The one mutable buffer behind every method; substring and trim return new objects and leave
     * it unchanged.
     */
    private StringBuffer chars = new StringBuffer();
    public FeatureFlags()
    {
    }
    public FeatureFlags(String text)
    {
        setText(text);
    }
    /**
     * Each byte of the buffer becomes one character.
     */
    public FeatureFlags(DataBuffer data)
    {
        setData(data);
    }
    public String getText()
    {
        return chars.toString();
    }
    public String toString()
    {
        return getText();
    }
    public void setText(String text)
    {
        // Clearing first makes this a replacement, and a null text leaves the buffer empty.
        chars.setLength(0);
        if (text != null)
        {
            chars.append(text);
        }
    }
    public void setData(DataBuffer data)
    {
        chars.setLength(0);
        for (int i = 0; i < data.length; i++)
        {
            // Masking with 255 turns each signed byte into 0 to 255, so byte -1 becomes character
            // 255; only the first data.length bytes are used.
            chars.append((char) (data.bytes[i] & 255));
        }
    }
    public void append(String text)
    {
        chars.append(text);
    }
    public void append(char c)
    {
        chars.append(c);
    }
    public void appendInt(int value)
    {
        chars.append(value);
    }
    public void appendText(FeatureFlags text)
    {
        chars.append(text.getText());
    }
    public void copyFrom(FeatureFlags other)
    {
        setText(other.getText());
    }
    public boolean equalsText(String text)
    {
        return getText().equals(text);
    }
    public boolean equalsText(FeatureFlags other)
    {
        return equalsText(other.getText());
    }
    /**
     * a must not be null; a null b simply gives false.
     */
    public static boolean sameText(String a, String b)
    {
        return a.equals(b);
    }
    public boolean startsWith(String prefix)
    {
        return getText().startsWith(prefix);
    }
    public boolean contains(String part)
    {
        return getText().indexOf(part) != -1;
    }
    public int indexOfText(FeatureFlags part)
    {
        return getText().indexOf(part.getText());
    }
    public int indexOf(char c, int from)
    {
        return getText().indexOf(c, from);
    }
    public FeatureFlags substring(int start)
    {
        return new FeatureFlags(getText().substring(start));
    }
    public FeatureFlags substring(int start, int end)
    {
        return new FeatureFlags(getText().substring(start, end));
    }
    public FeatureFlags trim()
    {
        return new FeatureFlags(getText().trim());
    }
    /**
     * Reads an optional minus sign and the decimal digits after it; text that is not a number
     * reads as 0.
     */
    public int toInt()
    {
        String s = getText().trim();
        int i = 0;
        boolean negative = false;
        if (s.length() > 0 && s.charAt(0) == '-')
        {
            negative = true;
            i++;
        }
        int value = 0;
        // Reading stops at the first non-digit, so "-42x" gives -42 and a lone "-" gives 0.
        for (; i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9'; i++)
        {
            value = value * 10 + (s.charAt(i) - '0');
        }
        return negative ? -value : value;
    }
    public int parseHex()
    {
        // Unlike toInt, text that is not hex makes Integer.parseInt throw NumberFormatException;
        // "ff" gives 255.
        return Integer.parseInt(getText().trim(), 16);
    }
    public int length()
    {
        return chars.length();
    }
    public char charAt(int i)
    {
        return chars.charAt(i);
    }
}
