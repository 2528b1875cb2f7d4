/*
 * Builds the single text line of a text-list HUD that shows the player's yaw and pitch at a chosen
 * number of decimals. It returns no lines when there is nothing to show.
 */
package dev.amethyst.client.hud3;

import java.util.List;
import java.util.Locale;

import dev.amethyst.client.config.SettingTypes.BooleanSetting;
import dev.amethyst.client.config.SettingTypes.DoubleSetting;
import dev.amethyst.client.hud.Anchor;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_746;

/** The player's yaw and pitch, optionally only while flying with an elytra. */
public final class ViewAnglesOverlay extends TextListHud {
    public static final ModuleInfo VIEW_ANGLES = new ModuleInfo(
            "view_angles",
            "View angles",
            "Your yaw and pitch in degrees.",
            ModuleCategory.HUD,
            false,
            false
    );

    private final BooleanSetting elytraOnlySetting = addComponent(new BooleanSetting(
            "elytra_only",
            "Only while flying with an elytra",
            false
    ));
    private final BooleanSetting yawSetting = addComponent(new BooleanSetting("yaw", "Yaw", true));
    private final BooleanSetting pitchSetting = addComponent(new BooleanSetting("pitch", "Pitch", true));
    /**
     * Its rounded value becomes the precision in the format string; for example, 2 gives "%.2f".
     */
    private final DoubleSetting decimalsSetting = addComponent(new DoubleSetting(
            "decimals",
            "Decimals",
            1.0,
            0.0,
            3.0,
            1.0,
            ""
    ));

    public ViewAnglesOverlay() {
        super(VIEW_ANGLES, Anchor.TOP_LEFT, 4, 94);
    }

    @Override
    protected List<String> computeLines(boolean previewing) {
        class_746 player = class_310.method_1551().field_1724;
        // Outside preview, elytra-only mode hides the line unless a player exists and method_6128
        // is true. Previews always show it.
        if (!previewing && elytraOnlySetting.booleanValue() && (player == null || !player.method_6128())) {
            return List.of();
        }

        // Without a player, fixed sample angles are used so a preview still has text. Yaw goes
        // through method_15393, but pitch is used as it is.
        float yaw = player == null ? 90.5F : class_3532.method_15393(player.method_36454());
        float pitch = player == null ? -12.3F : player.method_36455();
        String format = "%." + decimalsSetting.roundedValue() + "f";
        // Each part appears only when its setting is on, with two spaces between them only when
        // both are on. For example, yaw 90.5 and pitch -12.3 at 1 decimal give "Yaw 90.5  Pitch
        // -12.3".
        String line = (yawSetting.booleanValue() ? String.format(Locale.ROOT, "Yaw " + format, yaw) : "")
                + (yawSetting.booleanValue() && pitchSetting.booleanValue() ? "  " : "")
                + (pitchSetting.booleanValue() ? String.format(Locale.ROOT, "Pitch " + format, pitch) : "");
        // With both parts off, the line is empty and no lines are returned, so nothing is drawn.
        return line.isEmpty() ? List.of() : List.of(line);
    }
}
