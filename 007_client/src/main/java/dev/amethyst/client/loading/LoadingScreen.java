/*
 * Draws a themed loading screen: a palette is picked from the theme setting, the vanilla amethyst
 * shard sprite is drawn texel by texel beside a two-line title, and a progress bar sits below.
 * Theme helpers read, name and cycle the value in Settings, saving it on change. The shard pixels
 * and a 1x1 blank texture are created lazily on first use and kept in static fields.
 */
package dev.amethyst.client.loading;

import com.mojang.blaze3d.platform.NativeImage;

import dev.amethyst.client.config.Settings;
import dev.amethyst.client.gui.DrawContext;

import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

public final class LoadingScreen {
	/**
	 * Guards getBlankTexture so the texture is registered once; it is set before registering, so a
	 * failing register is not tried again.
	 */
	private static boolean texturesRegistered = false;

	private LoadingScreen() {}

	public interface LoadingOverlay {
		float amethyst$alpha();
		float amethyst$progress();
	}

	private static final Identifier BLANK_TEXTURE = Identifier.fromNamespaceAndPath("amethyst", "loading/blank");

	/**
	 * Default dark palette. The logo itself is the vanilla amethyst_shard texture read from the
	 * game jar.
	 */
	private static final int DEFAULT_BACKGROUND = 0xFF1A1820;
	private static final int DEFAULT_TITLE = 0xFFF1EDF8;
	private static final int DEFAULT_TAGLINE = 0xFFA79FBF;
	private static final int DEFAULT_ACCENT = 0xFF9B6BFF;
	private static final int DEFAULT_POSITIVE = 0x33FFFFFF;

	private record LoadingPalette(int background, int title, int tagline, int accent, int positive) {}

	/**
	 * Only the "amethyst" theme has a fixed palette; "auto" and "minecraft" both reach the
	 * ThemeSource switch, where "oled", "light" or anything else (the default dark colors)
	 * decides.
	 */
	private static LoadingPalette getPalette() {
		String chosen = getTheme();
		if (chosen.equals("amethyst")) {
			return new LoadingPalette(0xFF7A4FD8, 0xFFFFFFFF, 0xFFE6DAFF, 0xFFFFFFFF, 0x40FFFFFF);
		}
		return switch (ThemeSource.getCurrent()) {
			case "oled" -> new LoadingPalette(0xFF000000, 0xFFFFFFFF, 0xFFB8B0CC, 0xFFFFFFFF, 0x33FFFFFF);
			case "light" -> new LoadingPalette(0xFFF4F2EE, 0xFF26222E, 0xFF6E6680, 0xFF8A5CF0, 0x22000000);
			default -> new LoadingPalette(DEFAULT_BACKGROUND, DEFAULT_TITLE, DEFAULT_TAGLINE, DEFAULT_ACCENT, DEFAULT_POSITIVE);
		};
	}

	public static int getBackgroundColor() {
		return getPalette().background;
	}

	public static Identifier getBlankTexture() {
		if (!texturesRegistered) {
			texturesRegistered = true;
			Minecraft.getInstance().getTextureManager().register(BLANK_TEXTURE,
				new DynamicTexture(() -> "Amethyst loading screen", new NativeImage(1, 1, true)));
		}
		return BLANK_TEXTURE;
	}

	public static boolean isSupportedVersion() {
		String current = "26.2";
		return !current.equals("1.21.3") && !current.equals("1.21.4") && !current.equals("1.21.5");
	}

	/**
	 * Any other stored value, null included, reads as "auto"; equals is called on the literals, so
	 * null is fine.
	 */
	public static String getTheme() {
		String chosen = Settings.theme;
		return ("amethyst".equals(chosen) || "minecraft".equals(chosen)) ? chosen : "auto";
	}

	public static boolean usesCustomTheme() {
		return !getTheme().equals("minecraft");
	}

	/**
	 * Cycles auto to amethyst to minecraft and back to auto, then saves; an unrecognised stored
	 * value counts as auto, so it moves to amethyst.
	 */
	public static void cycleTheme() {
		String next = switch (getTheme()) {
			case "auto" -> "amethyst";
			case "amethyst" -> "minecraft";
			default -> "auto";
		};
		Settings.theme = next;
		Settings.save();
	}

	public static String getThemeName() {
		return switch (getTheme()) {
			case "amethyst" -> "Amethyst";
			case "minecraft" -> "Minecraft";
			default -> "Auto";
		};
	}

	/** Cached once from the vanilla amethyst shard texture; empty if it cannot be read. */
	private static int[] shardPixels;

