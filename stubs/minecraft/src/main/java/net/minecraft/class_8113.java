package net.minecraft;

/** Stand-in for Minecraft's class_8113 (DisplayEntity): plain state, no game logic. */
public abstract class class_8113 extends class_1297 {
    /** DisplayEntity.TextDisplayEntity */
    public static class class_8123 extends class_8113 {
                public class_8123(class_1299<?> type, class_1937 world) {
                    this.type = type;
                }
    }
}
