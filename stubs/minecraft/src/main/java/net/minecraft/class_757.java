package net.minecraft;

/** Stand-in for Minecraft's class_757 (GameRenderer): plain state, no game logic. */
public class class_757 {
    /** camera */
    public final class_4184 camera = new class_4184();
        /** getCamera */
        public class_4184 method_19418() {
            return camera;
        }
        /** The id of the post effect in use, or null. */
        public class_2960 postEffectId;
        /** getPostProcessorId */
        public class_2960 method_62906() {
            return postEffectId;
        }
        /** clearPostProcessor */
        public void method_62905() {
            postEffectId = null;
        }
    /** tiltViewWhenHurt */
    private void method_3198(class_4587 matrices, float tickDelta) {
    }
    /** renderHand */
    private void method_3172(float tickDelta, boolean sleeping, org.joml.Matrix4f positionMatrix) {
    }
    /** bobView */
    private void method_3186(class_4587 matrices, float tickDelta) {
    }
    /** setPostProcessor: the effect in use from now on. */
    public void method_62904(class_2960 id) {
        postEffectId = id;
    }
    /** Field of view (the host sets it). */
    public float fov = 70.0F;
    /** getFov(camera, tickDelta, changingFov) */
    private float method_3196(class_4184 camera, float tickDelta, boolean changingFov) {
        return fov;
    }
}
