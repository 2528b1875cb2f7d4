/*
 * Holds hitbox display settings and answers static queries from rendering code: whether the box,
 * eye line and look line show, their colours, and the line width. Each query finds the active
 * instance through getActive. When the module is off or missing, the show queries answer true, and
 * the colour and width queries return the same values the matching settings are built with, so
 * callers can ask at any time. Turning the module on or off runs renderHook, which starts as a
 * no-op and can be replaced.
 */
package dev.amethyst.client.visual;

import dev.amethyst.client.config.Settings;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1542;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_310;

public final class Hitboxes extends Module {

    public static final ModuleInfo INFO = new ModuleInfo("hitboxes", "Hitboxes", "Hitboxes without F3+B, in your colours, with your target in its own colour.", Category.VIEW, false, false);

    /** Run whenever the module is turned on or off. */
    public static Runnable renderHook = () -> {};

    private static Hitboxes getActive() {
        // The pattern match gives null for a missing entry, an uncreated module or a module of
        // another class; the inactive case is filtered out next.
        Module module = ModuleRegistry.getEntry(INFO.getId()) instanceof ModuleRegistry.Entry entry ? entry.peekModule() : null;
        return module instanceof Hitboxes hitboxes && hitboxes.isActive() ? hitboxes : null;
    }

    private final Settings.SectionHeader boxHeader = registerSetting(new Settings.SectionHeader("Box"));
    private final Settings.BooleanSetting boxToggle = registerSetting(new Settings.BooleanSetting("box", "Box", true));
    private final Settings.ChoiceSetting colourMode = (Settings.ChoiceSetting) registerSetting(new Settings.ChoiceSetting("colour_by", "Box colour", "One colour", "One colour", "By entity type")).visibleWhen(boxToggle::getValue);
    private final Settings.ColorSetting oneColour = (Settings.ColorSetting) registerSetting(new Settings.ColorSetting("box_color", "Colour", 0xFFFFFFFF)).visibleWhen(() -> boxToggle.getValue() && colourMode.isSelected("One colour"));
    private final Settings.ColorSetting playerColour = (Settings.ColorSetting) registerSetting(new Settings.ColorSetting("players", "Players", 0xFF55FFFF)).visibleWhen(() -> boxToggle.getValue() && colourMode.isSelected("By entity type"));
    private final Settings.ColorSetting hostileColour = (Settings.ColorSetting) registerSetting(new Settings.ColorSetting("hostile", "Hostile mobs", 0xFFFF5555)).visibleWhen(() -> boxToggle.getValue() && colourMode.isSelected("By entity type"));
    private final Settings.ColorSetting passiveColour = (Settings.ColorSetting) registerSetting(new Settings.ColorSetting("passive", "Other mobs", 0xFF55FF55)).visibleWhen(() -> boxToggle.getValue() && colourMode.isSelected("By entity type"));
    private final Settings.ColorSetting itemColour = (Settings.ColorSetting) registerSetting(new Settings.ColorSetting("items", "Items and projectiles", 0xFFFFFF55)).visibleWhen(() -> boxToggle.getValue() && colourMode.isSelected("By entity type"));
    private final Settings.ColorSetting otherColour = (Settings.ColorSetting) registerSetting(new Settings.ColorSetting("others", "Everything else", 0xFFFFFFFF)).visibleWhen(() -> boxToggle.getValue() && colourMode.isSelected("By entity type"));
    private final Settings.BooleanSetting targetToggle = (Settings.BooleanSetting) registerSetting(new Settings.BooleanSetting("target", "Your target in its own colour", true)).visibleWhen(boxToggle::getValue);
    private final Settings.ColorSetting targetColour = (Settings.ColorSetting) registerSetting(new Settings.ColorSetting("target_color", "Target colour", 0xFFFF3B3B)).visibleWhen(() -> boxToggle.getValue() && targetToggle.getValue());

    private final Settings.SectionHeader linesHeader = registerSetting(new Settings.SectionHeader("Lines"));
    private final Settings.BooleanSetting eyeToggle = registerSetting(new Settings.BooleanSetting("eye", "Eye height line", true));
    private final Settings.ColorSetting eyeColour = (Settings.ColorSetting) registerSetting(new Settings.ColorSetting("eye_color", "Eye line colour", 0xFFFF0000)).visibleWhen(eyeToggle::getValue);
    private final Settings.BooleanSetting lookToggle = registerSetting(new Settings.BooleanSetting("look", "Look direction", true));
    private final Settings.ColorSetting lookColour = (Settings.ColorSetting) registerSetting(new Settings.ColorSetting("look_color", "Look direction colour", 0xFF0000FF)).visibleWhen(lookToggle::getValue);

    private final Settings.DoubleSetting lineWidth = registerSetting(new Settings.DoubleSetting("width", "Line width (1.21.11 and newer)", 2.5, 1, 6, 0.5, ""));

    public Hitboxes() {
        super(INFO);
    }

    public static boolean isEnabled() {
        return getActive() != null;
    }

    public static boolean isBoxShown() {
        Hitboxes hitboxes = getActive();
        return hitboxes == null || hitboxes.boxToggle.getValue();
    }

    /** The box colour for an entity. The target colour takes priority over any grouping. */
    public static int getEntityColour(class_1297 entity) {
        Hitboxes hitboxes = getActive();
        if (hitboxes == null) return 0xFFFFFFFF;
        // This identity test against field_1692 runs before the colour mode is checked, so the
        // targeted entity gets the target colour in both modes.
        if (hitboxes.targetToggle.getValue() && class_310.method_1551().field_1692 == entity) {
            return hitboxes.targetColour.getIntValue();
        }
        // In one-colour mode the per-type colours are ignored, which matches their visibility
        // rules.
        if (hitboxes.colourMode.isSelected("One colour")) return hitboxes.oneColour.getIntValue();
        // The instanceof checks run in order and the first match wins, so an entity that is both
        // class_1569 and class_1308 takes the hostile colour. An entity matching none gets the
        // everything-else colour.
        if (entity instanceof class_1657) return hitboxes.playerColour.getIntValue();
        if (entity instanceof class_1569) return hitboxes.hostileColour.getIntValue();
        if (entity instanceof class_1308) return hitboxes.passiveColour.getIntValue();
        if (entity instanceof class_1542 || entity instanceof class_1676) return hitboxes.itemColour.getIntValue();
        return hitboxes.otherColour.getIntValue();
    }

    public static boolean isEyeLineShown() {
        Hitboxes hitboxes = getActive();
        return hitboxes == null || hitboxes.eyeToggle.getValue();
    }

    public static int getEyeColour() {
        Hitboxes hitboxes = getActive();
        return hitboxes == null ? 0xFFFF0000 : hitboxes.eyeColour.getIntValue();
    }

    public static boolean isLookLineShown() {
        Hitboxes hitboxes = getActive();
        return hitboxes == null || hitboxes.lookToggle.getValue();
    }

    public static int getLookColour() {
        Hitboxes hitboxes = getActive();
        return hitboxes == null ? 0xFF0000FF : hitboxes.lookColour.getIntValue();
    }

    public static float getLineWidth() {
        Hitboxes hitboxes = getActive();
        return hitboxes == null ? 2.5f : (float) hitboxes.lineWidth.getFloatValue();
    }

    @Override
    protected void onEnable() {
        // The hook runs on both changes and takes no argument, so it has to call isEnabled itself
        // to learn which way the module went.
        renderHook.run();
    }

    @Override
    protected void onDisable() {
        renderHook.run();
    }
}
