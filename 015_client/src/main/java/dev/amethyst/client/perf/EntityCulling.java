package dev.amethyst.client.perf;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2BooleanOpenHashMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import dev.amethyst.client.helper.ClientHooks;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2580;
import net.minecraft.class_2586;
import net.minecraft.class_2643;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_638;
import net.minecraft.class_8113;

/**
 * Hides entities and block entities whose line of sight to the camera is blocked by
 * occluding blocks.
 * <p>
 * The main thread collects candidate entities into a snapshot; a worker thread runs the ray
 * tests against the world and publishes a hidden set keyed by entity id, plus a culled flag
 * per cached block entity position.
 */
public final class EntityCulling {
    /** Range within which entities are tested. */
    private static final double RANGE_BLOCKS = 96.0;

    /** Target length of one worker pass in milliseconds. */
    private static final int MIN_FRAME_MS = 16;

    /**
     * Volatile because the worker thread reads it.
     */
    private static volatile boolean entityEnabled;

    private EntityCulling() {
    }

    /** Entities that may be occluded this cycle; built on the main thread, consumed by the worker. */
    private record Snapshot(class_638 world, List<class_1297> entities) {
    }

    /**
     * Null tells the worker to test nothing this pass.
     */
    private static volatile Snapshot snapshot;

    private static volatile class_243 cameraPos = class_243.field_1353;
    /**
     * Each pass publishes a fresh set that is never changed afterwards, so the main thread never
     * sees a half-built set.
     */
    private static volatile IntOpenHashSet hiddenEntityIds = new IntOpenHashSet();

    /**
     * One cached block position: its cull box, whether the worker found it culled, and when it
     * was last asked for.
     */
    private static final class CullEntry {
        final class_238 box;
        /**
         * Holds the culled result: true when the last pass found no clear line of sight. New
         * entries start false, so they are drawn until tested.
         */
        volatile boolean visible;
        /**
         * Stamped with the worker's lastTimeMs. Entries not asked for within 2000 ms are dropped.
         */
        volatile long lastSeenMs;

        CullEntry(class_238 box, long lastSeenMs) {
            this.box = box;
            this.lastSeenMs = lastSeenMs;
        }
    }

    private static Thread worker;
    private static final ConcurrentHashMap<Long, CullEntry> boxCache = new ConcurrentHashMap<>();
    private static volatile boolean blockCulling;
    /**
     * Counts every call, including those that return early.
     */
    public static int tickCounter;
    /**
     * Set by the worker at the start of each pass, so stamps made on the main thread lag by up to
     * one pass.
     */
    private static volatile long lastTimeMs;

    private static class_638 lastWorld;

    /** Enables block-entity culling and starts the worker if needed. */
    public static void setBlockCulling(boolean enabled) {
        blockCulling = enabled;
        // Disabling drops every cached position. Enabling only starts the worker if none exists
        // yet.
        if (!enabled) boxCache.clear();
        else startWorker();
    }

    /**
     * Whether the last worker pass found this block entity culled. Unknown positions are queued
     * for testing; two block entity types are never culled.
     */
    public static boolean isOccluded(class_2586 blockEntity) {
        tickCounter++;
        // These two types are never cached and never culled.
        if (!blockCulling || blockEntity instanceof class_2580 || blockEntity instanceof class_2643) {
            return false;
        }
        long key = blockEntity.method_11016().method_10063();
        CullEntry entry = boxCache.get(key);
        if (entry == null) {
            // The cache is capped at 20000 entries. Beyond that, new positions stay untested and
            // drawn until old entries expire.
            if (boxCache.size() < 20000) {
                boxCache.put(key, new CullEntry(new class_238(blockEntity.method_11016()).method_1009(1.0, 0.0, 1.0), lastTimeMs));
            }
            return false;
        }
        entry.lastSeenMs = lastTimeMs;
        return entry.visible;
    }

    private static void startWorker() {
        // A single worker serves both cullers. Once created it is never replaced, even after it
        // exits.
        if (worker == null) {
            worker = new Thread(EntityCulling::workerLoop, "Amethyst entity culling");
            // Daemon, so it does not keep the JVM alive.
            worker.setDaemon(true);
            worker.setPriority(Thread.NORM_PRIORITY - 1);
            worker.start();
        }
    }

    /** Enables entity culling and starts the worker if needed. */
    public static void setEntityCulling(boolean enabled) {
        entityEnabled = enabled;
        // Disabling publishes an empty set so nothing stays hidden.
        if (!enabled) hiddenEntityIds = new IntOpenHashSet();
        else startWorker();
    }

    /** Whether the last worker pass found the entity hidden. */
    public static boolean isEntityHidden(class_1297 entity) {
        return entityEnabled && hiddenEntityIds.contains(entity.method_5628());
    }

    /** Publishes the camera position the occlusion tests trace from. */
    public static void updateCamera(double x, double y, double z) {
        class_243 current = cameraPos;
        // Replaced as a whole rather than changed in place, so the worker reads x, y and z from
        // one update.
        if (current.field_1352 != x || current.field_1351 != y || current.field_1350 != z) cameraPos = new class_243(x, y, z);
    }

