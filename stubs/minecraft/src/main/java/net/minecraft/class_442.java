package net.minecraft;

/** Stand-in for Minecraft's class_442 (TitleScreen): plain state, no game logic. */
public class class_442 extends class_437 {
    /** render: the version line. */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25303(field_22793, "Minecraft 1.21.11", 2, field_22790 - 10, 0xFFFFFFFF);
    }
    /** mouseClicked */
    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        return false;
    }
}
