package net.minecraft;

/** Stand-in for Minecraft's class_1792 (Item): plain state, no game logic. */
public class class_1792 {
    /** An item with the given id. */
    public static class_1792 named(String id) {
        class_1792 item = new class_1792();
        item.id = id;
        return item;
    }
    /** The item's id as the stand-in prints it (the host sets it, e.g. "minecraft:diamond_sword"). */
    public String id;
        /** Item.TooltipContext */
        public interface class_9635 {
        }
}
