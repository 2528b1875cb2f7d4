/*
 * Turns a cape hash from the online service into one or more registered textures, fetching the
 * bytes once per hash and caching them as PNG files under the config directory. resolveCape starts
 * the fetch the first time it sees a hash and returns null until the frame ids are stored in the
 * shared entry; later calls pick the frame for the current time. registerFrames splits the image
 * with splitFrames, registers each frame with the texture manager and records in blockedCapes
 * whether the cape passes the opacity sample, which isVisible then reports. fetchCape hands
 * registration to the client thread through Minecraft.execute.
 */
package dev.amethyst.client.cosmetic;

import com.mojang.blaze3d.platform.NativeImage;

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

import dev.amethyst.client.config.ClientSettings;
import dev.amethyst.client.online.OnlineService;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Downloads, caches on disk and registers cape textures.
 */
public final class CapeCache {
    /**
     * Cache directory for fetched capes; each cape is stored as <hash>.png.
     */
    private static final Path capesDir = ClientSettings.configDir.resolve("capes");

    /**
     * One entry per cape hash. Entries are only added, never removed, so a hash is fetched at most
     * once per session even when that fetch fails.
     */
    private static final Map<String, CacheEntry> entries = new ConcurrentHashMap<>();

    private static final class CacheEntry {
        volatile Identifier[] frames;
        volatile boolean failed;
    }

    private CapeCache() {}

    public static Identifier getCape(UUID uuid) {
        OnlineService.CapeInfo cape = OnlineService.getCape(uuid);
        return cape == null ? null : resolveCape(cape);
    }

    public static Identifier resolveCape(OnlineService.CapeInfo cape) {
        CacheEntry entry = entries.get(cape.hash());
        // First request for this hash: putIfAbsent lets only the caller that inserts the entry
        // start the fetch when two threads race, and both return null because nothing is
        // registered yet.
        if (entry == null) {
            CacheEntry fresh = new CacheEntry();
            if (entries.putIfAbsent(cape.hash(), fresh) == null) {
                fetchCape(cape, fresh);
            }
            return null;
        }
        Identifier[] current = entry.frames;
        // Frames are null while loading and empty after a decode failure; both show as no cape.
        if (current == null || current.length == 0) {
            return null;
        }
        if (current.length == 1) {
            return current[0];
        }
        // The frame index is elapsed time divided by the frame duration, floored at 20 ms, modulo
        // the frame count; e.g. 12345 ms with 100 ms frames and 4 frames gives 123 % 4 = frame 3.
        return current[(int) (System.currentTimeMillis() / Math.max(20, cape.frameMs()) % current.length)];
    }

    private static void fetchCape(OnlineService.CapeInfo cape, CacheEntry entry) {
        // The cache file must resolve strictly inside the capes directory; a hash with path
        // elements such as .. fails the entry instead of reading or writing elsewhere.
        Path base = capesDir.toAbsolutePath().normalize();
        Path file = base.resolve(cape.hash() + ".png").normalize();
        if (!file.startsWith(base) || file.equals(base)) {
            entry.failed = true;
            System.err.println("[amethyst] cannot load cape " + cape.hash() + ": invalid cape id");
            return;
        }
        // A cached file is read on the common fork-join pool; otherwise the bytes are downloaded
        // and written to the cache before being passed on.
        CompletableFuture<byte[]> fetch = Files.isRegularFile(file)
                ? CompletableFuture.<byte[]>supplyAsync(() -> {
                    try {
                        return Files.readAllBytes(file);
                    } catch (IOException ex) {
                        throw new CompletionException(ex);
                    }
                })
                : OnlineService.downloadCape(cape.hash()).thenApply(bytes -> {
                    try {
                        // A failed cache write is only logged; the downloaded bytes are still
                        // returned and used.
                        Files.createDirectories(capesDir);
                        Files.write(file, bytes);
                    } catch (IOException ex) {
                        System.err.println("[amethyst] cannot cache cape: " + ex);
                    }
                    return bytes;
                });
        // On failure the entry keeps null frames, so the cape stays absent and is not fetched
        // again.
        fetch.whenComplete((bytes, error) -> {
            if (error != null) {
                entry.failed = true;
                System.err.println("[amethyst] cannot load cape " + cape.hash()
                        + ": " + OnlineService.describeError(error));
                return;
            }
            // Texture registration is queued onto the client thread, and resolveCape sees the
            // frames only after that task runs.
            Minecraft.getInstance().execute(() ->
                    entry.frames = registerFrames(cape.hash(), bytes, cape.frames()));
        });
    }

    /**
     * Decode a cape image into one or more textures and return their ids.
     */
    public static Identifier[] loadFrames(String id, byte[] bytes, int frameCount) {
        // Same as registerFrames, for callers outside this package such as CapeLoader.
        return registerFrames(id, bytes, frameCount);
    }

