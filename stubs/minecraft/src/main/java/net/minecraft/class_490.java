package net.minecraft;

/** Stand-in for Minecraft's class_490 (InventoryScreen): plain state, no game logic. */
public class class_490 extends class_465<class_1703> {
        public class_490(class_1657 player) {
            this.handler = player.field_7498;
        }
}
