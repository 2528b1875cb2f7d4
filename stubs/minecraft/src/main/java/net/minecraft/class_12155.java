package net.minecraft;

/** Stand-in for Minecraft's class_12155 (EntityHitboxDebugRenderer): plain state, no rendering. */
public class class_12155 {
    /** The colours of the last hitbox drawn: the box, the eye-height line and the look line. */
    public int boxColor;
    public int eyeColor;
    public int lookColor;
    /** drawHitbox(entity, tickProgress, server): the box stroke (ordinal 0), the eye box (1), the eye line (2) and the look line. */
    public void method_75432(class_1297 entity, float tickProgress, boolean server) {
        boxColor = class_12179.method_75535(0xFFFFFFFF).color;
        class_12179.method_75535(0xFFFFFFFF);
        eyeColor = class_12179.method_75535(0xFFFF0000).color;
        lookColor = class_12180.method_75555(entity.method_73189(), entity.method_73189(), 0xFF0000FF).color;
    }
}
