/*
 * Keeps the game's shared resources in static hashtables: sprites and images keyed by name, frame
 * tables and behaviors registered by name, and item definitions, item states, rule groups and
 * flags keyed by integer id and filled from DataInputStreams. Id lookups set the shared
 * keyBuffer's value and pass that one object as the key, while stored entries use fresh IntKey
 * objects. Item states hold the same ItemEntry objects as the definitions, so readItemDefs must
 * run before readItemStates and addItemProgress, and readFlagTable before readFlags. writeFlags
 * and writeItemStates emit the formats their read methods consume.
 */
package engine;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class ResourceRegistry {
    private static Hashtable sprites = new Hashtable();
    private static Hashtable frameTables = new Hashtable();
    private static Hashtable behaviors = new Hashtable();
    private static Hashtable itemDefs = new Hashtable();
    private static Hashtable groups = new Hashtable();
    private static Hashtable flags = new Hashtable(179);
    private static Hashtable itemStates = new Hashtable();
    // 临时变量
    private static IntKey keyBuffer = new IntKey();
    private static Hashtable images = new Hashtable();

    /**
     * The first registration of a name wins; later calls with the same name leave the stored table
     * in place, and registerBehavior works the same way.
     */
    public static void registerFrameTable(String name, FrameTable frameTable) {
        // 注册 FrameTable 到当前游戏中
        if (!frameTables.containsKey(name)) {
            frameTables.put(name, frameTable);
        }
    }

    public static void registerBehavior(String name, ActorBehavior behavior) {
        // 注册 ActorBehavior 到当前游戏中
        if (!behaviors.containsKey(name)) {
            behaviors.put(name, behavior);
        }
    }

    public static void loadImage(String name) {
        // get image resource from JAR package.
        // do not support image resource in RMS storage.
        try {
            Image i = null;

            // Images are cached by path; a load failure is printed and leaves no entry, so
            // getImage then returns null for that path.
            if (!images.containsKey(name)) {
                i = Image.createImage(name);
                images.put(name, i);
            }
        } catch (Exception e) {
            System.out.println("appendImage:" + e);
            e.printStackTrace();
        }
    }

    public static void loadSprite(String path, String name, int frameCount) {
        if (!sprites.containsKey(name)) {
            // The frame index passed to openResource comes from parseIndex, and with no try block
            // here any exception reaches the caller, unlike in loadAnimSprite.
            sprites.put(name, new TileSheet(ResourceUtil.openResource(path, parseIndex(name)), frameCount));
        }
    }

    public static void addSprite(Image i, String name) {
        if (!sprites.containsKey(name)) {
            sprites.put(name, new TileSheet(i, 1));
        }
    }

    public static void loadAnimSprite(String path, String name, int frameCount, int speed) {

        try {
            if (!sprites.containsKey(name)) {
                // Errors are swallowed, so a failed load simply leaves the name unregistered.
                sprites.put(name, new TileSheet(ResourceUtil.openResource(path, parseIndex(name)),
                        frameCount, speed));
                System.gc();
            }
        } catch (Exception e) {
        }

    }

    public static void loadSpriteDefault(String path, String name) {
        if (!sprites.containsKey(name)) {
            sprites.put(name, new TileSheet(ResourceUtil.openResource(path, parseIndex(name))));
        }
    }

    public static void clearImageCaches() {
        sprites.clear();
        images.clear();
        System.gc();
    }

    public static boolean isAtLeast(int itemId, int minProgress) {

        // 检查里程碑是否达到了 目的。
        keyBuffer.value = itemId;

        // True only when the item is tracked in itemStates and its progress reaches minProgress;
        // an untracked item gives false even for minProgress 0.
        if (itemStates.containsKey(keyBuffer)) {
            ItemEntry pm = (ItemEntry) itemStates.get(keyBuffer);
            if (pm.progress >= minProgress) {
                return true;
            }
        }

        return false;
    }

    public static FrameTable getFrameTable(String name) {
        return (FrameTable) frameTables.get(name);
    }

    public static ActorBehavior getBehavior(String name) {
        return (ActorBehavior) behaviors.get(name);
    }

    public static boolean isFlagSet(int i) {
        // i is z' id
        // if flagId is none, return false;
        // if flagId is flagged, return true, else return false.

        keyBuffer.value = i;

        KeyedRecord z2 = (KeyedRecord) flags.get(keyBuffer);
        if (z2 != null) {
            return z2.flagged;
        } else {
            return false;
        }
    }

    public static void collectStatesByIds(short[] ids, Vector v, int rank) {

        // Matches tracked states by kind, not by item id; each match gets the rank written into
        // the shared entry, and the order follows Hashtable enumeration, so it is unspecified.
        v.removeAllElements();
        Enumeration enum2 = itemStates.elements();
        while (enum2.hasMoreElements()) {
            ItemEntry pm = (ItemEntry) enum2.nextElement();

            for (int i = 0; i < ids.length; i++) {
                if (pm.kind == ids[i]) {
                    // The cast keeps the low 8 bits, so a rank of 300 is stored as 44.
                    pm.rank = (byte) rank;
                    v.addElement(pm);
                    break;
                }
            }
        }
    }

    public static TileSheet getSprite(String name) {
        try {
            // A missing name yields null from Hashtable.get; the catch also turns a null name or a
            // non-TileSheet value into null after printing it.
            return (TileSheet) sprites.get(name);
        } catch (Exception e) {
            System.out.println("get:" + e + " :" + name);
            return null;
        }
    }

    public static Image getImage(String name) {
        // from JAR package.
        // do not support image resource in RMS storage.
        try {
            // Loads lazily on a miss and then reads the cache again, which is still empty if the
            // load failed.
            if ((Image) images.get(name) == null) {
                loadImage(name);
            }

            return (Image) images.get(name);

        } catch (Exception e) {
            System.out.println("getImageEx:" + name + " " + e);
            return null;
        }
    }

    private static int parseIndex(String name) {
        // Takes the text after the first underscore as the index: for enemy_12 the underscore is
        // at 5, so characters 6 to 8 are parsed; a name without an underscore gives -1.
        int i = name.indexOf('_', 0);

        if (i < 0) {
            return -1;
        } else {
            return ResourceUtil.parseInt(name, i + 1, name.length());
        }
    }

    public static ItemEntry getItemDef(int itemId) {
        keyBuffer.value = itemId;
        return (ItemEntry) itemDefs.get(keyBuffer);
    }

    public static void collectItems(short[] ids, Vector v, int rank) {

        v.removeAllElements();

        for (int i = 0; i < ids.length; i++) {
            // The id list ends at the first id of 0 or below; ids with no definition are skipped,
            // and the rank is written into the shared definition object.
            if (ids[i] > 0) {
                ItemEntry pm = getItemDef(ids[i]);
                if (pm != null) {
                    pm.rank = (byte) rank;
                    v.addElement(pm);
                }
            } else {
                break;
            }
        }

    }

    public static SpriteFrameData getGroup(int ruleId) {
        keyBuffer.value = ruleId;
        return (SpriteFrameData) groups.get(keyBuffer);
    }

    /**
     * Applies only the flagged bit to flags already built by readFlagTable. An id missing from the
     * table, or a read error, throws to the caller, and the rest of the stream is not read.
     */
    public static void readFlags(DataInputStream in) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            keyBuffer.value = in.readInt();
            ((KeyedRecord) flags.get(keyBuffer)).flagged = in.readBoolean();
        }
    }

    public static void readFlagTable(DataInputStream out) {

        // The table is rebuilt from scratch; on a read error the records read so far remain, and
        // the error is hidden from the caller.
        flags.clear();

        try {
            int count = out.readInt();
            for (int i = 0; i < count; i++) {
                int id = out.readInt();
                IntKey key = new IntKey(id);
                boolean active = out.readBoolean();
                boolean flagged = out.readBoolean();
                Object[] data = ResourceUtil.readFields(out);

                // Each record is an id, an active bit, a flagged bit and a field list, which
                // cycleFlagOptions later returns.
                flags.put(key, new KeyedRecord(id, active, flagged, data));
            }

        } catch (Exception e) {
        }
    }

    public static void readItemStates(DataInputStream out) throws IOException {
        itemStates.clear();
        int count = out.readInt();
        for (int i = 0; i < count; i++) {
            int itemId = out.readInt();
            // States reuse the ItemEntry objects from itemDefs, so every saved id needs a
            // definition loaded first, or pm is null here.
            ItemEntry pm = getItemDef(itemId);
            pm.progress = out.readByte();
            pm.goal = out.readByte();

            itemStates.put(new IntKey(pm.itemId), pm);
        }
    }

    public static void readItemDefs(DataInputStream in) {
        itemDefs.clear();
        try {
            // Each item is read as an id, a key byte, two UTF strings, a rule id and two short
            // lists; a read error keeps the entries loaded so far.
            int count = in.readInt();

            for (int i = 0; i < count; i++) {

                int itemId = in.readInt();
                byte isKey = in.readByte();
                String title = ResourceUtil.readUtfString(in);
                String hint = ResourceUtil.readUtfString(in);
                short ruleId = in.readShort();
                short[] effectIds = ResourceUtil.readShortArray(in);
                short[] unlocks = ResourceUtil.readShortArray(in);

                itemDefs.put(new IntKey(itemId), new ItemEntry(itemId, isKey, title, hint, ruleId, effectIds, unlocks));
            }
        } catch (Exception e) {
        }
    }

    public static void readGroups(DataInputStream in) {
        groups.clear();
        int i = 0;
        try {
            // 按照存储进行读取

            int rules = in.readInt();
            for (i = 0; i < rules; i++) {

                // Each rule holds a description and four id lists, stored as a SpriteFrameData
                // keyed by rule id for getGroup.
                int ruleId = in.readInt();

                String desc = ResourceUtil.readUtfString(in);
                short[] present = ResourceUtil.readShortArray(in);
                short[] absent = ResourceUtil.readShortArray(in);
                short[] presentFlags = ResourceUtil.readShortArray(in);
                short[] absentFlags = ResourceUtil.readShortArray(in);

                groups.put(new IntKey(ruleId), new SpriteFrameData(desc, present, absent, presentFlags, absentFlags));
            }
        } catch (Exception e) {
        }
    }

    public static void removeSprite(String name) {
        // Hashtable.remove throws on a null key, so a null name is ignored.
        if (name == null) return;
        sprites.remove(name);
        System.gc();
    }

    public static void clearAll() {
        sprites.clear();
        frameTables.clear();
        behaviors.clear();
        itemDefs.clear();
        groups.clear();
        flags.clear();
        itemStates.clear();
        images.clear();

        // Repeats the sprite and image clears, then requests a garbage collection.
        clearImageCaches();
    }

    public static void writeFlags(DataOutputStream os) throws IOException {
        Enumeration enum1 = flags.elements();

        // Only id and flagged are written, the format readFlags expects; active and data must come
        // from readFlagTable.
        os.writeInt(flags.size());

        while (enum1.hasMoreElements()) {
            KeyedRecord flag = (KeyedRecord) enum1.nextElement();

            os.writeInt(flag.id);
            os.writeBoolean(flag.flagged);
        }
    }

    public static void writeItemStates(DataOutputStream os) throws IOException {
        // Writes the count, then id, progress and goal for each tracked item, matching
        // readItemStates.
        os.writeInt(itemStates.size());
        Enumeration enum1 = itemStates.elements();
        while (enum1.hasMoreElements()) {
            ItemEntry pm = (ItemEntry) enum1.nextElement();
            os.writeInt(pm.itemId);
            os.writeByte(pm.progress);
            os.writeByte(pm.goal);
        }
    }

    public static boolean addItemProgress(int itemId, int dp) {

        keyBuffer.value = itemId;

        // The item must have a definition, because its shared ItemEntry carries the progress.
        ItemEntry pm = getItemDef(itemId);

        // An untracked item starts being tracked only on a positive change, with progress and goal
        // zeroed.
        if (!itemStates.containsKey(keyBuffer) && dp > 0) {

            pm.progress = 0;
            pm.goal = 0;
            itemStates.put(new IntKey(itemId), pm);
        }

        pm.progress += dp;

        // Dropping to 0 or below clamps progress to 0 and stops tracking the item.
        if (pm.progress < 1) {
            pm.progress = 0;
            itemStates.remove(keyBuffer);
        }

        // Progress is capped at 99, and the return value reports the cap: progress 95 plus 10
        // gives 105, which is stored as 99 and returns true.
        if (pm.progress >= 99) {
            pm.progress = 99;
            return true;
        } else {
            return false;
        }
    }

    public static Object[] cycleFlagOptions(int id) {
        // 根据 id 寻找标志，并进行处理。
        // 如果找到且可切换，则开启或切换它的状态，并返回其数据
        // 否则返回 null
        keyBuffer.value = id;
        KeyedRecord z2 = (KeyedRecord) flags.get(keyBuffer);
        if (z2 != null) {
            // Active flags toggle on every call; an inactive flag can be set once, after which it
            // returns null like an unknown id.
            if (z2.active || !z2.flagged) {

                if (!z2.active) {
                    z2.flagged = true;
                } else {
                    z2.flagged = !z2.flagged;
                }

                return z2.data;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

}
