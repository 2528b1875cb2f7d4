package net.minecraft;

/** Stand-in for Minecraft's class_1293 (StatusEffectInstance): plain state, no game logic. */
public class class_1293 {
    public int amplifier;
    /** Ticks left; -1 is infinite. */
    public int duration = 600;
    public boolean showParticles = true;
    public boolean showIcon = true;
    /** shouldShowParticles */
    public boolean method_5581() {
        return showParticles;
    }
    /** shouldShowIcon */
    public boolean method_5592() {
        return showIcon;
    }
    /** getAmplifier */
    public int method_5578() {
        return amplifier;
    }
    /** isInfinite */
    public boolean method_48559() {
        return duration == -1;
    }
    /** getDuration */
    public int method_5584() {
        return duration;
    }
    public class_6880<class_1291> type;
    /** getEffectType */
    public class_6880<class_1291> method_5579() {
        return type;
    }
}
