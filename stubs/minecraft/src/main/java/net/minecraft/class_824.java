package net.minecraft;

/** Stand-in for Minecraft's class_824 (BlockEntityRenderDispatcher): plain state, no game logic. */
public class class_824 {
    /** getRenderState(blockEntity, tickProgress, crumblingOverlay): the state to draw, null to skip. */
    public Object method_74348(class_2586 blockEntity, float tickProgress, class_11683.class_11792 crumblingOverlay) {
        return new Object();
    }
}
