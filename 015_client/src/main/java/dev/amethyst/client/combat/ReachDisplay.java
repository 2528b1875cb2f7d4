/*
 * Shows the distance to the last entity hit, read from CombatTracker, as a one-line text HUD.
 */
package dev.amethyst.client.combat;

import java.util.List;
import java.util.Locale;

import dev.amethyst.client.hud3.TextListHud;
import dev.amethyst.client.hud.Anchor;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;

public final class ReachDisplay extends TextListHud {
	public static final ModuleInfo reachInfo = new ModuleInfo("reach_display", "Reach display", "Distance to the last entity you hit.", ModuleCategory.PVP, true, false);

	public ReachDisplay() {
		super(reachInfo, Anchor.CENTER, 60, 38);
	}

	@Override
	protected List<String> computeLines(boolean preview) {
		// A negative value means no hit has been recorded.
		double distance = CombatTracker.lastDistance;
		// While previewing with no hit, a sample of 2.87 is shown instead of the empty message.
		if (distance < 0 && preview) {
			distance = 2.87;
		}
		// Locale.ROOT keeps a dot as the decimal mark, giving "2.87 blocks" under any system
		// locale.
		return List.of(distance < 0 ? "No hit yet" : String.format(Locale.ROOT, "%.2f blocks", distance));
	}
}
