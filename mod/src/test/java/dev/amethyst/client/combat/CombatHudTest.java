package dev.amethyst.client.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.amethyst.client.GameSession;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The combat HUD elements (all on by default), drawn each frame from the player's state and from
 * the attacks CombatTracker records (MultiPlayerGameModeMixin's entry, driven by the host's attack).
 */
class CombatHudTest {
    /** Vanilla items by their field in Items (the stand-in's ids): splash potions, totems. */
    private static final String SPLASH_POTION = "field_8436";
    private static final String TOTEM = "field_8288";

    @TempDir
    Path dir;

    /** The game from the launcher, in a world, with the saved profile's modules (none changed here). */
    private GameSession inWorld() throws Exception {
        Path profile = dir.resolve("game/config/amethyst/profiles/Default.json");
        Files.createDirectories(profile.getParent());
        Files.writeString(profile, "{\"modules\":{}}");
        GameSession game = GameSession.start(dir.resolve("game"));
        game.run("world demo");
        return game;
    }

    @Test
    void attackIndicatorFillsWithTheAttackCooldown() throws Exception {
        try (GameSession game = inWorld()) {
            List<String> frame = game.run("set player.attackCooldownProgress 0.5", "frame");
            // The 36x5 bar under the crosshair fills 17 of its 34 inner pixels.
            assertTrue(frame.stream().anyMatch(l -> l.startsWith("draw fill 463,281 480,284 #FF9A5CF0")), frame.toString());
        }
    }

    @Test
    void comboCountsHitsInARowAndEndsWhenThePlayerIsHit() throws Exception {
        try (GameSession game = inWorld()) {
            List<String> frame = game.run("spawn zombie 5 3 0 0", "attack 5", "attack 5", "frame");
            assertTrue(frame.stream().anyMatch(l -> l.startsWith("draw text \"2 combo\"")), frame.toString());
            // The player's hurt time rises: CombatTracker.tick ends the combo.
            frame = game.run("set player.field_6235 10", "tick", "frame");
            assertTrue(frame.stream().anyMatch(l -> l.startsWith("draw text \"No combo\"")), frame.toString());
        }
    }

    @Test
    void reachDisplayShowsTheDistanceOfTheLastHit() throws Exception {
        try (GameSession game = inWorld()) {
            // The zombie's box starts 2.7 blocks from the player's eyes.
            List<String> frame = game.run("spawn zombie 5 3 0 0", "attack 5", "frame");
            assertTrue(frame.stream().anyMatch(l -> l.startsWith("draw text \"2.70 blocks\"")), frame.toString());
        }
    }

    @Test
    void cooldownsListHotbarItemsOnCooldown() throws Exception {
        try (GameSession game = inWorld()) {
            List<String> frame = game.run("give 0 minecraft:ender_pearl 16", "give 2 minecraft:wind_charge 4",
                    "cooldown minecraft:ender_pearl 0.25", "frame");
            assertTrue(frame.contains("draw item minecraft:ender_pearl 597,476"), frame.toString());
            // A quarter of the 16-pixel bar is left.
            assertTrue(frame.contains("draw fill 597,495 601,497 #FF9A5CF0"), frame.toString());
            assertFalse(frame.stream().anyMatch(l -> l.contains("wind_charge")), frame.toString());
        }
    }

    @Test
    void potionAndTotemCountersCountTheWholeInventory() throws Exception {
        try (GameSession game = inWorld()) {
            game.run("give 1 " + SPLASH_POTION + " 3", "give 20 " + SPLASH_POTION + " 9");
            for (int slot = 3; slot < 13; slot++) game.run("give " + slot + " " + TOTEM);
            List<String> frame = game.run("frame");
            // The count is drawn in the menu font, which keeps no text: "12 pots" is 6 glyphs, "10 totems" 8.
            assertEquals("n=6", glyphsAfter(frame, "draw item class_1802." + SPLASH_POTION));
            assertEquals("n=8", glyphsAfter(frame, "draw item class_1802." + TOTEM));
        }
    }

    /** The glyph count of the text drawn after the icon line that starts with prefix. */
    private static String glyphsAfter(List<String> frame, String prefix) {
        int icon = frame.indexOf(frame.stream().filter(l -> l.startsWith(prefix)).findFirst().orElseThrow(() -> new AssertionError(frame)));
        String text = frame.subList(icon, frame.size()).stream().filter(l -> l.startsWith("draw quads")).findFirst().orElseThrow();
        return text.substring(text.lastIndexOf(' ') + 1);
    }
}
