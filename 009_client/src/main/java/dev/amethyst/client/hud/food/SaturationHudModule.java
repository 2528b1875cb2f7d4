/*
 * Draws food information over the vanilla HUD and in item tooltips, but only while the module is
 * enabled and AppleSkin is absent. renderFoodBar wraps the vanilla food-bar draw. An exhaustion
 * bar goes underneath it, and the outline of each hunger icon is traced in the setting colour for
 * current saturation. A pulsing preview then shows the hunger, saturation and regenerated health
 * that the food in the main hand, or else the off hand, would add. The icon outline is read from
 * the hunger sprite once and cached, and appendFoodTooltip inserts glyph rows for a food's hunger
 * and saturation just below the item name.
 */
package dev.amethyst.client.hud.food;

import dev.amethyst.client.config.setting.ColorSetting;
import dev.amethyst.client.hook.ClientHooks;
import dev.amethyst.client.mixin.FoodDataAccessor;
import dev.amethyst.client.module.ModuleBase;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.render.RenderContext;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_1132;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1702;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3298;
import net.minecraft.class_4174;
import net.minecraft.class_5250;
import net.minecraft.class_9334;

/**
 * Saturation on the hunger bar, what the held food would restore, and food values in tooltips.
 * Stays inactive while AppleSkin is installed.
 */
public final class SaturationHudModule extends ModuleBase {

    public static final ModuleInfo INFO = new ModuleInfo(
            "saturation", "Saturation",
            "Saturation on the hunger bar, what food would restore, and food values in tooltips, like AppleSkin.",
            ModuleCategory.HUD, false, false);

    /**
     * Private-use glyphs drawn with the "food" font style: hunger rows are built from the PAIR and
     * ODD glyphs, saturation rows from the SATURATION glyphs.
     */
    private static final String PAIR_START = "\ue012";
    private static final String PAIR_END = "\ue010";
    private static final String ODD_END = "\ue011";
    private static final String PAIR_MIDDLE = "\ue015";
    private static final String SATURATION_FULL = "\ue013";
    private static final String SATURATION_HALF = "\ue014";

    private final ColorSetting outlineColor =
            register(new ColorSetting("color", "Outline colour", -11446));

    /** AppleSkin draws the same overlays, so this module steps aside when it is installed. */
    private static final boolean appleSkinLoaded =
            FabricLoader.getInstance().isModLoaded("appleskin");

    public SaturationHudModule() {
        super(INFO);
    }

    /**
     * Returns the enabled instance from the registry, or null when AppleSkin is loaded, the module
     * is not registered or it is disabled; both public entry points check this first.
     */
    private static SaturationHudModule getActive() {
        if (appleSkinLoaded) return null;
        var slot = ModuleRegistry.find(INFO.id());
        return slot != null && slot.module() != null && slot.module().isEnabled()
                ? (SaturationHudModule) slot.module() : null;
    }

    /**
     * Null for an empty stack, otherwise whatever the stack holds for class_9334.field_50075,
     * which may itself be null.
     */
    private static class_4174 getFoodComponent(class_1799 stack) {
        return stack.method_7960() ? null : stack.method_58694(class_9334.field_50075);
    }

    /** Reads exhaustion from the integrated server's copy of the player; -1 when there is none. */
    private static float getExhaustion(class_1657 player) {
        class_1132 server = class_310.method_1551().method_1576();
        if (server == null) return -1;
        class_3222 serverPlayer = server.method_3760().method_14602(player.method_5667());
        // Exhaustion is read from the server-side player through the accessor; with no matching
        // player, -1 makes the caller skip the exhaustion bar.
        return serverPlayer == null ? -1 : ((FoodDataAccessor) serverPlayer.method_7344()).amethyst$exhaustion();
    }

