package net.minecraft;

/** Stand-in for Minecraft's class_1676 (ProjectileEntity): plain state, no game logic. */
public abstract class class_1676 extends class_1297 {
    public class_1297 owner;
    public class_1297 method_24921() {
        return owner;
    }
}
