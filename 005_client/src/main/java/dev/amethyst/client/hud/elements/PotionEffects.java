/*
 * Lists the player's effects with their level and time left, optionally with icons. It also
 * provides a static hook that callers wrap around the vanilla effect drawing. getEffects rebuilds
 * its entries on every call, and getWidth, getHeight and render each call it. Sizing always passes
 * preview true, so the sample rows give the box a size when nothing is active.
 */
package dev.amethyst.client.hud.elements;

import dev.amethyst.client.config.BooleanSetting;
import dev.amethyst.client.config.ColorSetting;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.hud.Anchor;
import dev.amethyst.client.hud.HudModule;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.render.DrawUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1293;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_746;

public final class PotionEffects extends HudModule {

    public static final ModuleInfo INFO = new ModuleInfo("potion_effects", "Potion effects",
            "Active effects with level and time left.", Category.HUD, false, false);

    /**
     * Indexed by method_5578: 0 adds nothing and 1 adds " II". Past the table the number is
     * written out, so 10 gives " 11".
     */
    private static final String[] LEVELS = {
            "", " II", " III", " IV", " V", " VI", " VII", " VIII", " IX", " X"
    };

    private final BooleanSetting showIcons = addSetting(new BooleanSetting("icons",
            "Icons", true));
    /**
     * Read by renderIfVanillaVisible, not by this module's own drawing.
     */
    private final BooleanSetting hideVanillaIcons = addSetting(new BooleanSetting("hide_vanilla",
            "Hide Minecraft's effect icons", true));
    private final ColorSetting lowTimeColor = addSetting(new ColorSetting("low_color",
            "Ending soon colour", 0xFFE3A24A));

    public PotionEffects() {
        super(INFO, Anchor.TOP_RIGHT, -4, 4);
        registerBracketSettings();
    }

    /** Runs the vanilla effect drawing unless this module is active and set to hide vanilla's
     *  effect icons. */
    public static void renderIfVanillaVisible(DrawContext context, Runnable drawVanillaEffects) {
        // Vanilla drawing is skipped only when this id has a loaded module that is enabled and has
        // the hide setting on. The cast expects the module under this id to be a PotionEffects.
        ModuleRegistry.Entry entry = ModuleRegistry.getEntry(INFO.getId());
        boolean customEffects = entry != null && entry.peekModule() != null
                && entry.peekModule().isEnabled()
                && ((PotionEffects) entry.peekModule()).hideVanillaIcons.getValue();
        if (customEffects) {
            return;
        }

        drawVanillaEffects.run();
    }

    /** One row: the effect (null for sample rows), its name, the time left and whether it is
     *  ending soon. */
    private static final class PotionEntry {
        final Object effect;
        final String name, time;
        final boolean low;

        PotionEntry(Object e, String n, String t, boolean l) {
            effect = e;
            name = n;
            time = t;
            low = l;
        }
    }

    private List<PotionEntry> getEffects(boolean preview) {
        List<PotionEntry> entries = new ArrayList<>();
        class_746 player = class_310.method_1551().field_1724;
        if (player != null) {
            for (class_1293 effect : player.method_6026()) {
                // Skipped when method_5581 and method_5592 are both false.
                if (!effect.method_5581() && !effect.method_5592()) continue;
                int level = effect.method_5578();
                String name = effect.method_5579().comp_349().method_5560().getString()
                        + (level > 0 && level < LEVELS.length ? LEVELS[level] : (level > 0 ? " " + (level + 1) : ""));
                boolean infinite = effect.method_48559();
                // Divided by 20 for seconds: 1850 gives 92, shown as "1:32".
                int seconds = effect.method_5584() / 20;
                String time = infinite ? "∞" : (seconds / 60) + ":" + String.format("%02d", seconds % 60);
                entries.add(new PotionEntry(effect, name, time,
                        !infinite && seconds <= 10));
            }
        }
        // Samples are added only in preview and only when no effect qualified.
        if (entries.isEmpty() && preview) {
            entries.add(new PotionEntry(null, "Speed II", "1:30", false));
            entries.add(new PotionEntry(null, "Fire Resistance", "0:08", true));
        }
        return entries;
    }

    // Width fits the longest name or time, plus room for the icons when they are shown.
    @Override
    public int getWidth() {
        int width = 0;
        class_327 tr = class_310.method_1551().field_1772;
        for (PotionEntry e : getEffects(true))
            width = Math.max(width, Math.max(tr.method_1727(e.name), tr.method_1727(e.time)));
        // With icons: 4 px of margin, the 18 px icon and a gap put text at 25, then 5 px of right
        // padding; without icons, 5 px a side.
        return width + (showIcons.getValue() ? 30 : 10);
    }

    @Override
    public int getHeight() {
        // 22 px per row plus 2, at least one row. The two sample rows give 46 px.
        return Math.max(1, getEffects(true).size()) * 22 + 2;
    }

    @Override
    public void render(DrawContext context, boolean preview) {
        List<PotionEntry> entries = getEffects(preview);
        if (entries.isEmpty()) return;

        // Uses the height of the rows actually drawn, which can differ from getHeight outside
        // preview.
        if (shouldDrawBackground())
            DrawUtil.fillRounded(context, 0, 0, getWidth(), entries.size() * 22 + 2, 3f, backgroundColor.getIntValue());

        int y = 2;
        int textX = showIcons.getValue() ? 25 : 5;
        for (PotionEntry e : entries) {
            if (showIcons.getValue()) {
                if (e.effect != null) {
                    context.drawEffectIcon(e.effect, 4, y + 1, 18);
                } else {
                    // Sample rows have no effect, so a translucent square marks the icon spot.
                    DrawUtil.fillRect(context, 4, y + 1, 18, 18, 0x66ECE8E0);
                }
            }
            context.drawText(e.name, textX, y + 2, textColor.getIntValue(), shadowSetting.getIntValue());
            // The time sits 9 px below the name, in lowTimeColor when ending soon and grey
            // otherwise.
            context.drawText(e.time, textX, y + 11,
                    e.low ? lowTimeColor.getIntValue() : 0xFFB8B4AB, shadowSetting.getIntValue());
            y += 22;
        }
    }
}
