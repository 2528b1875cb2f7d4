package net.minecraft;

/** Stand-in for Minecraft's class_304 (KeyBinding): plain state, no game logic. */
public class class_304 {
    /** Held down (the host sets it, or setPressed). */
    public boolean pressed;
    /** isPressed */
    public boolean method_1434() {
        return pressed;
    }
    /** setPressed */
    public void method_23481(boolean pressed) {
        this.pressed = pressed;
    }
    /** Presses not yet taken by wasPressed. */
    public int timesPressed;
    /** wasPressed: takes one pending press. */
    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }
    public class_2561 method_16007() {
        return class_2561.method_43470(boundKey);
    }
    public String translationKey = "";
    public String boundKey = "key.keyboard.unknown";
    public String method_1431() {
        return translationKey;
    }
    public String method_1428() {
        return boundKey;
    }
}
