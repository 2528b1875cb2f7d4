package dev.amethyst.client.cape;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_1011;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/** Holds the locally loaded cape and its animation frames. */
public final class CapeLoader {
  private static class_2960[] frames;
  private static int frameMs = 100;
  private static byte[] bytes;
  private static String path;
  private static int slot;

  private CapeLoader() {
  }

  /** Loads the cape named by the {@code amethyst.cape} property; does nothing when it is absent. */
  public static void loadFromSystemProperty(class_310 client) {
    String file = System.getProperty("amethyst.cape");
    if (file != null && !file.isBlank()) {
      int msPerFrame = Integer.getInteger("amethyst.cape.frameMs", 100);
      loadCape(file, msPerFrame);
    }
  }

  /** Loads the picture at {@code file}, or takes the cape away when {@code file} is {@code null}. */
  public static boolean loadCape(String file, int frameMsValue) {
    // A null file clears the cape and returns true; the frame time is left as it was.
    if (file == null) {
      frames = null;
      bytes = null;
      path = null;
      return true;
    }
    Path andOnDisk = Path.of(file);
    byte[] data;
    try {
      data = Files.readAllBytes(andOnDisk);
      int width;
      int height;
      try (InputStream in = new ByteArrayInputStream(data); class_1011 image = class_1011.method_4309(in)) {
        width = image.method_4307();
        height = image.method_4323();
      }
      // Each frame is width × width/2, stacked downwards: 64x32 is one frame, 64x96 is three.
      if (width < 2 || height * 2 % width != 0) {
        System.err.println("[amethyst] cape image must be twice as wide as it is tall (for example 64x32): " + andOnDisk);
        return false;
      }
      int frameCount = height * 2 / width;
      // Texture names alternate between local0 and local1, so each load uses a name other than the
      // one the previous load used.
      class_2960[] parsed = CapeManager.decodeCapeFrames("local" + (slot++ & 1), data, frameCount);
      if (parsed.length == 0) {
        return false;
      }
      // Fields change only after decoding succeeds, so a failed load keeps the previous cape.
      // Frame time is clamped to 20–1000 ms.
      CapeLoader.frameMs = Math.max(20, Math.min(1000, frameMsValue));
      CapeLoader.frames = parsed;
      CapeLoader.bytes = data;
      CapeLoader.path = file;
      return true;
    } catch (Exception e) {
      System.err.println("[amethyst] cannot load cape " + andOnDisk + ": " + e);
      return false;
    }
  }

  /** The local cape file, or {@code null}. */
  public static String getPath() {
    return path;
  }

  /** The bytes of the local cape file, or {@code null}. */
  public static byte[] getBytes() {
    return bytes;
  }

  /** Milliseconds per frame of the local cape. */
  public static int getFrameMs() {
    return frameMs;
  }

  /** The cape frame to show right now, or {@code null}. */
  public static class_2960 getCurrentFrame() {
    // Read once so the null check and the indexing see the same array.
    class_2960[] all = frames;
    if (all == null) {
      return null;
    }
    if (all.length == 1) {
      return all[0];
    }
    // With 100 ms frames, 4 frames and a clock of 1234567 ms: 12345 % 4 = 1.
    return all[(int) ((System.currentTimeMillis() / frameMs) % all.length)];
  }
}
