package net.minecraft;

/** Stand-in for Minecraft's class_1492 (AbstractDonkeyEntity): plain state, no game logic. */
public abstract class class_1492 extends class_1496 {
    public boolean chest;
    public boolean method_6703() {
        return chest;
    }
}
