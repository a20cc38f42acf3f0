/**
 * Reads booleans, bytes, big-endian ints and length-prefixed strings in sequence from a
 * DataBuffer, advancing a position. Errors are sticky: once a read would pass the buffer's length,
 * the error flag is set. After that, readBoolean, readByte and readInt return false or 0 without
 * moving, until reset or setBuffer clears the flag.
 */
class ByteReader
{
    private DataBuffer buffer;
    private int position;
    private boolean error;
    /**
     * Reusable space for single bytes and ints, so those reads allocate nothing.
     */
    private byte[] scratch = new byte[8];
    public ByteReader()
    {
        reset();
    }
    public void setBuffer(DataBuffer buffer)
    {
        // Even a null buffer clears the old buffer, the position and the error flag.
        reset();
        if (buffer == null)
        {
            return;
        }
        this.buffer = buffer;
    }
    public void reset()
    {
        buffer = null;
        error = false;
        position = 0;
    }
    public boolean hasError()
    {
        return error;
    }
    public boolean readBoolean()
    {
        if (hasError())
        {
            return false;
        }
        if (readByte() == 0)
        {
            return false;
        }
        return true;
    }
    public byte readByte()
    {
        if (hasError())
        {
            return 0;
        }
        readBytes(scratch, 1);
        if (hasError())
        {
            return 0;
        }
        return scratch[0];
    }
    // Big-endian 32-bit integer
    public int readInt()
    {
        if (hasError())
        {
            return 0;
        }
        readBytes(scratch, 4);
        if (hasError())
        {
            return 0;
        }
        // unsignedByte keeps sign bits out of the shifts. Example: bytes 0x00 0x00 0x01 0x02 give
        // 258.
        return (unsignedByte(scratch[0]) << 24) + (unsignedByte(scratch[1]) << 16) + (unsignedByte(scratch[2]) << 8) + unsignedByte(scratch[3]);
    }
    public FeatureFlags readString()
    {
        // A 4-byte big-endian length comes before the text bytes; one byte more than that length
        // is allocated.
        int length = readInt();
        DataBuffer data = new DataBuffer();
        data.allocate(length + 1);
        readBytes(data.bytes, length);
        data.length = length;
        FeatureFlags text = new FeatureFlags();
        text.setData(data);
        return text;
    }
    public void readInto(DataBuffer out, int length)
    {
        if (length > out.capacity)
        {
            GameScreen.logError("Reading past end of buffer in ReadRaw");
            return;
        }
        readBytes(out.bytes, length);
        out.length = length;
    }
    public void readBytes(byte[] bytes, int length)
    {
        // Precondition: a buffer has been set. Nothing is copied and the position stays put when
        // the request would run past the end.
        if (position + length > buffer.length)
        {
            error = true;
            return;
        }
        System.arraycopy(buffer.bytes, position, bytes, 0, length);
        position += length;
    }
    /**
     * Example: byte -1 gives 255.
     */
    public int unsignedByte(byte b)
    {
        if (b < 0)
        {
            return b + 256;
        }
        return b;
    }
}
