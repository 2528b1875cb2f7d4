package dev.amethyst.client.cape;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

import dev.amethyst.client.config.ModConfig;
import dev.amethyst.client.cosmetics.CapeProvider;
import dev.amethyst.client.cosmetics.CapeProvider.CapeInfo;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Loads, caches on disk and registers cape textures, split into animation frames.
 */
public final class CapeManager {

    /** Disk cache for cape images. */
    private static final Path capesDirectory = ModConfig.directory.resolve("capes");
    /**
     * Keyed by cape id. An entry with null textures is still loading or has failed.
     */
    private static final Map<String, CapeEntry> capeEntries = new ConcurrentHashMap<>();

    /** A cape's frames (a registered GPU texture each); null until the image is registered. */
    private static final class CapeEntry { volatile class_2960[] textures; volatile boolean failed; }

    private CapeManager() {}

    /** The cape frame currently worn by {@code uuid}, fetching it on a miss. */
    public static class_2960 getCapeForUuid(UUID uuid) {
        CapeInfo info = CapeProvider.getCapeInfo(uuid);
        return info == null ? null : getCapeForInfo(info);
    }

    /** Returns the current animation frame of a cape, starting its load on first request; null while loading. */
    public static class_2960 getCapeForInfo(CapeInfo info) {
        CapeEntry entry = capeEntries.get(info.id());
        if (entry == null) {
            CapeEntry fresh = new CapeEntry();
            // Only the caller whose putIfAbsent succeeds starts the load; everyone else gets null
            // until frames arrive.
            if (capeEntries.putIfAbsent(info.id(), fresh) == null) loadCape(info, fresh);
            return null;
        }
        class_2960[] frames = entry.textures;
        // An unreadable image leaves an empty array; the entry stays, so no further load is
        // started here.
        if (frames == null || frames.length == 0) return null;
        if (frames.length == 1) return frames[0];
        long elapsed = System.currentTimeMillis();
        // With a 100 ms frame time and 4 frames, the frame changes every 100 ms and loops every
        // 400 ms. Frame times under 20 ms count as 20.
        return frames[(int) ((elapsed / Math.max(20, info.frameTime())) % frames.length)];
    }

    private static void loadCape(CapeInfo info, CapeEntry entry) {
        Path cached = capesDirectory.resolve(info.id() + ".png");
        // The disk copy is preferred. A fetched cape is still used when writing the cache fails.
        boolean usedDisk = Files.isRegularFile(cached);
        CompletableFuture<byte[]> bytes = usedDisk
                ? CompletableFuture.supplyAsync(() -> {
                    try { return Files.readAllBytes(cached); }
                    catch (IOException e) { throw new CompletionException(e); }
                })
                : CapeProvider.fetchCape(info.id()).thenApply(data -> {
                    try {
                        Files.createDirectories(capesDirectory);
                        Files.write(cached, data);
                    } catch (IOException e) {
                        System.err.println("[amethyst] cannot cache cape: " + e);
                    }
                    return data;
                });
        bytes.whenComplete((data, error) -> {
            // On failure the textures stay null, so getCapeForInfo keeps returning null.
            if (error != null) {
                entry.failed = true;
                System.err.println("[amethyst] cannot load cape " + info.id()
                        + ": " + CapeProvider.describeError(error));
                return;
            }
            // Decoding and texture registration run on the client thread.
            class_310.method_1551().execute(() ->
                    entry.textures = registerCapeFrames(info.id(), data, info.frameCount()));
        });
    }

    /** Splits a cape sheet into frames and registers each as a GPU texture. */
    public static class_2960[] decodeCapeFrames(String tag, byte[] capeBytes, int frameCount) {
        return registerCapeFrames(tag, capeBytes, frameCount);
    }

    /** Registers raw image bytes as {@code amethyst:preview/<name>}; null if they cannot be read. */
    public static class_2960 registerPreviewTexture(String name, byte[] skinBytes) {
        try {
            class_1011 image = class_1011.method_4309(new ByteArrayInputStream(skinBytes));
            class_2960 id = class_2960.method_60655("amethyst", "preview/" + name);
            class_310.method_1551().method_1531()
                    .method_4616(id, new class_1043(image));
            return id;
        } catch (Exception e) {
            return null;
        }
    }

