/*
 * Lists the player's effects as 22-pixel rows with an optional icon, a name with level, and the
 * time left, which turns to the warning colour near the end. getEffects rebuilds the list from the
 * player on every call. getWidth and getHeight always ask for samples, so the box keeps the
 * samples' size while no effects are active; renderContent asks for samples only in preview. Other
 * code can call renderUnlessHidden to skip vanilla's icons while this module is active with hiding
 * on.
 */
package dev.amethyst.client.hud3;

import dev.amethyst.client.config.SettingTypes.BooleanSetting;
import dev.amethyst.client.config.SettingTypes.ColorSetting;
import dev.amethyst.client.hud.Anchor;
import dev.amethyst.client.hud.HudElement2;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.render.Draw;
import dev.amethyst.client.render.DrawContext;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1293;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_746;

/** Lists active potion effects with their level and remaining time. */
public final class PotionEffectsHud extends HudElement2 {
    public static final ModuleInfo INFO = new ModuleInfo(
            "potion_effects", "Potion effects",
            "Active effects with level and time left.",
            ModuleCategory.HUD, false, false);

    /**
     * Indexed by amplifier: 0 adds no suffix, 1 adds " II", and so on up to 9 for " X".
     */
    private static final String[] LEVEL_SUFFIXES = {
            "", " II", " III", " IV", " V", " VI", " VII", " VIII", " IX", " X"};

    private final BooleanSetting iconsSetting = addComponent(new BooleanSetting("icons", "Icons", true));
    private final BooleanSetting hideVanillaSetting = addComponent(
            new BooleanSetting("hide_vanilla", "Hide Minecraft's effect icons", true));
    private final ColorSetting lowColorSetting = addComponent(
            new ColorSetting("low_color", "Ending soon colour", 0xFFE3A24A));

    public PotionEffectsHud() {
        super(INFO, Anchor.TOP_RIGHT, -4, 4);
        registerBracketSettings();
    }

    /**
     * Runs {@code renderer} unless this module is active and hides vanilla's
     * effect icons.
     */
    public static void renderUnlessHidden(DrawContext context, Runnable renderer) {
        // Only a module that already exists is checked; if there is none, or it is inactive, or
        // hiding is off, the renderer runs.
        var entry = ModuleRegistry.getEntry(INFO.id());
        if (entry != null && entry.getExistingModule() != null && entry.getExistingModule().isActive()
                && ((PotionEffectsHud) entry.getExistingModule()).hideVanillaSetting.booleanValue()) {
            return;
        }
        renderer.run();
    }

    private record PotionEffectEntry(Object icon, String label, String timeText, boolean low) {
    }

    private List<PotionEffectEntry> getEffects(boolean sample) {
        List<PotionEffectEntry> entries = new ArrayList<>();
        class_746 player = class_310.method_1551().field_1724;
        if (player != null) {
            for (class_1293 instance : player.method_6026()) {
                // Effects for which both of these checks are false are left out of the list.
                if (!instance.method_5581() && !instance.method_5592()) continue;
                int amplifier = instance.method_5578();
                String name = instance.method_5579().comp_349().method_5560().getString()
                        + (amplifier > 0 && amplifier < LEVEL_SUFFIXES.length ? LEVEL_SUFFIXES[amplifier]
                        : amplifier > 0 ? " " + (amplifier + 1) : "");
                boolean infinite = instance.method_48559();
                // Ticks become whole seconds at 20 per second: 1805 ticks gives 90 seconds, shown
                // as "1:30", and 185 ticks gives 9 seconds, shown as "0:09".
                int remaining = instance.method_5584() / 20;
                String time = infinite ? "∞" : remaining / 60 + (remaining % 60 < 10 ? ":0" : ":") + remaining % 60;
                // An effect counts as ending soon only when it is finite with 10 seconds or less
                // left.
                entries.add(new PotionEffectEntry(instance, name, time, !infinite && remaining <= 10));
            }
        }
        // Samples appear only when no real effect is listed and samples were asked for.
        if (entries.isEmpty() && sample) {
            entries.add(new PotionEffectEntry(null, "Speed II", "1:30", false));
            entries.add(new PotionEffectEntry(null, "Fire Resistance", "0:08", true));
        }
        return entries;
    }

    @Override
    public int getWidth() {
        int width = 0;
        class_327 font = class_310.method_1551().field_1772;
        for (PotionEffectEntry entry : getEffects(true)) {
            width = Math.max(width, Math.max(font.method_1727(entry.label), font.method_1727(entry.timeText)));
        }
        // Widest label or time, plus 30 with icons (25-pixel text indent and a 5-pixel margin) or
        // 10 without.
        return width + (iconsSetting.booleanValue() ? 30 : 10);
    }

    @Override
    public int getHeight() {
        // Counts at least one row, so an empty list still measures 1*22 + 2 = 24.
        return Math.max(1, getEffects(true).size()) * 22 + 2;
    }

    @Override
    public void renderContent(DrawContext context, boolean preview) {
        List<PotionEffectEntry> effects = getEffects(preview);
        if (effects.isEmpty()) {
            return;
        }
        if (drawsBackground()) {
            // The background height comes from the rows drawn, not from getHeight, which counts
            // sample rows.
            Draw.roundedRect(context, 0, 0, getWidth(), effects.size() * 22 + 2, 3, backgroundColor.intValue());
        }
        int y = 2;
        int textX = iconsSetting.booleanValue() ? 25 : 5;
        for (PotionEffectEntry entry : effects) {
            if (iconsSetting.booleanValue()) {
                if (entry.icon != null) {
                    // The effect instance itself is passed as the icon; sample entries have none
                    // and get a plain square instead.
                    context.drawItem(entry.icon, 4, y + 1, 18);
                } else {
                    Draw.fillRect(context, 4, y + 1, 18, 18, 0x66ECE8E0);
                }
            }
            context.drawString(entry.label, textX, y + 2, textColor.intValue(), hasShadow());
            // The time sits 9 pixels below the name; it uses the warning colour when ending soon
            // and a fixed grey otherwise.
            context.drawString(entry.timeText, textX, y + 11, entry.low ? lowColorSetting.intValue() : 0xFFB8B4AB, hasShadow());
            y += 22;
        }
    }
}
