package net.minecraft;

/** Stand-in for Minecraft's class_425 (SplashOverlay): plain state, no game logic. */
public class class_425 extends class_4071 {
    /** LOGO */
    public static class_2960 field_2483 = class_2960.method_60656("textures/gui/title/mojangstudios.png");
    /** progress */
    public float field_17770;
    /** reloadCompleteTime, -1 while unset */
    public long field_17771 = -1L;
    /** reloadStartTime, -1 while unset */
    public long field_18220 = -1L;
    /** reloading */
    public boolean field_18219;
    /** render(context, mouseX, mouseY, deltaTicks) */
    public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
    }
    /** renderProgressBar */
    private void method_18103(class_332 context, int minX, int minY, int maxX, int maxY, float opacity) {
    }
}
