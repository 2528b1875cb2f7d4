package dev.amethyst.client.cape;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads cape textures by hash, from the local cache directory or else
 * through {@link dev.amethyst.client.profile.ErrorFormatter}, and registers
 * them as animation frames under {@code amethyst:cape/<hash>/<frame>}.
 */
public final class CapeTextureCache {

    private static final java.nio.file.Path CAPES_DIR = dev.amethyst.client.config.ProfileManager.baseDir.resolve("capes");

    private static final class CacheEntry {
        volatile net.minecraft.class_2960[] textures;
        volatile boolean failed;
    }

    private static final Map<String, CacheEntry> entries = new ConcurrentHashMap<>();

    private CapeTextureCache() {
    }

    /**
     * Returns the current cape frame for a player, or null if the player
     * has none, the cape is still loading, or loading failed. Only the
     * first call per cape starts loading it.
     */
    public static net.minecraft.class_2960 getCapeTexture(java.util.UUID playerUuid) {
        dev.amethyst.client.profile.ErrorFormatter.CapeProfile profile =
                dev.amethyst.client.profile.ErrorFormatter.getCapeProfile(playerUuid);
        return profile == null ? null : getCapeTexture(profile);
    }

    /** As above, for an already known cape profile. */
    public static net.minecraft.class_2960 getCapeTexture(dev.amethyst.client.profile.ErrorFormatter.CapeProfile profile) {
        // Entries are never removed, so a failed or undecodable cape is not loaded again.
        CacheEntry entry = entries.get(profile.hash());
        if (entry == null) {
            entry = new CacheEntry();
            // Only the thread whose entry wins putIfAbsent starts loading; every first lookup,
            // winner or not, returns null.
            if (entries.putIfAbsent(profile.hash(), entry) == null) {
                downloadCape(profile, entry);
            }
            return null;
        }
        net.minecraft.class_2960[] textures = entry.textures;
        // An empty array marks an image that could not be decoded.
        if (textures == null || textures.length == 0) {
            return null;
        }
        if (textures.length == 1) {
            return textures[0];
        }
        // Only a lower bound of 20 ms applies here, unlike the 20..1000 range in CapeLoader.
        long frameMs = Math.max(20, profile.frameMs());
        long t = System.currentTimeMillis();
        return textures[(int) ((t / frameMs) % textures.length)];
    }

    private static void downloadCape(dev.amethyst.client.profile.ErrorFormatter.CapeProfile profile,
                                     CacheEntry entry) {
        java.nio.file.Path cached = CAPES_DIR.resolve(profile.hash() + ".png");
        // A cached file is read on the common pool; otherwise the cape is fetched and written to
        // the cache. A failed cache write only logs, and the fetched bytes are still used.
        java.util.concurrent.CompletableFuture<byte[]> bytes = java.nio.file.Files.isRegularFile(cached)
                ? java.util.concurrent.CompletableFuture.supplyAsync(() -> {
                    try {
                        return java.nio.file.Files.readAllBytes(cached);
                    } catch (IOException e) {
                        // Rethrown unchecked so whenComplete receives it as a failure.
                        throw new java.util.concurrent.CompletionException(e);
                    }
                })
                : dev.amethyst.client.profile.ErrorFormatter.fetchCape(profile.hash())
                .thenApply(png -> {
                    try {
                        java.nio.file.Files.createDirectories(CAPES_DIR);
                        java.nio.file.Files.write(cached, png);
                    } catch (IOException e) {
                        System.err.println("[amethyst] cannot cache cape: " + e);
                    }
                    return png;
                });
        bytes.whenComplete((png, ex) -> {
            if (ex != null) {
                entry.failed = true;
                System.err.println("[amethyst] cannot load cape " + profile.hash() + ": "
                        + dev.amethyst.client.profile.ErrorFormatter.describe(ex));
                return;
            }
            // Registration runs on the client's executor; until it has run, textures stays null
            // and callers get no cape. The volatile field makes the result visible to other
            // threads.
            net.minecraft.class_310.method_1551().execute(
                    () -> entry.textures = registerCapeFrames(profile.hash(), png, profile.frames()));
        });
    }

    /**
     * Registers a cape image (file bytes) as one texture per animation
     * frame under {@code amethyst:cape/<hash>/<frame>} and returns their
     * IDs, or an empty array if the image cannot be read.
     */
    public static net.minecraft.class_2960[] registerFrames(String hash, byte[] png, int frames) {
        return registerCapeFrames(hash, png, frames);
    }

