package net.minecraft;

/** Stand-in for Minecraft's class_898 (EntityRenderDispatcher): plain state, no rendering. */
public class class_898 {
    /** The item model manager the renderers fill held items with. */
    public final class_10442 itemModelManager = new class_10442();
    private final class_956 tntRenderer = new class_956();
    /** Living entities are drawn as bipeds (players and zombies alike). */
    private final class_922<class_1309, class_10034, Object> livingRenderer = new class_922<>() {
        @Override
        public class_10034 method_55269() {
            return new class_10034();
        }
        @Override
        public void method_62558(class_1309 entity, class_10034 state, float tickProgress) {
            super.method_62558(entity, state, tickProgress);
            class_909.method_62461(entity, state, tickProgress, itemModelManager);
        }
    };
    private final class_897<class_1297, class_10017> plainRenderer = new class_897<>() { };
    /** shouldRender(entity, frustum, x, y, z) */
    public boolean method_3950(class_1297 entity, class_4604 frustum, double x, double y, double z) {
        return true;
    }
    /** getRenderer(entity) */
    @SuppressWarnings("unchecked")
    public <E extends class_1297> class_897<? super E, ?> method_3953(E entity) {
        if (entity instanceof class_1541) return (class_897<? super E, ?>) (Object) tntRenderer;
        if (entity instanceof class_1309) return (class_897<? super E, ?>) (Object) livingRenderer;
        return plainRenderer;
    }
}
