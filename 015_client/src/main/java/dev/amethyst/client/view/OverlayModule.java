/*
 * Holds the view tweaks module: static queries that rendering code calls about the fire, pumpkin,
 * frost and spyglass overlays, camera shake, bobbing, shield position, armor pieces and stuck
 * arrows. It also has a filter that rewrites glass and tripwire images passed to it. With the
 * module off, most queries return a neutral answer: overlays drawn, alpha unchanged, no lowering,
 * no player armor hidden. currentGlassMode derives the glass mode the settings ask for, while
 * glassMode records the mode the atlas was last built with. onClientTick compares the two and
 * starts a resource reload when they differ, with reloading preventing overlapping reloads.
 */
package dev.amethyst.client.view;

import dev.amethyst.client.config.ClientConfig;
import dev.amethyst.client.config.settings.BooleanSetting;
import dev.amethyst.client.config.settings.ChoiceSetting;
import dev.amethyst.client.config.settings.SettingGroup;
import dev.amethyst.client.config.settings.SliderSetting;
import dev.amethyst.client.hud.EntityOptimizer;
import dev.amethyst.client.hooks.RenderHooks;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;

import net.minecraft.class_1011;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;

public final class OverlayModule extends Module {
    public static final ModuleInfo INFO = new ModuleInfo("overlay", "Overlay", "Lower or hide the fire overlay, fade the pumpkin and frost overlays, minimal view bobbing, hide armor, clear glass, and more.", Category.VIEW, false, false);

    /**
     * Option text matters: currentGlassMode appends +stained to these labels, and applyGlassFilter
     * tests the result with startsWith("Frame") and endsWith("+stained").
     */
    private static final String[] CLEAR_GLASS_OPTIONS = {"Off", "Frame only", "Invisible"};

    private final SettingGroup overlaysGroup = add(new SettingGroup("Overlays"));
    private final BooleanSetting fire = add(new BooleanSetting("fire", "Fire overlay", true));
    private final SliderSetting fireHeight = (SliderSetting) add(new SliderSetting("fire_height", "Fire overlay height",
        60.0, 0.0, 100.0, 5.0, "%")).visibleIf(fire::get);
    private final SliderSetting pumpkin = add(new SliderSetting("pumpkin", "Pumpkin overlay", 100.0, 0.0, 100.0, 5.0, "%"));
    private final SliderSetting frost = add(new SliderSetting("frost", "Powder snow (frost) overlay", 100.0, 0.0, 100.0, 5.0, "%"));
    private final BooleanSetting spyglass = add(new BooleanSetting("spyglass", "Spyglass scope overlay", true));

    private final SettingGroup cameraGroup = add(new SettingGroup("Camera"));
    private final BooleanSetting hurtShake = add(new BooleanSetting("hurt_shake", "Camera shake when hurt", true));
    private final BooleanSetting minimalBobbing = add(new BooleanSetting("minimal_bobbing", "Minimal view bobbing (only the hand bobs)", false));
    private final SliderSetting shieldLower = add(new SliderSetting("shield_lower", "Lower shield (first person)",
        0.0, 0.0, 100.0, 5.0, "%"));

    private final SettingGroup armorGroup = add(new SettingGroup("Armor"));
    private final BooleanSetting hideHelmet = add(new BooleanSetting("hide_helmet", "Hide helmet", false));
    private final BooleanSetting hideChestplate = add(new BooleanSetting("hide_chestplate", "Hide chestplate", false));
    private final BooleanSetting hideLeggings = add(new BooleanSetting("hide_leggings", "Hide leggings", false));
    private final BooleanSetting hideBoots = add(new BooleanSetting("hide_boots", "Hide boots", false));
    private final ChoiceSetting hideArmorOn = (ChoiceSetting) add(new ChoiceSetting("hide_armor_on", "Hide armor on",
        "Only me", "Only me", "Everyone"))
        .visibleIf(() -> hideHelmet.get() || hideChestplate.get() || hideLeggings.get() || hideBoots.get());

    private final SettingGroup glassGroup = add(new SettingGroup("Glass and arrows"));
    private final ChoiceSetting clearGlass = add(new ChoiceSetting("clear_glass", "Clear glass", "Off", CLEAR_GLASS_OPTIONS));
    private final BooleanSetting clearStained = (BooleanSetting) add(new BooleanSetting("clear_stained", "Stained glass too", true))
        .visibleIf(() -> !clearGlass.is("Off"));
    private final BooleanSetting stuckArrows = add(new BooleanSetting("stuck_arrows", "Arrows and stingers stuck in players", true));

