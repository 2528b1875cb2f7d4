/*
 * Computes and caches one opaque ARGB colour per block by averaging the alpha-weighted pixels of
 * its block texture, trying texture names derived from the block's registry path. getColor fills
 * an identity-keyed cache on the first request, and clearCache empties it so colours are worked
 * out again. tintKind and isGrayscale let callers decide whether a grey texture should be
 * multiplied by a biome tint.
 */
package dev.amethyst.client.map;

import java.io.InputStream;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1011;
import net.minecraft.class_2248;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_7923;

/** Block colours for the map, averaged from the block textures. */
public final class BlockColors {
    /**
     * A block with no usable texture is cached as 0, so it is not looked up again until clearCache
     * runs.
     */
    private static final Map<class_2248, Integer> colorCache = new IdentityHashMap<>();

    /**
     * The first matching suffix is stripped to get a base name, e.g. "oak_stairs" gives "oak",
     * which is later tried as "oak_planks".
     */
    private static final String[] VARIANT_SUFFIXES = {
        "_slab", "_stairs", "_wall", "_fence_gate", "_fence",
        "_pressure_plate", "_button", "_trapdoor"
    };

    public static final int TINT_NONE = 0;
    public static final int TINT_GRASS = 1;
    public static final int TINT_FOLIAGE = 2;

    private BlockColors() {
    }

    public static void clearCache() {
        colorCache.clear();
    }

    /** Average ARGB colour of the block's texture, 0 when none is usable. */
    public static int getColor(class_2248 block) {
        Integer cached = colorCache.get(block);
        if (cached == null) {
            cached = computeBlockColor(block);
            colorCache.put(block, cached);
        }
        return cached;
    }

    public static boolean isGrayscale(int argb) {
        int red = (argb >> 16) & 0xFF;
        int green = (argb >> 8) & 0xFF;
        int blue = argb & 0xFF;
        // A colour counts as grey when its largest and smallest channels differ by less than 24,
        // e.g. 0x7F8A80 spreads 138 - 127 = 11.
        return Math.max(red, Math.max(green, blue)) - Math.min(red, Math.min(green, blue)) < 24;
    }

    public static int tintKind(class_2248 block) {
        String path = class_7923.field_41175.method_10221(block).method_12832();
        switch (path) {
            case "grass_block", "short_grass", "tall_grass", "fern",
                 "large_fern", "bush", "sugar_cane" -> {
                return TINT_GRASS;
            }

            // Apart from the three kind constants, this can return a full opaque colour, so
            // callers test the top byte to tell the two apart.
            case "spruce_leaves" -> {
                return 0xFF619961;
            }

            case "birch_leaves" -> {
                return 0xFF80A755;
            }

            case "oak_leaves", "jungle_leaves", "acacia_leaves",
                 "dark_oak_leaves", "mangrove_leaves", "vine" -> {
                return TINT_FOLIAGE;
            }
        }
        return TINT_NONE;
    }

    private static int computeBlockColor(class_2248 block) {
        class_2960 blockId = class_7923.field_41175.method_10221(block);
        String path = blockId.method_12832();
        String baseBlockName = path;

        for (String suffix : VARIANT_SUFFIXES) {
            if (path.endsWith(suffix)) {
                baseBlockName = path.substring(0, path.length() - suffix.length());
                break;
            }
        }

        // Seven is the length of "_carpet", so "red_carpet" takes its colour from "red_wool".
        if (path.endsWith("_carpet")) {
            baseBlockName = path.substring(0, path.length() - 7) + "_wool";
        }

        String[] candidates = path.equals("bamboo")
            ? new String[] {"bamboo_large_leaves", "bamboo_stalk"}
            : new String[] {
                path + "_top",
                path,
                path + "_still",
                baseBlockName + "_top",
                baseBlockName,
                baseBlockName + "s",
                baseBlockName + "_planks",
                baseBlockName.replace("_brick", "_bricks")
            };

        // The first candidate with a non-zero average wins; a missing texture or a mostly
        // transparent one gives 0 and moves on.
        for (String candidate : candidates) {
            class_2960 texture = class_2960.method_60655(blockId.method_12836(), "textures/block/" + candidate + ".png");
            int[] pixels = readTexturePixels(texture);
            int avg = (pixels == null) ? 0 : averageColor(pixels);
            if (avg != 0) {
                return avg;
            }
        }
        return 0;
    }

    private static int[] readTexturePixels(class_2960 texture) {
        Optional<class_3298> resource = class_310.method_1551().method_1478().method_14486(texture);
        if (resource.isEmpty()) {
            return null;
        }

        class_1011 img;
        try (InputStream stream = resource.get().method_14482()) {
            img = class_1011.method_4309(stream);
        } catch (Exception ex) {
            return null;
        }

        try {
            int width = img.method_4307();
            // Only the top width-by-width square is read, so a texture with frames stacked
            // vertically contributes only its first frame; if the image is shorter, the unread
            // rows stay 0 and count as transparent.
            int height = Math.min(img.method_4323(), width);
            int[] pixels = new int[width * width];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = img.method_61940(x, y);
                }
            }
            return pixels;
        } finally {
            img.close();
        }
    }

    private static int averageColor(int[] pixels) {
        long sumR = 0;
        long sumG = 0;
        long sumB = 0;
        long sumA = 0;

        for (int pixel : pixels) {
            // The unsigned shift gives alpha 0 to 255, and each channel is weighted by it so
            // transparent pixels add nothing.
            int a = (pixel >>> 24);
            sumR += (long) ((pixel >> 16) & 0xFF) * a;
            sumG += (long) ((pixel >> 8) & 0xFF) * a;
            sumB += (long) (pixel & 0xFF) * a;
            sumA += a;
        }

        // Rejects textures whose mean alpha is under an eighth of opaque: for 256 pixels the limit
        // is 255 * 256 / 8 = 8160.
        if (sumA < 255L * pixels.length / 8) {
            return 0;
        }

        // The alpha bit is always set, so even a black average is non-zero and 0 only ever means
        // rejection.
        return 0xFF000000 | (((int) (sumR / sumA)) << 16) | (((int) (sumG / sumA)) << 8) | (int) (sumB / sumA);
    }
}
