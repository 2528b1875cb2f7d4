package net.minecraft;

/** Stand-in for Minecraft's class_425 (SplashOverlay): plain state, no rendering. */
public class class_425 extends class_4071 {
    /** LOGO */
    public static class_2960 field_2483 = class_2960.method_60656("textures/gui/title/mojangstudios.png");
    /** The brand's background colour. */
    private static final java.util.function.IntSupplier BRAND_ARGB = () -> 0xFFEF323D;
    /** progress */
    public float field_17770;
    /** reloadCompleteTime, -1 while unset */
    public long field_17771 = -1L;
    /** reloadStartTime, -1 while unset */
    public long field_18220 = -1L;
    /** reloading */
    public boolean field_18219;
    /** Whether the resource load it shows has finished (the host sets it). */
    public boolean reloadComplete;
    /**
     * render(context, mouseX, mouseY, deltaTicks): the background and logo, and the progress bar until the fade-out;
     * once the load is done it holds a second, fades out over the next and then removes itself.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        long now = System.nanoTime() / 1_000_000L;
        if (field_18219 && field_18220 == -1L) field_18220 = now;
        float fadeOut = field_17771 > -1L ? (float) (now - field_17771) / 1000.0F : -1.0F;
        float fadeIn = field_18220 > -1L ? (float) (now - field_18220) / 500.0F : -1.0F;
        float alpha = fadeOut >= 1.0F ? 1.0F - Math.min(1.0F, Math.max(0.0F, fadeOut - 1.0F))
                : field_18219 ? Math.min(1.0F, Math.max(0.0F, fadeIn)) : 1.0F;
        int background = BRAND_ARGB.getAsInt();
        context.method_25294(0, 0, context.width, context.height, (int) (alpha * 255) << 24 | background & 0xFFFFFF);
        context.method_52707(null, field_2483, context.width / 2 - 120, context.height / 2 - 30, 240, 60, (int) (alpha * 255) << 24 | 0xFFFFFF);
        field_17770 = reloadComplete ? 1.0F : 0.0F;
        if (fadeOut < 1.0F) method_18103(context, context.width / 2 - 120, context.height / 2 + 40, context.width / 2 + 120, context.height / 2 + 50, 1.0F);
        if (fadeOut >= 2.0F) class_310.method_1551().method_18502(null);
        if (field_17771 == -1L && reloadComplete && (!field_18219 || fadeIn >= 2.0F)) field_17771 = now;
    }
    /** renderProgressBar */
    private void method_18103(class_332 context, int minX, int minY, int maxX, int maxY, float opacity) {
        context.method_25294(minX, minY, minX + Math.round((maxX - minX) * field_17770), maxY, (int) (opacity * 255) << 24 | 0xFFFFFF);
    }
}
