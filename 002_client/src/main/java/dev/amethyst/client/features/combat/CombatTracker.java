package dev.amethyst.client.features.combat;

import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;

/**
 * Combat state read by the combat modules: the current combo, the reach of the last hit and the last player fought.
 */
public final class CombatTracker {

    /**
     * The combo: the number of consecutive hits landed without being hurt, reset after three seconds without a hit.
     */
    public static int comboCount = 0;

    /**
     * The distance from the eyes to the hitbox of the most recent hit, in blocks, or {@code -1} when none has been made yet.
     */
    public static double reach = -1;

    /**
     * The time of the most recent hit given, in milliseconds, or {@code 0}. Drives the expiry of the combo.
     */
    public static long lastHitTime = 0;

    /**
     * The time the local player was last hurt, in milliseconds.
     */
    public static long lastTickTime = 0;

    // The last player fought: who, and when
    public static UUID targetUuid = null;
    public static String targetName = "";
    public static long targetHitTime = 0;

    /**
     * The local player's hurt time on the previous tick, to notice a new hit.
     */
    private static int lastHurtTime = 0;

    /**
     * Constructor.
     */
    private CombatTracker() {
    }

    /**
     * Records an attack.
     *
     * @param player The attacking player.
     * @param target The entity that was hit.
     */
    public static void onAttack(class_1657 player, class_1297 target) {
        SoundLogger.onAttack(player, target);
        long now = System.currentTimeMillis();

        // Distance from the eye position to the nearest point of the target's hitbox.
        class_243 eye = player.method_33571();
        class_238 box = target.method_5829();
        // On each axis, this is the gap from the eye to the box, or 0 when the eye lies within the
        // box's span. Example: box x from 2 to 3 and eye at 0.5 give dx = 1.5.
        double dx = Math.max(box.field_1323 - eye.field_1352,
                Math.max(0, eye.field_1352 - box.field_1320));
        double dy = Math.max(box.field_1322 - eye.field_1351,
                Math.max(0, eye.field_1351 - box.field_1325));
        double dz = Math.max(box.field_1321 - eye.field_1350,
                Math.max(0, eye.field_1350 - box.field_1324));
        // Zero when the eye is inside the hitbox; never negative.
        reach = Math.sqrt(dx * dx + dy * dy + dz * dz);

        // A gap over 3000 ms starts a new combo at 1, while exactly 3000 ms still extends it. The
        // first hit ever starts at 1 because lastHitTime begins at 0.
        comboCount = (now - lastHitTime) > 3000 ? 1 : comboCount + 1;
        lastHitTime = now;

        // Self-hits and non-player targets still update reach and combo, but not the target.
        if (target instanceof class_1657 otherPlayer && target != player) {
            setTarget(otherPlayer, now);
        }
    }

    private static void setTarget(class_1657 player, long now) {
        targetUuid = player.method_5667();
        targetName = player.method_5477().getString();
        targetHitTime = now;
    }

    /**
     * Finds the nearest living, non-spectating player other than the given one, within a squared distance of 64.
     *
     * @param player The local player.
     * @return The nearest such player, or {@code null}.
     */
    private static class_1657 findNearestPlayer(class_1657 player) {
        class_638 world = class_310.method_1551().field_1687;
        class_1657 nearest = null;
        // Starting the best distance at 64 means only players closer than that value qualify. On a
        // tie the earlier player in the list is kept.
        double maxDist = 64.0;
        for (class_1657 entity : world.method_18456()) {
            if (entity == player || !entity.method_5805() || entity.method_7325()) {
                continue;
            }
            double dist = entity.method_5858(player);
            if (dist < maxDist) {
                maxDist = dist;
                nearest = entity;
            }
        }
        return nearest;
    }

    /**
     * Updates the combo and target state once per client tick.
     */
    public static void tick() {
        class_746 player = class_310.method_1551().field_1724;
        if (player == null) {
            // The combo resets, but lastHurtTime keeps its last value.
            comboCount = 0;
            return;
        }

        // A rising hurt time means the local player has just been hit.
        if (player.field_6235 > lastHurtTime) {
            comboCount = 0;
            lastTickTime = System.currentTimeMillis();

            // Not fighting anyone recently: guess the attacker is the nearest player.
            if (lastTickTime - lastHitTime > 5000) {
                class_1657 nearest = findNearestPlayer(player);
                if (nearest != null) {
                    setTarget(nearest, lastTickTime);
                }
            } else {
                // Still in a fight: keep the current target fresh.
                if (targetUuid != null) {
                    targetHitTime = lastTickTime;
                }
            }
        }
        // Stored every tick, so only an increase counts as a new hit; a steady or falling value
        // does not.
        lastHurtTime = player.field_6235;

        // The combo expires three seconds after the last hit.
        if (System.currentTimeMillis() - lastHitTime > 3000) {
            // Also holds the combo at 0 while no hit has ever been made, since lastHitTime starts
            // at 0.
            comboCount = 0;
        }
    }
}
