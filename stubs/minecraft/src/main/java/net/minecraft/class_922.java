package net.minecraft;

/** Stand-in for Minecraft's class_922 (LivingEntityRenderer): plain state, no game logic. */
public abstract class class_922<T extends class_1309, S extends class_10042, M> extends class_897<T, S> {
    /** getOverlay(state, whiteOverlayProgress) */
    public static int method_23622(class_10042 state, float whiteOverlayProgress) {
        return class_4608.method_23625(0, 10);
    }
    /** hasLabel(entity, squaredDistanceToCamera) */
    protected boolean method_4055(T entity, double squaredDistanceToCamera) {
        return true;
    }
}
