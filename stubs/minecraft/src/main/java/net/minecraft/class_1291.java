package net.minecraft;

/** Stand-in for Minecraft's class_1291 (StatusEffect): plain state, no game logic. */
public class class_1291 {
    /** The display name (the host sets it, e.g. "Speed"). */
    public String name = "Effect";
    /** getName */
    public class_2561 method_5560() {
        return class_2561.method_43470(name);
    }
    /** The effect's id path as the stand-in prints it (the host sets it, e.g. "speed"). */
    public String id = "effect";
}
