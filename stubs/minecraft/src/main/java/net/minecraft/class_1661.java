package net.minecraft;

/** Stand-in for Minecraft's class_1661 (PlayerInventory): plain state, no game logic. */
public class class_1661 implements class_1263 {
    public int selectedSlot;
    public int method_67532() {
        return selectedSlot;
    }
    public final class_1799[] stacks = new class_1799[41];
    public class_1799 method_5438(int slot) {
        class_1799 stack = stacks[slot];
        return stack == null ? class_1799.field_8037 : stack;
    }
    public int method_5439() {
        return stacks.length;
    }
}
