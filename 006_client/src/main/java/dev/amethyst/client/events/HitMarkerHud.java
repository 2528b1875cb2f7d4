/*
 * Flashes marks around the crosshair when a melee hit lands, an arrow hit is reported, or one of
 * your own tridents hits. It also draws icons below the crosshair when the aimed entity is
 * blocking or flying with an elytra. recordTarget, called from CombatTracker.recordAttack, stores
 * the attacked entity and its hurtTime. tick then watches that entity for up to 600 ms and counts
 * a rise in hurtTime as a landed hit. renderCrosshair compares the stored hit times with the clock
 * and fades each flash over 300 ms. All hit state is static, and settings are read from the
 * enabled registered instance.
 */
package dev.amethyst.client.events;

import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.config.setting.ColourSetting;
import dev.amethyst.client.feature.Category;
import dev.amethyst.client.feature.Feature;
import dev.amethyst.client.feature.FeatureInfo;
import dev.amethyst.client.feature.FeatureRegistry;
import dev.amethyst.client.font.GuiDrawer;
import dev.amethyst.client.ui.ChatOverlay;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;

/** Crosshair flashes: your hit, an arrow or trident hit, a blocking target, a flying target. */
public final class HitMarkerHud extends Feature {

    public static final FeatureInfo DESCRIPTOR = new FeatureInfo(
            "hit_markers", "Hit markers",
            "Marks around the crosshair: your hit, arrow or trident landed, the target is blocking or flying, your axe can break the shield.",
            Category.PVP, false, false);

    private final BooleanSetting hitsSetting = addSetting(
            new BooleanSetting("hits", "Hit landed", true));
    private final BooleanSetting arrowsSetting = addSetting(
            new BooleanSetting("arrows", "Arrow hit a player", true));
    private final BooleanSetting tridentsSetting = addSetting(
            new BooleanSetting("tridents", "Thrown trident hit", true));
    private final BooleanSetting blockingSetting = addSetting(
            new BooleanSetting("blocking", "Target is blocking", true));
    /**
     * The axe option is listed only while the blocking marker is on. The cast restores the
     * concrete type for the field, because the value returned by visibleWhen is not typed as
     * BooleanSetting.
     */
    private final BooleanSetting axeSetting = (BooleanSetting) addSetting(
            new BooleanSetting("axe", "Your axe can break the shield", true))
                    .visibleWhen(blockingSetting::get);
    private final ColourSetting hitColor = (ColourSetting) addSetting(
            new ColourSetting("hit_color", "Hit colour", 0xFFECE8E0))
                    .visibleWhen(hitsSetting::get);
    private final BooleanSetting flyingSetting = addSetting(
            new BooleanSetting("flying", "Target is flying with an elytra", true));
    private final ColourSetting arrowColor = (ColourSetting) addSetting(
            new ColourSetting("arrow_color", "Arrow colour", 0xFFE3A24A))
                    .visibleWhen(arrowsSetting::get);
    private final ColourSetting tridentColor = (ColourSetting) addSetting(
            new ColourSetting("trident_color", "Trident colour", 0xFF5EC8C9))
                    .visibleWhen(tridentsSetting::get);

    public HitMarkerHud() {
        super(DESCRIPTOR);
    }

    /**
     * Returns null when the feature is not registered, the entry holds a different type, or the
     * feature is disabled. The static hooks use this both as an on/off switch and to reach the
     * settings.
     */
    private static HitMarkerHud getActiveModule() {
        FeatureRegistry.Entry entry = FeatureRegistry.find(DESCRIPTOR.id());
        return entry != null && entry.feature() instanceof HitMarkerHud module && module.isEnabled() ? module : null;
    }

    /**
     * A flash stays visible for 300 ms, and a recorded target is watched for at most 600 ms before
     * it is dropped.
     */
    private static final long HIT_FLASH_MS = 300;
    private static final long HIT_TIMEOUT_MS = 600;

