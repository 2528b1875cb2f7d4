package dev.amethyst.client.events;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Tracks the local player's attacks, combo, last damage taken and current target player. */
public final class CombatTracker {

    private CombatTracker() {}

    /** System-time ms of the most recent attack by the local player. */
    public static long lastAttackTime;           // System-time ms of last attack
    /** Combo count tracker. */
    public static int comboCount;                // Hits in current combo
    /** Last attack distance. */
    public static double lastTargetDistance = -1; // Distance to last target
    /** System-time ms of the most recent damage taken. */
    public static long lastHurtTime;             // System-time ms of last damage
    /** UUID of the current target player. */
    public static UUID targetUuid;               // Current target player
    /** Name of the current target player. */
    public static String targetName = "";       // Name of the target player
    /** System-time ms when the current target was set. */
    public static long targetTime;             // System-time ms target was set

    private static int previousHurtTime;

    public static void recordAttack(Player attacker, Entity target) {
        EntityEffects.onAttack(attacker, target);
        HitMarkerHud.recordTarget(target);
        long now = System.currentTimeMillis();
        Vec3 eyePosition = attacker.getEyePosition();
        AABB box = target.getBoundingBox();
        // For each axis, take the gap from the eye to the nearest face of the box, or 0 if the eye
        // lies within that span. For example, eye x = 5 with box x 6..7 gives dx = 1. An eye
        // inside the box gives a distance of 0.
        double dx = Math.max(box.minX - eyePosition.x, Math.max(0, eyePosition.x - box.maxX));
        double dy = Math.max(box.minY - eyePosition.y, Math.max(0, eyePosition.y - box.maxY));
        double dz = Math.max(box.minZ - eyePosition.z, Math.max(0, eyePosition.z - box.maxZ));
        lastTargetDistance = Math.sqrt(dx * dx + dy * dy + dz * dz);

        // A gap of more than 3000 ms since the previous attack starts a new combo at 1. Because
        // lastAttackTime starts at 0, the first attack also gives 1.
        comboCount = (now - lastAttackTime) > 3000 ? 1 : comboCount + 1;
        lastAttackTime = now;

        // Only other players become the target. Hitting mobs, or yourself, leaves the target
        // unchanged.
        if (target instanceof Player player && target != attacker) {
            setTarget(player, now);
        }
    }

    private static void setTarget(Player player, long now) {
        targetUuid = player.getUUID();
        targetName = player.getName().getString();
        targetTime = now;
    }

    private static Player findNearestPlayer(Player localPlayer) {
        ClientLevel level = Minecraft.getInstance().level;
        Player nearest = null;
        // Only players strictly within 8 blocks qualify, compared as squared distance (64).
        double nearestDistance = 8 * 8;
        // Requires a loaded level. tick reaches this only after a non-null player.
        for (Player candidate : level.players()) {
            if (candidate == localPlayer || !candidate.isAlive() || candidate.isSpectator()) continue;
            double distance = candidate.distanceToSqr(localPlayer);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = candidate;
            }
        }
        return nearest;
    }

    public static void tick() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            comboCount = 0;
            return;
        }

        // A rise in hurtTime since the last tick marks newly taken damage.
        if (player.hurtTime > previousHurtTime) {
            comboCount = 0;
            lastHurtTime = System.currentTimeMillis();
            // With no attack in the last 5 s, the damage is blamed on the nearest player.
            // Otherwise the existing target is kept and only its time is refreshed.
            if (lastHurtTime - lastAttackTime > 5000) {
                Player nearest = findNearestPlayer(player);
                if (nearest != null) setTarget(nearest, lastHurtTime);
            } else if (targetUuid != null) {
                targetTime = lastHurtTime;
            }
        }
        previousHurtTime = player.hurtTime;

        // A combo also expires after 3 s without an attack, even with no damage taken.
        if (System.currentTimeMillis() - lastAttackTime > 3000) {
            comboCount = 0;
        }
    }
}
