package dev.amethyst.client.cape;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_1011;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/** The local cape: its frames, timing and source bytes. */
public final class CapeManager {
    /** Animation frames, uploaded once and cycled at render time. */
    private static class_2960[] frames;
    /** How long each frame stays up. */
    private static int frameMs = 100;
    /** The loaded image bytes. */
    private static byte[] imageBytes;
    /**
     * The file the current cape came from, null after the cape is cleared.
     */
    private static String path;
    /** Alternates per load so reloading the same file gets a fresh texture. */
    private static int variantCounter;
    /** The bytes last marked as worn; only a cape loaded from this very array renders. */
    private static byte[] wornBytes;

    private CapeManager() {}

    public static void init(class_310 client) {
        String prop = System.getProperty("amethyst.cape");
        if (prop == null || prop.isBlank()) return;
        load(prop, Integer.getInteger("amethyst.cape.frameMs", 100));
    }

    /**
     * Reads and uploads the image. It must be exactly twice as wide as it is tall (the
     * Minecraft cape size, for example 64x32): taller stacked files are animation frames.
     */
    public static boolean load(String pathText, int ms) {
        // A null path clears the cape and counts as success.
        if (pathText == null) { frames = null; imageBytes = null; path = null; return true; }
        Path file = Path.of(pathText);
        try {
            byte[] bytes = Files.readAllBytes(file);
            int w;
            int h;
            try (InputStream in = new ByteArrayInputStream(bytes);
                 class_1011 img = class_1011.method_4309(in)) {
                w = img.method_4307();
                h = img.method_4323();
            }
            // Each frame is w wide and w/2 tall, so the height must hold whole halves: 64x96 gives
            // (96*2)/64 = 3 frames.
            if (w < 2 || (h * 2) % w != 0) {
                System.err.println("[amethyst] cape image must be twice as wide as it is tall (for example 64x32): " + file);
                return false;
            }
            class_2960[] fresh = dev.amethyst.client.cape.CapeCache
                .decodeFrames("local" + (variantCounter++ & 1), bytes, (h * 2) / w);
            // On any failure the previous frames, timing, bytes and path stay in place.
            if (fresh.length == 0) return false;
            // Clamped to 20..1000 ms, which also keeps the divisor in currentFrame above zero.
            frameMs = Math.max(20, Math.min(1000, ms));
            frames = fresh;
            imageBytes = bytes;
            path = pathText;
            return true;
        } catch (Exception e) {
            System.err.println("[amethyst] cannot load cape " + file + ": " + e);
            return false;
        }
    }

    public static String getPath() { return path; }

    /** The bytes currently loaded. */
    public static byte[] getImageBytes() { return imageBytes; }

    /** How long each animation frame stays up, only meaningful for animated capes. */
    public static int getFrameMs() { return frameMs; }

    /** Records which bytes are worn. */
    public static void setWornBytes(byte[] bytes) { wornBytes = bytes; }

    /** Whether the loaded cape is the very array last marked as worn, it renders only then. */
    public static boolean isActive() { return imageBytes != null && imageBytes == wornBytes; }

    /** The names CapeSync and CosmeticsPanel use for the members above. */
    public static byte[] getCapeBytes() { return getImageBytes(); }

    public static boolean isVerified() { return isActive(); }

    public static void markVerified(byte[] bytes) { setWornBytes(bytes); }

    public static String current() { return getPath(); }

    /** Which texture to draw right now, null when there is no active cape. */
    public static class_2960 currentFrame() {
        // The field is read once so the length check and the index use the same array.
        var f = frames;
        if (f == null || !isActive()) return null;
        // The frame follows the wall clock: at 100 ms and 4 frames it shows (t / 100) % 4, a full
        // cycle every 400 ms.
        return f.length == 1 ? f[0] : f[(int) ((System.currentTimeMillis() / frameMs) % f.length)];
    }
}
