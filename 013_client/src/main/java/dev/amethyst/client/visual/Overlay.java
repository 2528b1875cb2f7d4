/*
 * Exposes static queries that render code calls to decide whether to draw the fire, spyglass, hurt
 * shake and stuck arrows, how far to lower the fire overlay and the first-person shield, how to
 * scale pumpkin and frost alpha, and which armour pieces to hide. Each query goes through
 * getActive and, when the module is missing or disabled, returns the unmodified result: draw,
 * unscaled alpha, zero offset, no hiding. Clear glass works in two steps: applyGlassClear zeros
 * glass texture pixels as they load and records the mode in currentMode. reloadGlassTextures
 * starts a resource reload whenever the selected mode no longer equals currentMode.
 */
package dev.amethyst.client.visual;

import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.config.setting.ModeSetting;
import dev.amethyst.client.config.setting.NumberSetting;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleManager;
import dev.amethyst.client.util.ClientUtils;
import net.minecraft.class_1011;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;

/** Lets you lower, hide or fade the screen overlays that block your view. */
public final class Overlay extends Module {

    public static final ModuleInfo MODULE = new ModuleInfo("overlay", "Overlay",
            "Lower or hide the fire overlay, fade the pumpkin and frost overlays, minimal view bobbing, hide armor, clear glass, and more.",
            ModuleCategory.VIEW, false, false);

    /**
     * getClearGlassMode compares against "Off", and applyGlassClear detects frame mode by the
     * "Frame" prefix, so renaming these entries changes behaviour.
     */
    private static final String[] GLASS_MODES = {"Off", "Frame only", "Invisible"};

    private final BooleanSetting fireOverlay = addSetting(new BooleanSetting("fire", "Fire overlay", true));
    private final NumberSetting fireHeight = (NumberSetting) addSetting(new NumberSetting("fire_height", "Fire overlay height", 60, 0, 100, 5, "%"))
            .visibleWhen(fireOverlay::isOn);
    private final NumberSetting pumpkinOverlay = addSetting(new NumberSetting("pumpkin", "Pumpkin overlay", 100, 0, 100, 5, "%"));
    private final NumberSetting frostOverlay = addSetting(new NumberSetting("frost", "Powder snow (frost) overlay", 100, 0, 100, 5, "%"));
    private final BooleanSetting spyglassOverlay = addSetting(new BooleanSetting("spyglass", "Spyglass scope overlay", true));
    private final BooleanSetting hurtShake = addSetting(new BooleanSetting("hurt_shake", "Camera shake when hurt", true));
    private final BooleanSetting minimalBobbing = addSetting(new BooleanSetting("minimal_bobbing", "Minimal view bobbing (only the hand bobs)", false));
    private final NumberSetting shieldLower = addSetting(new NumberSetting("shield_lower", "Lower shield (first person)", 0, 0, 100, 5, "%"));
    private final BooleanSetting hideHelmet = addSetting(new BooleanSetting("hide_helmet", "Hide helmet", false));
    private final BooleanSetting hideChestplate = addSetting(new BooleanSetting("hide_chestplate", "Hide chestplate", false));
    private final BooleanSetting hideLeggings = addSetting(new BooleanSetting("hide_leggings", "Hide leggings", false));
    private final BooleanSetting hideBoots = addSetting(new BooleanSetting("hide_boots", "Hide boots", false));
    private final ModeSetting hideArmorOn = (ModeSetting) addSetting(new ModeSetting("hide_armor_on", "Hide armor on", "Only me", "Only me", "Everyone"))
            .visibleWhen(() -> hideHelmet.isOn() || hideChestplate.isOn() || hideLeggings.isOn() || hideBoots.isOn());
    private final ModeSetting clearGlass = addSetting(new ModeSetting("clear_glass", "Clear glass", "Off", GLASS_MODES));
    private final BooleanSetting clearStained = (BooleanSetting) addSetting(new BooleanSetting("clear_stained", "Stained glass too", true))
            .visibleWhen(() -> !clearGlass.is("Off"));
    private final BooleanSetting stuckArrows = addSetting(new BooleanSetting("stuck_arrows", "Arrows and stingers stuck in players", true));

