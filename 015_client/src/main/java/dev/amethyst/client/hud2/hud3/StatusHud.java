package dev.amethyst.client.hud2.hud3;

import java.util.List;

import dev.amethyst.client.hud.Anchor;
import dev.amethyst.client.hud3.TextListHud;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;

import net.minecraft.class_310;
import net.minecraft.class_642;

/** Shows the address of the server you are playing on. */
public final class StatusHud extends TextListHud {
    public static final ModuleInfo INFO = new ModuleInfo(
            "server_address", "Server Address",
            "The address of the server you are playing on.",
            ModuleCategory.HUD, false, false);

    public StatusHud() {
        super(INFO, Anchor.TOP_LEFT, 4, 112);
    }

    @Override
    protected List<String> computeLines(boolean preview) {
        class_310 client = class_310.method_1551();
        class_642 server = client.method_1558();
        // Singleplayer has no server entry: nothing is shown there, and the editor shows a sample.
        if (client.method_1542() || server == null) {
            return preview ? List.of("play.example.net") : List.of();
        }
        return List.of(server.field_3761);
    }
}
