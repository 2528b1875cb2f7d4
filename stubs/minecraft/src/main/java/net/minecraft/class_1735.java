package net.minecraft;

/** Stand-in for Minecraft's class_1735 (Slot): plain state, no game logic. */
public class class_1735 {
    public class_1263 field_7871;
    /** Index in its inventory. */
    public int index;
    public int field_7873;
    public int field_7872;
    public class_1799 stack = class_1799.field_8037;
    public int method_34266() {
        return index;
    }
    public boolean method_7681() {
        return !stack.method_7960();
    }
    public class_1799 method_7677() {
        return stack;
    }
}
