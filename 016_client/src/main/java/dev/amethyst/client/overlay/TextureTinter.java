/*
 * Registers textures with the client's texture manager under a given id. A texture is either a
 * plain class_1049 or a TintedTexture that recolors its image while loading. TintedTexture lets
 * the superclass load the image, rewrites every pixel in place from the tint color scaled by that
 * pixel's brightness, and returns it together with the original's method_18155 value.
 */
package dev.amethyst.client.overlay;

import java.io.IOException;

import net.minecraft.class_1049;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3300;

public final class TextureTinter {
    private TextureTinter() {}

    public static void registerTintedTexture(class_2960 id, int tintColor, float intensity) {
        class_310.method_1551().method_1531().method_4616(id, new TintedTexture(id, tintColor, intensity));
    }

    public static void registerTexture(class_2960 id) {
        class_310.method_1551().method_1531().method_4616(id, new class_1049(id));
    }

    private static final class TintedTexture extends class_1049 {
        private final int tintColor;
        private final float intensity;

        TintedTexture(class_2960 location, int tintColor, float intensity) {
            super(location);
            this.tintColor = tintColor;
            this.intensity = intensity;
        }

        @Override
        protected class_1049.class_4006 method_18153(class_3300 resourceManager) {
            class_1049.class_4006 original = super.method_18153(resourceManager);
            try {
                var image = original.method_18157();
                float r = ((tintColor >> 16) & 0xFF) / 255f;
                float g = ((tintColor >> 8) & 0xFF) / 255f;
                float b = (tintColor & 0xFF) / 255f;
                for (int y = 0; y < image.method_4323(); y++) {
                    for (int x = 0; x < image.method_4307(); x++) {
                        int pixel = PixelAccess.getPixel(image, x, y);
                        int rgb = pixel & 0xFFFFFF;
                        // Brightness is the largest of the three channels, times intensity, capped
                        // at 1. The tint's bits 16-23, 8-15 and 0-7 scale the same bit ranges of
                        // the pixel. With tint 0xFF8000, intensity 1.5 and 128 in every channel,
                        // brightness is 0.753, giving channels 192, 96 and 0.
                        float brightness = Math.max(rgb >> 16 & 0xFF, Math.max(rgb >> 8 & 0xFF, rgb & 0xFF)) / 255f;
                        brightness = Math.min(1.0f, brightness * intensity);
                        // Alpha is carried over unchanged, so transparent pixels stay transparent.
                        int alpha = pixel & 0xFF000000;
                        int nr = Math.round(r * brightness * 255);
                        int ng = Math.round(g * brightness * 255);
                        int nb = Math.round(b * brightness * 255);
                        PixelAccess.setPixel(image, x, y, alpha | (nr << 16) | (ng << 8) | nb);
                    }
                }
                return new class_1049.class_4006(original.method_18155(), image);
            } catch (IOException e) {
                // On IOException the untinted result is used.
                return original;
            }
        }
    }
}
