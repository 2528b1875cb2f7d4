package net.minecraft;

/** Stand-in for Minecraft's class_922 (LivingEntityRenderer): plain state, no rendering. */
public abstract class class_922<T extends class_1309, S extends class_10042, M> extends class_897<T, S> {
    /** getOverlay(state, whiteOverlayProgress) */
    public static int method_23622(class_10042 state, float whiteOverlayProgress) {
        return class_4608.method_23625(0, 10);
    }
    /** hasLabel(entity, squaredDistanceToCamera): players and named entities, but not the camera entity itself. */
    @Override
    protected boolean method_4055(T entity, double squaredDistanceToCamera) {
        return entity != class_310.method_1551().method_1560() && (entity instanceof class_1657 || entity.method_16914());
    }
    /** updateRenderState: also the body's rotation. */
    @Override
    public void method_62558(T entity, S state, float tickProgress) {
        super.method_62558(entity, state, tickProgress);
        state.field_53446 = entity.yaw;
        state.field_53448 = entity.pitch;
    }
}
