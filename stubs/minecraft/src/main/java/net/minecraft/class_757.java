package net.minecraft;

/**
 * Stand-in for Minecraft's class_757 (GameRenderer): plain state, no rendering. What one world render did is kept
 * in plain fields (the view tilted, bobbed) for the host to read.
 */
public class class_757 {
    private final class_310 client = class_310.method_1551();
    /** camera */
    public final class_4184 camera = new class_4184();
    /** getCamera */
    public class_4184 method_19418() {
        return camera;
    }
    /** The fog renderer, the lightmap, the overlay texture (made with this renderer), the held item and overlay renderers. */
    public final class_758 fogRenderer = new class_758();
    public final class_765 lightmap = new class_765();
    public final class_4608 overlayTexture = new class_4608();
    public final class_759 heldItemRenderer = new class_759();
    public final class_4603 overlayRenderer = new class_4603();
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
    /** setPostProcessor: the effect in use from now on. */
    public void method_62904(class_2960 id) {
        postEffectId = id;
    }
    /** Draws the frame: the host gives what it shows (the world, the HUD layers and the open screen). */
    public java.util.function.Consumer<class_9779> frameDrawer = tickCounter -> { };
    /** render(tickCounter, tick) */
    public void method_3192(class_9779 tickCounter, boolean tick) {
        frameDrawer.accept(tickCounter);
    }
    /** showFloatingItem: an item (a used totem) floats up in front of the view. */
    public void method_3189(class_1799 stack) {
        overlayRenderer.startItemActivation(stack);
    }
    /** Whether the last world render tilted the view (hurt) and bobbed it in the world and in the hand. */
    public boolean hurtTilted;
    public boolean worldBobbed;
    public boolean handBobbed;
    private int bobs;
    /** renderWorld: the view is tilted while the camera entity is hurt and bobbed with its walk, then the hand is drawn. */
    public void method_3188(class_9779 tickCounter) {
        float tickDelta = tickCounter.tickProgress;
        class_4587 matrices = new class_4587();
        hurtTilted = false;
        method_3198(matrices, tickDelta);
        int before = bobs;
        method_3186(matrices, tickDelta);
        worldBobbed = bobs > before;
        method_3172(tickDelta, false, new org.joml.Matrix4f());
    }
    /** tiltViewWhenHurt */
    private void method_3198(class_4587 matrices, float tickDelta) {
        if (client.method_1560() instanceof class_1309 living && living.field_6235 > 0) hurtTilted = true;
    }
    /** renderHand: bobbed with the walk, the main hand's item in first person. */
    private void method_3172(float tickDelta, boolean sleeping, org.joml.Matrix4f positionMatrix) {
        class_4587 matrices = new class_4587();
        int before = bobs;
        method_3186(matrices, tickDelta);
        handBobbed = bobs > before;
        class_746 player = client.field_1724;
        if (player != null && client.field_1690.method_31044().method_31034() && !player.method_6047().method_7960()) {
            heldItemRenderer.method_3233(player, player.method_6047(), class_811.field_4322, matrices, new class_11659() { }, 0xF000F0);
        }
    }
    /** bobView (the stand-in counts the bobs) */
    private void method_3186(class_4587 matrices, float tickDelta) {
        bobs++;
    }
    /** getFov(camera, tickDelta, changingFov): the fov option times the player's multiplier; the hand's is 70. */
    public float method_3196(class_4184 camera, float tickDelta, boolean changingFov) {
        if (!changingFov) return 70.0F;
        float fov = client.field_1690.method_41808().method_41753();
        if (camera.focusedEntity instanceof class_742 player) {
            fov *= player.method_3118(client.field_1690.method_31044().method_31034(), 1.0F);
        }
        return fov;
    }
}
