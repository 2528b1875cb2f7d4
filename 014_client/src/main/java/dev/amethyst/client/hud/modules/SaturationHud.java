package dev.amethyst.client.hud.modules;

import dev.amethyst.client.config.setting.ColorSetting;
import dev.amethyst.client.mixin.FoodDataAccessor;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleRegistry;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.util.ClientHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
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
 * AppleSkin style saturation display and food value tooltips, active only when
 * the AppleSkin mod is not installed. The saturation, the pending exhaustion
 * and what the held food would restore are drawn over the hunger bar.
 */
public final class SaturationHud extends Module {

    public static final ModuleInfo INFO = new ModuleInfo(
            "saturation", "Saturation",
            "Saturation on the hunger bar, what food would restore, and food "
            + "values in tooltips, like AppleSkin.",
            Category.HUD, false, false);

    /**
     * These glyphs are drawn with the style from withAmethystFont(..., "food"). Each hunger icon
     * is a prefix, a middle and a full or half suffix.
     */
    private static final String TOOLTIP_PREFIX = "\uE012";
    private static final String TOOLTIP_FULL_SUFFIX = "\uE010";
    private static final String TOOLTIP_HALF_SUFFIX = "\uE011";
    private static final String TOOLTIP_MID = "\uE015";
    private static final String TOOLTIP_FULL_ICON = "\uE013";
    private static final String TOOLTIP_HALF_ICON = "\uE014";

    private final ColorSetting outlineColor = addSetting(
            new ColorSetting("color", "Outline colour", 0xFFFFD34A));

    /**
     * Checked once, when the class loads. With AppleSkin present, activeInstance() always returns
     * null, so the overlay and the tooltips step aside.
     */
    private static final boolean APPLESKIN_LOADED = FabricLoader.getInstance().isModLoaded("appleskin");

    /** The hunger icon's outline pixels packed as x << 4 | y, ordered around the icon. */
    private static int[] iconOrder;

    public SaturationHud() {
        super(INFO);
    }

    /** The enabled module, or null when it is off or AppleSkin is installed. */
    private static SaturationHud activeInstance() {
        if (APPLESKIN_LOADED) return null;
        ModuleRegistry.ModuleEntry entry = ModuleRegistry.find(INFO.getId());
        return entry != null && entry.getModule() != null && entry.getModule().isEnabled()
                ? (SaturationHud) entry.getModule() : null;
    }

    /** The stack's food component, null when the stack is empty or not food. */
    private static class_4174 foodComponent(class_1799 stack) {
        return stack.method_7960() ? null : (class_4174) stack.method_58694(class_9334.field_50075);
    }

    /**
     * The player's food exhaustion, read from the integrated server; -1 when
     * there is no such server or the player is not on it.
     */
    private static float exhaustionOf(class_1657 player) {
        class_1132 server = class_310.method_1551().method_1576();
        if (server == null) return -1;
        class_3222 serverPlayer = server.method_3760().method_14602(player.method_5667());
        return serverPlayer == null ? -1
                : ((FoodDataAccessor) serverPlayer.method_7344())
                        .amethyst$exhaustion();
    }

