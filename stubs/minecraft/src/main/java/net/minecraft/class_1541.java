package net.minecraft;

/** Stand-in for Minecraft's class_1541 (TntEntity): plain state, no game logic. */
public class class_1541 extends class_1297 {
        /** Fuse ticks left (the host sets it). */
        public int fuse = 80;
        /** getFuse */
        public int method_6969() {
            return fuse;
        }
}
