package net.minecraft;

/** Stand-in for Minecraft's class_4587 (MatrixStack): plain state, no game logic. */
public class class_4587 {
    /** MatrixStack.Entry: the pose and normal matrices. */
    public static class class_4665 {
        public final org.joml.Matrix4f pose = new org.joml.Matrix4f();
        public final org.joml.Matrix3f normal = new org.joml.Matrix3f();
        public org.joml.Matrix4f method_23761() {
            return pose;
        }
        public org.joml.Vector3f method_56821(org.joml.Vector3fc vector, org.joml.Vector3f out) {
            return normal.transform(vector, out);
        }
    }
    public class_4665 method_23760() {
        return new class_4665();
    }
    public void method_22907(org.joml.Quaternionfc rotation) {
    }
    /** The pushed entries; each holds translate x, y, z and scale x, y, z. */
    public final java.util.ArrayDeque<float[]> entries = new java.util.ArrayDeque<>(java.util.List.of(new float[] {0, 0, 0, 1, 1, 1}));
    public void method_22903() {
        entries.push(entries.peek().clone());
    }
    public void method_22909() {
        entries.pop();
    }
    public void method_46416(float x, float y, float z) {
        float[] top = entries.peek();
        top[0] += x * top[3];
        top[1] += y * top[4];
        top[2] += z * top[5];
    }
    public void method_22905(float x, float y, float z) {
        float[] top = entries.peek();
        top[3] *= x;
        top[4] *= y;
        top[5] *= z;
    }
}
