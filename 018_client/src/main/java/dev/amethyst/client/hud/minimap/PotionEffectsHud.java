/*
 * Lists the player's active status effects, one 22-pixel row each, with an optional icon, the name
 * with a Roman-numeral level, and the time left. The row for an effect about to end uses a
 * configurable colour. `getEntries` builds the rows fresh on every call, for sizing and drawing
 * alike, and substitutes two sample rows in preview when no effect is active. The static
 * `renderUnlessVanillaHidden` runs the game's own effect rendering only when this element is not
 * both enabled and set to hide it.
 */
package dev.amethyst.client.hud.minimap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.effect.MobEffectInstance;

import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.config.setting.ColorSetting;
import dev.amethyst.client.element.Anchor;
import dev.amethyst.client.element.HudElement;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.render.DrawUtil;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleManager;

public final class PotionEffectsHud extends HudElement {
    public static final ModuleInfo INFO = new ModuleInfo("potion_effects", "Potion effects", "Active effects with level and time left.", ModuleCategory.HUD, false, false);

    /**
     * Indexed by amplifier: 0 has no suffix, 1 gives " II", and 9 gives " X".
     */
    private static final String[] AMPLIFIER_SUFFIXES = {"", " II", " III", " IV", " V", " VI", " VII", " VIII", " IX", " X"};
    private final BooleanSetting iconsSetting = addSetting(new BooleanSetting("icons", "Icons", true));
    private final BooleanSetting hideVanillaSetting = addSetting(new BooleanSetting("hide_vanilla", "Hide Minecraft's effect icons", true));
    private final ColorSetting lowColorSetting = addSetting(new ColorSetting("low_color", "Ending soon colour", 0xFFE3A24A));

    public PotionEffectsHud() {
        super(INFO, Anchor.TOP_RIGHT, -4, 4);
        hideBracketOption();
    }

    /**
     * Runs the vanilla effect rendering unless this element is enabled and set to hide it.
     */
    public static void renderUnlessVanillaHidden(DrawContext context, Runnable vanillaRenderer) {
        ModuleManager.ModuleEntry entry = ModuleManager.find(INFO.getId());
        // Looks up the module by id. If it is missing, disabled or not set to hide, the game's own
        // rendering goes ahead.
        if (entry != null && entry.getModule() != null && entry.getModule().isEnabled() && ((PotionEffectsHud) entry.getModule()).hideVanillaSetting.getValue()) {
            return;
        }
        vanillaRenderer.run();
    }

    /**
     * `effect` is null for preview sample rows, which then get a placeholder square in place of an
     * icon.
     */
    private record Entry(Object effect, String name, String time, boolean endingSoon) {
    }

    private List<Entry> getEntries(boolean preview) {
        List<Entry> entries = new ArrayList<>();
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            for (MobEffectInstance effect : player.getActiveEffects()) {
                // Effects that are neither visible nor shown with an icon are left out.
                if (!effect.isVisible() && !effect.showIcon()) {
                    continue;
                }

                int amplifier = effect.getAmplifier();
                // Amplifiers 10 and above fall back to plain numbers, so 10 gives " 11".
                String name = effect.getEffect().value().getDisplayName().getString() + (amplifier > 0 && amplifier < AMPLIFIER_SUFFIXES.length ? AMPLIFIER_SUFFIXES[amplifier] : amplifier > 0 ? " " + (amplifier + 1) : "");
                boolean infinite = effect.isInfiniteDuration();
                // Duration is in ticks, at 20 per second. For example, 1850 ticks gives 92
                // seconds, shown as "1:32". Infinite effects show the infinity sign and are never
                // flagged as ending.
                int seconds = effect.getDuration() / 20;
                entries.add(new Entry(effect, name, infinite ? "\u221e" : seconds / 60 + ":" + String.format("%02d", seconds % 60), !infinite && seconds <= 10));
            }
        }

        if (entries.isEmpty() && preview) {
            entries.add(new Entry(null, "Speed II", "1:30", false));
            entries.add(new Entry(null, "Fire Resistance", "0:08", true));
        }
        return entries;
    }

    @Override
    public int getWidth() {
        int width = 0;
        Font font = Minecraft.getInstance().font;
        for (Entry entry : getEntries(true)) {
            width = Math.max(width, Math.max(font.width(entry.name), font.width(entry.time)));
        }
        // With icons, the text starts at x 25, so there are 25 pixels before it and 5 after.
        // Without icons, there are 5 on each side.
        return width + (iconsSetting.getValue() ? 30 : 10);
    }

    @Override
    public int getHeight() {
        // Keeps room for at least one row so the element has a size even with no effects.
        return Math.max(1, getEntries(true).size()) * 22 + 2;
    }

    @Override
    public void render(DrawContext context, boolean preview) {
        List<Entry> entries = getEntries(preview);
        if (entries.isEmpty()) {
            return;
        }

        if (hasBackground()) {
            // The background height comes from the actual entry count, so it can be shorter than
            // `getHeight`.
            DrawUtil.roundedRect(context, 0, 0, getWidth(), entries.size() * 22 + 2, 3.0F, backgroundColor.getValue());
        }

        int y = 2;
        int textX = iconsSetting.getValue() ? 25 : 5;
        for (Entry entry : entries) {
            if (iconsSetting.getValue()) {
                if (entry.effect != null) {
                    context.drawEffectIcon(entry.effect, 4, y + 1, 18);
                } else {
                    DrawUtil.fillRect(context, 4, y + 1, 18, 18, 0x66ECE8E0);
                }
            }
            context.drawString(entry.name, textX, y + 2, textColor.getValue(), textShadow.getValue());
            // The time line sits 9 pixels below the name. It uses the "ending soon" colour or a
            // fixed grey.
            context.drawString(entry.time, textX, y + 11, entry.endingSoon ? lowColorSetting.getValue() : 0xFFB8B4AB, textShadow.getValue());
            y += 22;
        }
    }
}