    /**
     * Draws the saturation overlays around the vanilla food bar, which {@code draw} renders. When the module is off or
     * the status bars are hidden, only {@code draw} runs.
     */
    public static void renderFoodBar(RenderContext drawContext, Runnable draw) {
        SaturationHudModule active = getActive();

        class_310 client = class_310.method_1551();
        class_1657 player = client.field_1724;
        // If any of these fails, including riding a class_1309 whose method_5709 is true, only the
        // vanilla bar is drawn.
        boolean inGame = player != null
                && client.field_1761 != null
                && client.field_1761.method_2908()
                && !(player.method_5854() instanceof class_1309 mount && mount.method_5709());
        if (active == null || !inGame) {
            draw.run();
            return;
        }

        // The food bar's right edge is 91 px right of the centre and its row is 39 px above the
        // bottom; icons run leftwards from that edge.
        int left = drawContext.getScaledWindowWidth() / 2 + 91;
        int top = drawContext.getScaledWindowHeight() - 39;

        // exhaustion as a pale bar behind the hunger icons
        float exhaustion = getExhaustion(player);
        if (exhaustion > 0) {
            // Exhaustion from 0 to 4 maps to 0 to 81 px, growing leftwards; for example, 2.0 gives
            // round(40.5) = 41 px. It is filled before draw.run() so the icons sit on top of it.
            int filled = Math.round(81f * Math.min(4f, exhaustion) / 4f);
            drawContext.fill(left - filled, top, left, top + 9, 0x45FFFFFF);
        }

        draw.run();

        class_1702 hunger = player.method_7344();
        int foodLevel = hunger.method_7586();
        float saturation = hunger.method_7589();
        // current saturation in the outline colour
        int overlayRgb = active.outlineColor.get();
        // Traces from 0 up to current saturation, so existing saturation is shown whether or not
        // food is held.
        drawFoodMask(drawContext, left, top, 0f, saturation, overlayRgb);

        class_4174 food = getFoodComponent(player.method_6047());
        if (food == null) food = getFoodComponent(player.method_6079());
        if (food == null) return;
        // When the bar is already full, no preview is drawn unless the food's comp_2493 is true.
        if (foodLevel >= 20 && !food.comp_2493()) return;

        // Both results are capped: food at 20, and saturation at the new food level; for example,
        // food 15 + 4 gives 19, and saturation 3 + 18 is capped to 19.
        int restoredFood = Math.min(20, foodLevel + food.comp_2491());
        float restoredSaturation = Math.min(restoredFood, saturation + food.comp_2492());

        // pulsing alpha for what the held food would add
        int colour = Math.round((0.45f + 0.35f * (float) Math.sin(System.currentTimeMillis() / 160.0)) * 255) << 24;

        // The alpha above pulses between about 0.10 and 0.80 of 255, roughly once a second. Icon 0
        // is the rightmost and covers food points 1 and 2. An icon is previewed only where
        // restored food reaches it and current food does not; for example, going from 15 to 18
        // draws icons 7 and 8 full, with icon 7 drawn over its existing half.
        for (int icon = 0; icon < 10; icon++) {
            int iconX = left - icon * 8 - 9;
            int fullHp = icon * 2 + 2;
            int halfHp = icon * 2 + 1;
            if (restoredFood >= fullHp && foodLevel < fullHp) {
                drawContext.drawSprite("hud/food_full", iconX, top, 9, 9, colour | 0xFFFFFF);
            } else if (restoredFood == halfHp && foodLevel < halfHp) {
                drawContext.drawSprite("hud/food_half", iconX, top, 9, 9, colour | 0xFFFFFF);
            }
        }
        // Lights only the outline between current and restored saturation, using the pulsing alpha
        // with the setting's RGB.
        drawFoodMask(drawContext, left, top, saturation, restoredSaturation, colour | (overlayRgb & 0xFFFFFF));
        // A negative exhaustion, meaning no server-side value was found, is passed as 0.
        drawExtraHearts(drawContext, player, foodLevel, restoredFood, restoredSaturation, Math.max(0f, exhaustion), colour);
    }

    /**
     * Lights the outline of each food icon between {@code before} and {@code after} saturation, clockwise from the top,
     * a quarter of the outline per half point.
     */
    private static void drawFoodMask(RenderContext drawContext, int left, int top, float before, float after, int rgb) {
        int[] outline = getFoodIconOffsets();
        for (int i = 0; i < 10; i++) {
            float whole = Math.max(0f, Math.min(2f, after - i * 2));
            float filled = Math.max(0f, Math.min(2f, before - i * 2));
            if (whole <= filled) continue;
            // Each icon holds 2 saturation points; before and after are clamped to icon i's share,
            // and each half point maps to a quarter of the outline. For example, with a 32-pixel
            // outline, going from 0.5 to 1.5 lights indices 8 to 23. Floor and ceil round
            // outwards, so a partial half point lights its whole quarter.
            int from = (int) Math.floor(filled * 2f) * outline.length / 4;
            int to = (int) Math.ceil(whole * 2f) * outline.length / 4;
            int iconX = left - i * 8 - 9;
            for (int j = from; j < to && j < outline.length; j++) {
                // Unpacks the offset stored as x << 4 | y.
                int x = outline[j] >> 4;
                int y = outline[j] & 0xF;
                drawContext.fill(iconX + x, top + y, iconX + x + 1, top + y + 1, rgb);
            }
        }
    }

