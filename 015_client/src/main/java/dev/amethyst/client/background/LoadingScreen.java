package dev.amethyst.client.background;

import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import dev.amethyst.client.config.SettingsManager;
import dev.amethyst.client.render.DrawContext;

/** Amethyst's loading screen: the theme setting, its colours and the splash drawing. **/
public final class LoadingScreen {

    private LoadingScreen() {}

    /** A 1x1 texture registered for the loading screen. **/
    private static final class_2960 BLANK_TEXTURE =
            class_2960.method_60655("amethyst", "loading/blank");

    /**
     * Set before registering, so registration is tried at most once even if it throws.
     */
    private static boolean registered;

    private static int[] shardPixels;

    /** The configured theme: "amethyst" or "minecraft", anything else counts as "auto". **/
    public static String getThemeName() {
        String theme = SettingsManager.loadingScreen;
        // Null and unknown values fall back to "auto".
        return "amethyst".equals(theme) || "minecraft".equals(theme) ? theme : "auto";
    }

    /** Whether Amethyst replaces vanilla's loading screen. **/
    public static boolean isCustomTheme() {
        // "auto" counts as custom too: only "minecraft" keeps vanilla's screen.
        return !getThemeName().equals("minecraft");
    }

    /** The loading colours for the theme in effect: background, wordmark, accent, bar fill, bar
     * track. The auto theme follows the UI palette. **/
    private static int[] palette() {
        if (getThemeName().equals("amethyst")) {
            // Index order is used by drawSplash: 0 background, 1 wordmark, 3 bar fill, 4 bar
            // track.
            return new int[] {0xFF7A4FD8, 0xFFFFFFFF, 0xFFE6DAFF, 0xFFFFFFFF, 0x40FFFFFF};
        }
        return switch (Palette.themeName()) {
            case "oled" -> new int[] {0xFF000000, 0xFFFFFFFF, 0xFFB8B0CC, 0xFFFFFFFF, 0x33FFFFFF};
            case "light" -> new int[] {0xFFF4F2EE, 0xFF26222E, 0xFF6E6680, 0xFF8A5CF0, 0x22000000};
            default -> new int[] {0xFF1A1820, 0xFFF1EDF8, 0xFFA79FBF, 0xFF9B6BFF, 0x33FFFFFF};
        };
    }

    /** The theme's background colour. **/
    public static int backgroundColor() {
        return palette()[0];
    }

    /** Registers the blank texture the first time it is asked for, and returns its id. **/
    public static class_2960 blankTexture() {
        if (!registered) {
            registered = true;
            class_310.method_1551().method_1531().method_4616(BLANK_TEXTURE,
                    new class_1043(() -> "Amethyst loading screen",
                            new class_1011(1, 1, true)));
        }
        return BLANK_TEXTURE;
    }

    /** The Settings button's cycle: Auto → Amethyst → Minecraft. **/
    public static void toggleTheme() {
        SettingsManager.loadingScreen = switch (getThemeName()) {
            case "auto" -> "amethyst";
            case "amethyst" -> "minecraft";
            default -> "auto";
        };
        SettingsManager.markDirty();
    }

    /** The current theme's display name, for the Settings button. **/
    public static String themeLabel() {
        return switch (getThemeName()) {
            case "amethyst" -> "Amethyst";
            case "minecraft" -> "Minecraft";
            default -> "Auto";
        };
    }

    /** The vanilla amethyst_shard's 16x16 ARGB pixels, read once from the game jar; empty (and so
     * never drawn) if it cannot be read. **/
    private static int[] loadShardPixels() {
        if (shardPixels == null) {
            // Empty first, so a failed read is not retried on every frame.
            shardPixels = new int[0];
            try (InputStream in = class_310.class
                    .getResourceAsStream("/assets/minecraft/textures/item/amethyst_shard.png")) {
                BufferedImage image = in == null ? null : ImageIO.read(in);
                // Smaller images leave the array empty. Larger ones contribute only their top-left
                // 16×16.
                if (image != null && image.getWidth() >= 16 && image.getHeight() >= 16) {
                    shardPixels = image.getRGB(0, 0, 16, 16, null, 0, 16);
                }
            } catch (Exception | LinkageError unusable) {
                // No icon then: the splash is drawn without it.
            }
        }
        return shardPixels;
    }

