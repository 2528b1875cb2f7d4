package dev.amethyst.client.modules;

import java.util.function.BooleanSupplier;

import dev.amethyst.client.config.SettingTypes.BooleanSetting;
import dev.amethyst.client.config.SettingTypes.DoubleSetting;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import net.minecraft.class_310;

/**
 * FOV changer: set any field of view, and optionally keep it steady by
 * replacing the fov multiplier with 1.0, with an option to keep the bow's
 * zoom.
 */
public final class FovChanger extends Module {
    public static final ModuleInfo INFO = new ModuleInfo("fov_changer", "FOV changer",
            "Set any field of view, and keep it steady while sprinting or under Speed.",
            ModuleCategory.VISUALS, false, false);

    private final DoubleSetting fov = addComponent(new DoubleSetting("fov", "Field of view",
            100, 30, 150, 1, "°"));
    private final BooleanSetting steady = addComponent(new BooleanSetting("steady",
            "Steady (no sprint, flying or Speed change)", false));
    private final BooleanSetting bowZoom = (BooleanSetting) addComponent(new BooleanSetting("bow",
            "Keep the bow's zoom while drawing", true))
            .visibleIf((BooleanSupplier) steady::booleanValue);

    public FovChanger() {
        super(INFO);
    }

    private static FovChanger activeFov() {
        ModuleRegistry.Entry entry = ModuleRegistry.getEntry(INFO.getId());
        return (entry == null || entry.getExistingModule() == null || !entry.getExistingModule().isActive())
                ? null : (FovChanger) entry.getExistingModule();
    }

    /**
     * Rescales a fov from the game's configured fov option to this module's
     * value; left unchanged while inactive or when the option is not
     * positive.
     */
    public static float scaleFov(float fov) {
        FovChanger module = activeFov();
        if (module == null) return fov;
        // The game's configured fov, cast from the option's stored value.
        int vanillaBase = (Integer) class_310.method_1551().field_1690.method_41808().method_41753();
        // Scaling by ratio keeps the game's own multipliers. With the option at 70, the module at
        // 100 and an incoming 77 (70 * 1.1), the result is 110. The check avoids dividing by zero.
        return vanillaBase <= 0 ? fov : (float) (fov * module.fov.doubleValue() / vanillaBase);
    }

    /**
     * In steady mode the multiplier becomes 1.0, except for values of at most
     * 0.1001 and, when {@code forWorld} is set and the bow zoom is kept, the
     * given value.
     */
    public static float adjustZoom(float zoom, boolean forWorld) {
        FovChanger module = activeFov();
        if (module == null || !module.steady.booleanValue()) {
            return zoom;
        }
        // Calls with forWorld unset get 1.0 in steady mode even while bowZoom is on.
        return (zoom <= 0.1001F || (forWorld && module.bowZoom.booleanValue())) ? zoom : 1.0F;
    }
}