    /** Upload an image for the screen preview. */
    public static Identifier registerPreview(String id, byte[] bytes) {
        try {
            // Any read or registration error yields null instead of an id.
            NativeImage image = NativeImage.read(new ByteArrayInputStream(bytes));
            Identifier texture = Identifier.fromNamespaceAndPath("amethyst", "preview/" + id);
            Minecraft.getInstance().getTextureManager()
                    .register(texture, new DynamicTexture(() -> "Amethyst preview", image));
            return texture;
        } catch (Exception ex) {
            return null;
        }
    }

    static Identifier[] registerFrames(String hash, byte[] bytes, int frameCount) {
        try {
            // The decoded source image is closed on exit; the frames from splitFrames are separate
            // copies handed to their DynamicTextures.
            try (NativeImage image = NativeImage.read(new ByteArrayInputStream(bytes))) {
                NativeImage[] frames = splitFrames(image, frameCount);
                // Only the first frame is sampled, and its verdict marks every frame of the cape.
                boolean opaque = isOpaqueEnough(frames[0]);
                Identifier[] ids = new Identifier[frames.length];
                for (int i = 0; i < frames.length; i++) {
                    Identifier id = Identifier.fromNamespaceAndPath("amethyst", "cape/" + hash + "/" + i);
                    NativeImage frame = frames[i];
                    Minecraft.getInstance().getTextureManager()
                            .register(id, new DynamicTexture(() -> "Amethyst cape", frame));
                    // Each registration sets or clears the flag, so an id that is registered again
                    // does not keep the old verdict.
                    if (opaque) {
                        blockedCapes.remove(id);
                    } else {
                        blockedCapes.add(id);
                    }
                    ids[i] = id;
                }
                return ids;
            }
        } catch (Exception ex) {
            System.err.println("[amethyst] bad cape image " + hash + ": " + ex);
            // An empty array marks a bad image; resolveCape then shows no cape and CapeLoader
            // rejects the load.
            return new Identifier[0];
        }
    }

    /**
     * Texture ids whose first frame failed isOpaqueEnough; isVisible checks this set.
     */
    private static final Set<Identifier> blockedCapes = ConcurrentHashMap.newKeySet();

    /**
     * @return true unless the texture was marked as mostly transparent when it was registered.
     */
    public static boolean isVisible(Identifier texture) {
        return !blockedCapes.contains(texture);
    }

    /**
     * Samples the top band of the cape (x 22 to 46, y 0 to 22 in 64-wide
     * units) and reports whether at least a quarter of it is visibly opaque.
     */
    private static boolean isOpaqueEnough(NativeImage frame) {
        // unit scales the 64-wide layout to larger images: a 64x32 frame samples x 22..45 and y
        // 0..21, 528 pixels, and needs at least 132 with alpha above 16; a 256-wide frame uses
        // unit 4 and samples every fourth pixel of the same area.
        int unit = Math.max(1, frame.getWidth() / 64);
        int x1 = 22 * unit;
        int x2 = Math.min(frame.getWidth(), 46 * unit);
        int y2 = Math.min(frame.getHeight(), 22 * unit);
        int opaque = 0;
        int total = 0;
        for (int y = 0; y < y2; y += unit) {
            for (int x = x1; x < x2; x += unit) {
                total++;
                if (frame.getPixel(x, y) >>> 24 > 16) {
                    opaque++;
                }
            }
        }
        // An image too small to reach the band samples nothing and counts as not opaque.
        return total > 0 && opaque * 4 >= total;
    }

    /**
     * Split a decoded cape image into frames half as tall as it is wide. A
     * 22:17 image that does not match the declared frame count is copied
     * into a single larger frame instead.
     */
    static NativeImage[] splitFrames(NativeImage image, int frames) {
        int width = image.getWidth();
        int height = image.getHeight();
        // This case applies only when the declared frame count does not fit the 2:1 frame shape
        // and the image is 22:17; e.g. 22x17 gives size 64, and its 22x17 pixels are copied into
        // the top-left of a blank 64x32 frame.
        if (height * 2 != width * Math.max(1, frames) && height * 22 == width * 17) {
            int size = width * 64 / 22;
            NativeImage single = new NativeImage(size, size / 2, true);
            copyRows(image, 0, single, width, height);
            return new NativeImage[] { single };
        }
        int frameHeight = width / 2;
        // Frames are stacked vertically at width/2 rows each; the count is the declared number,
        // capped by how many fit and at least 1, e.g. a 64x128 image with 4 declared frames yields
        // four 64x32 frames and with 0 declared yields one.
        int count = Math.max(1, Math.min(frames, height / Math.max(1, frameHeight)));
        NativeImage[] out = new NativeImage[count];
        for (int i = 0; i < count; i++) {
            out[i] = new NativeImage(width, frameHeight, true);
            copyRows(image, i * frameHeight, out[i], width, frameHeight);
        }
        return out;
    }

    /**
     * Copies a width by height block starting at row startY of the source into the top-left of the
     * target.
     */
    private static void copyRows(NativeImage from, int startY, NativeImage to, int width, int height) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                to.setPixel(x, y, from.getPixel(x, startY + y));
            }
        }
    }
}