    /**
     * Draws over the health bar the hearts that natural regeneration would give back with the restored food and
     * saturation.
     */
    private static void drawExtraHearts(RenderContext drawContext, class_1657 player, int food, int restoredFood, float saturation, float exhaustion, int colour) {
        float health = player.method_6032();
        float maxHealth = player.method_6063();
        // Nothing is drawn at full health or when restored food is below 18, because
        // computeExtraHearts only heals from 18 food upwards.
        if (health >= maxHealth || restoredFood < 18) return;
        float extra = Math.min(maxHealth - health, computeExtraHearts(restoredFood, saturation, exhaustion));
        if (extra <= 0) return;

        // Rows count ten hearts each, from max health plus method_6067; the spacing drops 1 px for
        // each row beyond two, down to 3 px.
        int rows = (int) Math.ceil((maxHealth + player.method_6067()) / 2f / 10f);
        int rowHeight = Math.max(10 - (rows - 2), 3);
        int left = drawContext.getScaledWindowWidth() / 2 - 91;
        int top = drawContext.getScaledWindowHeight() - 39;
        float limit = health + extra;

        // Starts at the heart holding current health and runs to health + extra, skipping less
        // than half a heart. For example, health 13 with extra 4 draws hearts 6 and 7 full and
        // heart 8 half; heart 6 is drawn full over its existing half.
        for (int i = (int) (health / 2f); i * 2 < limit; i++) {
            float drawn = Math.min(2f, limit - i * 2);
            if (drawn < 1f) continue;
            String sprite = drawn >= 2f ? "hud/heart/full" : "hud/heart/half";
            drawContext.drawSprite(sprite,
                    left + i % 10 * 8,
                    top - i / 10 * rowHeight,
                    9, 9,
                    colour | 0xFFFFFF);
        }
    }

    /**
     * Health that natural regeneration would restore from the given food, saturation and exhaustion, stepped through
     * until food drops below 18 or after 1000 steps.
     */
    static float computeExtraHearts(int food, float saturation, float exhaustion) {
        float extra = 0;
        // Each step first pays exhaustion above 4 from saturation, then from food. At 20 food with
        // saturation, up to 6 saturation heals up to 1 health and adds that much exhaustion;
        // otherwise 18 food heals 1 health for 6 exhaustion. For example, food 18, saturation 0
        // and exhaustion 0: step 0 heals 1 and reaches 6 exhaustion, then step 1 pays from food,
        // leaving 17, so the result is 1.
        for (int i = 0; food >= 18 && i < 1000; i++) {
            while (exhaustion > 4) {
                exhaustion -= 4;
                if (saturation > 0) saturation = Math.max(saturation - 1, 0);
                else food--;
            }
            // The 1.0E-6 threshold treats tiny float leftovers of saturation as none.
            if (food >= 20 && saturation > 1.0E-6f) {
                float healed = Math.min(saturation, 6f);
                extra += healed / 6f;
                exhaustion += healed;
            } else if (food >= 18) {
                extra += 1f;
                exhaustion += 6f;
            }
        }
        return extra;
    }

    /**
     * The outline pixels of the hunger icon, as {@code x << 4 | y}, sorted clockwise from the top. Falls back to the
     * border of the 9x9 square when the sprite cannot be read.
     */
    private static int[] foodIconOffsets;

    private static int[] getFoodIconOffsets() {
        // Built on first use and kept, so the sprite is read only once.
        if (foodIconOffsets == null) foodIconOffsets = buildFoodIconOffsets();
        return foodIconOffsets;
    }

