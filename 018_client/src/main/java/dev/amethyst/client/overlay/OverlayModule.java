package dev.amethyst.client.overlay;

import com.mojang.blaze3d.platform.NativeImage;

import dev.amethyst.client.chat.ChatMessenger;
import dev.amethyst.client.config.settings.BooleanSetting;
import dev.amethyst.client.config.settings.ChoiceSetting;
import dev.amethyst.client.config.settings.NumberSetting;
import dev.amethyst.client.config.settings.SettingGroup;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleManager;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Vanilla overlay and view options: lower the fire overlay (or remove it), fade the pumpkin and
 * powder-snow overlays to a percentage, disable the spyglass scope and hurt shake,
 * use minimal view bobbing, lower the shield, selectively hide worn armor,
 * hide arrows stuck in players, and clear glass.
 * <p>
 * Glass clearing rewrites the block textures and reloads the resource packs.
 */
public final class OverlayModule extends Module {

    public static final ModuleInfo INFO = new ModuleInfo(
            "overlay",
            "Overlay",
            "Lower or hide the fire overlay, fade the pumpkin and frost overlays, minimal view bobbing,"
                    + " hide armor, clear glass, and more.",
            ModuleCategory.VIEW,
            false,
            false
    );

    /**
     * Modes are matched by text elsewhere ("Off", startsWith("Frame")), so renaming an entry
     * changes behaviour.
     */
    private static final String[] GLASS_MODES = {"Off", "Frame only", "Invisible"};

    private final SettingGroup overlaysGroup = register(new SettingGroup("Overlays"));
    private final BooleanSetting fireOverlay = register(new BooleanSetting("fire", "Fire overlay", true));
    private final NumberSetting fireHeight =
            (NumberSetting) register(new NumberSetting("fire_height", "Fire overlay height", 60, 0, 100, 5, "%"))
                    .visibleWhen(fireOverlay::isEnabled);
    private final NumberSetting pumpkinOverlay = register(
            new NumberSetting("pumpkin", "Pumpkin overlay", 100, 0, 100, 5, "%"));
    private final NumberSetting frostOverlay = register(
            new NumberSetting("frost", "Powder snow (frost) overlay", 100, 0, 100, 5, "%"));
    private final BooleanSetting spyglassOverlay = register(new BooleanSetting("spyglass", "Spyglass scope overlay", true));

    private final SettingGroup cameraGroup = register(new SettingGroup("Camera"));
    private final BooleanSetting hurtShake = register(new BooleanSetting("hurt_shake", "Camera shake when hurt", true));
    private final BooleanSetting minimalBobbing = register(new BooleanSetting(
            "minimal_bobbing", "Minimal view bobbing (only the hand bobs)", false));
    private final NumberSetting shieldLower = register(
            new NumberSetting("shield_lower", "Lower shield (first person)", 0, 0, 100, 5, "%"));

    private final SettingGroup armorGroup = register(new SettingGroup("Armor"));
    private final BooleanSetting hideHelmet = register(new BooleanSetting("hide_helmet", "Hide helmet", false));
    private final BooleanSetting hideChestplate = register(new BooleanSetting("hide_chestplate", "Hide chestplate", false));
    private final BooleanSetting hideLeggings = register(new BooleanSetting("hide_leggings", "Hide leggings", false));
    private final BooleanSetting hideBoots = register(new BooleanSetting("hide_boots", "Hide boots", false));
    private final ChoiceSetting hideArmorOn = (ChoiceSetting) register(
                    new ChoiceSetting("hide_armor_on", "Hide armor on", "Only me", "Only me", "Everyone"))
            .visibleWhen(() -> hideHelmet.isEnabled() || hideChestplate.isEnabled() || hideLeggings.isEnabled()
                    || hideBoots.isEnabled());

    private final SettingGroup glassGroup = register(new SettingGroup("Glass and arrows"));
    private final ChoiceSetting clearGlass =
            register(new ChoiceSetting("clear_glass", "Clear glass", "Off", GLASS_MODES));
    private final BooleanSetting clearStained = (BooleanSetting)
            register(new BooleanSetting("clear_stained", "Stained glass too", true)).visibleWhen(() -> !clearGlass.is("Off"));
    private final BooleanSetting stuckArrows =
            register(new BooleanSetting("stuck_arrows", "Arrows and stingers stuck in players", true));