    public Overlay() {
        super(MODULE);
    }

    /**
     * Looks the module up by id and returns it only if it is an enabled Overlay; callers read null
     * as "use defaults".
     */
    private static Overlay getActive() {
        ModuleManager.ModuleEntry entry = ModuleManager.getEntry(MODULE.getId());
        return entry != null && entry.getModule() instanceof Overlay overlay && overlay.isEnabled() ? overlay : null;
    }

    /** Should the fire overlay be drawn at all. */
    public static boolean shouldRenderFire() {
        Overlay overlay = getActive();
        return overlay == null || overlay.fireOverlay.isOn();
    }

    /** Vertical offset (0..0.45) that lowers the fire overlay off the screen. */
    public static float fireOverlayOffset() {
        Overlay overlay = getActive();
        if (overlay == null) {
            return 0f;
        }
        // Height 60% gives (1 - 0.6) * 0.45 = 0.18; 100% gives 0 and 0% the full 0.45.
        return (1f - overlay.fireHeight.getFloat() / 100f) * 0.45f;
    }

    /** Scales the alpha of the pumpkin/frost overlay textures. */
    public static float getOverlayAlpha(String path, float alpha) {
        Overlay overlay = getActive();
        if (overlay == null || path == null) {
            return alpha;
        }
        // Matched by substring of the texture path; pumpkin at 40% turns alpha 1.0 into 0.4.
        if (path.contains("pumpkinblur")) {
            return alpha * overlay.pumpkinOverlay.getFloat() / 100f;
        }
        if (path.contains("powder_snow_outline")) {
            return alpha * overlay.frostOverlay.getFloat() / 100f;
        }
        return alpha;
    }

    /** Should the spyglass scope overlay be drawn. */
    public static boolean shouldRenderSpyglass() {
        Overlay overlay = getActive();
        return overlay == null || overlay.spyglassOverlay.isOn();
    }

    /** Should the camera shake when you take damage. */
    public static boolean shouldShakeOnHurt() {
        Overlay overlay = getActive();
        return overlay == null || overlay.hurtShake.isOn();
    }

    /** Whether view bobbing should be reduced so that only the hand bobs. */
    public static boolean isMinimalBobbing() {
        Overlay overlay = getActive();
        return overlay != null && overlay.minimalBobbing.isOn();
    }

    /**
     * Amount by which the local player's first-person shield should be lowered. 0 draws
     * the shield normally.
     */
    public static float getShieldLowerOffset(class_1309 entity, class_1799 activeItem, String perspective) {
        Overlay overlay = getActive();
        // Any failed condition yields no offset: the setting is 0, the entity is not the client's
        // field_1724, the perspective name lacks the FIRST_PERSON prefix, or the active item is
        // not field_8255.
        if (overlay == null || overlay.shieldLower.getDouble() <= 0 || entity != class_310.method_1551().field_1724
                || perspective == null || !perspective.startsWith("FIRST_PERSON")
                || activeItem == null || !activeItem.method_31574(class_1802.field_8255)) {
            return 0f;
        }
        // The percentage maps linearly onto 0..0.2; 50% lowers by 0.1.
        return overlay.shieldLower.getFloat() / 100f * 0.2f;
    }

    /** Should you hide a piece of armour. */
    public static boolean shouldHideArmor(class_1309 entity, class_1304 slot, class_1799 stack) {
        Overlay overlay = getActive();
        // Only class_1657 entities with a non-empty stack are considered.
        if (overlay == null || !(entity instanceof class_1657) || stack == null || stack.method_7960()) {
            return false;
        }
        boolean hide = switch (slot) {
            case field_6169 -> overlay.hideHelmet.isOn();
            // A chest-slot stack matching item field_8833 stays visible even when chestplates are
            // hidden.
            case field_6174 -> overlay.hideChestplate.isOn() && !stack.method_31574(class_1802.field_8833);
            case field_6172 -> overlay.hideLeggings.isOn();
            case field_6166 -> overlay.hideBoots.isOn();
            default -> false;
        };
        // In "Only me" mode, hiding applies only when the entity is the client's field_1724.
        return hide && (overlay.hideArmorOn.is("Everyone") || entity == class_310.method_1551().field_1724);
    }

