package net.minecraft;

/** Stand-in for Minecraft's class_337 (BossBarHud): plain state, no game logic. */
public class class_337 {
    /** bossBars */
    public final java.util.Map<java.util.UUID, class_345> field_2060 = new java.util.LinkedHashMap<>();
}
