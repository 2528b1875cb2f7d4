package net.minecraft;

/** Stand-in for Minecraft's class_2663 (EntityStatusS2CPacket): plain state, no game logic. */
public class class_2663 {
    public int entityId;
    public byte status;
    public class_1297 method_11469(class_1937 world) {
        return world.method_8469(entityId);
    }
    public byte method_11470() {
        return status;
    }
}
