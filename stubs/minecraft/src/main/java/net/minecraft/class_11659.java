package net.minecraft;

/** Stand-in for Minecraft's class_11659 (OrderedRenderCommandQueue): plain state, no rendering. */
public interface class_11659 {
    /** submitModelPart(part, matrices, layer, light, overlay, sprite, sheeted, hasGlint, tintedColor, crumblingOverlay, outlineColor) */
    default void method_73494(class_630 part, class_4587 matrices, class_1921 layer, int light, int overlay, class_1058 sprite,
            boolean sheeted, boolean hasGlint, int tintedColor, class_11683.class_11792 crumblingOverlay, int outlineColor) {
    }
    /** A queue that keeps the tint of each model part submitted. */
    final class Recorder implements class_11659 {
        public final java.util.List<Integer> tints = new java.util.ArrayList<>();
        @Override
        public void method_73494(class_630 part, class_4587 matrices, class_1921 layer, int light, int overlay, class_1058 sprite,
                boolean sheeted, boolean hasGlint, int tintedColor, class_11683.class_11792 crumblingOverlay, int outlineColor) {
            tints.add(tintedColor);
        }
    }
}
