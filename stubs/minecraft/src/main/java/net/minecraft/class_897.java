package net.minecraft;

/** Stand-in for Minecraft's class_897 (EntityRenderer): plain state, no rendering. */
public abstract class class_897<T extends class_1297, S extends class_10017> {
    /** createRenderState */
    @SuppressWarnings("unchecked")
    public S method_55269() {
        return (S) new class_10017();
    }
    /** getDisplayName(entity): the name tag text. */
    public class_2561 method_62426(T entity) {
        return entity.method_5476();
    }
    /** hasLabel(entity, squaredDistanceToCamera): a named entity shows its name. */
    protected boolean method_4055(T entity, double squaredDistanceToCamera) {
        return entity.method_16914();
    }
    /** createRenderState(entity, tickProgress): a fresh state, filled from the entity. */
    public S method_62425(T entity, float tickProgress) {
        S state = method_55269();
        method_62558(entity, state, tickProgress);
        return state;
    }
    /** updateRenderState(entity, state, tickProgress): the size and, when it has one, the name tag. */
    public void method_62558(T entity, S state, float tickProgress) {
        state.field_53329 = entity.method_17681();
        state.field_53330 = entity.method_17682();
        class_1297 camera = class_310.method_1551().method_1560();
        double distance = camera == null ? 0 : entity.method_5858(camera);
        state.field_53337 = method_4055(entity, distance) ? method_62426(entity) : null;
    }
}
