/*
 * Builds the one text line showing the player's yaw and pitch, which the overlay base then draws.
 * Without a player it uses fixed sample angles, and in elytra-only mode it returns no lines unless
 * previewing or gliding.
 */
package dev.amethyst.client.hud.player;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.config.setting.SliderSetting;
import dev.amethyst.client.ui.HudAnchor;
import dev.amethyst.client.feature.Category;
import dev.amethyst.client.feature.FeatureInfo;

public final class ViewAnglesHud extends OverlayBase {
	public static final FeatureInfo option = new FeatureInfo("view_angles", "View angles", "Your yaw and pitch in degrees.", Category.HUD, false, false);

	private final BooleanSetting elytraOnly = addSetting(new BooleanSetting("elytra_only", "Only while flying with an elytra", false));
	private final BooleanSetting yawOption = addSetting(new BooleanSetting("yaw", "Yaw", true));
	private final BooleanSetting pitchOption = addSetting(new BooleanSetting("pitch", "Pitch", true));
	private final SliderSetting decimalsOption = addSetting(new SliderSetting("decimals", "Decimals", 1, 0, 3, 1, ""));

	public ViewAnglesHud() {
		super(option, HudAnchor.TOP_LEFT, 4, 94);
	}

	@Override
	protected List<String> buildLines(boolean preview) {
		LocalPlayer player = Minecraft.getInstance().player;

		// An empty list means nothing is drawn; the preview always gets a line.
		if (!preview && elytraOnly.isOn() && (player == null || !player.isFallFlying())) {
			return List.of();
		}

		// Yaw is wrapped into -180..180, so a rotation of 450 shows as 90; pitch is used as it is.
		float yaw = player == null ? 90.5F : Mth.wrapDegrees(player.getYRot());
		float pitch = player == null ? -12.3F : player.getXRot();

		// With 2 decimals the format is "%.2f", giving "Yaw 90.50".
		String format = "%." + decimalsOption.getInt() + "f";
		// The two-space gap only appears when both values are shown.
		String line =
			(yawOption.isOn() ? String.format(Locale.ROOT, "Yaw " + format, yaw) : "")
				+ (yawOption.isOn() && pitchOption.isOn() ? "  " : "")
				+ (pitchOption.isOn() ? String.format(Locale.ROOT, "Pitch " + format, pitch) : "");

		// With yaw and pitch both off the line is empty, so no line is returned.
		return line.isEmpty() ? List.of() : List.of(line);
	}
}
