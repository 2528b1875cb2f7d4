package dev.amethyst.client.visual;

import dev.amethyst.client.config.BooleanSetting;
import dev.amethyst.client.config.ChoiceSetting;
import dev.amethyst.client.config.DoubleSetting;
import dev.amethyst.client.config.SectionHeader;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.ui.ScreenManager;

import net.minecraft.class_1011;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;

// Client-side tweaks to overlays, the camera, armor, glass and stuck arrows. All the
// getters here are static and return their default when the module is off, so the
// call sites can read them without holding onto the instance.
public final class OverlayModule extends Module {

    public static final ModuleInfo INFO = new ModuleInfo(
            "overlay",
            "Overlay",
            "Lower or hide the fire overlay, fade the pumpkin and frost overlays, " +
            "minimal view bobbing, hide armor, clear glass, and more.",
            Category.VIEW, false, false);

    private static final String[] GLASS_MODES = {"Off", "Frame only", "Invisible"};

    private final SectionHeader overlaysGroup = registerSetting(new SectionHeader("Overlays"));
    private final BooleanSetting fireOverlay = registerSetting(new BooleanSetting(
            "fire", "Fire overlay", true));
    private final DoubleSetting fireHeight = (DoubleSetting) registerSetting(new DoubleSetting(
            "fire_height", "Fire overlay height", 60, 0, 100, 5, "%"))
            .visibleWhen(fireOverlay::getValue);
    private final DoubleSetting pumpkinOverlay = registerSetting(new DoubleSetting(
            "pumpkin", "Pumpkin overlay", 100, 0, 100, 5, "%"));
    private final DoubleSetting frostOverlay = registerSetting(new DoubleSetting(
            "frost", "Powder snow (frost) overlay", 100, 0, 100, 5, "%"));
    private final BooleanSetting spyglassOverlay = registerSetting(new BooleanSetting(
            "spyglass", "Spyglass scope overlay", true));

    private final SectionHeader cameraGroup = registerSetting(new SectionHeader("Camera"));
    private final BooleanSetting hurtShake = registerSetting(new BooleanSetting(
            "hurt_shake", "Camera shake when hurt", true));
    private final BooleanSetting minimalBobbing = registerSetting(new BooleanSetting(
            "minimal_bobbing", "Minimal view bobbing (only the hand bobs)", false));
    private final DoubleSetting shieldLower = registerSetting(new DoubleSetting(
            "shield_lower", "Lower shield (first person)", 0, 0, 100, 5, "%"));

    private final SectionHeader armorGroup = registerSetting(new SectionHeader("Armor"));
    private final BooleanSetting hideHelmet = registerSetting(new BooleanSetting(
            "hide_helmet", "Hide helmet", false));
    private final BooleanSetting hideChestplate = registerSetting(new BooleanSetting(
            "hide_chestplate", "Hide chestplate", false));
    private final BooleanSetting hideLeggings = registerSetting(new BooleanSetting(
            "hide_leggings", "Hide leggings", false));
    private final BooleanSetting hideBoots = registerSetting(new BooleanSetting(
            "hide_boots", "Hide boots", false));
    private final ChoiceSetting hideArmorOn = (ChoiceSetting) registerSetting(new ChoiceSetting(
            "hide_armor_on", "Hide armor on", "Only me", "Only me", "Everyone"))
            .visibleWhen(() -> hideHelmet.getValue() || hideChestplate.getValue()
                    || hideLeggings.getValue() || hideBoots.getValue());

    private final SectionHeader glassGroup = registerSetting(new SectionHeader("Glass and arrows"));
    private final ChoiceSetting clearGlass = registerSetting(new ChoiceSetting(
            "clear_glass", "Clear glass", "Off", GLASS_MODES));
    private final BooleanSetting clearStained = (BooleanSetting) registerSetting(new BooleanSetting(
            "clear_stained", "Stained glass too", true))
            .visibleWhen(() -> !clearGlass.isSelected("Off"));
    private final BooleanSetting stuckArrows = registerSetting(new BooleanSetting(
            "stuck_arrows", "Arrows and stingers stuck in players", true));

    public OverlayModule() {
        super(INFO);
    }