    private static int[] buildFoodIconOffsets() {
        // Indexed [x][y]; it stays all false if the sprite is absent or unreadable, which leads to
        // the square fallback.
        boolean[][] covered = new boolean[9][9];
        try {
            Optional<class_3298> resource = class_310.method_1551().method_1478()
                    .method_14486(class_2960.method_60655("minecraft", "textures/gui/sprites/hud/food_empty.png"));
            if (resource.isPresent()) {
                try (InputStream stream = resource.get().method_14482();
                        class_1011 image = class_1011.method_4309(stream)) {
                    // Only the top-left 9x9 pixels are sampled; a pixel is covered when its top
                    // byte is non-zero.
                    int width = Math.min(9, image.method_4307());
                    int height = Math.min(9, image.method_4323());
                    for (int py = 0; py < height; py++) {
                        for (int px = 0; px < width; px++) {
                            covered[px][py] = (image.method_61940(px, py) >>> 24) > 0;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // After an error, the outline is built from whatever was marked before the failure.
            System.err.println("[amethyst] cannot read the hunger icon: " + e);
        }

        List<int[]> ring = new ArrayList<>();
        for (int py = 0; py < 9; py++) {
            for (int px = 0; px < 9; px++) {
                if (!covered[px][py]) continue;
                // A covered pixel is on the outline when it lies on the square's border or has an
                // uncovered neighbour; the border tests come first, so the neighbour lookups never
                // leave the array.
                boolean touches = px == 0 || py == 0 || px == 8 || py == 8
                        || !covered[px - 1][py] || !covered[px + 1][py]
                        || !covered[px][py - 1] || !covered[px][py + 1];
                if (touches) ring.add(new int[]{px, py});
            }
        }
        if (ring.isEmpty()) {
            // Fallback of 32 pixels, 8 per side, around the edge of the 9x9 square.
            for (int i = 0; i < 32; i++) {
                ring.add(i < 8 ? new int[]{i, 0}
                        : i < 16 ? new int[]{8, i - 8}
                        : i < 24 ? new int[]{24 - i, 8}
                        : new int[]{0, 32 - i});
            }
        }
        // Sorting by angle around the centre (4,4) makes the mask fill clockwise from straight up.
        ring.sort((a, b) -> Double.compare(angleOf(a), angleOf(b)));
        int[] offsets = new int[ring.size()];
        for (int i = 0; i < offsets.length; i++) {
            // Both coordinates are below 9, so four bits each are enough.
            offsets[i] = ring.get(i)[0] << 4 | ring.get(i)[1];
        }
        return offsets;
    }

    private static double angleOf(int[] pixel) {
        // atan2(dx, -dy) measures from straight up and runs clockwise because screen y grows
        // downwards; the pixel right of the centre gives π/2. Negative angles are wrapped into 0
        // to 2π so that the order starts at the top.
        double angle = Math.atan2(pixel[0] - 4, -(pixel[1] - 4));
        return angle < 0 ? angle + Math.PI * 2 : angle;
    }

    /**
     * Adds the food's hunger and saturation as rows of icon glyphs below the item name.
     */
    public static void appendFoodTooltip(class_1799 stack, List<class_2561> lines) {
        class_4174 food = getActive() != null ? getFoodComponent(stack) : null;
        // The list must not be empty, because rows are inserted at index 1, below the first line.
        if (food == null || lines.isEmpty()) return;

        class_2583 style = ClientHooks.styleWithFont(class_2583.field_24360.method_36139(0xFFFFFF), "food");

        StringBuilder hunger = new StringBuilder();
        // Hunger is capped at 20. Every two points make one three-glyph group, and an odd point
        // adds a group ending in ODD_END; for example, 7 gives three pairs plus one odd group, 12
        // glyphs.
        int halves = Math.min(20, food.comp_2491());
        for (int i = 0; i + 1 < halves; i += 2) {
            hunger.append(PAIR_START).append(PAIR_MIDDLE).append(PAIR_END);
        }
        if (halves % 2 == 1) hunger.append(PAIR_START).append(PAIR_MIDDLE).append(ODD_END);

        StringBuilder saturation = new StringBuilder();
        // Saturation is capped at 20 and counted in icons of 2 points: whole icons use
        // SATURATION_FULL, and a remainder of at least a quarter icon adds SATURATION_HALF. For
        // example, 7.2 gives 3.6, which is three full and one half.
        float halfShanks = Math.min(20f, food.comp_2492()) / 2f;
        int whole = (int) halfShanks;
        for (int i = 0; i < whole; i++) saturation.append(SATURATION_FULL);
        if (halfShanks - whole >= 0.25f) saturation.append(SATURATION_HALF);

        // at advances only past a hunger row, so saturation goes directly below hunger, or at
        // index 1 when there is no hunger row.
        int at = 1;
        if (!hunger.isEmpty()) {
            lines.add(at++, styledText(hunger.toString(), style));
        }
        if (!saturation.isEmpty()) {
            lines.add(at, styledText(saturation.toString(), style));
        }
    }

    private static class_5250 styledText(String text, class_2583 style) {
        return class_2561.method_43470(text).method_27696(style);
    }
}
