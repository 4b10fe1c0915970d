/*
 * Holds one item's id, kind, texts, price, effect and requirement arrays, and its rank, progress
 * and goal.
 */
package engine;

public class ItemEntry {
    public int itemId;
    public byte kind;
    public String name;
    public String description;
    public short[] effects, requirements;
    public short price;
    /**
     * Not set by the constructor. ShopScreen reads progress minus goal as the number owned.
     */
    public byte rank, progress, goal;

    public ItemEntry(int itemId, byte kind, String name, String description, short price, short[] effects, short[] requirements) {
        this.itemId = itemId;
        this.kind = kind;
        this.name = name;
        this.description = description;
        this.price = price;
        this.effects = effects;
        this.requirements = requirements;
    }
}
