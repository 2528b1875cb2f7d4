package dev.amethyst.client.features.combat;

import java.util.List;
import java.util.Locale;

import dev.amethyst.client.features.hud.TextElement;
import dev.amethyst.client.layout.Anchor;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.ModuleInfo;

/**
 * The distance to the last entity hit, as measured by {@link CombatTracker}.
 */
public final class ReachDisplayModule extends TextElement {

    public static final ModuleInfo INFO = new ModuleInfo("reach_display", "Reach display",
            "Distance to the last entity you hit.", Category.COMBAT, true, false);

    /**
     * Constructor.
     */
    public ReachDisplayModule() {
        super(INFO, Anchor.CENTER, 60, 38);
    }

    @Override
    protected List<String> getText(boolean preview) {
        // A negative value means no hit yet; onAttack only ever stores 0 or more.
        double reach = CombatTracker.reach;
        // Nothing to measure until something has been hit; the preview shows a sample value instead.
        if (reach < 0 && preview) {
            reach = 2.87;
        }
        // Two decimals under Locale.ROOT, so the preview sample shows as "2.87 blocks" with a dot
        // in any locale.
        return List.of(reach < 0 ? "No hit yet"
                : String.format(Locale.ROOT, "%.2f blocks", reach));
    }
}
