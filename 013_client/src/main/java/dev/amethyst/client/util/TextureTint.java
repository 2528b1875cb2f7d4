package dev.amethyst.client.util;

import java.io.IOException;

import net.minecraft.class_1011;
import net.minecraft.class_1049;
import net.minecraft.class_10539;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3300;

/**
 * Registers resource textures, optionally recolored to a single hue.
 */
public final class TextureTint {
    private TextureTint() {}

    /**
     * Registers {@code id} as a plain resource texture.
     *
     * @param id the texture id
     */
    public static void registerTexture(class_2960 id) {
        // Registers the texture under its own id. The same id is also used as the resource to
        // load.
        class_310.method_1551().method_1531().method_65876(id, new class_1049(id));
    }

    /**
     * Registers {@code id} as a copy of itself with every texel set to the tint hue at its original brightness,
     * keeping the alpha.
     *
     * @param id          the texture id
     * @param tint        the RGB hue
     * @param brightness  a multiplier for each texel's brightness, capped at 1
     */
    public static void registerTintedTexture(class_2960 id, int tint, float brightness) {
        class_310.method_1551().method_1531().method_65876(id, new TintedTexture(id, tint, brightness));
    }

    /**
     * A resource texture with every texel retinted to the hue, scaled by {@link #brightness}.
     */
    private static final class TintedTexture extends class_1049 {
        private final int color;
        private final float brightness;

        TintedTexture(class_2960 id, int color, float brightness) {
            super(id);
            this.color = color;
            this.brightness = brightness;
        }

        @Override
        public class_10539 method_65809(class_3300 container) throws IOException {
            // The superclass loads the original image. Its texels are rewritten in place and the
            // same contents are returned.
            class_10539 contents = super.method_65809(container);
            class_1011 image = contents.comp_3447();

            // Only the RGB bytes of the tint are used. 0x8040FF gives about 0.50, 0.25 and 1.0.
            float hueRed = (color >> 16 & 0xFF) / 255f, hueGreen = (color >> 8 & 0xFF) / 255f,
                hueBlue = (color & 0xFF) / 255f;
            for (int y = 0; y < image.method_4323(); y++) {
                for (int x = 0; x < image.method_4307(); x++) {
                    int argb = image.method_61940(x, y);
                    // The texel's brightness is its largest channel. (200, 100, 50) gives 200/255
                    // ≈ 0.784.
                    float m = Math.max(argb >> 16 & 0xFF, Math.max(argb >> 8 & 0xFF, argb & 0xFF)) / 255f;
                    // Capped at 1. A brightness of 2 on 0.784 gives 1.
                    float value = Math.min(1f, m * brightness);
                    // The alpha byte is kept. With a hue channel of 1.0 and a value of 0.784, that
                    // channel becomes 200.
                    image.method_61941(x, y, (argb & 0xFF000000)
                        | Math.round(hueRed * value * 255) << 16
                        | Math.round(hueGreen * value * 255) << 8
                        | Math.round(hueBlue * value * 255));
                }
            }

            return contents;
        }
    }
}
