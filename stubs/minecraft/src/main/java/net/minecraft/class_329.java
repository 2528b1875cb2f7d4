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
    /** The opacity each full-screen overlay was last drawn with, by texture path; whether the spyglass scope was. */
    public final java.util.Map<String, Float> overlayOpacity = new java.util.HashMap<>();
    public boolean spyglassShown;
    /** renderMiscOverlays: the carved pumpkin blur, the powder snow outline and the spyglass scope (the stand-in draws all three every frame). */
    public void renderMiscOverlays(class_332 context) {
        method_31977(context, class_2960.method_60656("misc/pumpkinblur"), 1.0F);
        method_31977(context, class_2960.method_60656("misc/powder_snow_outline"), 1.0F);
        spyglassShown = false;
        method_32598(context, 1.0F);
    }
    /** renderOverlay(context, texture, opacity) */
    private void method_31977(class_332 context, class_2960 texture, float opacity) {
        overlayOpacity.put(texture.method_12832(), opacity);
    }
    /** renderSpyglassOverlay(context, scale) */
    private void method_32598(class_332 context, float scale) {
        spyglassShown = true;
    }
    public final class_355 playerListHud = new class_355();
    /** getPlayerListHud */
    public class_355 method_1750() {
        return playerListHud;
    }
    /** renderPlayerList: while the player-list key is held in a world, the player list. */
    public void renderPlayerList(class_332 context, class_9779 tickCounter) {
        class_310 client = class_310.method_1551();
        if (client.field_1690.field_1907.method_1434() && client.method_1562() != null) {
            playerListHud.method_1919(context, context.width, null, null);
        }
    }
    /** getEffectTexture: the sprite minecraft:mob_effect/ID. */
    public static class_2960 method_71644(class_6880<class_1291> effect) {
        return class_2960.method_60656("mob_effect/" + effect.value.id);
    }
}
