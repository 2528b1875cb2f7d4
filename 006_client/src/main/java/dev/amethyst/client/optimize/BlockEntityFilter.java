/*
 * Shared switches and per-position state that tell the renderer which lid, shulker, bed and banner
 * block entities to skip. The setters compute `hidingActive` and `bannersHidden` from their
 * argument combined with `active` or `settingsMask`, and ask `ChatOverlay` to refresh when the
 * result changes. `setRevealed` tracks open block entities, and `shouldHide` reads both that set
 * and a short rehide delay. Switching the level or toggling hiding clears all per-position state,
 * so stale positions never carry over.
 */
package dev.amethyst.client.optimize;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import dev.amethyst.client.render.ChatOverlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.LidBlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;

/**
 * Shared state for hiding block entities from the renderer while they are not open.
 */
public final class BlockEntityFilter {

    /**
     * After a block entity closes it keeps being drawn for this long, e.g. closed at 1000 ms,
     * hidden again from 1150 ms.
     */
    private static final long REHIDE_DELAY_MS = 150L;

    /**
     * Bits in `settingsMask`, tested with `&`, so several can be on at once, e.g. 5 enables lids
     * and beds.
     */
    public static final int FLAG_LID = 1;
    public static final int FLAG_SHULKER = 2;
    public static final int FLAG_BED = 4;
    public static final int FLAG_ENTITY_HIDING = 8;
    public static final int FLAG_BANNERS = 16;

    private static volatile boolean bannersHidden = false;

    /** Bitmask of the FLAG_ switches. */
    public static volatile int settingsMask = 0;

    public static volatile boolean active = false;
    private static volatile boolean hidingActive = false;

    /** Block entities that should be drawn while hiding is active — the ones currently open. */
    private static final Set<Long> revealedPositions = ConcurrentHashMap.newKeySet();
    /**
     * Packed position to the wall-clock millisecond at which a just-closed block entity may be
     * hidden again.
     */
    private static final Map<Long, Long> rehideAt = new ConcurrentHashMap<>();
    /**
     * Level seen on the last `setHidingEnabled` call, compared by identity to spot a level change.
     */
    private static Object lastLevel = null;

    private BlockEntityFilter() {
    }

    /**
     * Turns hiding on or off.
     */
    public static void setHidingEnabled(boolean enabled) {
        ClientLevel level = Minecraft.getInstance().level;
        // Positions from another level mean nothing here, so both maps are emptied when the level
        // object changes.
        if (level != lastLevel) {
            lastLevel = level;
            revealedPositions.clear();
            rehideAt.clear();
        }

        // Hiding needs both the caller's switch and the external `active` flag.
        boolean target = enabled && active;
        if (target != hidingActive) {
            hidingActive = target;
            // A change of hiding state starts from an empty revealed set in both directions.
            revealedPositions.clear();
            rehideAt.clear();
            if (Minecraft.getInstance().level != null) {
                ChatOverlay.refresh();
            }
        }
    }

    /**
     * Whether block entities are currently being hidden at all.
     */
    public static boolean isHidingActive() {
        return hidingActive;
    }

    public static void setBannerHiding(boolean enabled) {
        // Banner hiding also requires the `FLAG_BANNERS` bit, so the call alone cannot turn it on
        // when that bit is clear.
        boolean target = enabled && (settingsMask & FLAG_BANNERS) != 0;
        if (target != bannersHidden) {
            bannersHidden = target;
            // A refresh is only requested when the change is visible, i.e. while hiding is active
            // and a level is loaded.
            if (hidingActive && Minecraft.getInstance().level != null) {
                ChatOverlay.refresh();
            }
        }
    }

    public static boolean isBannerHiding() {
        return hidingActive && bannersHidden;
    }

    /**
     * Whether the entity hiding switch is on while hiding is active.
     */
    public static boolean isEntityHiding() {
        return hidingActive && (settingsMask & FLAG_ENTITY_HIDING) != 0;
    }

    /**
     * Whether hiding is active and the given position is not revealed.
     */
    public static boolean isPositionHidden(BlockPos pos) {
        return hidingActive && !revealedPositions.contains(pos.asLong());
    }

    /**
     * Whether this block entity should be skipped for the current frame.
     */
    public static boolean shouldHide(BlockEntity blockEntity) {
        if (!hidingActive) {
            return false;
        }
        int mask = settingsMask;
        // Each kind is hidden only if its own flag is set; any block entity outside these four
        // kinds is always drawn.
        boolean enabled = (blockEntity instanceof LidBlockEntity && (mask & FLAG_LID) != 0)
                || (blockEntity instanceof ShulkerBoxBlockEntity && (mask & FLAG_SHULKER) != 0)
                || ((mask & FLAG_BED) != 0 && blockEntity.getBlockState().getBlock() instanceof BedBlock)
                || (bannersHidden && blockEntity instanceof BannerBlockEntity);
        if (!enabled) {
            return false;
        }

        long key = blockEntity.getBlockPos().asLong();
        if (revealedPositions.contains(key)) {
            return false;
        }

        // While the deadline is in the future the block entity stays drawn; once it has passed,
        // the entry is removed here lazily and hiding resumes.
        Long deadline = rehideAt.get(key);
        if (deadline != null) {
            if (System.currentTimeMillis() < deadline) {
                return false;
            }
            rehideAt.remove(key);
        }

        return true;
    }

    /**
     * Records whether this block entity is currently open.
     */
    public static void setRevealed(BlockEntity blockEntity, float openness) {
        if (!hidingActive) {
            return;
        }

        long key = blockEntity.getBlockPos().asLong();
        // Any openness above zero counts as open, so a lid that has only started to move is
        // already revealed.
        boolean open = openness > 0.0f;

        // `add` and `remove` report a real transition, so the block is only marked changed once
        // per open or close, not every frame.
        if (open && revealedPositions.add(key)) {
            rehideAt.remove(key);
            notifyBlockChanged(blockEntity.getBlockPos());
        } else if (!open && revealedPositions.remove(key)) {
            // Closing starts the rehide delay instead of hiding immediately.
            rehideAt.put(key, System.currentTimeMillis() + REHIDE_DELAY_MS);
            notifyBlockChanged(blockEntity.getBlockPos());
        }
    }

    private static void notifyBlockChanged(BlockPos pos) {
        if (Minecraft.getInstance().level != null) {
            ChatOverlay.markBlockChanged(pos);
        }
    }

    public static int revealedCount() {
        return revealedPositions.size();
    }
}
