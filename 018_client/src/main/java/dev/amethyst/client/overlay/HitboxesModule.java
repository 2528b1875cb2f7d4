/*
 * Answers the hitbox renderer's questions about whether to draw the box, the eye line and the look
 * line, and in which colour and width. Each static query finds the registered module by its id
 * through getActive and uses its settings only while it is switched on. Otherwise it gives a fixed
 * default: everything drawn, a red eye line, a blue look line, width 2.5, and -1 for the box
 * colour. The colour settings show only while the box is on, and the per-type colours only in "By
 * entity type" mode.
 */
package dev.amethyst.client.overlay;

import java.util.function.BooleanSupplier;

import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.config.setting.ChoiceSetting;
import dev.amethyst.client.config.setting.ColorSetting;
import dev.amethyst.client.config.setting.NumberSetting;
import dev.amethyst.client.config.setting.SettingGroup;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleManager;
import dev.amethyst.client.module.ModuleManager.ModuleEntry;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;

/**
 * Draws hitboxes without pressing F3+B.
 *
 * The boxes can be in one colour or in a colour per kind of entity, with your
 * target in its own colour. The eye height line and the look direction line
 * can each be turned off or recoloured.
 */
public final class HitboxesModule extends Module {

    public static final ModuleInfo INFO = new ModuleInfo("hitboxes", "Hitboxes",
        "Hitboxes without F3+B, in your colours, with your target in its own colour.",
        ModuleCategory.VIEW, false, false);

    /** Run when the module is turned on or off. */
    public static Runnable refreshHook = () -> {};

    private final SettingGroup boxHeader = register(new SettingGroup("Box"));

    private final BooleanSetting box = register(new BooleanSetting("box", "Box", true));

    /**
     * getBoxColor compares against the literal "One colour", so renaming that option here also
     * needs the same change there.
     */
    private final ChoiceSetting colourMode = (ChoiceSetting) register(new ChoiceSetting(
        "colour_by", "Box colour", "One colour", "One colour", "By entity type"))
        .visibleWhen((BooleanSupplier) box::get);

    private final ColorSetting oneColour = (ColorSetting) register(
            new ColorSetting("box_color", "Colour", 0xFFFFFFFF))
        .visibleWhen((BooleanSupplier) () -> box.get() && colourMode.is("One colour"));

    /**
     * The five colours below are read only when the mode is "By entity type", one per branch of
     * getBoxColor's instanceof chain.
     */
    private final ColorSetting players = (ColorSetting) register(
            new ColorSetting("players", "Players", 0xFF55FFFF))
        .visibleWhen((BooleanSupplier) () -> box.get() && colourMode.is("By entity type"));

    private final ColorSetting hostile = (ColorSetting) register(
            new ColorSetting("hostile", "Hostile mobs", 0xFFFF5555))
        .visibleWhen((BooleanSupplier) () -> box.get() && colourMode.is("By entity type"));

    private final ColorSetting passive = (ColorSetting) register(
            new ColorSetting("passive", "Other mobs", 0xFF55FF55))
        .visibleWhen((BooleanSupplier) () -> box.get() && colourMode.is("By entity type"));

    private final ColorSetting items = (ColorSetting) register(
            new ColorSetting("items", "Items and projectiles", 0xFFFFFF55))
        .visibleWhen((BooleanSupplier) () -> box.get() && colourMode.is("By entity type"));

    private final ColorSetting others = (ColorSetting) register(
            new ColorSetting("others", "Everything else", 0xFFFFFFFF))
        .visibleWhen((BooleanSupplier) () -> box.get() && colourMode.is("By entity type"));

    /**
     * Checked before the colour mode, so the target colour overrides both modes.
     */
    private final BooleanSetting targetEnabled = (BooleanSetting) register(new BooleanSetting(
        "target", "Your target in its own colour", true)).visibleWhen((BooleanSupplier) box::get);

    private final ColorSetting targetColor = (ColorSetting) register(new ColorSetting(
        "target_color", "Target colour", 0xFFFF3B3B))
        .visibleWhen((BooleanSupplier) () -> box.get() && targetEnabled.get());

