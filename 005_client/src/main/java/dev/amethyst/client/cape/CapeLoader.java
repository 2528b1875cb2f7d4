package dev.amethyst.client.cape;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_1011;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Local cape override, loaded from the file named by the
 * {@code amethyst.cape} property.
 */
public final class CapeLoader {
    private static class_2960[] frames;
    private static int frameMs = 100;
    private static byte[] bytes;
    private static String sourcePath;
    private static int loadCount;

    private CapeLoader() {
    }

    public static void init(class_310 client) {
        String capeFile = System.getProperty("amethyst.cape");
        if (capeFile == null || capeFile.isBlank()) {
            return;
        }
        int fps = Integer.getInteger("amethyst.cape.frameMs", 100);
        loadCape(capeFile, fps);
    }

    /**
     * (Re)load a cape image at runtime. A null path clears the override.
     * Returns false if the file cannot be read or decoded, or its size does
     * not hold whole 2:1 frames.
     */
    public static boolean loadCape(String capePath, int fps) {
        if (capePath == null) {
            // Clearing leaves frameMs unchanged.
            frames = null;
            bytes = null;
            sourcePath = null;
            return true;
        }
        Path path = Path.of(capePath);
        try {
            byte[] fileBytes = Files.readAllBytes(path);
            int width;
            int height;
            try (InputStream in = new ByteArrayInputStream(fileBytes);
                 class_1011 probe = class_1011.method_4309(in)) {
                width = probe.method_4307();
                height = probe.method_4323();
            }
            // The frame count is 2*height/width, so the height must be a multiple of half the
            // width; a 64x96 strip gives three 64x32 frames.
            if (width < 2 || (2 * height) % width != 0) {
                System.err.println("[amethyst] cape image must be twice as wide as it is tall (for example 64x32): " + path);
                return false;
            }
            // Successive loads alternate between two texture names.
            class_2960[] registered = CapeTextureCache.registerFrames("local" + (loadCount++ & 1), fileBytes, (2 * height) / width);
            if (registered.length == 0) {
                return false;
            }
            // Clamped to 20..1000 ms, so 5 becomes 20 and 5000 becomes 1000. The interval and the
            // fields change only after registration succeeded.
            frameMs = Math.max(20, Math.min(1000, fps));
            frames = registered;
            bytes = fileBytes;
            sourcePath = capePath;
            return true;
        } catch (Exception e) {
            System.err.println("[amethyst] cannot load cape " + path + ": " + e);
            return false;
        }
    }

    /** The currently loaded cape file, or null when no override is set. */
    public static String getSourcePath() {
        return sourcePath;
    }

    /** The currently loaded cape image bytes, or null when no override is set. */
    public static byte[] getBytes() {
        return bytes;
    }

    /** The cape animation frame interval in milliseconds. */
    public static int getFrameMs() {
        return frameMs;
    }

    public static class_2960 getCurrentCape() {
        // Read the field once so a concurrent clear cannot null it between the check and the
        // index.
        class_2960[] current = frames;
        if (current == null) {
            return null;
        }
        if (current.length == 1) {
            return current[0];
        }
        long t = System.currentTimeMillis();
        // With 100 ms and three frames, t = 1250 gives frame 12 % 3 = 0.
        return current[(int) ((t / frameMs) % current.length)];
    }
}
