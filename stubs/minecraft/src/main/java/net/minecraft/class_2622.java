package net.minecraft;

/** Stand-in for Minecraft's class_2622 (BlockEntityUpdateS2CPacket): plain state, no game logic. */
public class class_2622 {
    public class_2338 pos;
    public class_2338 method_11293() {
        return pos;
    }
}
