package dev.amethyst.client.hud.minimap;

import com.mojang.blaze3d.platform.NativeImage;

import dev.amethyst.client.util.ChatMessenger;
import dev.amethyst.client.config.setting.ColorSetting;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.mixin.FoodDataAccessor;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.module.ModuleManager;
import dev.amethyst.client.module.ModuleManager.ModuleEntry;

import java.io.InputStream;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;

/**
 * Saturation outline on the hunger bar, a preview of what the held food would
 * restore (hunger, saturation and health), and food values in tooltips. While
 * AppleSkin is installed this module draws nothing, even when enabled.
 */
public final class FoodBarOverlay extends Module {
    public static final ModuleInfo SATURATION_INFO = new ModuleInfo(
            "saturation",
            "Saturation",
            "Saturation on the hunger bar, what food would restore, and food values in tooltips, like AppleSkin.",
            ModuleCategory.HUD,
            false,
            false);

    /** Glyphs used in the tooltip rows: shanks for hunger, icons for saturation. */
    private static final String FOOD_BAR_PREFIX = "\uE012", FOOD_FULL_ICON = "\uE010",
            FOOD_HALF_ICON = "\uE011", FOOD_BAR_MIDDLE = "\uE015";
    private static final String SATURATION_FULL_ICON = "\uE013", SATURATION_HALF_ICON = "\uE014";

    private final ColorSetting outlineColor = register(
            new ColorSetting("color", "Outline colour", 0xFFFFD34A));

    /**
     * Checked once when the class loads. While it is true, activeInstance always returns null, so
     * the hunger bar is drawn unchanged and tooltips get no rows.
     */
    private static final boolean appleSkinLoaded =
            FabricLoader.getInstance().isModLoaded("appleskin");

    /** The hunger icon's outline, sorted clockwise: packed (x << 4 | y),
     *  with x and y from 0 to 8 inclusive. */
    private static int[] edgePoints;

    public FoodBarOverlay() {
        super(SATURATION_INFO);
    }

    /** The active instance, if this module must draw. */
    private static FoodBarOverlay activeInstance() {
        if (appleSkinLoaded) return null;
        ModuleEntry entry = ModuleManager.findEntry(SATURATION_INFO.getId());
        return entry != null && entry.getModule() != null && entry.getModule().isEnabled()
                ? (FoodBarOverlay) entry.getModule() : null;
    }

    /** The food component of a stack, or null (the held-item preview and the
     *  tooltips read it). */
    private static FoodProperties getFoodProperties(ItemStack stack) {
        // An empty stack counts as having no food component.
        return stack.isEmpty() ? null : stack.get(DataComponents.FOOD);
    }

    /** The player's exhaustion, read from the integrated server only.
     *  -1 stands for “not available”. */
    private static float getExhaustion(Player player) {
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        // Without an integrated server this returns -1. The exhaustion bar is then skipped, and
        // the regen estimate starts from 0.
        if (server == null) return -1.0F;
        ServerPlayer serverPlayer = server.getPlayerList().getPlayer(player.getUUID());
        return serverPlayer == null ? -1.0F
                : ((FoodDataAccessor) serverPlayer.getFoodData()).amethyst$exhaustion();
    }