    /**
     * Draws the overlay around the vanilla hunger bar: the pending exhaustion
     * behind the row, the saturation as icon outlines, and a pulsing preview of
     * what the held food would restore. The vanilla bar is drawn by
     * {@code vanillaDraw}.
     */
    public static void renderOverlay(DrawContext ctx,
                                     Runnable vanillaDraw) {
        SaturationHud module = activeInstance();
        class_310 client = class_310.method_1551();
        class_1657 player = client.field_1724;
        // Only when all of these hold is anything drawn beyond the vanilla bar. Otherwise
        // vanillaDraw runs alone, so the bar is drawn exactly once either way.
        boolean live = player != null && client.field_1761 != null
                && client.field_1761.method_2908()
                && !(player.method_5854() instanceof class_1309 vehicle
                        && vehicle.method_5709());
        if (module == null || !live) {
            vanillaDraw.run();
            return;
        }
        // The hunger row ends 91 pixels right of centre and 39 above the bottom. Icon i sits at
        // right - 8i - 9, so ten icons span 81 pixels.
        int right = ctx.getScaledWidth() / 2 + 91;
        int y = ctx.getScaledHeight() - 39;

        float exhaustion = exhaustionOf(player);
        if (exhaustion > 0.0f) {
            // fills as exhaustion nears 4, where a point of saturation or hunger is spent
            int fill = Math.round(81 * Math.min(4.0f, exhaustion) / 4.0f);
            // Drawn before vanillaDraw so it grows from the right behind the icons. Exhaustion 2
            // fills round(40.5) = 41 pixels.
            ctx.fill(right - fill, y, right, y + 9, 0x45FFFFFF);
        }

        // Outlines and previews come after the vanilla bar so they sit on top of it.
        vanillaDraw.run();

        class_1702 hunger = player.method_7344();
        int food = hunger.method_7586();
        float sat = hunger.method_7589();
        int rgb = module.outlineColor.getValue();
        drawFoodRow(ctx, right, y, 0.0f, sat, rgb);

        // The main hand wins, and the off hand is tried only when the main hand holds no food.
        class_4174 eating = foodComponent(player.method_6047());
        if (eating == null) {
            eating = foodComponent(player.method_6079());
        }
        // && binds first, so with food at 20 the preview shows only if eating.comp_2493() is true.
        if (eating == null || food >= 20 && !eating.comp_2493()) {
            return;
        }
        // Predicted food is capped at 20 and saturation at the predicted food. Food 14 and
        // saturation 3 with an item of 6 and 7.2 give 20 and 10.2.
        int predFood = Math.min(20, food + eating.comp_2491());
        float predSat = Math.min(predFood, sat + eating.comp_2492());

        // Pulses between 0.10 and 0.80 opacity (alpha 26 to 204), about once a second (2π × 160
        // ms).
        int alpha = Math.round((0.45f + 0.35f
                * (float) Math.sin(System.currentTimeMillis() / 160.0)) * 255);
        int ghost = alpha << 24;
        // Icon i covers food points 2i+1 and 2i+2. A full ghost goes where the prediction fills
        // the icon and the current food does not, and a half ghost where the prediction ends on
        // the odd point.
        for (int i = 0; i < 10; i++) {
            int x = right - i * 8 - 9;
            int a = i * 2 + 2;
            int b = i * 2 + 1;
            if (predFood >= a && food < a) {
                ctx.drawGuiTexture("hud/food_full", x, y, 9, 9, ghost | 0xFFFFFF);
            } else if (predFood == b && food < b) {
                ctx.drawGuiTexture("hud/food_half", x, y, 9, 9, ghost | 0xFFFFFF);
            }
        }
        // Outlines only the saturation still to gain, using the pulsing alpha and the outline
        // colour's RGB.
        drawFoodRow(ctx, right, y, sat, predSat, ghost | (rgb & 0xFFFFFF));

        // An exhaustion of -1, meaning unavailable, is simulated as 0.
        drawHearts(ctx, player, food, predFood, predSat, Math.max(0.0f, exhaustion), ghost);
    }

    /**
     * Previews on the hearts row the health that natural regeneration would
     * restore with the predicted food and saturation.
     */
    private static void drawHearts(DrawContext ctx,
                                   class_1657 player,
                                   int food, int predFood, float predSat,
                                   float exhaustion, int color) {
        float health = player.method_6032();
        float max = player.method_6063();
        // Below 18 predicted food the simulation would restore nothing.
        if (health >= max || predFood < 18) return;
        float gained = Math.min(max - health, absorptionHearts(predFood, predSat, exhaustion));
        if (gained <= 0.0f) return;
        // Heart rows are counted from max plus method_6067(), at 10 hearts of 2 points per row, so
        // 20 gives 1 row. Rows pack closer as they grow: 11 pixels apart for one row, never under
        // 3.
        int rows = (int) Math.ceil((max + player.method_6067()) / 2.0f / 10.0f);
        int rowHeight = Math.max(10 - (rows - 2), 3);
        int left = ctx.getScaledWidth() / 2 - 91;
        int y = ctx.getScaledHeight() - 39;
        float hearts = health + gained;
        // Starts at the heart holding the current health. fill is what the predicted total leaves
        // in heart i, and less than half a heart is not drawn.
        for (int i = (int) (health / 2); i * 2 < hearts; i++) {
            int x = left + i % 10 * 8;
            int r = i / 10;
            float fill = Math.min(2.0f, hearts - i * 2);
            if (fill < 1.0f) continue;
            String tex = fill >= 2.0f ? "hud/heart/full" : "hud/heart/half";
            ctx.drawGuiTexture(tex, x, y - r * rowHeight, 9, 9, color | 0xFFFFFF);
        }
    }

