/*
 * Drives a started game through inventory clicks, key presses and drops to check that the item
 * lock module protects a slot and marks it. Each test writes a profile enabling item_lock through
 * startWith, runs commands on the session and compares the lines they print. A slot is locked
 * either by the L key while hovering it or by the profile's locked setting, given as a slot index
 * string.
 */
package dev.amethyst.client.feature;

import static dev.amethyst.client.feature.ChatTest.startWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import dev.amethyst.client.GameSession;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Item lock in the inventory screen (392,187 at 960x540; hotbar slot 0 is menu slot 36 at 400,329) and in game. */
class ItemLockTest {
    @TempDir
    Path dir;

    @Test
    void aLockedSlotIsNeitherClickedAwayNorDroppedAndShowsItsPadlock() throws Exception {
        try (GameSession game = startWith(dir, "\"item_lock\": {\"enabled\": true}")) {
            // The cursor at 405,335 lies inside hotbar slot 0's 16 by 16 box starting at 400,329,
            // so the L key, held down through one tick before release, locks that slot.
            game.run("world demo", "tick", "give 0 minecraft:diamond_sword", "give 1 minecraft:apple",
                    "screen inventory", "move 405 335", "frame", "key key.keyboard.l down", "tick", "key key.keyboard.l up");
            List<String> out = game.run("frame");
            // The highlight covers exactly that slot, 400,329 to 416,345.
            assertTrue(out.contains("draw fill 400,329 416,345 #309A5CF0"), out.toString());
            assertTrue(out.contains("draw fill 410,329 416,336 #FF1A0F2E n=5"), out.toString());

            // Both a plain and a quick-move click on the locked menu slot 36 are cancelled, while
            // slot 37 beside it still picks up.
            assertEquals(List.of("click cancelled", "click cancelled", "click slot 37 PICKUP"),
                    game.run("slotclick 36", "slotclick 36 QUICK_MOVE", "slotclick 37"));
            // Closing the screen first makes the drop go through the in-game path rather than a
            // menu click.
            out = game.run("screen none", "drop", "frame");
            assertTrue(out.contains("drop refused"), out.toString());
            // The padlock on hotbar slot 0 in game.
            assertTrue(out.contains("draw fill 404,520 410,527 #FF1A0F2E n=5"), out.toString());
        }
    }

    @Test
    void theSwapHandsKeyLeavesALockedSlotInPlace() throws Exception {
        // Here the lock comes from the profile's settings instead of a key, so slot 0 is locked
        // before the game starts.
        try (GameSession game = startWith(dir, "\"item_lock\": {\"enabled\": true, \"settings\": {\"locked\": \"0\"}}")) {
            game.run("world demo", "tick", "give 0 minecraft:diamond_sword", "give 40 minecraft:shield");
            // Both hands must keep what was given: the sword in hotbar slot 0 and the shield put
            // at inventory index 40, which the asserts read as the off hand.
            List<String> out = game.run("key key.keyboard.f", "tick", "get player.mainHandStack.item.id", "get player.offHandStack.item.id");
            assertTrue(out.contains("player.mainHandStack.item.id = minecraft:diamond_sword"), out.toString());
            assertTrue(out.contains("player.offHandStack.item.id = minecraft:shield"), out.toString());
        }
    }

    @Test
    void swappingOntoALockedSlotIsRefusedButCloningFromOneIsNot() throws Exception {
        // Slot 1 is locked; in the menu it is slot 37, so SWAP with button 1 targets it and button
        // 2 targets the unlocked hotbar slot 2.
        try (GameSession game = startWith(dir, "\"item_lock\": {\"enabled\": true, \"settings\": {\"locked\": \"1\"}}")) {
            game.run("world demo", "tick", "give 1 minecraft:apple", "give 9 minecraft:stone", "screen inventory");
            // Number key 2 over menu slot 9 would swap it with the locked hotbar slot 1; number key 3 may.
            assertEquals(List.of("click cancelled", "click slot 37 CLONE", "click slot 9 SWAP"),
                    game.run("slotclick 9 SWAP 1", "slotclick 37 CLONE", "slotclick 9 SWAP 2"));
        }
    }
}
