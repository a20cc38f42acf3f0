/**
 * Finds named files in a table of entries and copies each file's bytes, given by offset and
 * length, out of one shared data buffer.
 */
class FileArchive
{
    private ArchiveEntry[] entries;
    private DataBuffer data;
    private int count;
    public FileArchive()
    {
    }
    public DataBuffer readFile(String name)
    {
        // Sizes a fresh buffer to the entry's length and then fills it through readFileInto, which
        // looks the name up again.
        int index = findEntry(name);
        if (index == -1)
        {
            return null;
        }
        int length = entries[index].length;
        DataBuffer buffer = new DataBuffer();
        buffer.allocate(length);
        return readFileInto(name, buffer);
    }
    public DataBuffer readFileInto(String name, DataBuffer out)
    {
        int index = findEntry(name);
        if (index == -1)
        {
            return null;
        }
        int offset = entries[index].offset;
        int length = entries[index].length;
        // Precondition: out can hold length bytes.
        System.arraycopy(data.bytes, offset, out.bytes, 0, length);
        out.length = length;
        return out;
    }
    /**
     * Linear search: the first entry with that name wins, and -1 means none.
     */
    private int findEntry(String name)
    {
        for (int i = 0; i < count; i++)
        {
            if (entries[i].name.equalsText(name))
            {
                return i;
            }
        }
        return -1;
    }
}
