/*
 * Turns CombatTracker.comboHits into one line of text for a list HUD placed at CENTER offset (60,
 * 20).
 */
package dev.amethyst.client.combat;

import java.util.List;

import dev.amethyst.client.hud.Anchor;
import dev.amethyst.client.hud3.TextListHud;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;

// List-driven HUD showing the current combo from CombatTracker.

public final class ComboCounter extends TextListHud {

    public static final ModuleInfo descriptor = new ModuleInfo(
            "combo",                       "Combo",
            "Hits in a row without being hit back.", ModuleCategory.PVP, true, false);

    public ComboCounter() {
        super(descriptor, Anchor.CENTER, 60, 20);
    }

    @Override
    protected List<String> computeLines(boolean preview) {
        // In preview, a zero combo shows as 3 so there is sample text. Outside preview, 0 or less
        // gives "No combo", and 5 gives "5 combo".
        int combo = preview && CombatTracker.comboHits == 0 ? 3 : CombatTracker.comboHits;
        if (combo <= 0 && !preview) {
            return List.of("No combo");
        }
        return List.of(combo + " combo");
    }
}
