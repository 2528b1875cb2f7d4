package net.minecraft;

/** Stand-in for Minecraft's class_10509 (ShieldModelRenderer): plain state, no rendering. */
public class class_10509 {
    /** render(components, displayContext, matrices, queue, light, overlay, glint, outlineColor): submits the shield's plate, untinted. */
    public void method_65707(class_9323 components, class_811 displayContext, class_4587 matrices, class_11659 queue, int light,
            int overlay, boolean glint, int outlineColor) {
        queue.method_73494(null, matrices, null, light, overlay, null, false, glint, -1, null, outlineColor);
    }
}
