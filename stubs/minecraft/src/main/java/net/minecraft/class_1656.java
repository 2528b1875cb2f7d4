package net.minecraft;

/** Stand-in for Minecraft's class_1656 (PlayerAbilities): plain state, no game logic. */
public class class_1656 {
    /** flying */
    public boolean field_7479;
    /** allowFlying */
    public boolean field_7478;
    public float flySpeed = 0.05F;
    /** getFlySpeed */
    public float method_7252() {
        return flySpeed;
    }
    /** setFlySpeed */
    public void method_7248(float flySpeed) {
        this.flySpeed = flySpeed;
    }
}
