/*
 * Shrinks the held item, and lowers it, when it passes the equippable check. The size moves toward
 * a charging target or a normal target each frame. `getActive` finds the module through the
 * registry. `isSpearItem` caches its answer for the last stack it saw. `applyTransform` eases the
 * static `currentScale` toward the target and then pushes, translates and scales the matrix stack.
 */
package dev.amethyst.client.modules;

import dev.amethyst.client.config.SettingTypes.BooleanSetting;
import dev.amethyst.client.config.SettingTypes.DoubleSetting;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.helper.ClientHooks;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_746;

/** Shrinks held spears. */
public final class SpearModule extends Module {

    public static final ModuleInfo INFO = new ModuleInfo(
        "spear", "Spear",
        "A smaller spear in your hand, smaller still while you charge or lunge, so it covers less of the screen.",
        ModuleCategory.VISUALS, false, false);

    /**
     * Percent of normal size. `applyTransform` divides it by 100, so 80 becomes a scale of 0.8.
     */
    private final DoubleSetting sizeSetting = addComponent(new DoubleSetting("size", "Size", 80, 40, 100, 5, "%"));
    /**
     * Used instead of `sizeSetting` whenever the charging condition in `applyTransform` holds.
     */
    private final DoubleSetting chargeSizeSetting = addComponent(new DoubleSetting("charge_size", "Size while charging", 60, 30, 100, 5, "%"));
    /**
     * Each unit moves the item down by 0.03, so the maximum of 10 gives a Y offset of -0.3.
     */
    private final DoubleSetting lowerSetting = addComponent(new DoubleSetting("lower", "Lower in the hand", 0, 0, 10, 1, ""));
    private final BooleanSetting smoothSetting = addComponent(new BooleanSetting("smooth", "Smooth change", true));

    public SpearModule() {
        super(INFO);
    }

    /**
     * Static state, shared by every instance. It survives toggling the module off and on.
     */
    private static float currentScale = 1.0f;
    private static long lastChangeTime;
    /**
     * The cache is compared by reference, so an equal but distinct stack object still triggers a
     * fresh `isEquippableItem` call.
     */
    private static class_1799 lastStack;
    private static boolean lastMatch;

    /**
     * Returns null when there is no registry entry, no module has been created yet, the module is
     * not a `SpearModule`, or it is inactive.
     */
    private static SpearModule getActive() {
        ModuleRegistry.Entry entry = ModuleRegistry.getEntry(INFO.getId());
        return (entry != null && entry.getExistingModule() instanceof SpearModule m && m.isActive()) ? m : null;
    }

    private static boolean isSpearItem(class_1799 stack) {
        // Cache the result for the last stack seen.
        if (stack != lastStack) {
            lastStack = stack;
            lastMatch = ClientHooks.isEquippableItem(stack);
        }
        return lastMatch;
    }

    /** Shrinks and lowers the held item; returns whether it applied (and pushed the matrix stack). */
    public static boolean applyTransform(class_4587 matrices, class_1799 stack) {
        SpearModule spear = getActive();
        // A false return means nothing was pushed, so the caller must skip its matching pop.
        if (spear == null || stack == null || stack.method_7960() || !isSpearItem(stack)) return false;

        class_746 player = class_310.method_1551().field_1724;
        // The charging size applies only if `method_6115` is true and the stack from `method_6030`
        // also passes `isSpearItem`. Because that second call reuses the one-entry cache, calls
        // with alternating stacks re-run the check.
        boolean charging = player != null && player.method_6115() && isSpearItem(player.method_6030());
        float target = (float) ((charging ? spear.chargeSizeSetting.doubleValue() : spear.sizeSetting.doubleValue()) / 100D);
        long now = System.nanoTime();
        // When `lastChangeTime` is still 0 on the first call, or when smoothing is off, the scale
        // snaps straight to the target.
        if (spear.smoothSetting.booleanValue() && lastChangeTime != 0) {
            // The gap between calls is divided by 120 ms and capped at 1. For example, 60 ms since
            // the last call gives step 0.5, so a scale of 1.0 heading for 0.8 becomes 0.9.
            float step = (float) Math.min(1.0, (now - lastChangeTime) / 120_000_000D);
            currentScale += (target - currentScale) * step;
        } else currentScale = target;
        // This is updated every call, even when snapping, so the next smooth step measures only
        // one frame.
        lastChangeTime = now;
        matrices.method_22903();
        matrices.method_46416(0.0F, (float) (-spear.lowerSetting.doubleValue() * 0.03), 0.0F);
        matrices.method_22905(currentScale, currentScale, currentScale);
        return true;
    }
}
