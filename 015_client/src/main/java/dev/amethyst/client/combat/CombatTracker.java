/*
 * Keeps combat state in public static fields that HUD code reads: the combo of hits landed, the
 * edge distance of the last hit, and the current opponent. onAttack records a hit on a target.
 * tick must run repeatedly, because it spots a rise in the player's hurt time, which resets the
 * combo and can pick the nearest player as opponent. A combo also lapses 3 seconds after the last
 * landed hit.
 */
package dev.amethyst.client.combat;

import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;

public final class CombatTracker {

    /**
     * Set to 0 by tick when the player is hurt or 3 seconds pass without a hit. ComboCounter reads
     * it.
     */
    public static int comboHits = 0;
    public static long lastHitTime = 0;
    public static UUID opponentId = null;
    public static String opponentName = "";
    public static long opponentHitTime = 0;
    /** Edge-to-edge distance to the target's hitbox at the most recent hit. */
    public static double lastDistance = -1.0;
    /** Time (ms) of the most recent hit taken by the local player. */
    public static long lastAttackTime = 0;
    /**
     * Holds the hurt-time value seen on the previous tick. A rise above it marks a new hit taken.
     */
    private static int previousHurtTime = 0;

    private CombatTracker() {}

    /**
     * Records combo state, the edge-to-edge distance to the target, and updates
     * {@link #opponentId} / {@link #opponentName} when the target is another player.
     */
    public static void onAttack(class_1657 player, class_1297 target) {
        ShieldModule.onAttack(player, target);
        HitMarkers.trackEntity(target);

        long now = System.currentTimeMillis();
        // Per-axis gap between the player and the target's hitbox, zero where they overlap.
        class_243 p = player.method_33571();
        class_238 box = target.method_5829();
        // Each axis yields the gap outside the box's span, or 0 inside it. A player at x = 0
        // against a box spanning x 1 to 2 gives dx = 1, because the other term is clamped to 0.
        double dx = Math.max(box.field_1323 - p.field_1352, Math.max(0.0, p.field_1352 - box.field_1320));
        double dy = Math.max(box.field_1322 - p.field_1351, Math.max(0.0, p.field_1351 - box.field_1325));
        double dz = Math.max(box.field_1321 - p.field_1350, Math.max(0.0, p.field_1350 - box.field_1324));
        // The three gaps combine as a straight-line distance; for example, dx = 3, dy = 0, dz = 4
        // gives 5.
        lastDistance = Math.sqrt(dx * dx + dy * dy + dz * dz);

        // A hit more than 3000 ms after the previous one restarts the combo at 1; otherwise the
        // combo grows by one. lastHitTime starts at 0, so the first hit always gives 1.
        comboHits = (now - lastHitTime) > 3000 ? 1 : comboHits + 1;
        lastHitTime = now;

        // Hits on non-players, or on the local player itself, leave the opponent unchanged.
        if (target instanceof class_1657 otherPlayer && target != player) {
            setOpponent(otherPlayer, now);
        }
    }

    private static void setOpponent(class_1657 player, long timestamp) {
        opponentId = player.method_5667();
        opponentName = player.method_5477().getString();
        opponentHitTime = timestamp;
    }

    /**
     * Skips exclude and any player that fails method_5805 or passes method_7325. It keeps the one
     * with the lowest method_5858 value below the starting limit of 64.0, and returns null if no
     * player qualifies.
     */
    private static class_1657 findNearestPlayer(class_1657 exclude) {
        class_638 world = class_310.method_1551().field_1687;
        class_1657 closest = null;
        double closestDistance = 64.0;
        for (class_1657 other : world.method_18456()) {
            if (other == exclude) continue;
            if (!other.method_5805() || other.method_7325()) continue;
            double dist = other.method_5858(exclude);
            if (dist < closestDistance) {
                closestDistance = dist;
                closest = other;
            }
        }
        return closest;
    }

    public static void tick() {
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        // With no player, only the combo is cleared, and previousHurtTime keeps its old value.
        if (player == null) {
            comboHits = 0;
            return;
        }

        // A hurt time higher than last tick's counts as the player being hit: the combo resets and
        // the time is stamped.
        if (player.field_6235 > previousHurtTime) {
            comboHits = 0;
            lastAttackTime = System.currentTimeMillis();
            // If the player has landed no hit in over 5 s, the nearest player becomes the
            // opponent. Otherwise an existing opponent keeps its identity and only gets a fresh
            // time.
            if (lastAttackTime - lastHitTime > 5000) {
                class_1657 nearest = findNearestPlayer(player);
                if (nearest != null) {
                    setOpponent(nearest, lastAttackTime);
                }
            }
            else if (opponentId != null) {
                opponentHitTime = lastAttackTime;
            }
        }
        // The hurt time is stored after the check, so the next tick compares against this value. A
        // falling or unchanged hurt time never triggers.
        previousHurtTime = player.field_6235;

        // Ends the combo 3 s after the last landed hit even when no new hit arrives, using the
        // same window as onAttack.
        if (System.currentTimeMillis() - lastHitTime > 3000) {
            comboHits = 0;
        }
    }
}