    private final SettingGroup linesHeader = register(new SettingGroup("Lines"));

    private final BooleanSetting eyeLine = register(new BooleanSetting(
        "eye", "Eye height line", true));

    private final ColorSetting eyeLineColor = (ColorSetting) register(new ColorSetting(
        "eye_color", "Eye line colour", 0xFFFF0000))
        .visibleWhen((BooleanSupplier) eyeLine::get);

    private final BooleanSetting lookLine = register(new BooleanSetting(
        "look", "Look direction", true));

    private final ColorSetting lookLineColor = (ColorSetting) register(new ColorSetting(
        "look_color", "Look direction colour", 0xFF0000FF))
        .visibleWhen((BooleanSupplier) lookLine::get);

    /**
     * The default of 2.5 matches the fallback getLineWidth gives while the module is off.
     */
    private final NumberSetting lineWidth = register(new NumberSetting(
        "width", "Line width (1.21.11 and newer)", 2.5, 1, 6, 0.5, ""));

    public HitboxesModule() {
        super(INFO);
    }

    /** This module, but only while it is switched on. */
    private static HitboxesModule getActive() {
        ModuleEntry entry = ModuleManager.get(INFO.getId());
        // The pattern match turns a missing module, or one of another class under this id, into
        // null, and null into "off" for every query.
        return entry != null && entry.getModule() instanceof HitboxesModule m && m.isToggled()
            ? m : null;
    }


    @Override
    protected void onEnable() {
        // refreshHook is a no-op until some other code assigns it, so toggling then changes only
        // what the queries return.
        refreshHook.run();
    }

    @Override
    protected void onDisable() {
        refreshHook.run();
    }

    /** Whether the module is switched on. */
    public static boolean isEnabled() {
        return getActive() != null;
    }

    /**
     * Whether the boxes are drawn. True while the module is off.
     */
    public static boolean isBoxEnabled() {
        HitboxesModule m = getActive();
        return m == null || m.box.get();
    }

    /**
     * The colour of an entity's box, or -1 when the module is off.
     */
    public static int getBoxColor(Entity entity) {
        HitboxesModule m = getActive();
        if (m == null) return -1;

        // The target is the entity under the crosshair, matched by identity, so only that one
        // entity gets the target colour.
        if (m.targetEnabled.get()
                && Minecraft.getInstance().crosshairPickEntity == entity) {
            return m.targetColor.get();
        }

        if (m.colourMode.is("One colour")) return m.oneColour.get();

        // Order matters: a player is never given a mob colour, and a mob that is also an Enemy
        // gets the hostile colour because Enemy is tested before Mob. For example, a Monster is
        // both a Mob and an Enemy, so it lands on hostile, while a Mob that is not an Enemy lands
        // on passive.
        if (entity instanceof Player) return m.players.get();
        if (entity instanceof Enemy) return m.hostile.get();
        if (entity instanceof Mob) return m.passive.get();
        if (entity instanceof ItemEntity || entity instanceof Projectile) {
            return m.items.get();
        }
        // Any entity that none of the checks above match, such as one that is neither a mob, an
        // item nor a projectile, takes this colour.
        return m.others.get();
    }

    public static boolean isEyeLineEnabled() {
        HitboxesModule m = getActive();
        // Like isBoxEnabled, true while the module is off, so the line keeps being drawn then.
        return m == null || m.eyeLine.get();
    }

    public static int getEyeLineColor() {
        HitboxesModule m = getActive();
        // Opaque red is the colour used while the module is off, and also the default of
        // eyeLineColor.
        return m == null ? 0xFFFF0000 : m.eyeLineColor.get();
    }

    public static boolean isLookLineEnabled() {
        HitboxesModule m = getActive();
        return m == null || m.lookLine.get();
    }

    public static int getLookLineColor() {
        HitboxesModule m = getActive();
        // Opaque blue is used while the module is off, matching lookLineColor's default.
        return m == null ? 0xFF0000FF : m.lookLineColor.get();
    }

    /** Width of the lines. */
    public static float getLineWidth() {
        HitboxesModule m = getActive();
        return m == null ? 2.5f : m.lineWidth.getFloat();
    }
}
