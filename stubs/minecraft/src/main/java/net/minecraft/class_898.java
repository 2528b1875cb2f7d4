package net.minecraft;

/** Stand-in for Minecraft's class_898 (EntityRenderDispatcher): plain state, no game logic. */
public class class_898 {
    /** shouldRender(entity, frustum, x, y, z) */
    public boolean method_3950(class_1297 entity, class_4604 frustum, double x, double y, double z) {
        return true;
    }
    /** getRenderer(entity): one renderer for every entity. */
    public <E extends class_1297> class_897<? super E, ?> method_3953(E entity) {
        return new class_897<class_1297, class_10017>() {};
    }
}
