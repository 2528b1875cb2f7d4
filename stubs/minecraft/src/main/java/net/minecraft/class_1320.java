package net.minecraft;

/** Stand-in for Minecraft's class_1320 (EntityAttribute): plain state, no game logic. */
public class class_1320 {
    public final String id;
    public class_1320(String id) {
        this.id = id;
    }
}
