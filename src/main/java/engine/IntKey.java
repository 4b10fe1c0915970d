/*
 * Mutable int wrapper that compares and hashes by value alone, so changing value while it is
 * stored as a key loses the entry.
 */
package engine;

public class IntKey {
    public int value;

    public IntKey(int value) {
        this.value = value;
    }

    public IntKey() {
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof IntKey)) {
            return false;
        }
        if (((IntKey) obj).value != this.value) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return this.value;
    }
}
