package net.minecraft;

/** Stand-in for Minecraft's class_640 (PlayerListEntry): plain state, no game logic. */
public class class_640 {
    /** skinTextures */
    public class_8685 skinTextures = new class_8685();
    public class_8685 method_52810() {
        return skinTextures;
    }
    /** displayName (tab list), or null */
    public class_2561 displayName;
    public class_2561 method_2971() {
        return displayName;
    }
    public com.mojang.authlib.GameProfile profile = new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "");
    public com.mojang.authlib.GameProfile method_2966() {
        return profile;
    }
    public int latency;
    public int method_2959() {
        return latency;
    }
}
