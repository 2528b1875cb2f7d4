package dev.amethyst.client.combat;

import dev.amethyst.client.hud.elements.TextListElement;
import dev.amethyst.client.hud.Anchor;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.ModuleInfo;
import java.util.List;

/**
 * Shows the combo counter kept by {@link Combo}: how many hits in a row you
 * have landed without being hit back.
 */
public final class ComboHud extends TextListElement {
    public static final ModuleInfo INFO = new ModuleInfo("combo", "Combo",
        "Hits in a row without being hit back.", Category.COMBAT, true, false);

    public ComboHud() {
        super(INFO, Anchor.CENTER, 60, 20);
    }

    @Override
    protected List<String> buildLines(boolean preview) {
        // In preview a zero count shows 3, so the element has sample text.
        int count = preview && Combo.count == 0 ? 3 : Combo.count;
        // Outside preview, zero or negative counts read "No combo".
        if (count <= 0 && !preview) {
            return List.of("No combo");
        }
        return List.of(count + " combo");
    }
}