    static class_2960[] registerCapeFrames(String tag, byte[] capeBytes, int frameCount) {
        // The sheet is closed here; each frame image is owned by its registered texture.
        try (class_1011 sheet = class_1011.method_4309(new ByteArrayInputStream(capeBytes))) {
            class_1011[] frames = splitCapeFrames(sheet, frameCount);
            // The first frame decides visibility for all frames. Re-registering an id can move it
            // in either direction.
            boolean visibleCape = isMostlyOpaque(frames[0]);
            class_2960[] ids = new class_2960[frames.length];
            for (int i = 0; i < frames.length; i++) {
                class_2960 id = class_2960.method_60655("amethyst", "cape/" + tag + "/" + i);
                class_310.method_1551().method_1531().method_4616(id, new class_1043(frames[i]));
                if (visibleCape) {
                    hiddenCapes.remove(id);
                } else {
                    hiddenCapes.add(id);
                }
                ids[i] = id;
            }
            return ids;
        } catch (Exception e) {
            // Unreadable cape: no frames.
            System.err.println("[amethyst] bad cape image " + tag + ": " + e);
            return new class_2960[0];
        }
    }

    private static final Set<class_2960> hiddenCapes = ConcurrentHashMap.newKeySet();

    public static boolean isCapeVisible(class_2960 id) {
        return !hiddenCapes.contains(id);
    }

    /** True when at least a quarter of the sampled pixels in the checked area are non-transparent. */
    private static boolean isMostlyOpaque(class_1011 image) {
        // For a 64-wide image, one sample per cell over x 22..45 and y 0..21 gives 528 samples,
        // and 132 of them must be opaque.
        int scale = Math.max(1, image.method_4307() / 64);
        int x0 = 22 * scale;
        int x1 = Math.min(image.method_4307(), 46 * scale);
        int y1 = Math.min(image.method_4323(), 22 * scale);

        int opaquePixels = 0;
        int totalPixels = 0;

        for (int y = 0; y < y1; y += scale) {
            for (int x = x0; x < x1; x += scale) {
                totalPixels++;
                // The unsigned shift keeps alpha in 0..255.
                int alpha = image.method_61940(x, y) >>> 24;
                // Alpha above this threshold counts as opaque.
                if (alpha > 16) opaquePixels++;
            }
        }

        return totalPixels > 0 && opaquePixels * 4 >= totalPixels;
    }

    /**
     * Splits a cape image into frames: a 22:17 image that is not a stacked strip is
     * copied into one full-size frame; anything else is cut into stacked frames
     * whose height is half the image width.
     */
    static class_1011[] splitCapeFrames(class_1011 image, int frameCount) {
        int capeWidth = image.method_4307(), capeHeight = image.method_4323();
        // A 22×17 image becomes one 64×32 frame. An image whose height equals half its width times
        // frameCount is treated as a stacked strip instead.
        if (capeHeight * 2 != capeWidth * Math.max(1, frameCount) && capeHeight * 22 == capeWidth * 17) {
            // 22:17 image: copied into the top-left corner of a full-size frame
            int fullWidth = capeWidth * 64 / 22;
            class_1011 frame = new class_1011(fullWidth, fullWidth / 2, true);
            copyRows(image, 0, frame, capeWidth, capeHeight);
            return new class_1011[] { frame };
        }
        int frameHeight = capeWidth / 2;
        // A 64×128 sheet with frameCount 8 gives 32-pixel frames and min(8, 4) = 4 frames. A
        // frameCount of 0 or less still yields one frame.
        int count = Math.max(1, Math.min(frameCount, capeHeight / Math.max(1, frameHeight)));
        class_1011[] frames = new class_1011[count];
        for (int i = 0; i < count; i++) {
            frames[i] = new class_1011(capeWidth, frameHeight, true);
            copyRows(image, i * frameHeight, frames[i], capeWidth, frameHeight);
        }
        return frames;
    }

    private static void copyRows(class_1011 src, int y0, class_1011 dest, int w, int h) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) dest.method_61941(x, y, src.method_61940(x, y0 + y));
        }
    }
}
