package dev.amethyst.client.visual;

import dev.amethyst.client.config.Settings;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.util.ScreenManager;
import net.minecraft.class_1294;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_5636;

public final class FogModule extends Module {

    public static final ModuleInfo INFO = new ModuleInfo("fog", "Fog", "Turn the distance fog off or make it lighter, and optionally the fog in water and lava.", Category.VIEW, false, false);
    private final Settings.DoubleSetting distanceSlider = registerSetting(new Settings.DoubleSetting("distance", "Distance fog", 0, 0, 100, 5, "%"));
    private final Settings.DoubleSetting liquidSlider = registerSetting(new Settings.DoubleSetting("liquid", "Water and lava fog", 100, 0, 100, 5, "%"));
    /** At 0% the fog is "infinitely" far away, pushed out to this many blocks. */
    private static final float FAR_FOG = 1_000_000f;

    public FogModule() {
        super(INFO);
    }

    private static FogModule getActive() {
        Module module = ModuleRegistry.getEntry(INFO.getId()) instanceof ModuleRegistry.Entry entry ? entry.peekModule() : null;
        return module instanceof FogModule fog && fog.isActive() ? fog : null;
    }

    /** The fraction of "real" fog to keep: 1 = vanilla, below 1 makes the fog thinner, 0 turns it off. */
    private static float fogFraction(boolean liquid) {
        FogModule fog = getActive();
        if (fog == null) return 1f;
        if (liquid) {
            class_310 minecraft = class_310.method_1551();
            // fog while either of these two effects is on is left as it is
            if (minecraft.field_1724 != null && (minecraft.field_1724.method_6059(class_1294.field_5919) || minecraft.field_1724.method_6059(class_1294.field_38092))) {
                return 1f;
            }
            if (hasActiveCamera()) {
                return fog.liquidSlider.getFloatValue() / 100f;
            }
        }
        return fog.distanceSlider.getFloatValue() / 100f;
    }

    /** Pushes the fog start outward as the fog is made lighter. */
    public static float applyFogStart(float fogStart, float viewDistance, boolean liquid) {
        float fraction = fogFraction(liquid);
        if (fraction >= 1f) return fogStart;
        if (fraction <= 0f) return FAR_FOG;
        // This blends toward max(3 × view distance, 512). For example, start 200, view 256 and
        // fraction 0.5 give 200 + (768 − 200) × 0.5 = 484.
        return fogStart + (Math.max(viewDistance * 3f, 512f) - fogStart) * (1f - fraction);
    }

    /** Pushes the fog end outward as the fog is made lighter. */
    public static float applyFogEnd(float fogStart, float viewDistance, boolean liquid) {
        float fraction = fogFraction(liquid);
        // At fraction 1 the end is the view distance passed in.
        if (fraction >= 1f) return viewDistance;
        if (fraction <= 0f) return FAR_FOG;
        // The 512 floor keeps short view distances from leaving the fog close when it is made
        // lighter.
        return viewDistance + (Math.max(viewDistance * 3f, 512f) - viewDistance) * (1f - fraction);
    }

    /** Whether the camera is submerged, which is when the water and lava fog setting applies. */
    public static boolean hasActiveCamera() {
        if (class_310.method_1551() != null && class_310.method_1551().field_1773 != null) {
            class_4184 camera = ScreenManager.getCamera();
            // Any submersion type other than class_5636.field_27888 counts as submerged.
            return camera != null && camera.method_19334() != class_5636.field_27888;
        }
        return false;
    }
}