    /** Scales a colour's own alpha by {@code alpha} (0–255). **/
    private static int withAlpha(int argb, int alpha) {
        // e.g. a track alpha of 0x40 at alpha 128 becomes 64 × 128 / 255 = 32 (0x20). Colour bits
        // are kept.
        return ((argb >>> 24) * alpha / 255) << 24 | (argb & 0x00FFFFFF);
    }

    /** The splash itself: the amethyst shard, a two-line wordmark, and a thin progress bar.
     *
     * @param alpha 0–1; nearly transparent splashes are not drawn at all
     * @param progress 0–1, the bar's fill
     */
    public static void drawSplash(DrawContext c, float alpha, float progress) {
        int a = Math.round(Math.max(0, Math.min(1, alpha)) * 255);
        if (a < 4) return;
        int[] colors = palette();
        int sw = c.width(), sh = c.height();
        int centerX = sw / 2;

        // The shard and the two wordmark lines form one centred block; the wordmark is drawn at 2x.
        float scale = 2.0f;
        // pad = 20, so markSize = 42. pixel = round(42 / 16) = 3, giving a 48 px shard and a 9 px
        // gap.
        int pad = Math.round(10 * scale), border = 2;
        int markSize = pad * 2 + border;
        int textWidth = Math.round(Math.max(c.textWidth("Amethyst", false), c.textWidth("Client", false)) * scale);
        // The shard sprite, scaled to the mark's height.
        int pixel = Math.max(1, Math.round(markSize / 16f));
        int shardSize = 16 * pixel;
        int gap = Math.max(6, pixel * 3);
        int blockWidth = shardSize + gap + textWidth;
        int blockLeft = centerX - blockWidth / 2;
        // The block is centred vertically at 42% of the screen height.
        int markTop = (int) (sh * 0.42f) - markSize / 2;

        // The shard, scaled nearest-neighbour.
        int[] pixels = loadShardPixels();
        // Only a full 16 × 16 image is drawn. The empty array from a failed load skips the shard.
        if (pixels.length == 256) {
            int shardTop = markTop + (markSize - shardSize) / 2;
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    int argb = pixels[y * 16 + x];
                    // Fully transparent pixels are skipped, leaving the background visible.
                    if ((argb >>> 24) != 0) {
                        c.fill(blockLeft + x * pixel, shardTop + y * pixel,
                                blockLeft + (x + 1) * pixel, shardTop + (y + 1) * pixel, withAlpha(argb, a));
                    }
                }
            }
        }
        int textLeft = blockLeft + shardSize + gap;

        c.push();
        c.translate(textLeft, markTop);
        c.scale(scale);                                     // the wordmark, drawn at 2x
        c.drawText("Amethyst", 0, 0, withAlpha(colors[1], a), false);
        // (20 + 2) / 2 = 11 scaled units, i.e. 22 screen px below the first line.
        c.drawText("Client", 0, Math.round((pad + border) / scale), withAlpha(colors[1], a), false);
        c.pop();

        // The progress bar: track, then fill.
        int barWidth = Math.min(sw / 2, 240);
        // The bar is half the screen width, capped at 240 px, and centred at 83.25% of the height.
        int barTop = (int) (sh * 0.8325);
        float barLeft = centerX - barWidth / 2.0f;
        c.fillRounded(barLeft, barTop - 2, barWidth, 4, 2, withAlpha(colors[4], a));
        // At least 4 px wide so the rounded fill is visible at progress 0.
        c.fillRounded(barLeft, barTop - 2, Math.max(4, barWidth * Math.max(0, Math.min(1, progress))), 4, 2, withAlpha(colors[3], a));
    }

    /** A loading overlay's fade-out alpha and bar progress, both 0–1. **/
    public interface Fadeable {
        float amethyst$alpha();

        float amethyst$progress();
    }
}