    /**
     * Health that natural regeneration would restore from the given food,
     * saturation and exhaustion, simulated until food drops below 18.
     */
    static float absorptionHearts(int food, float saturation, float exhaustion) {
        float hearts = 0.0f;
        // the guard caps the number of simulated regeneration steps
        for (int guard = 0; food >= 18 && guard < 1000; guard++) {
            // Every full 4 exhaustion spends a saturation point, or a food point once saturation
            // is 0. This can drop food below 18 and end the loop.
            while (exhaustion > 4.0f) {
                exhaustion -= 4.0f;
                if (saturation > 0.0f) {
                    saturation = Math.max(saturation - 1.0f, 0.0f);
                } else {
                    food--;
                }
            }
            // At full food with saturation above a tiny threshold, a step heals take/6 and costs
            // take exhaustion, with take at most 6. Otherwise 1 point costs 6 exhaustion. Food 20
            // with no saturation or exhaustion gives 3.
            if (food >= 20 && saturation > 1.0e-6f) {
                float take = Math.min(saturation, 6.0f);
                hearts += take / 6.0f;
                exhaustion += take;
            } else if (food >= 18) {
                hearts += 1.0f;
                exhaustion += 6.0f;
            }
        }
        return hearts;
    }

    /** The 9x9 icon positions ordered by angle around its centre. */
    private static int[] cachedIconOrder() {
        // Built on first use and then kept. Nothing here clears it, so the sprite is read only
        // once.
        if (iconOrder == null) iconOrder = buildIconOrder();
        return iconOrder;
    }