    /**
     * -1 means no attack is waiting for confirmation, and tick returns at once.
     */
    private static int targetEntityId = -1;
    private static long targetSeenAt;
    private static int lastKnownHurtTime;
    /**
     * Starting the times at -HIT_FLASH_MS keeps now minus the time at or above 300, so nothing
     * flashes before the first real event.
     */
    private static long lastHitLandedAt = -HIT_FLASH_MS;
    private static long lastArrowHitAt = -HIT_FLASH_MS;
    private static long lastTridentHitAt = -HIT_FLASH_MS;
    private static int hitCount;
    private static int tridentHitCount;

    /** Called by {@link CombatTracker#recordAttack}. */
    public static void recordTarget(Entity target) {
        targetEntityId = target.getId();
        targetSeenAt = System.currentTimeMillis();
        // A non-living target is stored with 0. Because neither branch in tick applies to it, it
        // waits until the 600 ms timeout clears it.
        lastKnownHurtTime = target instanceof LivingEntity living ? living.hurtTime : 0;
    }

    /** Records an arrow hit on a player. */
    public static void onArrowHit() {
        lastArrowHitAt = System.currentTimeMillis();
    }

    /** Counts a trident hit sound played near one of your own thrown tridents. */
    public static void onTridentSound(String soundId, double x, double y, double z) {
        Minecraft minecraft = Minecraft.getInstance();
        // Returns early unless the sound is the trident hit, a level and player exist, and the
        // feature is enabled.
        if (!soundId.equals("minecraft:item.trident.hit")
                || minecraft.level == null || minecraft.player == null
                || getActiveModule() == null) {
            return;
        }

        // A cube of 6 blocks per side, centred on where the sound played.
        AABB nearby = new AABB(x - 3, y - 3, z - 3, x + 3, y + 3, z + 3);
        // Only projectiles owned by the local player whose entity type key path is "trident"
        // count, so hits by other players' tridents nearby are ignored.
        if (!minecraft.level.getEntitiesOfClass(Projectile.class, nearby, projectile ->
                projectile.getOwner() == minecraft.player
                        && BuiltInRegistries.ENTITY_TYPE.getKey(projectile.getType())
                        .getPath().equals("trident")).isEmpty()) {
            lastTridentHitAt = System.currentTimeMillis();
            tridentHitCount++;
        }
    }

    public static int getTridentHits() {
        return tridentHitCount;
    }

    @Override
    public void tick() {
        if (targetEntityId < 0) return;
        long now = System.currentTimeMillis();
        var level = Minecraft.getInstance().level;
        Entity target = level == null ? null : level.getEntity(targetEntityId);
        // The target is dropped when it is older than 600 ms or its id no longer resolves in the
        // level, for example after it unloads or dies.
        boolean stale = now - targetSeenAt > HIT_TIMEOUT_MS || target == null;
        if (stale) {
            targetEntityId = -1;
            return;
        }
        // A hurtTime above the stored value means the target was just damaged, for example stored
        // 0 and now 10. The target is then cleared, so one attack confirms at most one hit.
        if (target instanceof LivingEntity living && living.hurtTime > lastKnownHurtTime) {
            lastHitLandedAt = now;
            hitCount++;
            targetEntityId = -1;
        } else if (target instanceof LivingEntity living) {
            // The stored value follows hurtTime down. A target struck while already at 7, then
            // decaying to 5, still registers when hurtTime jumps back up to 10.
            lastKnownHurtTime = Math.min(lastKnownHurtTime, living.hurtTime);
        }
    }

    /** Number of confirmed hits. */
    public static int getHitCount() { return hitCount; }