    /**
     * Null when the registry has no entry, the entry holds something other than an OverlayModule,
     * or the module is inactive; every getter below treats null as "use the default".
     */
    private static OverlayModule activeInstance() {
        ModuleRegistry.Entry entry = ModuleRegistry.getEntry(INFO.getId());
        return entry != null && entry.getModule() instanceof OverlayModule m
                && m.isActive() ? m : null;
    }

    // --- overlay hooks ----------------------------------------------------

    public static boolean isFireOverlayShown() {
        OverlayModule m = activeInstance();
        return m == null || m.fireOverlay.getValue();
    }

    // How far to lower the fire overlay: 0 when the module is off, growing up to 0.45
    // as the height setting is turned down to 0.
    public static float getFireOverlayOffset() {
        OverlayModule m = activeInstance();
        // With the default height of 60 the offset is (1 - 0.6) * 0.45 = 0.18; at 100 it is 0 and
        // at 0 it is 0.45.
        return m == null ? 0
                : (1 - m.fireHeight.getFloatValue() / 100) * 0.45f;
    }

    // Applied to the blend opacity of the pumpkin and frost overlays.
    public static float scaleOverlay(String id, float opacity) {
        OverlayModule m = activeInstance();
        // A null id, or one matching neither overlay, leaves the opacity unchanged.
        if (m == null || id == null) return opacity;
        if (id.contains("pumpkinblur")) {
            // At 50 % an opacity of 0.8 becomes 0.4; at 0 % the overlay is fully faded.
            return opacity * m.pumpkinOverlay.getFloatValue() / 100f;
        }
        if (id.contains("powder_snow_outline")) {
            return opacity * m.frostOverlay.getFloatValue() / 100f;
        }
        return opacity;
    }

    public static boolean isSpyglassOverlayEnabled() {
        OverlayModule m = activeInstance();
        return m == null || m.spyglassOverlay.getValue();
    }

    // --- camera hooks -----------------------------------------------------

    public static boolean isHurtShakeEnabled() {
        OverlayModule m = activeInstance();
        return m == null || m.hurtShake.getValue();
    }

    public static boolean isMinimalBobbingEnabled() {
        OverlayModule m = activeInstance();
        return m != null && m.minimalBobbing.getValue();
    }

    // How far to lower the local player's shield in first person: up to 0.2, scaled
    // by the setting. Anything else gets 0.
    public static float getShieldLowerAmount(class_1309 holder, class_1799 shield,
                                             String displayContext) {
        OverlayModule m = activeInstance();
        // A setting of 0 returns before the client is read, so the common case costs nothing.
        if (m == null || m.shieldLower.getDoubleValue() <= 0) return 0;
        class_310 client = class_310.method_1551();
        // Identity comparison with field_1724: a different object for the same entity does not
        // count. A null display context, or one not starting with FIRST_PERSON, also gives 0.
        if (holder != client.field_1724
                || displayContext == null
                || !displayContext.startsWith("FIRST_PERSON")
                || shield == null || !shield.method_31574(class_1802.field_8255)) {
            return 0;
        }
        // At 50 % the shield drops by 0.1; at 100 % by 0.2.
        return m.shieldLower.getFloatValue() / 100f * 0.2f;
    }

    // --- armor hiding -----------------------------------------------------

    // True when the piece in this slot should skip rendering. Players only, and the
    // chest slot keeps an elytra shown. Depending on the setting this applies to the
    // local player only or to everyone.
    public static boolean shouldHideArmor(class_1309 holder, class_1304 slot,
                                          class_1799 armor) {
        OverlayModule m = activeInstance();
        if (m == null) return false;
        // Null stacks, and stacks for which method_7960 is true, are never hidden.
        if (!(holder instanceof class_1657) || armor == null
                || armor.method_7960()) {
            return false;
        }
        boolean hide = switch (slot) {
            case field_6169 -> m.hideHelmet.getValue();
            case field_6174 -> m.hideChestplate.getValue()
                    && !armor.method_31574(class_1802.field_8833);
            case field_6172 -> m.hideLeggings.getValue();
            case field_6166 -> m.hideBoots.getValue();
            // Any slot other than the four armor slots is never hidden.
            default -> false;
        };
        // Under "Only me" the holder must be the same object as field_1724.
        return hide && (m.hideArmorOn.isSelected("Everyone")
                || holder == class_310.method_1551().field_1724);
    }

