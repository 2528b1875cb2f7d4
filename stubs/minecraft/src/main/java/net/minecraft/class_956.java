package net.minecraft;

/** Stand-in for Minecraft's class_956 (TntEntityRenderer): plain state, no game logic. */
public class class_956 extends class_897<class_1541, class_10075> {
    /** updateRenderState(entity, state, tickDelta) */
    public void method_62558(class_1541 entity, class_10075 state, float tickDelta) {
    }
}
