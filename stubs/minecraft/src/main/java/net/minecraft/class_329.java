package net.minecraft;

/** Stand-in for Minecraft's class_329 (InGameHud): plain state, no game logic. */
public class class_329 {
        /** The action-bar messages shown, in order. */
        public final java.util.List<class_2561> overlayMessages = new java.util.ArrayList<>();
        /** setOverlayMessage(message, tinted) */
        public void method_1758(class_2561 message, boolean tinted) {
            overlayMessages.add(message);
        }
        public final class_337 bossBarHud = new class_337();
        /** getBossBarHud */
        public class_337 method_1740() {
            return bossBarHud;
        }
        public final class_338 chatHud = new class_338();
        /** getChatHud */
        public class_338 method_1743() {
            return chatHud;
        }
    /** renderOverlay(context, texture, opacity) */
    private void method_31977(class_332 context, class_2960 texture, float opacity) {
    }
    /** renderSpyglassOverlay(context, scale) */
    private void method_32598(class_332 context, float scale) {
    }
    /** getEffectTexture: the sprite minecraft:mob_effect/ID. */
    public static class_2960 method_71644(class_6880<class_1291> effect) {
        return class_2960.method_60656("mob_effect/" + effect.value.id);
    }
}
