package net.minecraft;

/** Stand-in for Minecraft's class_1702 (HungerManager): plain state, no game logic. */
public class class_1702 {
    public int foodLevel = 20;
    public float saturationLevel = 5.0F;
    /** getFoodLevel */
    public int method_7586() {
        return foodLevel;
    }
    /** getSaturationLevel */
    public float method_7589() {
        return saturationLevel;
    }
    /** exhaustion */
    public float field_7752;
}