    /** Rebuilds the candidate snapshot on the main thread. */
    public static void tick() {
        class_310 minecraft = class_310.method_1551();
        // Cache keys are block positions, so a new world invalidates them all.
        if (minecraft.field_1687 != lastWorld) {
            lastWorld = minecraft.field_1687;
            boxCache.clear();
        }
        if ((!entityEnabled && !blockCulling) || minecraft.field_1687 == null || minecraft.method_1560() == null) {
            snapshot = null;
            return;
        }
        class_4184 renderCamera = ClientHooks.getCamera();
        if (renderCamera != null) {
            class_243 pos = renderCamera.method_71156();
            updateCamera(pos.field_1352, pos.field_1351, pos.field_1350);
        }
        if (!entityEnabled) {
            // An empty entity list keeps block culling running while entity culling is off.
            snapshot = new Snapshot(minecraft.field_1687, List.of());
            return;
        }
        class_1297 camera = minecraft.method_1560();
        class_1297 cameraVehicle = camera.method_5668();
        class_243 camPos = cameraPos;
        List<class_1297> list = new ArrayList<>();
        for (class_1297 entity : minecraft.field_1687.method_18112()) {
            if (!isCandidate(entity, camera, cameraVehicle)) continue;
            // 96 squared is 9216, the same range as RANGE_BLOCKS; keep the two in step.
            if (entity.method_5707(camPos) < 96.0 * 96.0) list.add(entity);
        }
        snapshot = new Snapshot(minecraft.field_1687, list);
    }

    /**
     * Leaves out the camera entity, players, class_8113.class_8123 entities, entities for which
     * method_5851 holds, entities with a shown custom name, boxes larger than 6 blocks, and
     * entities sharing the camera's root vehicle.
     */
    private static boolean isCandidate(class_1297 entity, class_1297 camera, class_1297 cameraVehicle) {
        if (entity == camera || entity instanceof class_1657 || entity instanceof class_8113.class_8123) return false;
        if (entity.method_5851()) return false;
        if (entity.method_16914() && entity.method_5807()) return false;
        class_238 box = entity.method_5829();
        if (box.method_17939() > 6.0 || box.method_17940() > 6.0 || box.method_17941() > 6.0) return false;
        return entity.method_5668() != cameraVehicle;
    }

    /** Tests cached block boxes and snapshot entities with a per-pass block cache, then publishes hidden ids. */
    private static void workerLoop() {
        // Cleared at the start of every pass, so a changed block is seen within one pass.
        Long2BooleanOpenHashMap chunkOpaque = new Long2BooleanOpenHashMap();
        class_2338.class_2339 mutable = new class_2338.class_2339();
        while (true) {
            long frameStart = System.nanoTime();
            lastTimeMs = System.currentTimeMillis();
            // The snapshot is read once, so both steps of a pass use the same world.
            Snapshot snap = snapshot;
            chunkOpaque.clear();
            if (blockCulling && snap != null) updateBoxes(snap.world(), cameraPos, chunkOpaque, mutable);
            if (entityEnabled && snap != null) {
                try {
                    class_243 cam = cameraPos;
                    IntOpenHashSet next = new IntOpenHashSet();
                    for (class_1297 entity : snap.entities()) {
                        class_238 box = entity.method_5829();
                        // An entity whose box, grown by two blocks, contains the camera is never
                        // hidden.
                        if (box.method_1014(2.0D).method_1006(cam)) continue;
                        if (!isBoxVisible(snap.world(), cam, box, chunkOpaque, mutable)) next.add(entity.method_5628());
                    }
                    hiddenEntityIds = next;
                } catch (RuntimeException ignored) {
                    // Any failure publishes an empty set, so no entity stays hidden on error.
                    hiddenEntityIds = new IntOpenHashSet();
                }
            } else if (!hiddenEntityIds.isEmpty()) {
                hiddenEntityIds = new IntOpenHashSet();
            }
            // A 5 ms pass sleeps 11 ms. A 20 ms pass gives -4, raised to the 2 ms floor below.
            long sleepMs = MIN_FRAME_MS - (System.nanoTime() - frameStart) / 1_000_000;
            try {
                // Sleep for a long interval when neither culler is running.
                Thread.sleep(Math.max(2, entityEnabled || blockCulling ? sleepMs : 250));
            } catch (InterruptedException ignored) {
                // An interrupt ends the worker for good. The worker field stays set, so
                // startWorker does not start another.
                return;
            }
        }
    }

