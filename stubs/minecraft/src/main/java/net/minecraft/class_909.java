package net.minecraft;

/** Stand-in for Minecraft's class_909 (BipedEntityRenderer): plain state, no game logic. */
public abstract class class_909<T extends class_1308, S extends class_10034, M> extends class_922<T, S, M> {
    /** updateBipedRenderState(entity, state, tickProgress, itemModelManager) */
    public static void method_62461(class_1309 entity, class_10034 state, float tickProgress, class_10442 itemModelManager) {
    }
}