    /** The glass mode whose frames are currently baked into the textures (may lag clearGlass briefly). */
    private static volatile String appliedMode = "Off";

    /** True while a glass-clearing resource reload is in flight. */
    private static boolean reloading;

    public OverlayModule() {
        super(INFO);
    }

    /** Returns the module while it is enabled, otherwise null. */
    private static OverlayModule getActiveOverlay() {
        // The module is looked up on every call, so a missing entry or a disabled module behaves
        // as if no option were set.
        ModuleManager.ModuleEntry entry = ModuleManager.getEntry(INFO.getId());
        return entry != null && entry.getModule() instanceof OverlayModule overlay && overlay.isEnabled()
                ? overlay : null;
    }

    public static boolean shouldHideFire() {
        OverlayModule overlay = getActiveOverlay();
        return overlay == null || overlay.fireOverlay.isEnabled();
    }

    /** How far to lower the fire overlay; 0 leaves it at full height. */
    public static float getFireHeightScale() {
        OverlayModule overlay = getActiveOverlay();
        // A 60% height gives (1 - 0.6) * 0.45 = 0.18; 100% gives 0 and 0% gives the maximum of
        // 0.45.
        return overlay == null ? 0.0F : (1.0F - overlay.fireHeight.getFloatValue() / 100.0F) * 0.45F;
    }

    public static float scaleOverlayAlpha(String name, float alpha) {
        OverlayModule overlay = getActiveOverlay();
        if (overlay == null || name == null) {
            return alpha;
        }
        // Matched by substring of the texture name; at 40% an alpha of 1.0 becomes 0.4, and other
        // overlays keep their alpha.
        if (name.contains("pumpkinblur")) {
            return alpha * overlay.pumpkinOverlay.getFloatValue() / 100.0F;
        }
        if (name.contains("powder_snow_outline")) {
            return alpha * overlay.frostOverlay.getFloatValue() / 100.0F;
        }
        return alpha;
    }

    public static boolean shouldHideSpyglass() {
        OverlayModule overlay = getActiveOverlay();
        return overlay == null || overlay.spyglassOverlay.isEnabled();
    }

    public static boolean shouldShakeOnHurt() {
        OverlayModule overlay = getActiveOverlay();
        return overlay == null || overlay.hurtShake.isEnabled();
    }

    public static boolean isMinimalBobbing() {
        OverlayModule overlay = getActiveOverlay();
        return overlay != null && overlay.minimalBobbing.isEnabled();
    }

    /**
     * How much to lower a shield held by the local player in first person; 0 in every other case.
     */
    public static float getShieldLowerAmount(LivingEntity entity, ItemStack stack, String displayPacked) {
        OverlayModule overlay = getActiveOverlay();
        // Only the local player's shield in a first-person display context is lowered; a display
        // string not starting with "FIRST_PERSON" returns 0.
        if (overlay == null || overlay.shieldLower.getValue() <= 0.0
                || entity != Minecraft.getInstance().player
                || displayPacked == null || !displayPacked.startsWith("FIRST_PERSON")
                || stack == null || !stack.is(Items.SHIELD)) {
            return 0.0F;
        }
        // Scales 0-100% onto 0-0.2, so 50% lowers the shield by 0.1.
        return overlay.shieldLower.getFloatValue() / 100.0F * 0.2F;
    }

    /** Whether one worn piece should be hidden on the given entity. */
    public static boolean shouldHideArmor(LivingEntity entity, EquipmentSlot slot, ItemStack stack) {
        OverlayModule overlay = getActiveOverlay();
        // Only players are considered, and empty stacks never count as hidden.
        if (overlay == null || !(entity instanceof Player) || stack == null || stack.isEmpty()) {
            return false;
        }
        // Chestplate hiding leaves elytra visible.
        boolean selected = switch (slot) {
            case HEAD -> overlay.hideHelmet.isEnabled();
            case CHEST -> overlay.hideChestplate.isEnabled() && !stack.is(Items.ELYTRA);
            case LEGS -> overlay.hideLeggings.isEnabled();
            case FEET -> overlay.hideBoots.isEnabled();
            default -> false;
        };
        // "Only me" compares against the local player instance, so other players keep their armor.
        return selected && (overlay.hideArmorOn.is("Everyone") || entity == Minecraft.getInstance().player);
    }

