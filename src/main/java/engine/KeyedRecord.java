/*
 * Record whose equality and hash depend only on id, so active, flagged and data are ignored by
 * hash tables and by equals-based lookups.
 */
package engine;

public class KeyedRecord {
    public int id;
    public boolean active;
    public Object[] data;
    public boolean flagged;

    public KeyedRecord(int id, boolean active, boolean flagged, Object[] data) {
        this.id = id;
        this.active = active;
        this.flagged = flagged;
        this.data = data;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof KeyedRecord)) {
            return false;
        }
        if (((KeyedRecord) obj).id != this.id) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return this.id;
    }
}