    /** Draws all configured markers around the crosshair. */
    public static void renderCrosshair(GuiDrawer drawer) {
        HitMarkerHud module = getActiveModule();
        Minecraft minecraft = Minecraft.getInstance();
        if (module == null || minecraft.player == null
                || !minecraft.options.getCameraType().isFirstPerson()
                || ChatOverlay.isOpen()) {
            return;
        }

        // The crosshair position is taken as the centre of the scaled GUI.
        int x = drawer.getScaledWidth() / 2;
        int y = drawer.getScaledHeight() / 2;
        long now = System.currentTimeMillis();

        // Only one flash is drawn per frame, and the priority is arrow, then trident, then melee
        // hit.
        if (module.arrowsSetting.get() && now - lastArrowHitAt < HIT_FLASH_MS) {
            drawFlashCorners(drawer, x, y, fadeColor(module.arrowColor.get(), now - lastArrowHitAt));
        } else if (module.tridentsSetting.get() && now - lastTridentHitAt < HIT_FLASH_MS) {
            drawFlashCorners(drawer, x, y, fadeColor(module.tridentColor.get(), now - lastTridentHitAt));
        } else if (module.hitsSetting.get() && now - lastHitLandedAt < HIT_FLASH_MS) {
            drawFlashCorners(drawer, x, y, fadeColor(module.hitColor.get(), now - lastHitLandedAt));
        }

        // The icons stack downward from 9 pixels below the centre. The flying icon moves 10 pixels
        // lower when the blocking icon is drawn too.
        int nextY = y + 9;
        if (module.blockingSetting.get()
                && minecraft.crosshairPickEntity instanceof LivingEntity living
                && living.isBlocking()) {
            // The shield turns red when the axe option is on and the main hand holds an item
            // tagged as an axe; otherwise it is grey.
            boolean axeReady = module.axeSetting.get() && minecraft.player.getMainHandItem().is(ItemTags.AXES);
            drawBlockIcon(drawer, x, nextY, axeReady ? 0xFFEC5A52 : 0xFFC4C0B7);
            nextY += 10;
        }
        if (module.flyingSetting.get()
                && minecraft.crosshairPickEntity instanceof LivingEntity living
                && living.isFallFlying()) {
            drawFlashSides(drawer, x, nextY, 0xFFC4C0B7);
        }
    }

    private static int fadeColor(int colour, long age) {
        // Alpha falls linearly with age. For example, full alpha 255 at age 150 gives 255 × 0.5 =
        // 127.5, which truncates to 127. Callers only pass ages below 300, so alpha never drops
        // below zero.
        int alpha = (int) ((colour >>> 24) * (1.0f - age / (float) HIT_FLASH_MS));
        return alpha << 24 | (colour & 0x00FFFFFF);
    }

    /** Four short diagonals at the corners around the crosshair — the hit flash. */
    private static void drawFlashCorners(GuiDrawer drawer, int cx, int cy, int color) {
        // For r from 4 to 6, one pixel is drawn at each (±r, ±r), which gives four 3-pixel
        // diagonals, 12 pixels in all.
        for (int r = 4; r <= 6; r++) {
            drawer.fillRect(cx - r, cy - r, cx - r + 1, cy - r + 1, color);
            drawer.fillRect(cx + r, cy - r, cx + r + 1, cy - r + 1, color);
            drawer.fillRect(cx - r, cy + r, cx - r + 1, cy + r + 1, color);
            drawer.fillRect(cx + r, cy + r, cx + r + 1, cy + r + 1, color);
        }
    }

    /** Two slanted wings on the left and right — the flying-target marker. */
    private static void drawFlashSides(GuiDrawer drawer, int cx, int cy, int color) {
        // Each row i spans from cx-6+i to cx-1 on the left and mirrors on the right, shrinking
        // from 5 to 3 pixels, so the wings slant inward as they go down.
        for (int i = 0; i < 3; i++) {
            drawer.fillRect(cx - 6 + i, cy + i, cx - 1, cy + i + 1, color);
            drawer.fillRect(cx + 1, cy + i, cx + 6 - i, cy + i + 1, color);
        }
    }

    /** A tiny shield: square top softening into a point. */
    private static void drawBlockIcon(GuiDrawer drawer, int cx, int y, int color) {
        // The rows are 7, 5, 3 and 1 pixels wide and 4, 2, 1 and 1 tall, which makes a shield 8
        // pixels high that tapers to a point.
        drawer.fillRect(cx - 3, y,     cx + 4, y + 4, color);
        drawer.fillRect(cx - 2, y + 4, cx + 3, y + 6, color);
        drawer.fillRect(cx - 1, y + 6, cx + 2, y + 7, color);
        drawer.fillRect(cx,     y + 7, cx + 1, y + 8, color);
    }
}