    /** Draws the hunger bar through {@code hungerBar}, adding the exhaustion bar,
     *  the saturation outline and the held food's preview while this module is
     *  active. */
    public static void renderFoodBar(DrawContext drawContext, Runnable hungerBar) {
        FoodBarOverlay overlay = activeInstance();
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        // The hunger bar is hidden while riding a vehicle that shows its own health.
        boolean vanillaBar = player != null
                && minecraft.gameMode != null && minecraft.gameMode.canHurtPlayer()
                && !(player.getVehicle() instanceof LivingEntity vehicle
                        && vehicle.showVehicleHealth());
        // With no active overlay, or no vanilla bar on screen, the hunger bar is drawn unchanged
        // and nothing is added.
        if (overlay == null || !vanillaBar) {
            hungerBar.run();
            return;
        }

        // left is the hunger bar's right edge. Shank i sits at left - 8i - 9, so the ten shanks
        // span 81 px, from left - 81 to left.
        int left = drawContext.getWidth() / 2 + 91;
        int y = drawContext.getHeight() - 39;
        // Exhaustion as a bar behind the shanks, known only on integrated servers.
        float exhaustion = getExhaustion(player);
        if (exhaustion > 0.0F) {
            // Drawn before hungerBar so the shanks cover it. It grows leftward and is full at 4
            // exhaustion; for example, 2.0 gives round(40.5) = 41 px. The test above skips both -1
            // and 0.
            drawContext.fill(left - Math.round(81.0F * Math.min(4.0F, exhaustion) / 4.0F), y, left,
                    y + 9, 0x45FFFFFF);
        }
        hungerBar.run();

        FoodData stats = player.getFoodData();
        int food = stats.getFoodLevel();
        float saturation = stats.getSaturationLevel();
        int mainColor = overlay.outlineColor.getValue();

        // Current saturation first, then the held food's preview.
        renderSaturation(drawContext, left, y, 0.0F, saturation, mainColor);

        // The main hand takes precedence; the offhand is read only when the main hand holds no
        // food.
        FoodProperties heldFood = getFoodProperties(player.getMainHandItem());
        if (heldFood == null) heldFood = getFoodProperties(player.getOffhandItem());
        if (heldFood == null || (food >= 20 && !heldFood.canAlwaysEat())) return;

        int previewFood = Math.min(20, food + heldFood.nutrition());
        // The preview saturation is capped at the preview hunger. For example, food 14 with
        // nutrition 8 gives previewFood 20.
        float previewSaturation = Math.min(previewFood,
                saturation + heldFood.saturation());
        // Pulses between 0.10 and 0.80 opacity.
        float flash = 0.45F + 0.35F * (float) Math.sin(System.currentTimeMillis() / 160.0);
        // Puts the flash opacity into the top byte; for example, 0.80 gives 204, which is
        // 0xCC000000. The pulse period is 2π·160 ≈ 1005 ms.
        int alpha = Math.round(flash * 255.0F) << 24;

        // Flashing shanks for the hunger the held food would add.
        for (int i = 0; i < 10; i++) {
            int iconX = left - i * 8 - 9;
            int iconQuarters = i * 2 + 2;
            int iconHalves = i * 2 + 1;
            // Shank i holds hunger 2i+1 and 2i+2. A full sprite flashes where the preview reaches
            // 2i+2 and current food does not. A half sprite flashes where the preview stops on
            // 2i+1. For example, food 13 with preview 18 flashes shanks 6 to 8 full.
            if (previewFood >= iconQuarters && food < iconQuarters) {
                drawContext.drawSprite("hud/food_full", iconX, y, 9, 9, alpha | 0xFFFFFF);
            } else if (previewFood == iconHalves && food < iconHalves) {
                drawContext.drawSprite("hud/food_half", iconX, y, 9, 9, alpha | 0xFFFFFF);
            }
        }
        // The saturation the held food would add.
        renderSaturation(drawContext, left, y, saturation, previewSaturation,
                alpha | (mainColor & 0x00FFFFFF));
        // The health the held food would regenerate, on the vanilla health bar.
        renderHealthRegen(drawContext, player, food, previewFood,
                previewSaturation, Math.max(0.0F, exhaustion), alpha);
    }

    /** Outlines each shank along its edge, from saturation {@code currentSaturation}
     *  up to {@code tempSaturation}. */
    private static void renderSaturation(DrawContext drawContext, int left, int y,
                                         float currentSaturation, float tempSaturation, int color) {
        int[] edge = getEdgePoints();
        for (int i = 0; i < 10; i++) {
            // This is the saturation held by shank i, from 0 to 2. For example, 5.3 gives 2 for
            // shanks 0 and 1, 1.3 for shank 2, and 0 after that.
            float currentQuarters = Math.max(0.0F,
                    Math.min(2.0F, currentSaturation - i * 2));
            float tempQuarters = Math.max(0.0F,
                    Math.min(2.0F, tempSaturation - i * 2));
            if (tempQuarters <= currentQuarters) continue;
            // Each outline is cut into four segments of 0.5 saturation each. The start rounds down
            // and the end rounds up, so partial segments are drawn whole. With 32 edge pixels and
            // a range of 0 to 0.7, the end is ceil(1.4) = 2 segments, or 16 pixels.
            int begin = (int) Math.floor(currentQuarters * 2.0F) * edge.length / 4;
            int endb = (int) Math.ceil(tempQuarters * 2.0F) * edge.length / 4;
            int iconX = left - i * 8 - 9;
            for (int j = begin; j < endb && j < edge.length; j++) {
                // x comes from the high nibble and y from the low four bits; both run from 0 to 8.
                int ex = edge[j] >> 4;
                int ey = edge[j] & 0xF;
                drawContext.fill(iconX + ex, y + ey,
                        iconX + ex + 1, y + ey + 1, color);
            }
        }
    }