    public OverlayModule() {
        super(INFO);
    }

    private static OverlayModule findInstance() {
        ModuleRegistry.ModuleEntry entry = ModuleRegistry.find(INFO.id());
        return entry != null && entry.module() instanceof OverlayModule m && m.isEnabled() ? m : null;
    }

    public static boolean isFireOverlayEnabled() {
        OverlayModule m = findInstance();
        return m == null || m.fire.get();
    }

    // How far to lower the fire overlay (0 at full height).
    public static float fireHeightScale() {
        // Height 60% gives (1 - 0.6) * 0.45 = 0.18, 100% gives 0 and 0% the largest drop of 0.45;
        // with the module off it returns 0.
        OverlayModule m = findInstance();
        return m == null ? 0f : (1f - m.fireHeight.getFloat() / 100f) * 0.45f;
    }

    // Alpha multiplier for the fullscreen overlay textures, matched by texture path.
    public static float scaleOverlayAlpha(String texturePath, float alpha) {
        OverlayModule m = findInstance();
        if (m == null || texturePath == null) return alpha;
        // Textures are matched by substring, so a pumpkin slider of 50 turns an incoming alpha of
        // 1.0 into 0.5; other paths keep their alpha.
        if (texturePath.contains("pumpkinblur")) return alpha * (float) m.pumpkin.getFloat() / 100f;
        if (texturePath.contains("powder_snow_outline")) return alpha * (float) m.frost.getFloat() / 100f;
        return alpha;
    }

    public static boolean isSpyglassOverlayEnabled() {
        OverlayModule m = findInstance();
        return m == null || m.spyglass.get();
    }

    public static boolean isHurtShakeEnabled() {
        OverlayModule m = findInstance();
        return m == null || m.hurtShake.get();
    }

    public static boolean isMinimalBobbing() {
        OverlayModule m = findInstance();
        return m != null && m.minimalBobbing.get();
    }

    // Only the local player's shield in first person is lowered.
    public static float shieldLowerAmount(class_1309 entity, class_1799 stack, String pose) {
        OverlayModule m = findInstance();
        // A setting of 50% yields 50 / 100 * 0.2 = 0.1; only stacks matching class_1802.field_8255
        // are lowered, and poses not starting with FIRST_PERSON get 0.
        if (m == null || m.shieldLower.get() <= 0) return 0f;
        if (entity != class_310.method_1551().field_1724 || pose == null || !pose.startsWith("FIRST_PERSON")) return 0f;
        return stack != null && stack.method_31574(class_1802.field_8255)
            ? m.shieldLower.getFloat() / 100f * 0.2f : 0f;
    }

    public static boolean shouldHideArmor(class_1309 entity, class_1304 slot, class_1799 stack) {
        // Empty or null stacks are never hidden; entities that are not class_1657 are decided by
        // EntityOptimizer, so the piece toggles here apply only to class_1657 entities.
        if (stack == null || stack.method_7960()) return false;
        if (!(entity instanceof class_1657)) return EntityOptimizer.shouldHideArmor(entity);
        OverlayModule m = findInstance();
        if (m == null) return false;
        boolean hide = switch (slot) {
            case field_6169 -> m.hideHelmet.get();
            // Stacks matching class_1802.field_8833 in this slot stay drawn even with
            // hide_chestplate on.
            case field_6174 -> m.hideChestplate.get() && !stack.method_31574(class_1802.field_8833);
            case field_6172 -> m.hideLeggings.get();
            case field_6166 -> m.hideBoots.get();
            default -> false;
        };
        return hide && (m.hideArmorOn.is("Everyone") || entity == class_310.method_1551().field_1724);
    }

    public static boolean isStuckArrowsEnabled() {
        OverlayModule m = findInstance();
        return m == null || m.stuckArrows.get();
    }

    // What the block atlas currently contains: the mode at the last texture reload.
    private static volatile String glassMode = "Off";
    /**
     * Set while a reload started by onClientTick is pending; it blocks a second reload and adds
     * the suffix to the label.
     */
    private static boolean reloading;

    /**
     * Yields labels such as "Invisible+stained" or "Frame only"; with the module off or set to Off
     * it falls back to ClientConfig.glassTransparent, giving Frame only or Off with no stained
     * suffix.
     */
    private static String currentGlassMode() {
        OverlayModule m = findInstance();
        if (m == null || m.clearGlass.is("Off")) {
            // Fall back to the config flag.
            return ClientConfig.glassTransparent ? "Frame only" : "Off";
        }
        return m.clearGlass.selected() + (m.clearStained.get() ? "+stained" : "");
    }

