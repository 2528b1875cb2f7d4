package dev.amethyst.client.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.amethyst.client.GameSession;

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

    @Test
    void attackIndicatorFillsWithTheAttackCooldown() throws Exception {
        try (GameSession game = GameSession.inWorld(dir.resolve("game"), "")) {
            List<String> frame = game.run("set player.attackCooldownProgress 0.5", "frame");
            // The 36x5 bar under the crosshair fills 17 of its 34 inner pixels.
            assertTrue(frame.stream().anyMatch(l -> l.startsWith("draw fill 463,281 480,284 #FF9A5CF0")), frame.toString());
        }
    }

    @Test
    void comboCountsHitsInARowAndEndsWhenThePlayerIsHit() throws Exception {
        try (GameSession game = GameSession.inWorld(dir.resolve("game"), "")) {
            List<String> frame = game.run("spawn zombie 5 3 0 0", "attack 5", "attack 5", "frame");
            assertTrue(frame.stream().anyMatch(l -> l.startsWith("draw text \"2 combo\"")), frame.toString());
            // The player's hurt time rises: CombatTracker.tick ends the combo.
            frame = game.run("set player.field_6235 10", "tick", "frame");
            assertTrue(frame.stream().anyMatch(l -> l.startsWith("draw text \"No combo\"")), frame.toString());
        }
    }

    @Test
    void reachDisplayShowsTheDistanceOfTheLastHit() throws Exception {
        try (GameSession game = GameSession.inWorld(dir.resolve("game"), "")) {
            // The zombie's box starts 2.7 blocks from the player's eyes.
            List<String> frame = game.run("spawn zombie 5 3 0 0", "attack 5", "frame");
            assertTrue(frame.stream().anyMatch(l -> l.startsWith("draw text \"2.70 blocks\"")), frame.toString());
        }
    }

    @Test
    void cooldownsListHotbarItemsOnCooldown() throws Exception {
        try (GameSession game = GameSession.inWorld(dir.resolve("game"), "")) {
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
        try (GameSession game = GameSession.inWorld(dir.resolve("game"), "")) {
            game.run("give 1 " + SPLASH_POTION + " 3", "give 20 " + SPLASH_POTION + " 9");
            for (int slot = 3; slot < 13; slot++) game.run("give " + slot + " " + TOTEM);
            List<String> frame = game.run("frame");
            // The box is sized in the game font for "64 " and the label plus 4 px; the count is drawn in that font
            // (6 px a character in the stand-in), so it ends 4 px inside the box.
            assertEquals(4, rightMargin(frame, "12 pots"));
            assertEquals(4, rightMargin(frame, "10 totems"));
        }
    }

    /** The gap between the end of this game-font text and the right edge of the box drawn before it. */
    private static int rightMargin(List<String> frame, String text) {
        int at = frame.indexOf(frame.stream().filter(l -> l.startsWith("draw text \"" + text + "\" ")).findFirst()
                .orElseThrow(() -> new AssertionError(frame.toString())));
        String box = frame.subList(0, at).reversed().stream().filter(l -> l.startsWith("draw fill")).findFirst().orElseThrow();
        int textX = Integer.parseInt(frame.get(at).substring(text.length() + 13).split(",")[0]);
        return (int) Double.parseDouble(box.split(" ")[3].split(",")[0]) - textX - 6 * text.length();
    }
}
