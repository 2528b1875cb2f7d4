package dev.amethyst.client.features.combat;

import java.util.List;

import dev.amethyst.client.features.hud.TextElement;
import dev.amethyst.client.layout.Anchor;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.ModuleInfo;

/**
 * The combo counter, drawn as a text line.
 */
public final class ComboModule extends TextElement {

    public static final ModuleInfo INFO = new ModuleInfo("combo", "Combo",
            "Hits in a row without being hit back.", Category.COMBAT, true, false);

    /**
     * Constructor.
     */
    public ComboModule() {
        super(INFO, Anchor.CENTER, 60, 20);
    }

    @Override
    protected List<String> getText(boolean preview) {
        // Zero is the steady state, so the preview shows a sample combo instead.
        int combo = preview && CombatTracker.comboCount == 0 ? 3 : CombatTracker.comboCount;
        // Outside preview, zero reads "No combo". In preview, zero was already replaced by 3, so
        // this branch never shows there.
        return combo <= 0 && !preview ? List.of("No combo") : List.of(combo + " combo");
    }
}