    /** Registers the raw file as a single texture under
     *  {@code amethyst:preview/<hash>}. Returns its identifier, or null if
     *  the bytes cannot be decoded. */
    public static net.minecraft.class_2960 registerPreview(String hash, byte[] png) {
        try {
            net.minecraft.class_1011 image = net.minecraft.class_1011.method_4309(new java.io.ByteArrayInputStream(png));
            net.minecraft.class_2960 id = net.minecraft.class_2960.method_60655("amethyst", "preview/" + hash);
            net.minecraft.class_310.method_1551().method_1531()
                    .method_4616(id, new net.minecraft.class_1043(image));
            return id;
        } catch (Exception e) {
            return null;
        }
    }

    static net.minecraft.class_2960[] registerCapeFrames(String hash, byte[] png, int frames) {
        try {
            // Try-with-resources closes the decoded source; the split frames are new images handed
            // to the textures.
            try (net.minecraft.class_1011 read = net.minecraft.class_1011.method_4309(new java.io.ByteArrayInputStream(png))) {
                net.minecraft.class_1011[] images = splitFrames(read, frames);
                // Visibility is judged from the first frame only.
                boolean hasAlpha = isOpaqueCape(images[0]);
                net.minecraft.class_2960[] out = new net.minecraft.class_2960[images.length];
                for (int i = 0; i < images.length; i++) {
                    net.minecraft.class_2960 id = net.minecraft.class_2960.method_60655("amethyst", "cape/" + hash + "/" + i);
                    net.minecraft.class_310.method_1551().method_1531()
                            .method_4616(id, new net.minecraft.class_1043(images[i]));
                    // Removing as well as adding keeps the set correct when the same ID is
                    // registered again with a different image.
                    if (hasAlpha) {
                        registeredCapes.remove(id);
                    } else {
                        registeredCapes.add(id);
                    }
                    out[i] = id;
                }
                return out;
            }
        } catch (Exception e) {
            System.err.println("[amethyst] bad cape image " + hash + ": " + e);
            return new net.minecraft.class_2960[0];
        }
    }

    /** Cape textures whose first frame is mostly transparent in the sampled area. */
    private static final java.util.Set<net.minecraft.class_2960> registeredCapes =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * False for a cape texture whose first frame had too few opaque pixels
     * in the area x22-45 / y0-21 (in 64-wide units).
     */
    public static boolean isVisible(net.minecraft.class_2960 id) {
        return !registeredCapes.contains(id);
    }

    private static boolean isOpaqueCape(net.minecraft.class_1011 image) {
        int s = Math.max(1, image.method_4307() / 64);
        int p = 0, total = 0;
        // One sample per 64-wide unit; a 64-wide image gives 22 rows by 24 columns, 528 samples.
        for (int y = 0; y < Math.min(image.method_4323(), 22 * s); y += s) {
            for (int x = 22 * s; x < Math.min(image.method_4307(), 46 * s); x += s) {
                total++;
                // Alpha above 16 counts as opaque.
                if ((image.method_61940(x, y) >>> 24) > 16) {
                    p++;
                }
            }
        }
        // An image too small to reach the area has no samples and counts as not opaque.
        return total > 0 && p * 4 >= total; // at least a quarter of the samples opaque
    }

    /** Splits an image into vertically stacked 2:1 frames. An image with a
     *  22:17 aspect that is not such a strip is copied whole into the top
     *  left of one larger 2:1 frame instead. */
    static net.minecraft.class_1011[] splitFrames(net.minecraft.class_1011 image, int frames) {
        int width = image.method_4307();
        int atlasHeight = image.method_4323();
        int count = Math.max(1, frames);
        // A 22x17 image that is not a strip becomes one 64x32 frame with the image in its top
        // left; 44x34 becomes 128x64.
        if (atlasHeight * 2 != width * count && atlasHeight * 22 == width * 17) {
            int side = width * 64 / 22;
            net.minecraft.class_1011 out = new net.minecraft.class_1011(side, side / 2, true);
            copyRows(image, 0, out, width, atlasHeight);
            return new net.minecraft.class_1011[] {out};
        }
        // Frames are width/2 high; a 64x96 image asked for five frames gives three, and frames <=
        // 0 is treated as one.
        int h = width / 2;
        int available = Math.max(1, atlasHeight / Math.max(1, h));
        int usable = Math.max(1, Math.min(count, available));
        net.minecraft.class_1011[] result = new net.minecraft.class_1011[usable];
        for (int i = 0; i < usable; i++) {
            result[i] = new net.minecraft.class_1011(width, h, true);
            copyRows(image, i * h, result[i], width, h);
        }
        return result;
    }

    private static void copyRows(net.minecraft.class_1011 source, int sourceY, net.minecraft.class_1011 target, int width, int rows) {
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < width; x++) {
                target.method_61941(x, y, source.method_61940(x, sourceY + y));
            }
        }
    }

}
