package net.minecraft;

/** Stand-in for Minecraft's class_4071 (Overlay): plain state, no rendering. */
public abstract class class_4071 {
    /** render(context, mouseX, mouseY, deltaTicks) */
    public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
    }
}
