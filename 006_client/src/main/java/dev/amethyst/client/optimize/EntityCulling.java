/*
 * Hides entities and block entities that full solid blocks cover from the camera. Each frame the
 * render thread calls `updateSnapshot` to store the camera position and the nearby candidate
 * entities. A daemon thread, started by either culling switch, re-tests those candidates and the
 * cached block entity boxes by walking grid rays to each box's centre and corners. The thread
 * publishes its results as a new set of hidden entity ids and as per-entry `occluded` flags.
 * `isEntityHidden` and `isBlockEntityHidden` only read those results. Block entity boxes are
 * registered lazily on first lookup and pruned by the background thread once unseen for 2 s.
 */
package dev.amethyst.client.optimize;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2BooleanOpenHashMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import dev.amethyst.client.render.ChatOverlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BeaconBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.TheEndGatewayBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Hides entities and block entities that solid blocks cover from the camera, using grid ray walks
 * on a background thread.
 */
public final class EntityCulling {

    /**
     * Compared squared against `distanceToSqr`, so 96 blocks means 9216.
     */
    private static final double CULL_RANGE = 96.0;

    /** Target length of one culling pass on the background thread (ms). */
    private static final int FRAME_BUDGET_MS = 16;

    private static volatile boolean enabled = false;
    private static volatile Vec3 cameraPos = Vec3.ZERO;

    private EntityCulling() {
    }

    /**
     * Level and candidate entities collected by {@link #updateSnapshot()} for the culling thread.
     */
    private record CullingSnapshot(ClientLevel level, List<Entity> entities) {
    }

    private static volatile CullingSnapshot snapshot = null;
    private static Thread cullingThread = null;

    /**
     * Always replaced by a new set rather than changed in place, so the render thread reads either
     * the previous or the next complete result.
     */
    private static volatile IntOpenHashSet hiddenEntityIds = new IntOpenHashSet();

    /**
     * Cached block entity AABBs for block entity culling.
     */
    private static final ConcurrentHashMap<Long, CullCacheEntry> cachedBoxes = new ConcurrentHashMap<>();
    private static volatile boolean blockCulling = false;

    /**
     * Level seen by the last `updateSnapshot`, used only to detect a level change.
     */
    private static ClientLevel level;

    /**
     * Master switch for block entity culling.
     */
    public static void setBlockCulling(boolean value) {
        // Turning block culling off drops every cached box; turning it on starts the shared thread
        // if none exists yet.
        blockCulling = value;
        if (!value) {
            cachedBoxes.clear();
        } else {
            startThread();
        }
    }

    /**
     * Number of calls to {@link #isBlockEntityHidden(BlockEntity)}.
     */
    public static int blockEntityChecks = 0;

    /**
     * Checks whether a block entity should be culled for this frame.
     */
    public static boolean isBlockEntityHidden(BlockEntity blockEntity) {
        // Counted before any check, so calls made while culling is off are included too.
        blockEntityChecks++;
        if (!blockCulling) return false;
        // Beacons and end gateways are never culled.
        if (blockEntity instanceof BeaconBlockEntity || blockEntity instanceof TheEndGatewayBlockEntity) return false;
        long pos = blockEntity.getBlockPos().asLong();
        CullCacheEntry entry = cachedBoxes.get(pos);
        // A newly seen position is drawn this frame, since it has no result yet. Its box is
        // registered with one block of horizontal margin for the background thread to test. Once
        // 20000 entries exist, new positions are simply always drawn.
        if (entry == null) {
            if (cachedBoxes.size() < 20000) {
                cachedBoxes.put(pos, new CullCacheEntry(
                    new AABB(blockEntity.getBlockPos()).inflate(1.0, 0.0, 1.0),
                    currentTimeMs
                ));
            }
            return false;
        }
        // Refreshing `lastSeen` keeps the entry alive past the 2000 ms prune in `refreshBoxes`.
        entry.lastSeen = currentTimeMs;
        return entry.occluded;
    }

    /**
     * Written by the background thread at the start of each pass and used by both threads for
     * `lastSeen`, so entry ages are measured on one clock.
     */
    private static volatile long currentTimeMs = 0;

