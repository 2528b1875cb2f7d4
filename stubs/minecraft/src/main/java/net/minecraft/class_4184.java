package net.minecraft;

/** Stand-in for Minecraft's class_4184 (Camera): plain state, no game logic. */
public class class_4184 {
    /** update(area, focusedEntity, thirdPerson, inverseView, tickDelta): takes the entity's rotation. */
    public void method_19321(class_1922 area, class_1297 focusedEntity, boolean thirdPerson, boolean inverseView, float tickDelta) {
        this.focusedEntity = focusedEntity;
        // Ignores thirdPerson, inverseView and tickDelta, unlike the game, which interpolates by
        // tickDelta and pulls back for third person.
        method_19325(focusedEntity.method_36454(), focusedEntity.method_36455());
        pos = new class_243(focusedEntity.x, focusedEntity.y + focusedEntity.eyeHeight, focusedEntity.z);
    }
    /** focusedEntity */
    public class_1297 focusedEntity;
    /** setRotation(yaw, pitch) */
    protected void method_19325(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }
    public class_243 pos = new class_243(0, 0, 0);
    public float yaw;
    public float pitch;
    public class_243 method_71156() {
        return pos;
    }
    public float method_19330() {
        return yaw;
    }
    public float method_19329() {
        return pitch;
    }
    public class_5636 submersionType = class_5636.field_27888;
    public class_5636 method_19334() {
        return submersionType;
    }
}
