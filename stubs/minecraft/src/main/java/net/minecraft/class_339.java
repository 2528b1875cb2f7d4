package net.minecraft;

/** Stand-in for Minecraft's class_339 (ClickableWidget): plain state, no game logic. */
public abstract class class_339 implements class_364 {
        /** active */
        public boolean field_22763 = true;
        /** The label. */
        public class_2561 message = class_2561.method_43470("");
        /** getMessage */
        public class_2561 method_25369() {
            return message;
        }
    public int width;
    public int height;
    /** alpha */
    public float alpha = 1.0F;
    /** setAlpha */
    public void method_25350(float alpha) {
        this.alpha = alpha;
    }
    /** setX */
    public void method_46421(int x) {
        this.x = x;
    }
    /** setY */
    public void method_46419(int y) {
        this.y = y;
    }
    public boolean field_22764 = true;
    public int x;
    public int y;
    /**
     * Nothing here updates hovered; the game's render sets it from the mouse position each frame.
     */
    public boolean hovered;
    public int method_46426() {
        return x;
    }
    public int method_46427() {
        return y;
    }
    public boolean method_25367() {
        return hovered;
    }
}
