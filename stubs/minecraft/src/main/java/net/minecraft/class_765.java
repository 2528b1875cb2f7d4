package net.minecraft;

/** Stand-in for Minecraft's class_765 (LightmapTextureManager): plain state, no rendering. */
public class class_765 {
    /** getDarknessFactor: while the player has Darkness, a pulse from 0 to 0.45 with the frames. */
    public float method_42596(float tickDelta) {
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        boolean darkness = player != null && (player.method_6059(class_1294.field_38092)
                || player.statusEffects.stream().anyMatch(e -> e.type != null && e.type.comp_349().id.equals("darkness")));
        return darkness ? (float) Math.max(0, Math.cos(client.frames * Math.PI * 0.025)) * 0.45F : 0;
    }
}
