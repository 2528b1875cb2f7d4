package dev.amethyst.client.cape;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_2960;

/** The chosen skin and model, and a short-lived preview skin. */
public final class SkinState {
  private static class_2960 skin;
  /**
   * Null means the model is unknown.
   */
  private static Boolean slim;

  private static class_2960 previewSkin;
  private static long previewUntil;
  private static int slot;

  private SkinState() {
  }

  /** The chosen skin, or {@code null}. */
  public static class_2960 getSkin() {
    return skin;
  }

  /** Whether the chosen skin is the slim (Alex) model, or {@code null} when unknown. */
  public static Boolean getSlim() {
    return slim;
  }

  /** The preview skin while it has not expired, else {@code null}. */
  public static class_2960 getPreview() {
    // The preview disappears 250 ms after the last setPreview, so it has to be set again to stay.
    return previewSkin != null && System.currentTimeMillis() < previewUntil ? previewSkin : null;
  }

  /** Sets the chosen skin and model. */
  public static void setSkin(class_2960 texture, Boolean variantSlim) {
    skin = texture;
    slim = variantSlim;
  }

  public static void setSlim(Boolean variantSlim) {
    slim = variantSlim;
  }

  /** Loads a 64x64 skin file as a texture, or returns {@code null} when it cannot be used. */
  public static class_2960 loadSkinFile(String file) {
    try {
      byte[] data = Files.readAllBytes(Path.of(file));
      CapeImages.PreparedImage probe = CapeImages.readImage(data);
      // A GIF comes back stacked, so only a single 64×64 frame passes.
      if (probe.width() != 64 || probe.height() != 64) {
        return null;
      }
      // Names alternate between myskin0 and myskin1, so a new skin registers under a name other
      // than the last one.
      return CapeManager.registerPreviewTexture("myskin" + (slot++ & 1), data);
    } catch (Exception e) {
      // Any read or decode failure gives null.
      return null;
    }
  }

  /** Shows {@code texture} as the preview skin for the next 250 ms. */
  public static void setPreview(class_2960 texture) {
    previewSkin = texture;
    previewUntil = System.currentTimeMillis() + 250;
  }
}