    /** The health-bar hearts the held food would regenerate, at the hunger bar's
     *  flashing opacity. An estimate only. */
    private static void renderHealthRegen(DrawContext drawContext, Player player,
                                          int food, int tempFood, float saturation,
                                          float exhaustion, int alpha) {
        float health = player.getHealth();
        float maxHealth = player.getMaxHealth();
        // Nothing is drawn at full health, or when the preview hunger is below 18, where
        // estimateRegenHearts would return 0.
        if (health >= maxHealth || tempFood < 18) return;
        // Capped at the missing health, so health + hearts never passes maxHealth.
        float hearts = Math.min(maxHealth - health,
                estimateRegenHearts(tempFood, saturation, exhaustion));
        if (hearts <= 0.0F) return;

        // The health bar's geometry: rows of ten hearts, closer together as the
        // number of rows grows.
        int rows = (int) Math.ceil(
                (maxHealth + player.getAbsorptionAmount()) / 2.0F / 10.0F);
        // One row gives 11 px, two rows give 10, and nine or more give 3.
        int rowSpacing = Math.max(10 - (rows - 2), 3);
        int left = drawContext.getWidth() / 2 - 91;
        int y = drawContext.getHeight() - 39;
        float end = health + hearts;
        // Heart k covers health 2k to 2k+2 and is drawn at column k % 10, row k / 10, with rows
        // going up. For example, health 13 plus 4 regenerated draws hearts 6 and 7 full and heart
        // 8 half.
        for (int iconHalves = (int) (health / 2.0F); iconHalves * 2 < end; iconHalves++) {
            float heartFill = Math.min(2.0F, end - iconHalves * 2);
            // Less than half a heart of fill is not drawn.
            if (heartFill < 1.0F) continue;
            drawContext.drawSprite(heartFill >= 2.0F ? "hud/heart/full" : "hud/heart/half",
                    left + iconHalves % 10 * 8, y - iconHalves / 10 * rowSpacing,
                    9, 9, alpha | 0xFFFFFF);
        }
    }

    /** Estimates the health regained by natural regeneration from the given
     *  food, saturation and exhaustion. */
    static float estimateRegenHearts(int food, float saturation, float exhaustion) {
        float hearts = 0.0F;
        // Each pass is one heal step, and the loop stops once hunger falls below 18. The 1000-pass
        // limit bounds it for any input. For example, food 20, saturation 0 and exhaustion 0 give
        // 3.
        for (int safety = 0; food >= 18 && safety < 1000; safety++) {
            // Exhaustion above 4 consumes saturation first, then food.
            while (exhaustion > 4.0F) {
                exhaustion -= 4.0F;
                if (saturation > 0.0F) saturation = Math.max(saturation - 1.0F, 0.0F);
                else food--;
            }
            // At 20 hunger, saturation heals min(saturation, 6) / 6 and adds that much exhaustion.
            // At 18 or 19, each pass heals 1 and adds 6 exhaustion. Saturation at or below 1e-6
            // counts as none.
            if (food >= 20 && saturation > 1.0e-6F) {
                float healed = Math.min(saturation, 6.0F);
                hearts += healed / 6.0F;
                exhaustion += healed;
            } else if (food >= 18) {
                hearts += 1.0F;
                exhaustion += 6.0F;
            }
        }
        return hearts;
    }

    /** {@return the outline of the hunger icon, in clockwise order}
     *
     *  The shank texture can be replaced by resource packs, hence it is read. */
    private static int[] getEdgePoints() {
        // Read on first use and kept afterwards; nothing here resets it.
        if (edgePoints == null) edgePoints = loadEdgePoints();
        return edgePoints;
    }

