/*
 * Keeps the player's own cape as static state: load reads an image file, checks its shape and has
 * CapeLoader register one texture per frame, then currentFrame picks a frame from the wall clock.
 * loadFromProperty is the startup path through system properties, and a null file clears the cape.
 * The fields change only after a load fully succeeds, so a failed load keeps the previous cape.
 */
package dev.amethyst.client.cape;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * Own cape: loads a local image and animates its frames.
 */
public final class CapeManager {
    private CapeManager() {
    }

    private static Identifier[] frames;
    private static int frameMs = 100;
    private static byte[] imageBytes;
    private static String source;
    private static int loadCount;

    /**
     * Loads a cape from -Damethyst.cape, if it is set.
     */
    public static void loadFromProperty(Minecraft minecraft) {
        String prop = System.getProperty("amethyst.cape");
        if (prop == null || prop.isBlank()) {
            return;
        }
        load(prop, Integer.getInteger("amethyst.cape.frameMs", 100));
    }

    /**
     * Loads a cape from file; a null file clears the cape.
     */
    public static boolean load(String file, int frameDelayMs) {
        if (file == null) {
            frames = null;
            imageBytes = null;
            source = null;
            return true;
        }
        Path path = Path.of(file);
        try {
            byte[] data = Files.readAllBytes(path);
            int width;
            int height;
            try (InputStream in = new ByteArrayInputStream(data)) {
                try (NativeImage probe = NativeImage.read(in)) {
                    width = probe.getWidth();
                    height = probe.getHeight();
                }
            }
            // Each frame is width by width/2, so the height must be a multiple of half the width;
            // for example 64x96 gives 192 % 64 = 0, which makes three frames.
            if (width < 2 || height * 2 % width != 0) {
                System.err.println("[amethyst] cape image must be twice as wide as it is tall "
                        + "(for example 64x32): " + path);
                return false;
            }
            Identifier[] newFrames = CapeLoader.buildFrames(
                    "local" + (loadCount++ & 1), data, height * 2 / width);
            if (newFrames.length == 0) {
                return false;
            }
            // Clamps the frame time to 20..1000 ms; for example 5 becomes 20.
            frameMs = Math.max(20, Math.min(1000, frameDelayMs));
            frames = newFrames;
            imageBytes = data;
            source = file;
            return true;
        } catch (Exception e) {
            System.err.println("[amethyst] cannot load cape " + path + ": " + e);
            return false;
        }
    }

    /**
     * Gets the cape source.
     */
    public static String getSource() {
        return source;
    }

    /**
     * Gets the image bytes.
     */
    public static byte[] getImageBytes() {
        return imageBytes;
    }

    /**
     * Gets the frame time.
     */
    public static int getFrameMs() {
        return frameMs;
    }

    /**
     * Current animation frame.
     */
    public static Identifier currentFrame() {
        // Reads the field once so the length check and the indexing use the same array even if
        // load replaces it meanwhile.
        Identifier[] f = frames;
        if (f == null) {
            return null;
        }
        if (f.length == 1) {
            return f[0];
        }
        // With 3 frames at 100 ms, a time of 1250 ms gives 12 % 3 = frame 0.
        return f[(int) ((System.currentTimeMillis() / frameMs) % f.length)];
    }
}
