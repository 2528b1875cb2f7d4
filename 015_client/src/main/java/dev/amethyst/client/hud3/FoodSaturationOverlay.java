package dev.amethyst.client.hud3;

import dev.amethyst.client.helper.ClientHooks;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.mixin.FoodDataAccessor;
import dev.amethyst.client.render.DrawContext;

import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1132;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1702;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_4174;
import net.minecraft.class_5250;
import net.minecraft.class_9334;

/**
 * Shows saturation on the hunger bar, a flashing preview of what the held food would restore,
 * an exhaustion tint, and food/saturation values in the item tooltip. Inactive while AppleSkin
 * is installed.
 */
public final class FoodSaturationOverlay extends Module {
    /** Private-use glyphs of the "food" font, used to build the tooltip rows. */
    private static final String GLYPH_FOOD_LEFT = "\ue012";
    private static final String GLYPH_FOOD_MID = "\ue010";
    private static final String GLYPH_FOOD_RIGHT = "\ue011";
    private static final String GLYPH_SATURATION_FULL = "\ue015";
    private static final String[] SATURATION_GLYPHS = {"\ue017", "\ue014", "\ue016", "\ue013"};
    private static final String GLYPH_SATURATION_EMPTY = "\ue018";

    /** Saturation sprites, from a barely started slot (0) to a full slot (3). */
    private static final String[] SATURATION_SPRITES = {
            "amethyst:appleskin/saturation_1",
            "amethyst:appleskin/saturation_2",
            "amethyst:appleskin/saturation_3",
            "amethyst:appleskin/saturation_4",
    };

    public static final ModuleInfo SATURATION = new ModuleInfo(
            "saturation",
            "Saturation",
            "Saturation on the hunger bar, what food would restore, and food values in tooltips, like AppleSkin.",
            ModuleCategory.HUD,
            false,
            false
    );

    /** True when AppleSkin is installed. */
    private static final boolean appleSkinLoaded = FabricLoader.getInstance().isModLoaded("appleskin");

    public FoodSaturationOverlay() {
        super(SATURATION);
    }

    /** The active instance, or null when AppleSkin is installed or the module is off. */
    private static FoodSaturationOverlay getInstance() {
        // The flag is read once at class load, so while appleskin is loaded every entry point
        // falls back: the plain bar is drawn and no tooltip rows are added, whatever the module
        // setting.
        if (appleSkinLoaded) {
            return null;
        }
        // Only a module that already exists and is active counts; callers treat null as "draw
        // nothing extra".
        ModuleRegistry.Entry entry = ModuleRegistry.getEntry(SATURATION.getId());
        return entry != null && entry.getExistingModule() != null && entry.getExistingModule().isActive()
                ? (FoodSaturationOverlay) entry.getExistingModule()
                : null;
    }

    private static class_4174 getFoodComponent(class_1799 stack) {
        return stack.method_7960() ? null : stack.method_58694(class_9334.field_50075);
    }

    /** The player's exhaustion (server-authoritative in singleplayer); -1 when unknown. */
    private static float getExhaustion(class_1657 player) {
        class_1132 server = class_310.method_1551().method_1576();
        // With no in-process server the value is unknown: -1 skips the tint, and the health
        // preview clamps it to 0.
        if (server == null) {
            return -1.0F;
        }
        class_3222 serverPlayer = server.method_3760().method_14602(player.method_5667());
        return serverPlayer == null ? -1.0F : ((FoodDataAccessor) serverPlayer.method_7344()).amethyst$exhaustion();
    }