    private static int[] loadEdgePoints() {
        boolean[][] opaque = new boolean[9][9];
        try {
            Optional<Resource> resource = Minecraft.getInstance().getResourceManager()
                    .getResource(Identifier.fromNamespaceAndPath("minecraft",
                            "textures/gui/sprites/hud/food_empty.png"));
            if (resource.isPresent()) {
                try (InputStream stream = resource.get().open();
                     NativeImage image = NativeImage.read(stream)) {
                    // Pixels beyond 9x9 are ignored, and a smaller image leaves the rest
                    // transparent. Any non-zero alpha counts as opaque.
                    int w = Math.min(9, image.getWidth());
                    int h = Math.min(9, image.getHeight());
                    for (int y = 0; y < h; y++)
                        for (int x = 0; x < w; x++)
                            opaque[x][y] = (image.getPixel(x, y) >>> 24) > 0;
                }
            }
        } catch (Exception e) {
            // A broken pack must not crash the game.
            System.err.println("[amethyst] cannot read the hunger icon: " + e);
        }

        java.util.List<int[]> points = new java.util.ArrayList<>();
        // An edge pixel is opaque and lies either on the border or next to a transparent pixel.
        // The border tests come first, so the neighbour reads never leave the array.
        for (int y = 0; y < 9; y++)
            for (int x = 0; x < 9; x++)
                if (opaque[x][y] && (x == 0 || y == 0 || x == 8 || y == 8
                        || !opaque[x - 1][y] || !opaque[x + 1][y]
                        || !opaque[x][y - 1] || !opaque[x][y + 1]))
                    points.add(new int[] {x, y});

        // Reached when the texture is missing, unreadable or fully transparent.
        if (points.isEmpty()) {
            // Fallback: the perimeter of the 9x9 square, 32 pixels.
            for (int k = 0; k < 32; k++)
                points.add(k < 8 ? new int[] {k, 0}
                        : k < 16 ? new int[] {8, k - 8}
                        : k < 24 ? new int[] {24 - k, 8} : new int[] {0, 32 - k});
        }
        // Sorting by angle around (4, 4) orders the outline clockwise from the top, so
        // renderSaturation's index ranges form arcs.
        points.sort(Comparator.comparingDouble(FoodBarOverlay::angleOf));

        int[] result = new int[points.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = (points.get(i)[0] << 4) | points.get(i)[1];
        return result;
    }

    private static double angleOf(int[] point) {
        // The angle is measured from straight up, clockwise with y pointing down. (4, 0) gives 0,
        // (8, 4) gives π/2, (4, 8) gives π, and (0, 4) gives 3π/2 after the wrap. Results lie in
        // [0, 2π).
        double angle = Math.atan2(point[0] - 4, -(point[1] - 4));
        return angle < 0 ? angle + Math.PI * 2.0 : angle;
    }

    /** Adds hunger and saturation rows to a food item's tooltip. */
    public static void addFoodTooltip(ItemStack stack, List<Component> lines) {
        FoodBarOverlay overlay = activeInstance();
        FoodProperties food = overlay == null ? null : getFoodProperties(stack);
        // Rows are inserted at index 1, which needs at least the name line.
        if (food == null || lines.isEmpty()) return;

        // One shank per 2 hunger; one saturation icon per 2 saturation.
        Style gray = ChatMessenger.withTag(Style.EMPTY.withColor(0xFFFFFF), "food");
        StringBuilder hungerRow = new StringBuilder();
        // Capped at 20 hunger, which is ten shanks. For example, nutrition 5 gives two full shanks
        // and one half.
        int shankCount = Math.min(20, food.nutrition());
        for (int i = 0; i + 1 < shankCount; i += 2)
            hungerRow.append(FOOD_BAR_PREFIX).append(FOOD_BAR_MIDDLE).append(FOOD_FULL_ICON);
        if (shankCount % 2 == 1)
            hungerRow.append(FOOD_BAR_PREFIX).append(FOOD_BAR_MIDDLE).append(FOOD_HALF_ICON);

        StringBuilder saturationRow = new StringBuilder();
        // For example, saturation 7.2 gives 3.6, which is three full icons and a half. Saturation
        // 6.4 gives 3.2 and no half, because a remainder under 0.25 is dropped.
        float halfShanks = Math.min(20.0F, food.saturation()) / 2.0F;
        int fullCount = (int) halfShanks;
        for (int i = 0; i < fullCount; i++) saturationRow.append(SATURATION_FULL_ICON);
        if (halfShanks - fullCount >= 0.25F) saturationRow.append(SATURATION_HALF_ICON);

        // Line 0 is the item name; the rows go right below it.
        int at = 1;
        // at moves past index 1 only after a hunger row, so without one the saturation row takes
        // index 1.
        if (!hungerRow.isEmpty()) lines.add(at++, literalWithStyle(hungerRow.toString(), gray));
        if (!saturationRow.isEmpty()) lines.add(at, literalWithStyle(saturationRow.toString(), gray));
    }

    private static MutableComponent literalWithStyle(String string, Style style) {
        return Component.literal(string).withStyle(style);
    }
}