	/**
	 * The empty array is stored before reading, so a failed or undersized read stays cached and
	 * the file is not read again; getRGB yields 256 ARGB ints for the top-left 16x16 area, row by
	 * row.
	 */
	private static int[] loadShardPixels() {
		if (shardPixels == null) {
			shardPixels = new int[0];
			try (InputStream in = Minecraft.class.getResourceAsStream(
					"/assets/minecraft/textures/item/amethyst_shard.png")) {
				BufferedImage sheet = in == null ? null : ImageIO.read(in);
				if (sheet != null && sheet.getWidth() >= 16 && sheet.getHeight() >= 16) {
					shardPixels = sheet.getRGB(0, 0, 16, 16, null, 0, 16);
				}
			} catch (Exception | LinkageError e) {
				// Missing resource or no ImageIO: draw without the sprite rather than crash the screen.
			}
		}
		return shardPixels;
	}

	/** Scales the alpha channel of a packed ARGB color by {@code a} (0..255). */
	private static int applyAlpha(int color, int a) {
		// Integer math rounds down: 0x33FFFFFF with a = 128 gives 51 * 128 / 255 = 25, so
		// 0x19FFFFFF; the RGB bits are unchanged.
		return ((color >>> 24) * a / 255) << 24 | (color & 0xFFFFFF);
	}

	public static void renderLoadingScreen(DrawContext graphics, float alpha, float progress) {
		// Alpha is clamped to 0..1 and mapped to 0..255, so 0.5 gives 128; below 4 nothing is
		// drawn.
		int a = Math.round(Math.max(0, Math.min(1, alpha)) * 255);
		if (a < 4) return;
		LoadingPalette palette = getPalette();
		int screenWidth = graphics.getWidth();
		int screenHeight = graphics.getHeight();
		int cx = screenWidth / 2;

		// The shard sprite on the left, the two word lines on the right at 2x, the whole block
		// centered as a unit.
		float titleScale = 2.0F;
		// With titleScale 2: titleStep 20, shardSize 42, shardScale round(2.625) = 3, shardWidth
		// 48 and gap max(6, 9) = 9; the block is centered on its total width.
		int titleStep = Math.round(10 * titleScale);
		int titleWidth = Math.round(Math.max(graphics.textWidth("Amethyst", false),
			graphics.textWidth("Client", false)) * titleScale);
		int shardSize = titleStep * 2 + 2;
		int shardScale = Math.max(1, Math.round(shardSize / 16.0F));
		int shardWidth = 16 * shardScale;
		int gap = Math.max(6, shardScale * 3);
		int blockX = cx - (shardWidth + gap + titleWidth) / 2;
		int blockY = (int) (screenHeight * 0.42F) - shardSize / 2;

		int[] sprite = loadShardPixels();
		// Only a full 16x16 read is drawn, each opaque texel as a shardScale square; with the
		// numbers above the 48 px sprite starts 3 px above blockY.
		if (sprite.length == 256) {
			int spriteY = blockY + (shardSize - shardScale * 16) / 2;
			for (int spriteRow = 0; spriteRow < 16; spriteRow++) {
				for (int spriteCol = 0; spriteCol < 16; spriteCol++) {
					int texel = sprite[spriteRow * 16 + spriteCol];
					if ((texel >>> 24) != 0) {
						graphics.fill(blockX + spriteCol * shardScale, spriteY + spriteRow * shardScale,
							blockX + (spriteCol + 1) * shardScale, spriteY + (spriteRow + 1) * shardScale,
							applyAlpha(texel, a));
					}
				}
			}
		}

		int textX = blockX + shardWidth + gap;
		graphics.pushPose();
		// Inside the scaled pose coordinates are unscaled, so the second line at round(22 / 2) =
		// 11 lands 22 px lower; popPose keeps later draws unscaled.
		graphics.translate(textX, blockY);
		graphics.setScale(titleScale);
		graphics.drawText("Amethyst", 0, 0, applyAlpha(palette.title, a), false);
		graphics.drawText("Client", 0, Math.round((titleStep + 2) / titleScale),
			applyAlpha(palette.title, a), false);
		graphics.popPose();

		// Progress bar: the full track first, then the fill for the current progress.
		int trackWidth = Math.min(screenWidth / 2, 240);
		int trackY = (int) (screenHeight * 0.8325);
		// The fill is at least 4 wide, so zero progress still shows a stub, and clamped progress
		// never passes the track, which is half the screen width capped at 240.
		graphics.fillBar(cx - trackWidth / 2.0F, trackY - 2, trackWidth, 4, 2,
			applyAlpha(palette.positive, a));
		graphics.fillBar(cx - trackWidth / 2.0F, trackY - 2,
			Math.max(4, trackWidth * Math.max(0, Math.min(1, progress))), 4, 2,
			applyAlpha(palette.accent, a));
	}
}
