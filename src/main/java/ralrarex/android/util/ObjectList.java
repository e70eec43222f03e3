/*
 * A growable array list. add and insertAt double the array when it is full, and removeAt and clear
 * null the slots they vacate, so no references linger beyond count.
 */
package ralrarex.android.util;

/**
 * A growable list over a plain array; items[0..count-1] hold the entries.
 */
public class ObjectList {

    public int count;
    public Object[] items = new Object[8];

    private void grow() {
        // Capacity doubles only when full: 8 becomes 16 on the ninth add.
        if (count == items.length) {
            Object[] larger = new Object[count * 2];
            System.arraycopy(items, 0, larger, 0, count);
            items = larger;
        }
    }

    public final void add(Object item) {
        grow();
        items[count++] = item;
    }

    public final void insertAt(Object item, int index) {
        grow();
        // Shifts items[index..count-1] up one slot; index must lie in 0..count.
        System.arraycopy(items, index, items, index + 1, count - index);
        items[index] = item;
        count++;
    }

    public final void removeAt(int index) {
        count--;
        System.arraycopy(items, index + 1, items, index, count - index);
        // Nulling the freed last slot drops the list's reference to the moved-down item.
        items[count] = null;
    }

    public final Object last() {
        return count > 0 ? items[count - 1] : null;
    }

    public final void clear() {
        for (int i = 0; i < count; i++) {
            items[i] = null;
        }
        count = 0;
    }
}