    /** Draws the hunger bar through drawBar, with the exhaustion tint, saturation and food preview. */
    public static void renderFoodBar(DrawContext context, Runnable drawBar) {
        FoodSaturationOverlay overlay = getInstance();
        class_310 client = class_310.method_1551();
        class_1657 player = client.field_1724;
        boolean normal = player != null
                && client.field_1761 != null
                && client.field_1761.method_2908()
                && !(player.method_5854() instanceof class_1309 living && living.method_5709());
        // drawBar must run exactly once on every path; here it runs with no overlays.
        if (overlay == null || !normal) {
            drawBar.run();
            return;
        }

        // Right edge of the hunger bar, 91 px right of centre; icon slots step 8 px leftwards from
        // it.
        int x = context.getWidth() / 2 + 91;
        int y = context.getHeight() - 39;

        // Exhaustion: white tint under the bar, growing leftwards with the 4-point exhaustion cycle.
        float exhaustion = getExhaustion(player);
        if (exhaustion > 0.0F) {
            // Maps 0–4 exhaustion onto the 81 px bar, e.g. 2.0 gives round(40.5) = 41 px; the cap
            // at 4 keeps the tint within the bar.
            int eaten = Math.round(81.0F * Math.min(4.0F, exhaustion) / 4.0F);
            context.fill(x - eaten, y, x, y + 9, 0x45FFFFFF);
        }

        // Drawn after the tint so the tint sits under the icons, and before the overlays so they
        // sit on top.
        drawBar.run();

        class_1702 foodData = player.method_7344();
        int foodLevel = foodData.method_7586();
        float saturation = foodData.method_7589();

        // Current saturation over the hunger icons.
        drawSaturationBar(context, x, y, saturation, 0.0F, 0xFFFFFFFF);

        // Preview of what the held food would restore, flashing.
        class_4174 food = getFoodComponent(player.method_6047());
        // The other hand is checked only when the main hand holds no food.
        if (food == null) {
            food = getFoodComponent(player.method_6079());
        }
        // At full food, only food whose comp_2493 flag is set is previewed.
        if (food == null || (foodLevel >= 20 && !food.comp_2493())) {
            return;
        }
        // E.g. food 15 + nutrition 8 caps at 20; saturation 3 + 9.6 = 12.6, which is then capped
        // at the previewed food level.
        int previewFood = Math.min(20, foodLevel + food.comp_2491());
        float previewSaturation = Math.min((float) previewFood, saturation + food.comp_2492());
        // Alpha swings between 0.10 and 0.80 of 255 (about 26–204), once every 2π·160 ≈ 1005 ms.
        int alpha = Math.round((0.45F + 0.35F * (float) Math.sin(System.currentTimeMillis() / 160.0)) * 255.0F);

        int tint = alpha << 24 | 0xFFFFFF;
        for (int i = 0; i < 10; ++i) {
            int ux = x - i * 8 - 9;
            int back = i * 2 + 2;
            int half = i * 2 + 1;
            // Slot i holds food points 2i+1 and 2i+2 and is drawn only where the preview fills a
            // point the current level lacks, e.g. 15 → 20 draws full icons at slots 7–9.
            if (previewFood >= back && foodLevel < back) {
                context.drawSprite("hud/food_full", ux, y, 9, 9, tint);
            } else if (previewFood == half && foodLevel < half) {
                context.drawSprite("hud/food_half", ux, y, 9, 9, tint);
            }
        }
        drawSaturationBar(context, x, y, saturation, previewSaturation - saturation, tint);
        // An unknown exhaustion (-1) is passed on as 0.
        drawHealthOverlay(context, player, foodLevel, previewFood, previewSaturation, Math.max(0.0F, exhaustion), alpha);
    }

    /**
     * Draws saturation slots leftwards from x: all of saturation when extra is 0, otherwise only
     * the slots from the current saturation up to saturation + extra.
     *
     * @param x       right edge of the bar (drawing goes leftwards)
     * @param saturation current saturation
     * @param extra   additional saturation to preview; 0 to draw the current saturation
     */
    private static void drawSaturationBar(DrawContext context, int x, int y, float saturation, float extra, int tint) {
        // Clamped to 0–20, so at most 10 slots.
        float saturationLevel = Math.max(0.0F, Math.min(saturation + extra, 20.0F));
        // A preview starts at the slot holding the current saturation, e.g. saturation 5 starts at
        // slot 2, which covers points 4–6.
        int start = extra != 0.0F ? (int) Math.max(saturation / 2.0F, 0.0F) : 0;
        int end = (int) Math.ceil(saturationLevel / 2.0F);
        for (int i = start; i < end; ++i) {
            // Pick the sprite by how much of this slot is filled.
            float remaining = saturationLevel / 2.0F - i;
            // E.g. level 5 leaves 0.5 for slot 2, which is not over half, so index 1.
            int index = remaining >= 1.0F ? 3 : remaining > 0.5F ? 2 : remaining > 0.25F ? 1 : 0;
            context.drawSprite(SATURATION_SPRITES[index], x - i * 8 - 9, y, 9, 9, tint);
        }
    }

