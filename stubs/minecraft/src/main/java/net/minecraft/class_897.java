package net.minecraft;

/** Stand-in for Minecraft's class_897 (EntityRenderer): plain state, no game logic. */
public abstract class class_897<T extends class_1297, S extends class_10017> {
    /** createRenderState */
    @SuppressWarnings("unchecked")
    public S method_55269() {
        return (S) new class_10017();
    }
    /** getDisplayName(entity): the name tag text. */
    protected class_2561 method_62426(T entity) {
        return entity.method_5476();
    }
    /** createRenderState(entity, tickProgress): a living entity's state for a class_1309, else a plain one. */
    @SuppressWarnings("unchecked")
    public S method_62425(T entity, float tickProgress) {
        return (S) (entity instanceof class_1309 ? new class_10042() : new class_10017());
    }
}