    /** Should arrows and bee stingers stuck in players be rendered */
    public static boolean shouldShowStuckArrows() {
        Overlay overlay = getActive();
        return overlay == null || overlay.stuckArrows.isOn();
    }

    // -- clear glass: clears pixels of glass block textures as they are loaded -------------------

    private static String getClearGlassMode() {
        Overlay overlay = getActive();
        if (overlay == null || overlay.clearGlass.is("Off")) {
            return "Off";
        }
        // Yields strings such as "Invisible" or "Frame only+stained"; applyGlassClear checks the
        // suffix and prefix of this string.
        return overlay.clearGlass.getValue() + (overlay.clearStained.isOn() ? "+stained" : "");
    }

    /**
     * Clears the pixels of a loaded glass texture image; in frame-only mode only the
     * inside of each tile is cleared and its border is kept.
     */
    public static void applyGlassClear(String path, class_1011 image) {
        if (path == null || image == null) {
            return;
        }
        // Skips textures without "glass" in the path, as well as pane tops and tinted glass.
        if (!path.contains("glass") || path.contains("pane_top") || path.contains("tinted")) {
            return;
        }
        String mode = getClearGlassMode();
        boolean isStandard = path.equals("block/glass");
        boolean isCtmGlass = path.contains("ctm/") && path.contains("/glass/");
        boolean isStandardVariant = path.contains("/glass/standard/");
        // For example, "block/red_stained_glass" counts as stained, while "block/glass_pane" is
        // neither plain nor stained and is left alone.
        boolean isBlockStainedGlass = path.startsWith("block/") && path.endsWith("_stained_glass");
        boolean isPlainGlass = isStandard || (isCtmGlass && isStandardVariant);
        boolean isStainedGlass = !isPlainGlass && (isBlockStainedGlass || isCtmGlass);
        if (!isPlainGlass && !isStainedGlass) {
            return;
        }
        // Recorded for every recognised glass texture, even when nothing is cleared, so
        // currentMode reflects the mode the last reload was built with.
        currentMode = mode;
        // Stained textures are cleared only when the mode carries the "+stained" suffix.
        if (mode.equals("Off") || (isStainedGlass && !mode.endsWith("+stained"))) {
            return;
        }
        boolean framesOnly = mode.startsWith("Frame");
        int width = image.method_4307();
        int height = image.method_4323();
        // The frame border is one sixteenth of the width but at least 1 pixel: 16 px wide gives 1,
        // 32 px gives 2.
        int border = Math.max(1, width / 16);
        for (int y = 0; y < height; y++) {
            // Animated textures stack square frames vertically
            int tileY = y % width;
            for (int x = 0; x < width; x++) {
                // In frame mode only pixels at least border away from every edge of their square
                // tile are cleared; for a 16x64 animation, y = 17 gives tileY 1, which lies
                // inside.
                if (!framesOnly || x >= border && x < width - border && tileY >= border && tileY < width - border) {
                    // A packed value of 0 has zero alpha, making the pixel fully transparent.
                    image.method_61941(x, y, 0);
                }
            }
        }
    }

    // Glass mode the textures were last built for, and whether a resource reload is running
    private static volatile String currentMode = "Off";
    /**
     * Set by reloadGlassTextures and cleared by the reload's completion callback.
     */
    private static boolean reloading;

    /** The glass mode the reloaded textures were built for. */
    public static String getCurrentMode() {
        // Status text such as "Invisible+stained (reloading)".
        return currentMode + (reloading ? " (reloading)" : "");
    }

    /** Re-generates glass textures when the selected mode changes. */
    public static void reloadGlassTextures(class_310 client) {
        // No reload is started while one is already running, while client.field_1687 is null, or
        // while a screen is open.
        if (reloading || client.field_1687 == null || ClientUtils.getOpenScreen() != null) {
            return;
        }
        String mode = getClearGlassMode();
        if (mode.equals(currentMode)) {
            return;
        }
        reloading = true;
        // Set before the reload so later calls with an unchanged selection return early.
        currentMode = mode;
        // Cleared on success or failure alike, so a failed reload does not block future ones.
        client.method_1521().whenComplete((result, error) -> reloading = false);
    }
}
