package net.minecraft;

/** Stand-in for Minecraft's class_12155 (EntityHitboxDebugRenderer): plain state, no game logic. */
public class class_12155 {
    /** drawHitbox(entity, tickProgress, server): the box stroke (ordinal 0), the eye line (2) and the look line. */
    private void method_75432(class_1297 entity, float tickProgress, boolean server) {
        class_12179.method_75535(0xFFFFFFFF);
        class_12179.method_75535(0xFFFFFFFF);
        class_12179.method_75535(0xFFFF0000);
        class_12180.method_75555(entity.method_73189(), entity.method_73189(), 0xFF0000FF);
    }
}
