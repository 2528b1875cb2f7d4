package net.minecraft;

/** Stand-in for Minecraft's class_2478 (AbstractSignBlock): plain state, no game logic. */
public abstract class class_2478 extends class_2248 {
    public class_4719 woodType = new class_4719("oak");
    public class_4719 method_24025() {
        return woodType;
    }
    public float method_49814(class_2680 state) {
        return 0F;
    }
}
