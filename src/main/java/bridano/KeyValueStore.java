/*
 * Wraps a java.util.Hashtable as a key-value map with two sets of method names: the long ones do
 * the work and the short ones delegate to them. Hashtable methods are synchronized, and Hashtable
 * throws NullPointerException for a null key or value. keysVector and valuesVector copy the
 * current entries into a new ItemList, so later changes to the map do not add entries to or remove
 * them from a list already returned.
 */
package bridano;

import java.util.Enumeration;
import java.util.Hashtable;

final class KeyValueStore {
    private Hashtable map;

    public KeyValueStore() {
        map = new Hashtable();
    }

    public final void putValue(Object key, Object value) {
        map.put(key, value);
    }

    public final Object getValue(Object key) {
        return map.get(key);
    }

    public final void removeValue(Object key) {
        map.remove(key);
    }

    public final void clearAll() {
        map.clear();
    }

    /**
     * Entries come in the Hashtable's enumeration order, which is neither sorted nor insertion
     * order.
     */
    public final ItemList keysVector() {
        ItemList result = new ItemList();
        Enumeration keys = map.keys();

        while(keys.hasMoreElements()) {
            result.addElement(keys.nextElement());
        }

        return result;
    }

    public final ItemList valuesVector() {
        ItemList result = new ItemList();
        Enumeration vals = map.elements();

        while(vals.hasMoreElements()) {
            result.addElement(vals.nextElement());
        }

        return result;
    }

    public final int count() {
        return map.size();
    }

    public final boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    // Short names used by the chat screen for the same operations.
    public final Object get(Object key) { return getValue(key); }
    public final void put(Object key, Object value) { putValue(key, value); }
    public final void remove(Object key) { removeValue(key); }
    public final ItemList keys() { return keysVector(); }
    public final ItemList values() { return valuesVector(); }
    public final int size() { return count(); }
    public final void clear() { clearAll(); }
}
