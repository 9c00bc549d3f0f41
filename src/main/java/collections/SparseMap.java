package collections;

/**
 * Objects by int key: keys[i] maps to values[i] for i below size. Callers read and write the
 * arrays and size directly.
 */
public final class SparseMap {
    public int[] keys = new int[10];
    public Object[] values = new Object[10];
    public int size;
}
