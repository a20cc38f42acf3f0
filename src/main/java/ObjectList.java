/**
 * Growable list of objects held in an array that grows by a fixed step when full; the no-argument
 * constructor starts at 16 slots and grows by 64.
 */
class ObjectList
{
    private Object[] items;
    private int capacity;
    private int size;
    private int growBy;
    public ObjectList()
    {
        initialize(16, 64);
    }
    public ObjectList(int initialCapacity, int growStep)
    {
        initialize(initialCapacity, growStep);
    }
    private void initialize(int initialCapacity, int growStep)
    {
        growBy = growStep;
        resize(initialCapacity);
        size = 0;
    }
    public void add(Object o)
    {
        // add asks for just one more slot, so a single growth step always covers it when growBy is
        // positive.
        ensureCapacity(size + 1);
        items[size] = o;
        size++;
    }
    public int getSize()
    {
        return size;
    }
    public Object get(int i)
    {
        return items[i];
    }
    private void ensureCapacity(int minCapacity)
    {
        if (capacity < minCapacity)
        {
            resize(capacity + growBy);
        }
    }
    private void resize(int newCapacity)
    {
        Object[] newArray = new Object[newCapacity];
        if (items != null)
        {
            // Only the first size items are copied; on the first call, from initialize, items is
            // still null.
            System.arraycopy(items, 0, newArray, 0, size);
        }
        items = newArray;
        capacity = newCapacity;
    }
}
