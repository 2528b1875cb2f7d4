/*
 * Translates the Look choice into a short filter key and passes it to ClientHooks.setColorGrade on
 * every tick while the module runs; disabling the module passes null instead.
 */
package dev.amethyst.client.modules;

import dev.amethyst.client.config.SettingTypes.ChoiceSetting;
import dev.amethyst.client.helper.ClientHooks;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;

/**
 * Colour grading: hands the chosen look to the renderer every tick and clears
 * it again when the module is turned off.
 */
public final class ColourGrading extends Module {
    public static final ModuleInfo INFO = new ModuleInfo("colour_grading", "Colour grading",
            "Give the whole picture a look: vivid, soft, warm, cool or black and white.",
            ModuleCategory.VISUALS, false, false);

    private final ChoiceSetting look = addComponent(new ChoiceSetting("look", "Look",
            "Vivid", "Vivid", "Soft", "Warm", "Cool", "Black and white"));

    public ColourGrading() {
        super(INFO);
    }

    /**
     * Any value other than the four listed looks, "Vivid" included, maps to "vivid".
     */
    private String filterName() {
        return switch (look.getValue()) {
            case "Soft" -> "soft";
            case "Warm" -> "warm";
            case "Cool" -> "cool";
            case "Black and white" -> "mono";
            default -> "vivid";
        };
    }

    @Override
    public void tick() {
        // The key is sent again each tick, so a new choice of look reaches the renderer by the
        // next tick.
        ClientHooks.setColorGrade(filterName());
    }

    @Override
    protected void onDisable() {
        // null replaces the last key that tick sent.
        ClientHooks.setColorGrade(null);
    }

}
