package net.minecraft;

/** Stand-in for Minecraft's class_10017 (EntityRenderState): plain state, no game logic. */
public class class_10017 {
    /** How many render states were made. */
    public static int made;
    {
        made++;
    }
    /** nameLabelPos, or null */
    public class_243 field_53338;
    /** light */
    public int field_61820;
    /** shadowPieces */
    public final java.util.List<Object> field_61823 = new java.util.ArrayList<>();
    /** outlineColor */
    public int field_61821;
    /** displayName (the name tag), or null */
    public class_2561 field_53337;
    /** width */
    public float field_53329 = 0.6f;
    /** height */
    public float field_53330 = 1.8f;
}
