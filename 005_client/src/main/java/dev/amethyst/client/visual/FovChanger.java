package dev.amethyst.client.visual;

import dev.amethyst.client.config.Settings;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import net.minecraft.class_310;

public final class FovChanger extends Module {

    public static final ModuleInfo INFO = new ModuleInfo("fov_changer", "FOV changer", "Set any field of view, and keep it steady while sprinting or under Speed.", Category.VIEW, false, false);

    private final Settings.DoubleSetting fovSlider = registerSetting(new Settings.DoubleSetting("fov", "Field of view", 100, 30, 150, 1, "°"));
    private final Settings.BooleanSetting steadyToggle = registerSetting(new Settings.BooleanSetting("steady", "Steady (no sprint, flying or Speed change)", false));
    private final Settings.BooleanSetting bowToggle = (Settings.BooleanSetting) registerSetting(new Settings.BooleanSetting("bow", "Keep the bow's zoom while drawing", true)).visibleWhen(steadyToggle::getValue);

    public FovChanger() {
        super(INFO);
    }

    private static FovChanger getActive() {
        ModuleRegistry.Entry entry = ModuleRegistry.getEntry(INFO.getId());
        return entry != null && entry.peekModule() != null && entry.peekModule().isActive() ? (FovChanger) entry.peekModule() : null;
    }

    /** Scales the FOV by the chosen value over the FOV set in the game's options, and leaves it alone when that is not above 0. */
    public static float applyFovScale(float verticalFov) {
        FovChanger fovChanger = getActive();
        if (fovChanger == null) return verticalFov;
        // Scales by slider over options value, so with 100 chosen and 70 in options an incoming 70
        // becomes 100. Other multipliers already in verticalFov keep their proportion.
        int vanilla = class_310.method_1551().field_1690.method_41808().method_41753();
        // This guards the division below against a zero or negative options value.
        if (vanilla <= 0) return verticalFov;
        return (float) (verticalFov * fovChanger.fovSlider.getDoubleValue() / vanilla);
    }

    /**
     * With "Steady" on, replaces the FOV multiplier with 1, except when it is at or below 0.1001
     * or, with the bow toggle on, while an item is being used.
     */
    public static float applySteadyFov(float speedModifier, boolean usingItem) {
        FovChanger fovChanger = getActive();
        if (fovChanger == null || !fovChanger.steadyToggle.getValue()) return speedModifier;
        // The bow toggle applies to any item being used, since only usingItem is checked.
        if (speedModifier <= 0.1001f || (usingItem && fovChanger.bowToggle.getValue())) return speedModifier;
        return 1f;
    }
}