    /** Refreshes the culled flag of cached block positions on the worker; drops long-unseen entries. */
    private static void updateBoxes(class_638 world, class_243 cam, Long2BooleanOpenHashMap chunkOpaque,
                                    class_2338.class_2339 mutable) {
        long now = lastTimeMs;
        Iterator<CullEntry> iterator = boxCache.values().iterator();
        while (iterator.hasNext()) {
            CullEntry entry = iterator.next();
            // Entries not asked for in 2000 ms are dropped.
            if (now - entry.lastSeenMs > 2000) {
                iterator.remove();
                continue;
            }
            try {
                // A box within one block of the camera is never culled.
                entry.visible = !entry.box.method_1014(1.0D).method_1006(cam) && !isBoxVisible(world, cam, entry.box, chunkOpaque, mutable);
            } catch (RuntimeException ignored) {
                // A failed test leaves the box not culled.
                entry.visible = false;
            }
        }
    }

    /**
     * True when the camera has a clear line of sight to the box's centre or to one of its eight
     * corners, each inset by a tenth of the box size.
     */
    public static boolean isBoxVisible(class_638 world, class_243 cam, class_238 box, Long2BooleanOpenHashMap chunkOpaque,
                                        class_2338.class_2339 mutable) {
        // The centre is tried first. A single clear point is enough.
        if (isPointOccluded(world, cam, (box.field_1323 + box.field_1320) / 2.0D, (box.field_1322 + box.field_1325) / 2.0D, (box.field_1321 + box.field_1324) / 2.0D, chunkOpaque, mutable)) {
            return true;
        }
        // Corners inset 10% of the box size from the faces.
        double insetX = box.method_17939() * 0.1;
        double insetY = box.method_17940() * 0.1;
        double insetZ = box.method_17941() * 0.1;
        // Bit 0 picks the x face, bit 1 the y face, bit 2 the z face.
        for (int i = 0; i < 8; i++) {
            double x = (i & 1) == 0 ? box.field_1323 + insetX : box.field_1320 - insetX;
            double y = (i & 2) == 0 ? box.field_1322 + insetY : box.field_1325 - insetY;
            double z = (i & 4) == 0 ? box.field_1321 + insetZ : box.field_1324 - insetZ;
            if (isPointOccluded(world, cam, x, y, z, chunkOpaque, mutable)) return true;
        }
        return false;
    }

    /**
     * Walks the block grid from the camera to the target point; true when no occluding block
     * lies in between.
     */
    private static boolean isPointOccluded(class_638 world, class_243 cam, double targetX, double targetY, double targetZ,
                                           Long2BooleanOpenHashMap chunkOpaque, class_2338.class_2339 mutable) {
        double dirX = targetX - cam.field_1352;
        double dirY = targetY - cam.field_1351;
        double dirZ = targetZ - cam.field_1350;
        int x = floorCoord(cam.field_1352);
        int y = floorCoord(cam.field_1351);
        int z = floorCoord(cam.field_1350);
        int endX = floorCoord(targetX);
        int endY = floorCoord(targetY);
        int endZ = floorCoord(targetZ);
        int stepX = dirX > 0 ? 1 : -1;
        int stepY = dirY > 0 ? 1 : -1;
        int stepZ = dirZ > 0 ? 1 : -1;
        // Along an axis with no direction, the crossing is never reached, so that axis is never
        // stepped.
        double tDeltaX = dirX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dirX);
        double tDeltaY = dirY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dirY);
        double tDeltaZ = dirZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dirZ);
        // t runs from 0 at the camera to 1 at the target. tMax is the t of the next cell boundary
        // on each axis.
        double tMaxX = dirX == 0 ? Double.MAX_VALUE : (stepX > 0 ? (x + 1 - cam.field_1352) : (cam.field_1352 - x)) * tDeltaX;
        double tMaxY = dirY == 0 ? Double.MAX_VALUE : (stepY > 0 ? (y + 1 - cam.field_1351) : (cam.field_1351 - y)) * tDeltaY;
        double tMaxZ = dirZ == 0 ? Double.MAX_VALUE : (stepZ > 0 ? (z + 1 - cam.field_1350) : (cam.field_1350 - z)) * tDeltaZ;
        // At most 512 steps; candidates lie within RANGE_BLOCKS anyway.
        for (int i = 0; i < 512; i++) {
            double nearest = Math.min(tMaxX, Math.min(tMaxY, tMaxZ));
            // The next crossing lies past the target, so the segment ended without a hit.
            if (nearest > 1.0) return true;
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY < tMaxZ) {
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
            // Target cell reached without obstruction.
            if (x == endX && y == endY && z == endZ) return true;
            long chunkKey = class_2338.method_10064(x, y, z);
            boolean opaque;
            if (chunkOpaque.containsKey(chunkKey)) {
                opaque = chunkOpaque.get(chunkKey);
            } else {
                opaque = world.method_8320(mutable.method_10103(x, y, z)).method_26216();
                chunkOpaque.put(chunkKey, opaque);
            }
            if (opaque) return false;
        }
        return true;
    }

    /** Integer floor of a coordinate. */
    private static int floorCoord(double coord) {
        int integer = (int) coord;
        // -0.5 casts to 0 and becomes -1; 2.7 becomes 2.
        return coord < integer ? integer - 1 : integer;
    }
}