    /**
     * Flashing hearts for the health that natural regeneration would restore from the previewed
     * food state, placed after the current hearts.
     */
    private static void drawHealthOverlay(DrawContext context, class_1657 player, int foodLevel, int previewFood,
                                          float previewSaturation, float exhaustion, int alpha) {
        float health = player.method_6032();
        float maxHealth = player.method_6063();
        // Below 18 food computeRegenHeal never heals, so there is nothing to show.
        if (health >= maxHealth || previewFood < 18) {
            return;
        }
        float healed = computeRegenHeal(previewFood, previewSaturation, exhaustion);
        healed = Math.min(maxHealth - health, healed);
        if (healed <= 0.0F) {
            return;
        }

        // Spacing between stacked heart rows.
        int lines = (int) Math.ceil((maxHealth + player.method_6067()) / 2.0F / 10.0F);
        int lift = Math.max(10 - (lines - 2), 3);
        int left = context.getWidth() / 2 - 91;
        int top = context.getHeight() - 39;

        float total = health + healed;
        // Starts at the heart holding the current health; a leftover under 1 point draws nothing.
        for (int i = (int) (health / 2.0F); i * 2 < total; ++i) {
            float portion = Math.min(2.0F, total - i * 2);
            if (portion < 1.0F) {
                continue;
            }
            int hx = left + i % 10 * 8;
            int hy = top - i / 10 * lift;
            context.drawSprite(portion >= 2.0F ? "hud/heart/full" : "hud/heart/half", hx, hy, 9, 9, alpha << 24 | 0xFFFFFF);
        }
    }

    /**
     * Simulates natural regeneration from the given food state and returns the health it would
     * restore (bounded to 1000 steps).
     */
    static float computeRegenHeal(int food, float saturation, float exhaustion) {
        float healed = 0.0F;
        // Each iteration is one regeneration step; the 1000 cap ends the loop if food never drops
        // below 18.
        for (int iteration = 0; food >= 18 && iteration < 1000; ++iteration) {
            // Every 4 exhaustion costs one saturation point, or one food point once saturation is empty.
            while (exhaustion > 4.0F) {
                exhaustion -= 4.0F;
                if (saturation > 0.0F) {
                    saturation = Math.max(saturation - 1.0F, 0.0F);
                } else {
                    food -= 1;
                }
            }
            // Saturation is not spent here directly; it drains through the exhaustion loop. E.g.
            // saturation 3 heals 0.5 and adds 3 exhaustion.
            if (food >= 20 && saturation > 1.0e-06F) {
                // Saturated regeneration: heals up to 1 health, paid for with up to 6 exhaustion.
                float saturationGained = Math.min(saturation, 6.0F);
                healed += saturationGained / 6.0F;
                exhaustion += saturationGained;
            } else if (food >= 18) {
                healed += 1.0F;
                exhaustion += 6.0F;
            }
        }
        return healed;
    }

    /** Adds saturation and food-point values to item tooltips, like AppleSkin. */
    public static void appendFoodTooltip(class_1799 stack, List<class_2561> lines) {
        FoodSaturationOverlay overlay = getInstance();
        class_4174 food = overlay == null ? null : getFoodComponent(stack);
        // Rows go in at index 1, below the first line, so an empty list gets nothing.
        if (food == null || lines.isEmpty()) {
            return;
        }
        class_2583 style = ClientHooks.withAmethystFont(class_2583.field_24360.method_36139(0xFFFFFF), "food");

        // One row for the food points and one for saturation, inserted below the item name.
        StringBuilder foodRow = new StringBuilder();
        // Capped at 20: each pair of points adds one three-glyph group, and an odd last point adds
        // a group ending in GLYPH_FOOD_RIGHT, e.g. 7 → three pairs and one odd group.
        int nutrition = Math.min(20, food.comp_2491());
        for (int i = 0; i + 1 < nutrition; i += 2) {
            foodRow.append(GLYPH_FOOD_LEFT).append(GLYPH_SATURATION_FULL).append(GLYPH_FOOD_MID);
        }
        if (nutrition % 2 == 1) {
            foodRow.append(GLYPH_FOOD_LEFT).append(GLYPH_SATURATION_FULL).append(GLYPH_FOOD_RIGHT);
        }
        StringBuilder saturationRow = new StringBuilder();
        // Negative saturation is shown by its size; capped at 20, so at most 10 cells, filled like
        // the hunger-bar slots.
        float saturation = Math.min(20.0F, Math.abs(food.comp_2492()));
        int cells = (int) Math.ceil(saturation / 2.0F);
        for (int i = 0; i < cells; ++i) {
            float remaining = saturation / 2.0F - i;
            int index = remaining >= 1.0F ? 3 : remaining > 0.5F ? 2 : remaining > 0.25F ? 1 : 0;
            saturationRow.append(GLYPH_SATURATION_EMPTY).append(GLYPH_SATURATION_FULL).append(SATURATION_GLYPHS[index]);
        }

        // Food row at 1 and saturation right after it; with nutrition 0 the saturation row takes
        // index 1.
        int index = 1;
        if (!foodRow.isEmpty()) {
            lines.add(index++, toStyledText(foodRow.toString(), style));
        }
        if (!saturationRow.isEmpty()) {
            lines.add(index, toStyledText(saturationRow.toString(), style));
        }
    }

    private static class_5250 toStyledText(String pua, class_2583 style) {
        return class_2561.method_43470(pua).method_27696(style);
    }
}
