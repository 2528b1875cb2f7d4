/*
 * Turns cape image bytes into registered textures and picks the current animation frame for a cape
 * id. getCapeTexture is the entry point: the first request for an id stores an empty CapeEntry in
 * the shared entries map and starts loadCapeAsync. That method reads a cached PNG under
 * capesDirectory, or downloads and caches one, then hands buildCapeTextures to the executor from
 * class_310.method_1551(). Until that task stores frames, callers get null.
 */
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

import dev.amethyst.client.config.ClientPaths;
import dev.amethyst.client.cosmetic.CosmeticApi;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

public final class CapeManager {
    private static final Path capesDirectory = ClientPaths.baseDirectory.resolve("capes");
    /**
     * Keyed by cape id. Entries are never removed, so each id starts at most one load per run, and
     * a load that failed or gave no frames keeps returning null.
     */
    private static final Map<String, CapeEntry> entries = new ConcurrentHashMap<>();

    private CapeManager() {
    }

    public static class_2960 getCapeByUuid(UUID uuid) {
        CosmeticApi.CapeInfo info = CosmeticApi.findCape(uuid);
        return info == null ? null : getCapeTexture(info);
    }

    public static class_2960 getCapeTexture(CosmeticApi.CapeInfo info) {
        CapeEntry entry = entries.get(info.id());
        if (entry == null) {
            CapeEntry created = new CapeEntry();
            // putIfAbsent lets only the thread that inserted the entry start the load, so
            // concurrent first calls do not download twice; both callers still get null this time.
            if (entries.putIfAbsent(info.id(), created) == null) {
                loadCapeAsync(info, created);
            }
            return null;
        }
        class_2960[] frames = entry.frames;
        if (frames == null || frames.length == 0) {
            return null;
        }
        if (frames.length == 1) {
            return frames[0];
        }
        // The frame index is elapsed time divided by the frame time, wrapped by the frame count;
        // the 20 ms floor keeps a zero frameTime from dividing by zero. Example: frameTime 100, 4
        // frames, clock 12345 gives 123 % 4 = 3.
        return frames[(int) (System.currentTimeMillis() / Math.max(20, info.frameTime()) % frames.length)];
    }

    private static void loadCapeAsync(CosmeticApi.CapeInfo info, CapeEntry entry) {
        Path path = capesDirectory.resolve(info.id() + ".png");
        // Read errors are rethrown as CompletionException so they reach whenComplete as a failure.
        CompletableFuture<byte[]> download = Files.isRegularFile(path)
                ? CompletableFuture.supplyAsync(() -> {
                    try {
                        return Files.readAllBytes(path);
                    } catch (IOException e) {
                        throw new CompletionException(e);
                    }
                })
                : CosmeticApi.downloadCape(info.id()).thenApply(result -> {
                    try {
                        Files.createDirectories(capesDirectory);
                        // A failed cache write is only logged; the downloaded bytes are still
                        // returned and used.
                        Files.write(path, result);
                    } catch (IOException e) {
                        System.err.println("[amethyst] cannot cache cape: " + e);
                    }
                    return result;
                });
        download.whenComplete((bytes, error) -> {
            if (error != null) {
                entry.loadFailed = true;
                System.err.println("[amethyst] cannot load cape " + info.id() + ": " + CosmeticApi.describe(error));
                return;
            }
            // frames is volatile, so callers on other threads see the array once this task assigns
            // it.
            class_310.method_1551().execute(() -> entry.frames = buildCapeTextures(info.id(), bytes, info.frames()));
        });
    }

    public static class_2960[] createCapeTextures(String key, byte[] bytes, int frames) {
        return buildCapeTextures(key, bytes, frames);
    }

