package dev.amethyst.client.cape;

import com.mojang.blaze3d.platform.NativeImage;

import dev.amethyst.client.config.ConfigManager;
import dev.amethyst.client.net.ErrorText;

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

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Player capes: loads them (cached under capes/), {@link #decodeFrames} turns an
 * image into registered animation frames.
 */
public final class CapeLoader {
    private static final Path capesDir = ConfigManager.configDir.resolve("capes");

    private static final Map<String, CacheEntry> cache = new ConcurrentHashMap<>();

    // == CAPE LOADING ==
    /**
     * Looks up a player's cape and returns its current frame.
     *
     * @param uuid                         player UUID
     * @return                             cape texture ID, or null
     */
    public static Identifier fetchCape(UUID uuid) {
        ErrorText.CapeInfo info = ErrorText.capeInfo(uuid);
        return info == null ? null : resolveCape(info);
    }

    /**
     * Resolves a cape to its current frame texture, caching by id.
     *
     * @param info                         cape info
     * @return                             cape texture ID, or null while not loaded
     */
    public static Identifier resolveCape(ErrorText.CapeInfo info) {
        CacheEntry existing = cache.get(info.id());
        if (existing == null) {
            CacheEntry fresh = new CacheEntry();
            // putIfAbsent ensures only one caller starts a download per id; every caller gets null
            // until frames arrive.
            if (cache.putIfAbsent(info.id(), fresh) == null) {
                downloadCape(info, fresh);
            }
            return null;
        }
        Identifier[] frames = existing.frames;
        // Failed downloads and bad images leave null or empty frames in the cache and are never
        // retried.
        if (frames == null || frames.length == 0) {
            return null;
        }
        if (frames.length == 1) {
            return frames[0];
        }
        // = ANIMATION =
        long frameMs = Math.max(20, info.frameMs());
        return frames[(int) ((System.currentTimeMillis() / frameMs) % frames.length)];
    }

    /**
     * Downloads a cape (cached in capes/&lt;id&gt;.png) and registers its frames.
     *
     * @param info                         cape info
     * @param entry                        cache entry
     */
    private static void downloadCape(ErrorText.CapeInfo info, CacheEntry entry) {
        Path cached = capesDir.resolve(info.id() + ".png");
        // An id that resolves outside capes/ is still downloaded but never read from or written to
        // disk.
        boolean cacheable = cached.toAbsolutePath().normalize()
                .startsWith(capesDir.toAbsolutePath().normalize());
        // A cached file is read in the background; otherwise it is downloaded and written to the
        // cache.
        CompletableFuture<byte[]> download = cacheable && Files.isRegularFile(cached)
                ? CompletableFuture.supplyAsync(() -> {
                    try {
                        return Files.readAllBytes(cached);
                    } catch (IOException e) {
                        // Wrapped so whenComplete sees the read failure as an error.
                        throw new CompletionException(e);
                    }
                })
                : ErrorText.downloadCape(info.id()).thenApply(bytes -> {
                    if (cacheable) {
                        try {
                            Files.createDirectories(capesDir);
                            Files.write(cached, bytes);
                        } catch (IOException e) {
                            // A failed cache write still returns the bytes, so the cape loads.
                            System.err.println("[amethyst] cannot cache cape: " + e);
                        }
                    }
                    return bytes;
                });
        download.whenComplete((bytes, error) -> {
            if (error != null) {
                entry.failed = true;
                System.err.println("[amethyst] cannot load cape " + info.id()
                        + ": " + ErrorText.describe(error));
                return;
            }
            // Decoding and registering run through Minecraft.execute, on the game thread.
            Minecraft.getInstance().execute(() ->
                    entry.frames = decodeFrames(info.id(), bytes, info.frameCount()));
        });
    }

    /**
     * Builds animation frame ids from raw image bytes.
     */
    public static Identifier[] buildFrames(String prefix, byte[] bytes, int countHint) {
        return decodeFrames(prefix, bytes, countHint);
    }

    /**
     * Registers a static preview texture and returns its id.
     */
    public static Identifier registerPreview(String prefix, byte[] bytes) {
        try {
            NativeImage img = NativeImage.read(new ByteArrayInputStream(bytes));
            Identifier id = Identifier.fromNamespaceAndPath("amethyst", "preview/" + prefix);
            Minecraft.getInstance().getTextureManager().register(id,
                    new DynamicTexture(() -> "Amethyst preview", img));
            return id;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes image bytes into frame textures and registers them.
     *
     * @param cacheId                      cache id
     * @param png                          png bytes
     * @param maxFrames                    max frames
     * @return                             frame texture IDs, empty when failed
     */
    static Identifier[] decodeFrames(String cacheId, byte[] png, int maxFrames) {
        try (NativeImage source = NativeImage.read(new ByteArrayInputStream(png))) {
            NativeImage[] slices = splitFrames(source, maxFrames);
            // The first frame decides visibility for every frame.
            boolean overlay = hasOverlayPixels(slices[0]);
            Identifier[] ids = new Identifier[slices.length];
            for (int i = 0; i < slices.length; i++) {
                Identifier id = Identifier.fromNamespaceAndPath("amethyst",
                        "cape/" + cacheId + "/" + i);
                Minecraft.getInstance().getTextureManager().register(id,
                        new DynamicTexture(() -> "Amethyst cape", slices[i]));
                // Re-registering under the same id can move it in or out of the hidden set.
                if (overlay) {
                    hiddenCapes.remove(id);
                } else {
                    hiddenCapes.add(id);
                }
                ids[i] = id;
            }
            return ids;
        } catch (Exception e) {
            System.err.println("[amethyst] bad cape image " + cacheId + ": " + e);
            // An empty array makes resolveCape return null for this id.
            return new Identifier[0];
        }
    }

    private static final Set<Identifier> hiddenCapes = ConcurrentHashMap.newKeySet();

    /**
     * Whether a cape frame passed {@link #hasOverlayPixels} when it was
     * registered; unknown ids count as visible.
     */
    public static boolean isVisible(Identifier identifier) {
        return !hiddenCapes.contains(identifier);
    }

    /**
     * Checks whether at least a quarter of the sampled pixels in the area
     * x 22..46, y 0..22 (in 64-wide units) are opaque.
     */
    private static boolean hasOverlayPixels(NativeImage frame) {
        // Scale s converts to 64-wide units. At 128 wide, s = 2, x runs 44..91 and y 0..43 in
        // steps of 2, giving 24 * 22 = 528 samples.
        int s = Math.max(1, frame.getWidth() / 64);
        int left = 22 * s;
        int right = Math.min(frame.getWidth(), 46 * s);
        int bottom = Math.min(frame.getHeight(), 22 * s);
        int total = 0;
        int drawn = 0;
        for (int y = 0; y < bottom; y += s) {
            for (int x = left; x < right; x += s) {
                total++;
                // The top byte is alpha; anything above 16 of 255 counts as drawn.
                if (frame.getPixel(x, y) >>> 24 > 16) {
                    drawn++;
                }
            }
        }
        // A blank frame gives total 0 and counts as no overlay.
        return total > 0 && drawn * 4 >= total;
    }

    /**
     * Splits an image into stacked frames half as tall as they are wide, or
     * turns a 22:17 image into a single frame.
     */
    static NativeImage[] splitFrames(NativeImage source, int maxFrames) {
        int w = source.getWidth();
        int h = source.getHeight();
        // A 22:17 image that is not a strip of the expected frames becomes one frame.
        if (h * 2 != w * Math.max(1, maxFrames) && h * 22 == w * 17) {
            int target = w * 64 / 22;
            NativeImage cropped = new NativeImage(target, target / 2, true);
            copyRegion(source, 0, cropped, w, h);
            return new NativeImage[]{cropped};
        }
        // Frames are w / 2 tall. At 64x96 with maxFrames 3, that is three 64x32 frames; maxFrames
        // 0 still yields one.
        int frameH = w / 2;
        int framesInImage = Math.max(1, Math.min(maxFrames, h / Math.max(1, frameH)));
        NativeImage[] out = new NativeImage[framesInImage];
        for (int i = 0; i < framesInImage; i++) {
            out[i] = new NativeImage(w, frameH, true);
            copyRegion(source, i * frameH, out[i], w, frameH);
        }
        return out;
    }

    /**
     * Copies pixels from source to target.
     *
     * @param source                       source image
     * @param y0                           source offset y
     * @param target                       target image
     * @param w                            width
     * @param h                            height
     */
    private static void copyRegion(NativeImage source, int y0, NativeImage target, int w, int h) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                target.setPixel(x, y, source.getPixel(x, y0 + y));
            }
        }
    }

    private static final class CacheEntry {
        /**
         * Volatile because frames are set on the game thread and read by whichever thread calls
         * resolveCape.
         */
        volatile Identifier[] frames;
        volatile boolean failed;
    }

    private CapeLoader() {
    }
}