    private static void startThread() {
        // At most one thread is ever created; it is a daemon, so it does not keep the JVM alive.
        if (cullingThread == null) {
            cullingThread = new Thread(EntityCulling::cullingLoop, "Amethyst entity culling");
            cullingThread.setDaemon(true);
            cullingThread.setPriority(Thread.NORM_PRIORITY - 1);
            cullingThread.start();
        }
    }

    public static void setEntityCulling(boolean value) {
        enabled = value;
        if (!value) {
            // Replacing the set at once unhides everything, without waiting for the next
            // background pass.
            hiddenEntityIds = new IntOpenHashSet();
        } else {
            startThread();
        }
    }

    public static boolean isEntityHidden(Entity entity) {
        return enabled && hiddenEntityIds.contains(entity.getId());
    }

    public static void updateCameraPos(double x, double y, double z) {
        Vec3 current = cameraPos;
        // A new `Vec3` is only allocated when the camera actually moved.
        if (current.x != x || current.y != y || current.z != z) {
            cameraPos = new Vec3(x, y, z);
        }
    }

    public static void updateSnapshot() {
        Minecraft mc = Minecraft.getInstance();
        // Packed positions from a previous level would match unrelated blocks, so the box cache is
        // emptied on any level change.
        if (mc.level != level) {
            level = mc.level;
            cachedBoxes.clear();
        }
        // A null snapshot makes the background thread skip both passes and clear the hidden ids.
        if ((!enabled && !blockCulling) || mc.level == null || mc.getCameraEntity() == null) {
            snapshot = null;
            return;
        }

        // The camera position comes from `ChatOverlay`'s render camera when one exists; otherwise
        // the last stored position stays.
        var renderCamera = ChatOverlay.getRenderCamera();
        if (renderCamera != null) {
            var cpos = renderCamera.position();
            updateCameraPos(cpos.x, cpos.y, cpos.z);
        }

        // With only block culling on, the snapshot carries the level for `refreshBoxes` but no
        // entities.
        if (!enabled) {
            snapshot = new CullingSnapshot(mc.level, List.of());
            return;
        }

        Entity viewer = mc.getCameraEntity();
        // The viewer's root vehicle lets `shouldConsider` exclude the viewer's mount and anything
        // else riding it.
        Entity viewerRoot = viewer.getRootVehicle();
        Vec3 current = cameraPos;
        List<Entity> entries = new ArrayList<>();

        for (Entity entity : mc.level.entitiesForRendering()) {
            if (shouldConsider(entity, viewer, viewerRoot) && entity.distanceToSqr(current) < CULL_RANGE * CULL_RANGE) {
                entries.add(entity);
            }
        }

        snapshot = new CullingSnapshot(mc.level, entries);
    }

    private static boolean shouldConsider(Entity entity, Entity viewer, Entity viewerRoot) {
        // Players, text displays, glowing entities and entities with a visible custom name are
        // never candidates.
        if (entity == viewer || entity instanceof Player || entity instanceof Display.TextDisplay || entity.isCurrentlyGlowing()) {
            return false;
        }
        if (entity.hasCustomName() && entity.isCustomNameVisible()) {
            return false;
        }

        AABB box = entity.getBoundingBox();
        // Boxes larger than 6 blocks on any axis are never culled.
        if (box.getXsize() > 6.0 || box.getYsize() > 6.0 || box.getZsize() > 6.0) {
            return false;
        }

        return entity.getRootVehicle() != viewerRoot;
    }

