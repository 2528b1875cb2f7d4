/*
 * Weakens or removes fog by rewriting the fog start and end that callers pass to applyFogStart and
 * applyFogEnd. Both ask getFogScale for a strength from 0 to 1 taken from the active module's
 * sliders. The liquid slider is used only for liquid fog, while isPlayerCameraActive holds and the
 * player has neither of two checked effects. At 1 the value passes through, at 0 it becomes
 * NO_FOG_DISTANCE, and in between it moves toward a farther end.
 */
package dev.amethyst.client.modules.view;

import dev.amethyst.client.config.setting.SliderSetting;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.module.ModuleRegistry.ModuleEntry;
import dev.amethyst.client.util.ClientHelper;
import net.minecraft.class_1294;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_5636;
import net.minecraft.class_746;

public final class FogModule extends Module {

    public static final ModuleInfo INFO = new ModuleInfo("fog", "Fog", "Turn the distance fog off or make it lighter, and optionally the fog in water and lava.", Category.VIEW, false, false);

    /** The fog distance used when the fog is turned off entirely. */
    private static final float NO_FOG_DISTANCE = 1000000.0F;

    private final SliderSetting distanceFog = addSetting(new SliderSetting("distance", "Distance fog", 0, 0, 100, 5, "%"));
    private final SliderSetting liquidFog = addSetting(new SliderSetting("liquid", "Water and lava fog", 100, 0, 100, 5, "%"));

    public FogModule() {
        super(INFO);
    }

    /** The module while it is enabled, or null. */
    private static FogModule getActiveFog() {
        ModuleEntry entry = ModuleRegistry.get(INFO.getId());
        return (entry != null && entry.getModule() instanceof FogModule fog && fog.isEnabled()) ? fog : null;
    }

    /** 0 to 1: how much vanilla fog survives, for liquid or regular fog. */
    private static float getFogScale(boolean liquid) {
        FogModule fog = getActiveFog();

        if (fog == null) {
            return 1;
        }

        if (liquid) {
            class_746 player = class_310.method_1551().field_1724;

            // Either effect keeps the vanilla liquid fog in full and overrides the liquid slider.
            if (player != null && (player.method_6059(class_1294.field_5919) || player.method_6059(class_1294.field_38092))) {
                return 1;
            }

            if (isPlayerCameraActive()) {
                return fog.liquidFog.getFloat() / 100.0F;
            }
        }

        // Reached for regular fog, and also for liquid fog when the camera check fails, so in that
        // case the distance slider applies.
        return fog.distanceFog.getFloat() / 100.0F;
    }

    /** Applies the fog strength to the fog start. */
    public static float applyFogStart(float start, float end, boolean liquid) {
        float scale = getFogScale(liquid);
        if (scale >= 1) {
            return start;
        }
        if (scale <= 0) {
            return NO_FOG_DISTANCE;
        }
        // Moves toward three times the end, with a floor of 512. Start 0, end 100 and scale 0.5
        // give a lifted end of 512 and a start of 256.
        float liftedEnd = Math.max(end * 3.0F, 512.0F);
        return start + (liftedEnd - start) * (1 - scale);
    }

    /** Applies the fog strength to the fog end. */
    public static float applyFogEnd(float start, float end, boolean liquid) {
        float scale = getFogScale(liquid);
        if (scale >= 1) {
            return end;
        }
        if (scale <= 0) {
            return NO_FOG_DISTANCE;
        }
        float liftedEnd = Math.max(end * 3.0F, 512.0F);
        // The same example gives an end of 100 + 412 * 0.5 = 306, which keeps the end above the
        // moved start.
        return end + (liftedEnd - end) * (1 - scale);
    }

    /** True when the camera is submerged in something. */
    public static boolean isPlayerCameraActive() {
        if (class_310.method_1551() != null && class_310.method_1551().field_1773 != null) {
            class_4184 camera = ClientHelper.getCamera();
            return camera != null && camera.method_19334() != class_5636.field_27888;
        }
        return false;
    }
}
