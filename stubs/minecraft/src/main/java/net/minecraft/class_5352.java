package net.minecraft;

/** Stand-in for Minecraft's class_5352 (ResourcePackSource): plain state, no game logic. */
public interface class_5352 {
    class_5352 field_25347 = new class_5352() {};
    class_5352 field_25350 = new class_5352() {};
}
