package dev.amethyst.client.modules.view;

import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.config.setting.CategoryOption;
import dev.amethyst.client.config.setting.ModeSetting;
import dev.amethyst.client.config.setting.SliderSetting;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.module.ModuleRegistry.ModuleEntry;
import dev.amethyst.client.util.ClientHelper;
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
     * getGlassMode and applyClearGlass match these by prefix ("Frame") and by "Off", so renaming a
     * mode changes behaviour.
     */
    private static final String[] CLEAR_GLASS_MODES = {"Off", "Frame only", "Invisible"};

    // Overlays
    private final CategoryOption overlaysGroup = addSetting(new CategoryOption("Overlays"));
    private final BooleanSetting fireOverlay = addSetting(new BooleanSetting("fire", "Fire overlay", true));
    private final SliderSetting fireHeight = (SliderSetting) addSetting(new SliderSetting("fire_height", "Fire overlay height", 60, 0, 100, 5, "%")).visibleWhen(this.fireOverlay::getValue);
    private final SliderSetting pumpkinOverlay = addSetting(new SliderSetting("pumpkin", "Pumpkin overlay", 100, 0, 100, 5, "%"));
    private final SliderSetting frostOverlay = addSetting(new SliderSetting("frost", "Powder snow (frost) overlay", 100, 0, 100, 5, "%"));
    private final BooleanSetting spyglassOverlay = addSetting(new BooleanSetting("spyglass", "Spyglass scope overlay", true));

    // Camera
    private final CategoryOption cameraGroup = addSetting(new CategoryOption("Camera"));
    private final BooleanSetting hurtShake = addSetting(new BooleanSetting("hurt_shake", "Camera shake when hurt", true));
    private final BooleanSetting minimalBobbing = addSetting(new BooleanSetting("minimal_bobbing", "Minimal view bobbing (only the hand bobs)", false));
    private final SliderSetting shieldLower = addSetting(new SliderSetting("shield_lower", "Lower shield (first person)", 0, 0, 100, 5, "%"));

    // Armor
    private final CategoryOption armorGroup = addSetting(new CategoryOption("Armor"));
    private final BooleanSetting hideHelmet = addSetting(new BooleanSetting("hide_helmet", "Hide helmet", false));
    private final BooleanSetting hideChestplate = addSetting(new BooleanSetting("hide_chestplate", "Hide chestplate", false));
    private final BooleanSetting hideLeggings = addSetting(new BooleanSetting("hide_leggings", "Hide leggings", false));
    private final BooleanSetting hideBoots = addSetting(new BooleanSetting("hide_boots", "Hide boots", false));
    private final ModeSetting hideArmorOn = (ModeSetting) addSetting(new ModeSetting("hide_armor_on", "Hide armor on", "Only me", "Only me", "Everyone")).visibleWhen(() -> this.hideHelmet.getValue() || this.hideChestplate.getValue() || this.hideLeggings.getValue() || this.hideBoots.getValue());

    // Glass and arrows
    private final CategoryOption glassGroup = addSetting(new CategoryOption("Glass and arrows"));
    private final ModeSetting clearGlass = addSetting(new ModeSetting("clear_glass", "Clear glass", "Off", CLEAR_GLASS_MODES));
    private final BooleanSetting clearStained = (BooleanSetting) addSetting(new BooleanSetting("clear_stained", "Stained glass too", true)).visibleWhen(() -> !this.clearGlass.is("Off"));
    private final BooleanSetting stuckArrows = addSetting(new BooleanSetting("stuck_arrows", "Arrows and stingers stuck in players", true));

    public OverlayModule() {
        super(INFO);
    }

    /** The module while it is enabled, or null. */
    private static OverlayModule getInstance() {
        ModuleEntry entry = ModuleRegistry.get(INFO.getId());
        // Null whenever the module is off. Each accessor's null branch then returns the vanilla
        // behaviour.
        return entry != null && entry.getModule() instanceof OverlayModule overlay && overlay.isEnabled() ? overlay : null;
    }

    /** True when the first-person fire overlay should render. */
    public static boolean shouldRenderFire() {
        OverlayModule overlay = getInstance();
        return overlay == null || overlay.fireOverlay.getValue();
    }

    /** How far to lower the fire overlay: 0 at full height, 0.45 at zero height. */
    public static float getFireHeightFactor() {
        OverlayModule overlay = getInstance();
        // Default 60 gives (1 - 0.6) * 0.45 = 0.18; 100 gives 0.
        return overlay == null ? 0 : (1.0F - overlay.fireHeight.getFloat() / 100.0F) * 0.45F;
    }

    /** Scales a screen overlay's strength by its setting, picked by texture. */
    public static float scaleOverlay(String textureId, float strength) {
        OverlayModule overlay = getInstance();
        if (overlay == null || textureId == null) {
            return strength;
        }
        if (textureId.contains("pumpkinblur")) {
            return strength * overlay.pumpkinOverlay.getFloat() / 100.0F;
        }
        if (textureId.contains("powder_snow_outline")) {
            return strength * overlay.frostOverlay.getFloat() / 100.0F;
        }
        return strength;
    }

    /** True when the spyglass scope overlay should render. */
    public static boolean shouldRenderSpyglass() {
        OverlayModule overlay = getInstance();
        return overlay == null || overlay.spyglassOverlay.getValue();
    }

    /** True when the camera should shake from damage hits. */
    public static boolean shouldShakeCamera() {
        OverlayModule overlay = getInstance();
        return overlay == null || overlay.hurtShake.getValue();
    }

    /** True when view bobbing should be cancelled but hand bobbing kept. */
    public static boolean isMinimalBobbing() {
        OverlayModule overlay = getInstance();
        return overlay != null && overlay.minimalBobbing.getValue();
    }

    /** Lowers the local player's shield, in first person only. */
    public static float getShieldLowerOffset(class_1309 entity, class_1799 stack, String hand) {
        OverlayModule overlay = getInstance();
        // The slider is 0..100, mapped to an offset of 0 to 0.2; 50 gives 0.1.
        if (overlay == null || overlay.shieldLower.getValue() <= 0
                || entity != class_310.method_1551().field_1724
                || hand == null || !hand.startsWith("FIRST_PERSON")
                || stack == null || !stack.method_31574(class_1802.field_8255)) {
            return 0;
        }
        return overlay.shieldLower.getFloat() / 100.0F * 0.2F;
    }

    /**
     * True when this armor piece should be hidden from rendering. Elytra in
     * the chest slot stay visible.
     */
    public static boolean shouldHideArmor(class_1309 entity, class_1304 slot, class_1799 stack) {
        OverlayModule overlay = getInstance();
        // Only class_1657 entities with a non-empty stack can have armour hidden.
        if (overlay == null || !(entity instanceof class_1657) || stack == null || stack.method_7960()) {
            return false;
        }

        boolean hide = switch (slot) {
            case field_6169 -> overlay.hideHelmet.getValue();
            case field_6174 -> overlay.hideChestplate.getValue() && !stack.method_31574(class_1802.field_8833);
            case field_6172 -> overlay.hideLeggings.getValue();
            case field_6166 -> overlay.hideBoots.getValue();
            default -> false;
        };

        // "Only me" hides armour only on the entity identical to field_1724.
        return hide && (overlay.hideArmorOn.is("Everyone") || entity == class_310.method_1551().field_1724);
    }

    /** True when arrows stuck in players should render. */
    public static boolean shouldShowStuckArrows() {
        OverlayModule overlay = getInstance();
        return overlay == null || overlay.stuckArrows.getValue();
    }

    /** The clear glass mode the glass textures were last built with. */
    private static volatile String currentGlassMode = "Off";
    /**
     * Set while a resource reload started by reloadGlassTextures is pending, so only one runs at a
     * time.
     */
    private static boolean reloading;

    /** The clear glass mode key ("Off" while the module is off). */
    private static String getGlassMode() {
        OverlayModule overlay = getInstance();

        if (overlay == null || overlay.clearGlass.is("Off")) {
            return "Off";
        }

        // Produces keys such as "Invisible" or "Frame only+stained". applyClearGlass tests the
        // "+stained" suffix.
        return overlay.clearGlass.getValue() + (overlay.clearStained.getValue() ? "+stained" : "");
    }

    /**
     * Clears the pixels of a glass texture according to the clear glass mode
     * and records the mode the glass was built with.
     */
    public static void applyClearGlass(String textureId, class_1011 image) {
        // Any id without "glass", and pane tops and tinted glass, are left untouched.
        if (textureId == null || image == null || !textureId.contains("glass")
                || textureId.contains("pane_top") || textureId.contains("tinted")) {
            return;
        }

        String mode = getGlassMode();

        // tintable: plain glass; dots: stained glass. Connected-texture glass
        // counts as plain in its standard set and as stained otherwise.
        boolean ctmForm = textureId.contains("ctm/") && textureId.contains("/glass/");
        boolean tintable = textureId.equals("block/glass") || (ctmForm && textureId.contains("/glass/standard/"));
        // && binds tighter than ||: "block/red_stained_glass" counts as dots, as does any ctm
        // "/glass/" path outside "standard". "block/glass" is tintable.
        boolean dots = !tintable && (textureId.startsWith("block/") && textureId.endsWith("_stained_glass") || ctmForm);

        if (!tintable && !dots) {
            return;
        }

        // This is recorded before the Off check, so the status shows the mode even when no pixel
        // is cleared.
        currentGlassMode = mode;

        // Stained glass is cleared only when the mode carries "+stained".
        if (mode.equals("Off") || (dots && !mode.endsWith("+stained"))) {
            return;
        }

        // Frame only keeps a border and clears the inside; Invisible clears every pixel.
        boolean frameOnly = mode.startsWith("Frame");
        int width = image.method_4307();
        int height = image.method_4323();
        // A 16-pixel-wide texture gets a 1-pixel frame, 32 gets 2. Narrower than 16 still gets 1.
        int border = Math.max(1, width / 16);

        for (int row = 0; row < height; row++) {
            // A 16×64 image holds four frames; row 20 maps to frame row 4, so every frame gets its
            // own border.
            int imageRow = row % width; // Animation frames are stacked, each as tall as the image is wide.

            for (int column = 0; column < width; column++) {
                // Setting a pixel to 0 zeroes every channel, alpha included.
                if (!frameOnly || column >= border && column < width - border && imageRow >= border && imageRow < width - border) {
                    image.method_61941(column, row, 0);
                }
            }
        }
    }

    /** The applied glass mode, marked while a reload runs. */
    public static String getGlassStatus() {
        return currentGlassMode + (reloading ? " (reloading)" : "");
    }

    /**
     * Reloads the resources when the clear glass mode changed while in a
     * world with no screen open, so the glass textures get rebuilt.
     */
    public static void reloadGlassTextures(class_310 client) {
        // The reload only starts in a world with no screen open, and never while one is pending.
        if (!reloading && client.field_1687 != null && ClientHelper.getScreen() == null && !getGlassMode().equals(currentGlassMode)) {
            reloading = true;
            // The mode is updated before reloading, so later calls match and do not start another
            // reload.
            currentGlassMode = getGlassMode();
            // reloading clears when the reload finishes, whether it succeeded or failed.
            client.method_1521().whenComplete((result, error) -> reloading = false);
        }
    }
}
