package net.minecraft;

/** Stand-in for Minecraft's class_742 (AbstractClientPlayerEntity): plain state, no game logic. */
public abstract class class_742 extends class_1657 {
    /** FOV multiplier (the host sets it). */
    public float fovMultiplier = 1.0F;
    /** getFovMultiplier(firstPerson, fovEffectScale) */
    public float method_3118(boolean firstPerson, float fovEffectScale) {
        return fovMultiplier;
    }
    /** The player's skin: the default skin until the host sets another. */
    public class_8685 skinTextures = class_1068.method_4648(null);
    public class_8685 method_52814() {
        return skinTextures;
    }
}
