package net.minecraft;

/** Stand-in for Minecraft's class_4174 (FoodComponent): plain state, no game logic. */
public class class_4174 {
    public int nutrition;
    public float saturation;
    public boolean canAlwaysEat;
    public class_4174(int nutrition, float saturation, boolean canAlwaysEat) {
        this.nutrition = nutrition;
        this.saturation = saturation;
        this.canAlwaysEat = canAlwaysEat;
    }
    /** nutrition */
    public int comp_2491() {
        return nutrition;
    }
    /** saturation */
    public float comp_2492() {
        return saturation;
    }
    /** canAlwaysEat */
    public boolean comp_2493() {
        return canAlwaysEat;
    }
}
