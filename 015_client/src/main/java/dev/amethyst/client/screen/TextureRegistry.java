/*
 * Registers textures with the texture manager, either plain or through a private SimpleTexture
 * subclass that recolours the image right after it loads. For tinting, each pixel's brightest
 * channel, scaled by the strength and clamped to 1, multiplies the tint colour, while the pixel's
 * alpha is kept.
 */
package dev.amethyst.client.screen;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.SimpleTexture;
import net.minecraft.client.renderer.texture.TextureContents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Registers textures, optionally tinted, with the Minecraft texture manager.
 */
public final class TextureRegistry {
    private TextureRegistry() {}

    public static void registerTinted(Identifier id, int tint, float strength) {
        Minecraft mc = Minecraft.getInstance();
        mc.getTextureManager().registerAndLoad(id, new TintedTexture(id, tint, strength));
    }

    public static void register(Identifier id) {
        Minecraft mc = Minecraft.getInstance();
        mc.getTextureManager().registerAndLoad(id, new SimpleTexture(id));
    }

    private static final class TintedTexture extends SimpleTexture {
        private final int tintColor;
        private final float tintStrength;

        TintedTexture(Identifier location, int tintColor, float tintStrength) {
            super(location);
            this.tintColor = tintColor;
            this.tintStrength = tintStrength;
        }

        @Override
        public TextureContents loadContents(ResourceManager resourceManager) throws IOException {
            TextureContents contents = super.loadContents(resourceManager);
        // The loaded image is modified in place before the contents are returned for upload.
        NativeImage image = contents.image();
        // Only the low three bytes of the tint are used, so its top byte has no effect.
        float tr = ((tintColor >> 16) & 255) / 255f;
        float tg = ((tintColor >> 8) & 255) / 255f;
        float tb = (tintColor & 255) / 255f;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int px = image.getPixel(x, y);
                // Brightness is the largest channel, so the source hue is dropped and only
                // intensity carries over.
                int g = Math.max((px >> 16) & 255, Math.max((px >> 8) & 255, px & 255));
                float lum = g / 255f;
                // Example: tint 0xFF8000, strength 2, brightest channel 64 gives amt ≈ 0.502, nr =
                // 128, ng = 64 and nb = 0. The clamp keeps each channel at or below the tint's own
                // value.
                float amt = Math.min(1f, lum * tintStrength);
                int nr = Math.round(tr * amt * 255f);
                int ng = Math.round(tg * amt * 255f);
                int nb = Math.round(tb * amt * 255f);
                // Masking with 0xFF000000 keeps the original alpha byte, so transparent areas stay
                // transparent.
                image.setPixel(x, y, (px & 0xFF000000) | (nr << 16) | (ng << 8) | nb);
            }
        }
            return contents;
        }
    }
}
