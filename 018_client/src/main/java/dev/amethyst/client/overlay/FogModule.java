package dev.amethyst.client.overlay;

import dev.amethyst.client.config.setting.NumberSetting;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleManager;
import dev.amethyst.client.module.ModuleManager.ModuleEntry;
import dev.amethyst.client.util.ChatMessenger;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.material.FogType;

/**
 * Thins or removes the fog.
 *
 * The distance fog and the fog in water and lava each have their own slider.
 */
public final class FogModule extends Module {

    public static final ModuleInfo INFO = new ModuleInfo(
        "fog", "Fog",
        "Turn the distance fog off or make it lighter, and optionally the fog in water and lava.",
        ModuleCategory.VIEW, false, false);

    /** Used as both the fog start and the fog end when the fog is turned off
     *  completely. */
    private static final float NO_FOG_DISTANCE = 1_000_000f;

    private final NumberSetting distanceSetting = register(new NumberSetting(
        "distance", "Distance fog", 0, 0, 100, 5, "%"));

    private final NumberSetting liquidSetting = register(new NumberSetting(
        "liquid", "Water and lava fog", 100, 0, 100, 5, "%"));

    public FogModule() {
        super(INFO);
    }

    /** This module, but only if it is switched on. */
    private static FogModule getActive() {
        ModuleEntry entry = ModuleManager.get(INFO.getId());
        if (entry == null || !(entry.getModule() instanceof FogModule fog)) return null;
        return fog.isToggled() ? fog : null;
    }

    /**
     * How much of a normal fog is left, as a value between 0 and 1. If it
     * returns 1, leave the fog exactly as vanilla calculated it without
     * rewriting the start and the end.
     *
     * @param beforeFogColor true to leave the fog alone under Blindness or
     *                       Darkness, and to use the water and lava slider
     *                       while the camera is in a fluid
     */
    private static float getMultiplier(boolean beforeFogColor) {
        FogModule fog = getActive();
        // With the module off, 1 tells the callers to leave vanilla's fog untouched.
        if (fog == null) return 1;

        if (beforeFogColor) {
            // Blindness and Darkness fog is left as it is.
            LocalPlayer p = Minecraft.getInstance().player;
            if (p != null && (p.hasEffect(MobEffects.BLINDNESS)
                || p.hasEffect(MobEffects.DARKNESS))) return 1;

            // Inside water or lava the liquid slider replaces the distance one, but only on calls
            // that pass true.
            if (isCameraInFluid()) return fog.liquidSetting.getFloat() / 100f;
        }
        return fog.distanceSetting.getFloat() / 100f;
    }

    /**
     * Moves the fog start further away, the more so the lower the multiplier.
     */
    public static float adjustFogStart(float start, float end, boolean beforeFogColor) {
        float m = getMultiplier(beforeFogColor);
        if (m >= 1) return start;
        // Zero pushes start and end to the same far distance, which removes the fog.
        if (m <= 0) return NO_FOG_DISTANCE;

        // This blends from the vanilla value towards a far point at least 512 blocks out. With end
        // 192 at 50%, the far point is 576, so the new end is 192 + 384 × 0.5 = 384 and a start of
        // 0 becomes 288.
        float farther = Math.max(end * 3, 512);
        return start + (farther - start) * (1 - m);
    }

    /** Moves the fog end further away, like {@link #adjustFogStart}. */
    public static float adjustFogEnd(float start, float end, boolean beforeFogColor) {
        float m = getMultiplier(beforeFogColor);
        if (m >= 1) return end;
        if (m <= 0) return NO_FOG_DISTANCE;

        float farther = Math.max(end * 3, 512);
        return end + (farther - end) * (1 - m);
    }

    /**
     * True while the camera's fog type is not NONE, as in water or lava.
     */
    public static boolean isCameraInFluid() {
        // This guards against calls made before the game and its renderer exist.
        if (Minecraft.getInstance() == null
            || Minecraft.getInstance().gameRenderer == null) return false;

        Camera camera = ChatMessenger.getCamera();
        return camera != null && camera.getFluidInCamera() != FogType.NONE;
    }
}