    /**
     * Orders the icon's edge (boundary) pixels by angle around its centre, so
     * saturation fills the ring evenly rather than row by row. Transparent or
     * unreadable sprites fall back to a straight perimeter walk.
     */
    private static int[] buildIconOrder() {
        // lit[x][y] is true where the sprite's alpha is non-zero. Larger sprites are cropped to
        // 9x9, and smaller ones leave the rest unlit.
        boolean[][] lit = new boolean[9][9];
        try {
            Optional<class_3298> res = class_310.method_1551()
                    .method_1478()
                    .method_14486(class_2960.method_60655("minecraft",
                            "textures/gui/sprites/hud/food_empty.png"));
            if (res.isPresent()) {
                try (InputStream stream = res.get().method_14482();
                     class_1011 image = class_1011.method_4309(stream)) {
                    int w = Math.min(9, image.method_4307());
                    int h = Math.min(9, image.method_4323());
                    for (int y = 0; y < h; y++) {
                        for (int x = 0; x < w; x++) {
                            lit[x][y] = (image.method_61940(x, y) >>> 24) > 0;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failed read keeps whatever was read so far. If nothing was lit, the perimeter
            // below is used instead.
            System.err.println("[amethyst] cannot read the hunger icon: " + e);
        }
        List<int[]> edge = new ArrayList<>();
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                if (!lit[x][y]) continue;
                // Grid edges are checked first, so the neighbour reads never leave the array.
                boolean boundary = x == 0 || y == 0 || x == 8 || y == 8
                        || !lit[x - 1][y] || !lit[x + 1][y]
                        || !lit[x][y - 1] || !lit[x][y + 1];
                if (boundary) edge.add(new int[] {x, y});
            }
        }
        if (edge.isEmpty()) {
            // Uses the 32 perimeter pixels of the 9x9 square: the top, the right side, the bottom
            // from right to left, then the left side upwards.
            for (int i = 0; i < 32; i++) {
                edge.add(i < 8 ? new int[] {i, 0}
                        : i < 16 ? new int[] {8, i - 8}
                        : i < 24 ? new int[] {24 - i, 8}
                        : new int[] {0, 32 - i});
            }
        }
        edge.sort(Comparator.comparingDouble(SaturationHud::angleOf));
        int[] out = new int[edge.size()];
        // x and y are 0-8, so each fits in 4 bits. drawFoodRow unpacks them with >> 4 and & 15.
        for (int i = 0; i < out.length; i++) out[i] = edge.get(i)[0] << 4 | edge.get(i)[1];
        return out;
    }

    private static double angleOf(int[] xy) {
        // The angle runs clockwise from straight up about pixel (4,4), with screen y pointing
        // down, and is mapped into [0, 2π).
        double a = Math.atan2(xy[0] - 4, -(xy[1] - 4));
        return a < 0 ? a + 2 * Math.PI : a;
    }

    /**
     * Outlines the hunger icons from {@code fromSat} to {@code toSat} saturation
     * in {@code color}, each icon's outline filled in order around it.
     */
    private static void drawFoodRow(DrawContext ctx, int right, int y,
                                    float fromSat, float toSat, int color) {
        int[] order = cachedIconOrder();
        for (int i = 0; i < 10; i++) {
            // Icon i covers saturation 2i to 2i+2, so start and end are clamped to that icon's 0-2
            // span.
            float end = Math.max(0.0f, Math.min(2.0f, toSat - i * 2));
            float start = Math.max(0.0f, Math.min(2.0f, fromSat - i * 2));
            if (end <= start) continue;
            // Rounded outward to quarters of the outline, one quarter per half saturation point.
            // With 32 pixels, 0 to 1.3 draws pixels 0-23.
            int from = (int) Math.floor(start * 2.0f) * order.length / 4;
            int to = (int) Math.ceil(end * 2.0f) * order.length / 4;
            int x = right - i * 8 - 9;
            for (int p = from; p < to && p < order.length; p++) {
                int ix = order[p] >> 4;
                int iy = order[p] & 15;
                ctx.fill(x + ix, y + iy, x + ix + 1, y + iy + 1, color);
            }
        }
    }

    /**
     * Inserts a line of hunger icons and a line of saturation icons below the
     * first line of a food item's tooltip.
     */
    public static void addTooltip(class_1799 stack, List<class_2561> lines) {
        class_4174 food = activeInstance() != null ? foodComponent(stack) : null;
        // Nothing is added when the module is inactive, the stack is not food, or there is no
        // first line to insert after.
        if (food == null || lines.isEmpty()) {
            return;
        }
        class_2583 style = ClientHelper.withAmethystFont(
                class_2583.field_24360.method_36139(0xFFFFFF), "food");
        StringBuilder foodIcons = new StringBuilder();
        // One full icon per 2 hunger points, plus a half for an odd point, so 5 gives two full and
        // one half.
        var hunger = Math.min(20, food.comp_2491());
        for (var hungerIndex = 0; hungerIndex + 1 < hunger; hungerIndex += 2) {
            foodIcons.append(TOOLTIP_PREFIX + TOOLTIP_MID + TOOLTIP_FULL_SUFFIX);
        }
        if (hunger % 2 == 1) {
            foodIcons.append(TOOLTIP_PREFIX + TOOLTIP_MID + TOOLTIP_HALF_SUFFIX);
        }
        StringBuilder saturationIcons = new StringBuilder();
        // Saturation is halved for display. 7.2 gives 3 full icons, and the 0.6 left over, being
        // at least 0.25, adds a half.
        float saturation = Math.min(20, food.comp_2492()) / 2f;
        int fullSatIcons = (int) saturation;
        for (var saturationIndex = 0; saturationIndex < fullSatIcons; saturationIndex++) {
            saturationIcons.append(TOOLTIP_FULL_ICON);
        }
        if (saturation - fullSatIcons >= 0.25f) {
            saturationIcons.append(TOOLTIP_HALF_ICON);
        }
        // Inserted below the first line, hunger row then saturation row. An empty row is skipped.
        int insertAt = 1;
        if (!foodIcons.isEmpty()) {
            lines.add(insertAt++, withStyle(foodIcons.toString(), style));
        }
        if (!saturationIcons.isEmpty()) {
            lines.add(insertAt, withStyle(saturationIcons.toString(), style));
        }
    }

    private static class_5250 withStyle(String text, class_2583 style) {
        return class_2561.method_43470(text).method_27696(style);
    }
}
