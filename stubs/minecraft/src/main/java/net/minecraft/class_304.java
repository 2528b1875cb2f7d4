package net.minecraft;

/** Stand-in for Minecraft's class_304 (KeyBinding): plain state, no game logic. */
public class class_304 {
    /** Every key binding made, as the game keeps them by key. */
    private static final java.util.List<class_304> ALL = new java.util.ArrayList<>();
    {
        ALL.add(this);
    }
    public class_304(String boundKey) {
        this.boundKey = boundKey;
    }
    /** setKeyPressed: the bindings bound to the key are held or let go. */
    public static void method_1416(class_3675.class_306 key, boolean pressed) {
        for (class_304 binding : ALL) if (binding.boundKey.equals(key.method_1441())) binding.method_23481(pressed);
    }
    /** onKeyPressed: the bindings bound to the key count one press. */
    public static void method_1420(class_3675.class_306 key) {
        for (class_304 binding : ALL) if (binding.boundKey.equals(key.method_1441())) binding.timesPressed++;
    }
    /** Held down (setKeyPressed from the keyboard and mouse handlers, or setPressed). */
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
