package dev.amethyst.client.modules;

import dev.amethyst.client.config.SettingTypes.DoubleSetting;
import dev.amethyst.client.helper.ClientHooks;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import net.minecraft.class_1294;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_5636;

/**
 * Fog: pushes the fog start and end distances outward by the chosen
 * percentage, separately for distance fog and for water and lava fog.
 */
public final class Fog extends Module {
    public static final ModuleInfo INFO = new ModuleInfo("fog", "Fog",
            "Turn the distance fog off or make it lighter, and optionally the fog in water and lava.",
            ModuleCategory.VISUALS, false, false);

    // Distance used when the fog is turned off completely.
    private static final float FAR_DISTANCE = 1.0E6F;

    private final DoubleSetting distanceFog = addComponent(new DoubleSetting("distance", "Distance fog",
            0, 0, 100, 5, "%"));
    private final DoubleSetting liquidFog = addComponent(new DoubleSetting("liquid", "Water and lava fog",
            100, 0, 100, 5, "%"));

    public Fog() {
        super(INFO);
    }

    private static Fog activeFog() {
        ModuleRegistry.Entry entry = ModuleRegistry.getEntry(INFO.getId());
        return (entry != null && entry.getExistingModule() instanceof Fog fog && fog.isActive())
                ? fog : null;
    }

    /**
     * Share of the fog to keep: 1 when the module is inactive, or for liquid
     * fog while the player has Blindness or Darkness; the liquid percentage
     * for liquid fog while {@link #inGame()} holds; otherwise the distance
     * percentage.
     */
    private static float fogMultiplier(boolean liquid) {
        Fog fog = activeFog();
        if (fog == null) return 1.0F;
        // If method_6059 holds on field_1724 for either effect, liquid fog is kept in full.
        if (liquid) {
            class_310 client = class_310.method_1551();
            if (client.field_1724 != null
                    && (client.field_1724.method_6059(class_1294.field_5919)
                            || client.field_1724.method_6059(class_1294.field_38092))) {
                return 1.0F;
            }
            // Liquid fog uses the liquid percentage only while inGame() holds; otherwise it falls
            // through to the distance percentage.
            if (inGame()) {
                return fog.liquidFog.floatValue() / 100.0F;
            }
        }
        return fog.distanceFog.floatValue() / 100.0F;
    }

    /**
     * Fog start distance: the game's own when the fog is kept in full, the
     * far distance when it is removed entirely, and otherwise moved toward
     * max(end * 3, 512) in proportion to how much fog is removed.
     */
    public static float startDistance(float start, float end, boolean liquid) {
        float multiplier = fogMultiplier(liquid);
        if (multiplier >= 1.0F) return start;
        // At 0% the fog is removed outright instead of interpolated.
        if (multiplier <= 0.0F) return FAR_DISTANCE;
        // Worked example with start 0, end 192 and 50% kept: longEnd = max(576, 512) = 576, so
        // start becomes 288 and end becomes 192 + 384 * 0.5 = 384. Both move by the same share
        // toward longEnd, so a start below the end stays below it.
        float longEnd = Math.max(end * 3.0F, 512.0F);
        return start + (longEnd - start) * (1.0F - multiplier);
    }

    /**
     * Fog end distance, following the same rule as {@link #startDistance}.
     */
    public static float endDistance(float start, float end, boolean liquid) {
        float multiplier = fogMultiplier(liquid);
        if (multiplier >= 1.0F) return end;
        if (multiplier <= 0.0F) return FAR_DISTANCE;
        float longEnd = Math.max(end * 3.0F, 512.0F);
        return end + (longEnd - end) * (1.0F - multiplier);
    }

    /**
     * Whether a camera exists and its submersion type is anything other than
     * {@code class_5636.field_27888}.
     */
    public static boolean inGame() {
        if (class_310.method_1551() == null || class_310.method_1551().field_1773 == null) return false;
        class_4184 camera = ClientHooks.getCamera();
        return camera != null && camera.method_19334() != class_5636.field_27888;
    }

}