    /**
     * Also reports a change when ClientConfig.tintTripwire differs from lastStained, so toggling
     * the tripwire tint starts a reload as well.
     */
    public static boolean glassConfigChanged() {
        return !currentGlassMode().equals(glassMode) || lastStained != ClientConfig.tintTripwire;
    }

    /**
     * Recording both values before the reload starts keeps glassConfigChanged false on later
     * ticks, so the same change does not start another reload.
     */
    public static void updateGlassMode() {
        glassMode = currentGlassMode();
        lastStained = ClientConfig.tintTripwire;
    }

    private static volatile boolean lastStained;

    // Recolors the tripwire texture in red tones, keeping its brightness and alpha.
    private static void tintTripwireImage(class_1011 image) {
        int w = image.method_4307();
        int h = image.method_4323();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = image.method_61940(x, y);
                int a = argb >>> 24;
                if (a == 0) continue;
                // Gray weights red, green and blue by 3, 6 and 1 tenths. A white pixel gives gray
                // 255, red 255, green and blue 40; black gives red 90 and green 0. Blue is written
                // equal to green.
                int gray = (((argb >> 16) & 0xFF) * 3 + ((argb >> 8) & 0xFF) * 6 + (argb & 0xFF)) / 10;
                int red = Math.min(255, 90 + gray * 165 / 255);
                int green = gray * 40 / 255;
                image.method_61941(x, y, (a << 24) | (red << 16) | (green << 8) | green);
            }
        }
    }

    public static void applyGlassFilter(String texturePath, class_1011 image) {
        // The tripwire texture is handled first and returns, so it never reaches the glass checks;
        // lastStained is updated whenever this image is seen, even with tinting off.
        if (texturePath != null && image != null && texturePath.equals("block/tripwire")) {
            lastStained = ClientConfig.tintTripwire;
            if (lastStained) tintTripwireImage(image);
            return;
        }
        if (texturePath == null || image == null
            || !texturePath.contains("glass")
            || texturePath.contains("pane_top") || texturePath.contains("tinted")) return;

        String mode = currentGlassMode();
        // Plain glass and stained glass, including connected-texture variants.
        boolean inCtm = texturePath.contains("ctm/") && texturePath.contains("/glass/");
        // block/glass and connected-texture paths under /glass/standard/ count as plain glass;
        // block/..._stained_glass and any other ctm/ path containing /glass/ count as colored.
        boolean standardGlass = texturePath.equals("block/glass") || inCtm && texturePath.contains("/glass/standard/");
        boolean coloredGlass = !standardGlass && (texturePath.startsWith("block/") && texturePath.endsWith("_stained_glass") || inCtm);
        if (!standardGlass && !coloredGlass) return;

        // glassMode is updated for every matching glass texture, including when the mode is Off,
        // so it reflects what the atlas was last built with.
        glassMode = mode;
        // Colored glass is cleared only when the mode ends with +stained; Invisible without the
        // suffix changes plain glass alone.
        if (mode.equals("Off") || coloredGlass && !mode.endsWith("+stained")) return;

        boolean frameOnly = mode.startsWith("Frame");
        int w = image.method_4307();
        int h = image.method_4323();
        // Treat the image as square frames stacked vertically; "Frame only" keeps a border around each.
        int border = Math.max(1, w / 16);
        for (int y = 0; y < h; y++) {
            int fy = y % w;
            for (int x = 0; x < w; x++) {
                // Invisible clears every pixel; Frame only clears just the interior at least
                // border pixels from each edge of the frame.
                if (!frameOnly || x >= border && x < w - border && fy >= border && fy < w - border) {
                    image.method_61941(x, y, 0);
                }
            }
        }
    }

    public static String glassModeLabel() {
        return glassMode + (reloading ? " (reloading)" : "");
    }

    // Reloads resources once the glass settings differ from what the atlas was built with.
    public static void onClientTick(class_310 client) {
        // Requires field_1687 to be non-null and no active RenderHooks editor; reloading is set
        // before the reload starts, and whenComplete clears it whether the reload succeeds or
        // fails.
        if (!reloading && client.field_1687 != null && RenderHooks.activeEditor() == null && glassConfigChanged()) {
            reloading = true;
            updateGlassMode();
            client.method_1521().whenComplete((r, t) -> reloading = false);
        }
    }
}
