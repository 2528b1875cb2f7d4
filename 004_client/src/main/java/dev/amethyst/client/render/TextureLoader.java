/*
 * Registers textures by id with the client's texture manager, either as plain class_1049 textures
 * or as TintedTexture ones that recolor every pixel when their image is loaded.
 */
package dev.amethyst.client.render;

import java.io.IOException;

import net.minecraft.class_1011;
import net.minecraft.class_1049;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3300;

public final class TextureLoader {
	private TextureLoader() {}

	public static void registerTintedTexture(class_2960 id, int tint, float strength) {
		class_310.method_1551().method_1531().method_4616(id, new TintedTexture(id, tint, strength));
	}

	public static void registerTexture(class_2960 id) {
		class_310.method_1551().method_1531().method_4616(id, new class_1049(id));
	}

	private static final class TintedTexture extends class_1049 {
		private final int tint;
		private final float strength;

		TintedTexture(class_2960 id, int tint, float strength) {
			super(id);
			this.tint = tint;
			this.strength = strength;
		}

		/**
		 * Each pixel keeps its alpha, and its brightest RGB channel times strength, capped at 1,
		 * scales the tint. Example: tint 0xFF8000, strength 1 and brightest channel 128 give red
		 * round(1 * 0.502 * 255) = 128, green round(0.502 * 0.502 * 255) = 64, blue 0.
		 */
		@Override
		protected class_1049.class_4006 method_18153(class_3300 resourceManager) {
			class_1049.class_4006 original = super.method_18153(resourceManager);
			try {
				class_1011 image = original.method_18157();
				float tr = ((tint >> 16) & 0xFF) / 255f, tg = ((tint >> 8) & 0xFF) / 255f, tb = (tint & 0xFF) / 255f;
				for (int y = 0; y < image.method_4323(); y++) {
					for (int x = 0; x < image.method_4307(); x++) {
						int argb = image.method_61940(x, y);
						float min = Math.min(1f, (Math.max(((argb >> 16) & 0xFF), Math.max(((argb >> 8) & 0xFF), (argb & 0xFF)))) / 255f * strength);
						image.method_61941(x, y, (argb & 0xFF000000) | (Math.round(tr * min * 255f) << 16) | (Math.round(tg * min * 255f) << 8) | Math.round(tb * min * 255f));
					}
				}
				return new class_1049.class_4006(original.method_18155(), image);
			} catch (IOException e) {
				return original;
			}
		}
	}
}
