package dev.amethyst.client.overlay;

import java.util.function.BooleanSupplier;

import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.config.setting.NumberSetting;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleManager;
import dev.amethyst.client.module.ModuleManager.ModuleEntry;
import net.minecraft.client.Minecraft;

/**
 * Changes the field of view, and can keep it steady while sprinting, flying
 * or under Speed.
 */
public final class FovModule extends Module {

    public static final ModuleInfo INFO = new ModuleInfo("fov_changer", "FOV changer",
        "Set any field of view, and keep it steady while sprinting or under Speed.",
        ModuleCategory.VIEW, false, false);

    private final NumberSetting fovSetting = register(new NumberSetting(
        "fov", "Field of view", 100, 30, 150, 1, "°"));

    private final BooleanSetting steadySetting = register(new BooleanSetting(
        "steady", "Steady (no sprint, flying or Speed change)", false));

    /** Whether the bow still zooms in while steady mode is on. */
    private final BooleanSetting bowSetting = (BooleanSetting) register(new BooleanSetting(
        "bow", "Keep the bow's zoom while drawing", true))
        .visibleWhen((BooleanSupplier) steadySetting::get);

    public FovModule() {
        super(INFO);
    }

    private static FovModule getActiveModule() {
        ModuleEntry entry = ModuleManager.get(INFO.getId());
        // This casts without checking the type, so the entry under this id has to be a FovModule.
        return (entry == null || entry.getModule() == null || !entry.getModule().isToggled()) ? null : (FovModule) entry.getModule();
    }

    /**
     * Scales the computed field of view by the chosen one over the one in the
     * game's options.
     */
    public static float adjustFov(float computed) {
        FovModule module = getActiveModule();
        if (module == null) return computed;

        // The value is scaled rather than replaced, so the game's own changes keep their ratio.
        // With options at 70 and 100 chosen, a sprinting value of 80 becomes about 114.3.
        int settingFov = Minecraft.getInstance().options.fov().get();
        if (settingFov <= 0) return computed; // avoids dividing by zero
        return (float) (computed * module.fovSetting.get() / settingFov);
    }

    /**
     * In steady mode, replaces the modifier with 1, except at 0.1001 and
     * below, and while using an item with the bow setting on.
     */
    public static float adjustBowZoom(float correctMovementFactor, boolean usingItem) {
        FovModule module = getActiveModule();
        if (module == null || !module.steadySetting.get()) return correctMovementFactor;

        boolean atRestFov = correctMovementFactor <= 0.1001f;
        boolean allowed = atRestFov || (usingItem && module.bowSetting.get());
        // Anything else is forced to 1, whatever sprinting, flying or Speed made it.
        return allowed ? correctMovementFactor : 1.0f;
    }
}