    /**
     * Background loop: recomputes occlusion about every FRAME_BUDGET_MS, or every 250ms while both
     * switches are off.
     */
    private static void cullingLoop() {
        // Owned by the background thread and reused across passes. The cache is cleared at the
        // start of each pass so block changes are picked up, but is shared by every ray within one
        // pass.
        Long2BooleanOpenHashMap solidCache = new Long2BooleanOpenHashMap();
        BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();

        while (true) {
            long start = System.nanoTime();
            currentTimeMs = System.currentTimeMillis();
            // Read once so both passes in this iteration work on the same snapshot.
            CullingSnapshot snap = snapshot;

            solidCache.clear();

            if (blockCulling && snap != null) {
                refreshBoxes(snap.level(), cameraPos, solidCache, mutablePos);
            }

            if (enabled && snap != null) {
                try {
                    Vec3 currentCamPos = cameraPos;
                    IntOpenHashSet hidden = new IntOpenHashSet();
                    for (Entity entity : snap.entities()) {
                        AABB entityBox = entity.getBoundingBox();
                        // An entity whose box, grown by 2 blocks, contains the camera is never
                        // hidden.
                        if (entityBox.inflate(2.0).contains(currentCamPos)) {
                            ; // Always visible
                        } else if (!isBoxOccluded(snap.level(), currentCamPos, entityBox, solidCache, mutablePos)) {
                            hidden.add(entity.getId());
                        }
                    }
                    hiddenEntityIds = hidden;
                } catch (RuntimeException ignored) {
                    hiddenEntityIds = new IntOpenHashSet();
                }
            } else {
                // Only replaced when non-empty, to avoid allocating a set on every idle pass.
                if (!hiddenEntityIds.isEmpty()) {
                    hiddenEntityIds = new IntOpenHashSet();
                }
            }

            /* Sleep for the remaining budget, at least 2ms. */
            long elapsedMs = (System.nanoTime() - start) / 1_000_000L;
            // A pass of 10 ms sleeps 6 ms; a pass of 20 ms gives −4, which `Math.max` raises to 2.
            // With both switches off, the thread waits 250 ms.
            long sleepMs = FRAME_BUDGET_MS - elapsedMs;
            try {
                Thread.sleep(Math.max(2, enabled || blockCulling ? sleepMs : 250));
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    private static void refreshBoxes(ClientLevel level, Vec3 camPos, Long2BooleanOpenHashMap solidCache, BlockPos.MutableBlockPos mutablePos) {
        long now = currentTimeMs;

        Iterator<CullCacheEntry> it = cachedBoxes.values().iterator();
        while (it.hasNext()) {
            CullCacheEntry entry = it.next();

            // Entries not looked up for over 2000 ms are dropped, so the cache follows what is
            // actually being rendered.
            if (now - entry.lastSeen > 2000) {
                it.remove();
                continue;
            }

            try {
                // The entry box already has one block of horizontal margin, and growing it by 1
                // more means a camera that close always sees it.
                entry.occluded = !entry.box.inflate(1.0).contains(camPos)
                    && !isBoxOccluded(level, camPos, entry.box, solidCache, mutablePos);
            } catch (RuntimeException ignored) {
                // A failed walk leaves the block entity drawn.
                entry.occluded = false;
            }
        }
    }

    /**
     * `occluded` is written by the background thread and read on the render thread, while
     * `lastSeen` is written by both, hence the volatile fields.
     */
    private static final class CullCacheEntry {
        final AABB box;
        volatile boolean occluded;
        volatile long lastSeen;

        CullCacheEntry(AABB box, long lastSeen) {
            this.box = box;
            this.lastSeen = lastSeen;
        }
    }

    /**
     * Returns true when the centre or any of the 8 inset corners of the box can be reached from
     * camPos without passing through a solid block. Visited cells are looked up by packed position
     * in the reusable cache.
     */
    public static boolean isBoxOccluded(ClientLevel level, Vec3 camPos, AABB box, Long2BooleanOpenHashMap solidCache, BlockPos.MutableBlockPos mutablePos) {
        // The centre is tried first; the method returns as soon as any one point is reachable, so
        // at most 9 rays are walked.
        double cx = (box.minX + box.maxX) / 2.0;
        double cy = (box.minY + box.maxY) / 2.0;
        double cz = (box.minZ + box.maxZ) / 2.0;

        if (isPointOccluded(level, camPos, cx, cy, cz, solidCache, mutablePos)) return true;

        // The corners are pulled 10% inward on each axis, so the ray ends inside the box. For a
        // 3×1×3 cached block box the insets are 0.3, 0.1 and 0.3.
        double insetX = box.getXsize() * 0.1;
        double insetY = box.getYsize() * 0.1;
        double insetZ = box.getZsize() * 0.1;
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of `i` pick the min or max side for x, y and z, so the 8 values
            // cover all corners.
            double tx = (i & 1) == 0 ? box.minX + insetX : box.maxX - insetX;
            double ty = (i & 2) == 0 ? box.minY + insetY : box.maxY - insetY;
            double tz = (i & 4) == 0 ? box.minZ + insetZ : box.maxZ - insetZ;
            if (isPointOccluded(level, camPos, tx, ty, tz, solidCache, mutablePos)) return true;
        }

        return false;
    }

    /**
     * Walks the grid cells along the ray camPos→(tx,ty,tz). Returns false the first time it
     * reaches a cell whose block is a full solid cube, true otherwise. The next cell is chosen by
     * comparing per-axis boundary distances (tMaxX/Y/Z).
     */
    private static boolean isPointOccluded(ClientLevel level, Vec3 camPos, double tx, double ty, double tz, Long2BooleanOpenHashMap solidCache, BlockPos.MutableBlockPos mutablePos) {
        // The ray is parameterised by t, from the camera at t=0 to the target at t=1.
        double dx = tx - camPos.x;
        double dy = ty - camPos.y;
        double dz = tz - camPos.z;

        /* Start and end cells. */
        int cx = floorCoord(camPos.x);
        int cy = floorCoord(camPos.y);
        int cz = floorCoord(camPos.z);
        int ex = floorCoord(tx);
        int ey = floorCoord(ty);
        int ez = floorCoord(tz);

        // An axis with zero delta gets −1 here, but its `tMax` is `MAX_VALUE`, so that axis is
        // never stepped.
        int stepX = dx > 0 ? 1 : -1;
        int stepY = dy > 0 ? 1 : -1;
        int stepZ = dz > 0 ? 1 : -1;

        // The t needed to cross one whole cell on that axis; dx = 4 gives 0.25.
        double tDeltaX = dx == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
        double tDeltaY = dy == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
        double tDeltaZ = dz == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);

        /* Distance (in parameter t) to the first boundary crossing on each axis. */
        double tMaxX = dx == 0 ? Double.MAX_VALUE : ((stepX > 0 ? (cx + 1 - camPos.x) : (camPos.x - cx)) * tDeltaX);
        // Same as for x: camera x = 10.3 and dx = 4 give stepX = 1 and tMaxX = (11 − 10.3) × 0.25
        // = 0.175.
        double tMaxY = dy == 0 ? Double.MAX_VALUE : ((stepY > 0 ? (cy + 1 - camPos.y) : (camPos.y - cy)) * tDeltaY);
        double tMaxZ = dz == 0 ? Double.MAX_VALUE : ((stepZ > 0 ? (cz + 1 - camPos.z) : (camPos.z - cz)) * tDeltaZ);

        /* Safety bound on the number of cells walked. */
        for (int guard = 0; guard < 512; guard++) {
            /* If the next boundary is past t=1, we've reached the entity without hitting a block */
            if (Math.min(tMaxX, Math.min(tMaxY, tMaxZ)) > 1.0) return true;

            // The axis with the nearest boundary is stepped. Because the comparisons are strict,
            // ties go to y over x and to z over y.
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                cx += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY < tMaxZ) {
                cy += stepY;
                tMaxY += tDeltaY;
            } else {
                cz += stepZ;
                tMaxZ += tDeltaZ;
            }

            /* Reached the same cell as the entity → never blocked. */
            if (cx == ex && cy == ey && cz == ez) return true;

            // The camera's own cell is never tested, and reaching the target's cell returns before
            // any test, so only the cells between the two are checked.
            long packed = BlockPos.asLong(cx, cy, cz);
            boolean solid;
            if (solidCache.containsKey(packed)) {
                solid = solidCache.get(packed);
            } else {
                mutablePos.set(cx, cy, cz);
                var state = level.getBlockState(mutablePos);
                // Only blocks whose `isSolidRender` is true block the ray.
                solid = state.isSolidRender();
                solidCache.put(packed, solid);
            }

            /* Ray hit a full block before getting to the entity. */
            if (solid) return false;
        }

        // If the 512-cell bound runs out, the point is treated as reachable.
        return true;
    }

    /** Floor of v for values within int range. */
    private static int floorCoord(double v) {
        // The cast truncates toward zero, so negatives need one subtracted. For −0.5, `i` is 0 and
        // −0.5 < 0, giving −1; for 2.7 the result is 2.
        int i = (int) v;
        return v < i ? i - 1 : i;
    }

}
