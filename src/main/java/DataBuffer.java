/**
 * Holds a byte array, a count of valid bytes in length, and a capacity. allocate sets capacity but
 * leaves length unchanged, while wrap makes length and capacity both equal the given length.
 */
class DataBuffer {

    public byte[] bytes;
    public int length;
    public int capacity;

    public DataBuffer() {
    }

    public void allocate(int size) {
        bytes = new byte[size];
        capacity = size;
    }

    void wrap(byte[] bytes, int length) {
        wrapRange(bytes, length, length);
    }

    void wrapRange(byte[] bytes, int length, int capacity) {
        this.bytes = bytes;
        this.length = length;
        this.capacity = capacity;
    }
}
