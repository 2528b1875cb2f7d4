package net.minecraft;

/** Stand-in for Minecraft's class_10042 (LivingEntityRenderState): plain state, no game logic. */
public class class_10042 extends class_10017 {
    /** bodyYaw */
    public float field_53446;
    /** relativeHeadYaw */
    public float field_53447;
    /** pitch */
    public float field_53448;
    /** baseScale */
    public float field_53453 = 1f;
}
