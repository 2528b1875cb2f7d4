/*
 * Holds the local player's own cape: loadCape reads an image file, derives the frame count from
 * its height, registers the frames through CapeCache and keeps the file's bytes and path for
 * CosmeticSync to upload and compare. currentFrame picks the frame to draw for the current time.
 */
package dev.amethyst.client.cosmetic;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * Holds the local player's cape textures.
 */
public final class CapeLoader {
    private static Identifier[] frames;
    private static int frameMs = 100;
    private static byte[] bytes;
    private static String source;
    private static int slot;

    private CapeLoader() {}

    public static void loadConfiguredCape(Minecraft client) {
        // Startup source: the amethyst.cape system property names the file, and
        // amethyst.cape.frameMs gives the frame duration, default 100.
        String path = System.getProperty("amethyst.cape");
        if (path == null || path.isBlank()) {
            return;
        }
        int speed = Integer.getInteger("amethyst.cape.frameMs", 100);
        loadCape(path, speed);
    }

    public static boolean loadCape(String path, int speed) {
        // A null path clears the cape but leaves frameMs as it was.
        if (path == null) {
            frames = null;
            bytes = null;
            source = null;
            return true;
        }
        Path file = Path.of(path);
        try {
            byte[] data = Files.readAllBytes(file);
            int w;
            int h;
            try (InputStream stream = new ByteArrayInputStream(data);
                    NativeImage probe = NativeImage.read(stream)) {
                w = probe.getWidth();
                h = probe.getHeight();
            }
            // Height times two must be a multiple of the width, which gives the stacked frame
            // count: 64x32 yields 1 frame, 64x96 yields 3.
            if (w < 2 || h * 2 % w != 0) {
                System.err.println("[amethyst] cape image must be twice as wide as it is tall (for example 64x32): " + file);
                return false;
            }
            // Alternates between the ids local0 and local1, so the new frames do not overwrite the
            // ones currently shown.
            Identifier[] next = CapeCache.loadFrames("local" + (slot++ & 1), data, h * 2 / w);
            if (next.length == 0) {
                return false;
            }
            // The duration is clamped to 20..1000 ms; state changes only after a successful load,
            // so a failed load keeps the previous cape.
            frameMs = Math.max(20, Math.min(1000, speed));
            frames = next;
            bytes = data;
            source = path;
            return true;
        } catch (Exception ex) {
            System.err.println("[amethyst] cannot load cape " + file + ": " + ex);
            return false;
        }
    }

    public static String getSourcePath() {
        return source;
    }

    public static byte[] getBytes() {
        return bytes;
    }

    public static int getFrameMs() {
        return frameMs;
    }

    public static Identifier currentFrame() {
        Identifier[] current = frames;
        if (current == null) {
            return null;
        }
        if (current.length == 1) {
            return current[0];
        }
        // frames is either null or non-empty here, because loadCape rejects an empty result.
        return current[(int) (System.currentTimeMillis() / frameMs % current.length)];
    }
}
