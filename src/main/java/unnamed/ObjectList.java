/*
 * Growable array of objects: add appends and grows the backing array by 75% when it is full, size
 * counts the stored elements, and toArray copies them into a caller array that must hold at least
 * size slots.
 */
package unnamed;

public final class ObjectList
{
    private Object[] elements;
    private int growthPercent;
    public int size;

    public ObjectList() {
        this(5, 75);
    }

    private ObjectList(final int capacity, final int growthPercent) {
        this.elements = new Object[capacity];
        this.growthPercent = growthPercent;
    }

    public final void add(final Object o) {
        if (this.size >= this.elements.length) {
            this.grow();
        }
        this.elements[this.size] = o;
        ++this.size;
    }

    public final String toString() {
        // The initial buffer capacity assumes about 23 characters per element.
        final StringBuffer sb = new StringBuffer(this.size * 23);
        sb.append(super.toString()).append("{\n");
        for (int i = 0; i < this.size; ++i) {
            sb.append(this.elements[i]);
            sb.append('\n');
        }
        sb.append('}');
        return sb.toString();
    }

    public final Object[] toArray(final Object[] array) {
        System.arraycopy(this.elements, 0, array, 0, this.size);
        return array;
    }

    private void grow() {
        final int length = this.elements.length;
        // Integer growth: 5 becomes 5 + 375 / 100 = 8, and 8 then becomes 14.
        int newLength = length + length * this.growthPercent / 100;
        // For very small arrays the percentage rounds down to 0, for example length 1 gives 1 + 0;
        // adding one slot keeps add from writing past the end.
        if (newLength == length) {
            ++newLength;
        }
        final Object[] dest = new Object[newLength];
        System.arraycopy(this.elements, 0, dest, 0, this.size);
        this.elements = dest;
    }
}