    public static boolean shouldHideStuckArrows() {
        OverlayModule overlay = getActiveOverlay();
        return overlay == null || overlay.stuckArrows.isEnabled();
    }

    /** The desired glass mode, or "Off" while the module is disabled. */
    private static String getGlassMode() {
        OverlayModule overlay = getActiveOverlay();
        if (overlay == null || overlay.clearGlass.is("Off")) {
            return "Off";
        }
        // The result is compared as text with appliedMode, e.g. "Frame only+stained" or
        // "Invisible".
        return overlay.clearGlass.getValue() + (overlay.clearStained.isEnabled() ? "+stained" : "");
    }

    /**
     * Clears the pixels of a glass texture image according to the current glass mode. "Frame only"
     * keeps a border of width/16 pixels around each frame; other modes clear every pixel.
     */
    public static void applyGlassClear(String name, NativeImage image) {
        // Tinted glass and pane tops are never cleared, whatever the mode.
        if (name == null || image == null || !name.contains("glass") || name.contains("pane_top")
                || name.contains("tinted")) {
            return;
        }
        String mode = getGlassMode();
        boolean isCtmGlass = name.contains("ctm/") && name.contains("/glass/");
        // Plain block/glass and CTM textures under /glass/standard/ count as clear glass; any
        // other CTM glass path counts as stained.
        boolean isStandardCtmGlass = name.equals("block/glass") || (isCtmGlass && name.contains("/glass/standard/"));
        boolean isStained =
                !isStandardCtmGlass && (name.startsWith("block/") && name.endsWith("_stained_glass") || isCtmGlass);
        if (!isStandardCtmGlass && !isStained) {
            return;
        }
        // This is recorded for every recognised glass texture, even in "Off", so appliedMode
        // reflects what the last texture build baked in.
        appliedMode = mode;
        // Stained textures are only touched when the mode string carries the "+stained" suffix.
        if (mode.equals("Off") || (isStained && !mode.endsWith("+stained"))) {
            return;
        }
        boolean frameOnly = mode.startsWith("Frame");
        int widthPx = image.getWidth();
        int heightPx = image.getHeight();
        // Square frames are assumed: a 16x64 texture is four 16x16 frames with thickness 1, and a
        // 32-wide one gets thickness 2.
        int thickness = Math.max(1, widthPx / 16);
        for (int ty = 0; ty < heightPx; ty++) {
            // Animated textures stack square frames vertically.
            int inCellY = ty % widthPx;
            for (int tx = 0; tx < widthPx; tx++) {
                // In "Frame only", pixel (5, 20) of a 16-wide strip has inCellY 4 and is cleared,
                // while (0, 20) or (5, 31) stays as frame.
                if (!frameOnly || tx >= thickness && tx < widthPx - thickness
                        && inCellY >= thickness && inCellY < widthPx - thickness) {
                    image.setPixel(tx, ty, 0);
                }
            }
        }
    }

    /** For the module list: the active mode, with an indicator while a reload is in flight. */
    public static String getStatusText() {
        return appliedMode + (reloading ? " (reloading)" : "");
    }

    /**
     * Tick hook: a mode change only applies after a resource reload, which rebuilds the textures.
     * The reload is started only while a world is loaded.
     */
    public static void checkModeChange(Minecraft minecraft) {
        // No reload starts without a world or while a chat message is pending; the mode is retried
        // on a later tick.
        if (reloading || minecraft.level == null || ChatMessenger.getPendingMessage() != null
                || getGlassMode().equals(appliedMode)) {
            return;
        }
        // Set before the reload starts so later ticks skip this method until whenComplete clears
        // it, whether the reload succeeds or fails.
        reloading = true;
        // Updated up front so the comparison above already matches the new mode once the reload
        // finishes.
        appliedMode = getGlassMode();
        minecraft.reloadResourcePacks().whenComplete((v, e) -> reloading = false);
    }
}
