package net.minecraft;

/** Stand-in for Minecraft's class_1531 (ArmorStandEntity): plain state, no game logic. */
public class class_1531 extends class_1309 {
        public class_1531(class_1299<?> type, class_1937 world) {
            this.type = type;
        }
}
