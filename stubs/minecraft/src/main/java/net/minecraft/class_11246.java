package net.minecraft;

/** Stand-in for Minecraft's class_11246 (GuiRenderState): hands each submitted element to its draw context's record. */
public class class_11246 {
    private final class_332 context;

    public class_11246(class_332 context) {
        this.context = context;
    }

    /** addSimpleElement: the element's quads are recorded in the context's drawn list. */
    public void method_70919(class_11244 element) {
        context.recordElement(element);
    }
}