    // --- stuck arrows and stingers ----------------------------------------

    // Whether arrows and stingers stuck in players are shown.
    public static boolean isStuckArrowsEnabled() {
        OverlayModule m = activeInstance();
        return m == null || m.stuckArrows.getValue();
    }

    // --- clear glass ------------------------------------------------------

    // Glass textures are edited as they are loaded; this class picks the mode, records
    // the mode applied and triggers the resource reload when it changes.

    private static String currentMode() {
        OverlayModule m = activeInstance();
        if (m == null || m.clearGlass.isSelected("Off")) return "Off";
        // Gives "Off", "Frame only", "Invisible", or one of the last two with "+stained". Toggling
        // the stained option while glass is Off still gives "Off", so no reload is triggered.
        return m.clearGlass.getSelected()
                + (m.clearStained.getValue() ? "+stained" : "");
    }

    // Applies the current clear-glass mode to one glass texture, given its id and its
    // pixels. The mode in force is recorded for every matching texture, even when it
    // is "Off", so a later mode change is noticed.
    public static void applyGlassMode(String textureId, class_1011 pixels) {
        if (textureId == null || pixels == null) return;
        // Matching is case-sensitive and by substring, so any id containing "glass" gets this far.
        if (!textureId.contains("glass")
                // Skip pane tops and tinted glass.
                || textureId.contains("pane_top")
                || textureId.contains("tinted")) return;

        String mode = currentMode();
        // Plain glass is block/glass and the CTM "standard" glass; stained glass is
        // block stained glass and any other CTM glass texture.
        boolean connectedTexture = textureId.contains("ctm/")
                && textureId.contains("/glass/");
        boolean glassFrame = textureId.equals("block/glass")
                || connectedTexture && textureId.contains("/glass/standard/");
        // Excluding glassFrame means a texture is never both plain and stained;
        // "block/red_stained_glass" is stained, "block/glass" is plain.
        boolean stainedFrame = !glassFrame
                && ((textureId.startsWith("block/")
                        && textureId.endsWith("_stained_glass"))
                        || connectedTexture);
        if (!glassFrame && !stainedFrame) return;

        // Recorded before the early return below, so an "Off" pass also updates the applied mode.
        appliedMode = mode;
        // Stained textures keep their pixels unless the mode ends in "+stained".
        if (mode.equals("Off") || (stainedFrame && !mode.endsWith("+stained"))) {
            return;
        }
        boolean outlineOnly = mode.startsWith("Frame");
        int w = pixels.method_4307();
        int h = pixels.method_4323();
        // Border width kept in "Frame only" mode: a sixteenth of the texture width.
        int w2 = Math.max(1, w / 16);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Row within the current square frame of a vertically stacked texture.
                int off = y % w;
                // In "Frame only" mode the border pixels are skipped and only the interior is
                // overwritten; "Invisible" overwrites every pixel.
                if (outlineOnly && !(x >= w2 && x < w - w2
                        && off >= w2 && off < w - w2)) {
                    continue;
                }
                pixels.method_61941(x, y, 0);
            }
        }
    }

    // The clear-glass mode the glass textures were last processed with.
    private static volatile String appliedMode = "Off";
    /**
     * True from the start of a reload until its completion callback runs.
     */
    private static boolean reloading;

    public static String getModeLabel() {
        return appliedMode + (reloading ? " (reloading)" : "");
    }

    // Starts one resource reload when the selected mode no longer matches the applied
    // one. Skipped while a reload is running, outside a world, or while the screen
    // manager has a current screen.
    public static void updateMode(class_310 client) {
        // The cheap checks run first; the mode comparison builds strings, so it comes last.
        if (reloading) return;
        if (client.field_1687 == null) return;
        if (ScreenManager.getCurrentScreen() != null) return;
        if (currentMode().equals(appliedMode)) return;

        reloading = true;
        // Set before the reload so the label shows the new mode at once; applyGlassMode records it
        // again as each texture is reprocessed.
        appliedMode = currentMode();
        // whenComplete runs on both success and failure, so a failed reload still clears the flag.
        client.method_1521().whenComplete((v, error) -> reloading = false);
    }
}