    public static class_2960 createPreviewTexture(String key, byte[] bytes) {
        try {
            class_1011 image = class_1011.method_4309(new ByteArrayInputStream(bytes));
            class_2960 id = class_2960.method_60655("amethyst", "preview/" + key);
            class_310.method_1551().method_1531().method_4616(id, new class_1043(() -> "Amethyst preview", image));
            return id;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The decoded source is closed by try-with-resources, while each frame image is passed to its
     * texture. Any failure yields an empty array, which getCapeTexture treats like a missing cape.
     */
    static class_2960[] buildCapeTextures(String key, byte[] bytes, int metadataFrames) {
        try (class_1011 image = class_1011.method_4309(new ByteArrayInputStream(bytes))) {
            class_1011[] frames = splitCapeFrames(image, metadataFrames);
            // Only the first frame is checked, and its result applies to every frame's texture.
            boolean hasElytra = hasElytraPixels(frames[0]);
            class_2960[] textures = new class_2960[frames.length];
            for (int i = 0; i < frames.length; i++) {
                class_2960 texture = class_2960.method_60655("amethyst", "cape/" + key + "/" + i);
                int frame = i;
                class_310.method_1551().method_1531().method_4616(texture, new class_1043(() -> "Amethyst cape", frames[frame]));
                if (hasElytra) {
                    capesWithoutElytra.remove(texture);
                } else {
                    capesWithoutElytra.add(texture);
                }
                textures[i] = texture;
            }
            return textures;
        } catch (Exception e) {
            System.err.println("[amethyst] bad cape image " + key + ": " + e);
            return new class_2960[0];
        }
    }

    /**
     * Holds only textures found lacking elytra pixels, so hasElytra is true for any texture never
     * built here.
     */
    private static final Set<class_2960> capesWithoutElytra = ConcurrentHashMap.newKeySet();

    public static boolean hasElytra(class_2960 texture) {
        return !capesWithoutElytra.contains(texture);
    }

    // True when at least a quarter of the sampled elytra area is opaque.
    private static boolean hasElytraPixels(class_1011 image) {
        // One sample per 64-column grid cell. Example: width 128 gives scale 2, columns 44 to 90
        // and rows 0 to 42 in steps of 2, so 24 by 22 = 528 samples, of which at least 132 need a
        // top byte above 16.
        int scale = Math.max(1, image.method_4307() / 64);
        int left = 22 * scale;
        int right = Math.min(image.method_4307(), 46 * scale);
        int top = Math.min(image.method_4323(), 22 * scale);
        int opaque = 0;
        int total = 0;
        for (int y = 0; y < top; y += scale) {
            for (int x = left; x < right; x += scale) {
                total++;
                if ((image.method_61940(x, y) >>> 24) > 16) {
                    opaque++;
                }
            }
        }
        return total > 0 && opaque * 4 >= total;
    }

    // Images with a 22:17 ratio are placed into a 64:32 layout; others are split into stacked frames.
    static class_1011[] splitCapeFrames(class_1011 source, int metadataFrames) {
        int width = source.method_4307();
        int height = source.method_4323();
        // Example: 64x128 with 4 frames gives 256 == 256, so it is stacked with frameHeight 32.
        // 22x17 with 1 frame fails the first test but has the 22:17 ratio, so it takes the flat
        // branch.
        if (height * 2 == width * Math.max(1, metadataFrames) || height * 22 != width * 17) {
            int frameHeight = width / 2;
            // The count is the metadata frame count capped by how many whole frames fit, and at
            // least 1, so metadataFrames of 0 still yields one frame.
            int count = Math.max(1, Math.min(metadataFrames, height / Math.max(1, frameHeight)));
            class_1011[] frames = new class_1011[count];
            for (int i = 0; i < count; i++) {
                frames[i] = new class_1011(width, frameHeight, true);
                copyRegion(source, i * frameHeight, frames[i], width, frameHeight);
            }
            return frames;
        }
        // Example: a 22x17 source gives outWidth 64 and a 64x32 target with the source copied into
        // its top-left corner.
        int outWidth = width * 64 / 22;
        class_1011 flat = new class_1011(outWidth, outWidth / 2, true);
        copyRegion(source, 0, flat, width, height);
        return new class_1011[]{flat};
    }

    /**
     * Copies a width by height block from source rows starting at top into target at its origin.
     */
    private static void copyRegion(class_1011 source, int top, class_1011 target, int width, int height) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                target.method_61941(x, y, source.method_61940(x, top + y));
            }
        }
    }

    private static final class CapeEntry {
        volatile class_2960[] frames;
        volatile boolean loadFailed;
    }
}
