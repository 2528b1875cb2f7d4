package dev.amethyst.client.feature;

import static dev.amethyst.client.feature.ChatTest.startWith;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import dev.amethyst.client.GameSession;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the inventory screen shows over a hovered slot: the shulker preview and a scrollable tooltip. */
class ContainerTooltipTest {
    @TempDir
    Path dir;

    @Test
    void aHoveredShulkerBoxShowsItsContents() throws Exception {
        try (GameSession game = startWith(dir, "\"shulker_preview\": {\"enabled\": true}")) {
            // Hotbar slot 1 sits at 418,329.
            game.run("world demo", "tick", "give 1 minecraft:shulker_box", "fill 1 minecraft:diamond*3,minecraft:apple",
                    "screen inventory", "move 423 335");
            List<String> out = game.run("frame");
            // A 3-row grid left of the cursor, the first two cells filled.
            assertTrue(out.contains("draw item minecraft:diamond 248,309 x3"), out.toString());
            assertTrue(out.contains("draw item minecraft:apple 266,309"), out.toString());
            assertTrue(out.contains("draw fill 391,344 408,361 #40000000"), out.toString());
        }
    }

    @Test
    void theMouseWheelScrollsTheHoveredItemsTooltip() throws Exception {
        try (GameSession game = startWith(dir, "\"scrollable_tooltips\": {\"enabled\": true}")) {
            game.run("world demo", "tick", "give 0 minecraft:diamond_sword", "screen inventory", "move 405 335");
            assertTrue(game.run("frame").contains("draw tooltip minecraft:diamond_sword 417,323"));
            // 12 px a notch.
            List<String> out = game.run("wheel -1", "wheel -1", "frame");
            assertTrue(out.contains("draw tooltip minecraft:diamond_sword 417,299"), out.toString());
        }
    }
}
