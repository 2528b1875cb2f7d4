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

import dev.amethyst.client.config.SettingsManager;
import dev.amethyst.client.feature.FpsMode;
import dev.amethyst.client.online.AmethystOnline;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Caches other players' online capes by hash: each cape is read from the disk
 * cache or downloaded once, then cut into frames and registered as textures.
 */
public final class CapeCache {

    private CapeCache() {
    }

    private static final Path CAPES_DIR = SettingsManager.configDir.resolve("capes");
    /**
     * Entries are never removed, so a failed cape is not tried again during the run.
     */
    private static final Map<String, CapeEntry> cacheByKey = new ConcurrentHashMap<>();

    private static boolean isFarAway(UUID id) {
        class_310 mc = class_310.method_1551();
        // Your own player, or no world yet, counts as near.
        if (mc.field_1687 == null || mc.field_1724 == null || id.equals(mc.field_1724.method_5667())) {
            return false;
        }

        class_1657 player = mc.field_1687.method_18470(id);

        // Squared distance over 256 means farther than 16 blocks; a player not in the world counts
        // as near.
        return player != null && player.method_5858(mc.field_1724) > 16 * 16;
    }

    /** <p>Owns per-hash cape load results for {@link #getCapeTexture(AmethystOnline.CapeInfo)}.</p> */
    private static final class CapeEntry {

        /** <p>Null until decoding finishes; empty on failure or no frames.</p> */
        volatile class_2960[] textures;

        /** <p>Set when reading or downloading the cape failed.</p> */
        volatile boolean failed;
    }

    /**
     * @param id the player to show the cape of
     * @return the cape texture, or null when they have none (or it hasn't
     * loaded yet)
     */
    public static class_2960 getCape(UUID id) {
        if (FpsMode.isEnabled("cosmetics") && isFarAway(id)) return null;

        AmethystOnline.CapeInfo info = AmethystOnline.getCape(id);
        return info == null ? null : getCapeTexture(info);
    }

    public static class_2960 getCapeTexture(AmethystOnline.CapeInfo info) {
        CapeEntry entry = cacheByKey.get(info.hash());
        if (entry == null) {
            entry = new CapeEntry();
            // putIfAbsent keeps one load per hash even when callers race; null is returned while
            // loading.
            if (cacheByKey.putIfAbsent(info.hash(), entry) == null) loadCapeAsync(info, entry);
            return null;
        }

        class_2960[] textures = entry.textures;
        // Still loading, failed, or no frames: no cape.
        if (textures == null || textures.length == 0) return null;

        // A single-frame cape never touches the clock; an animated one flips
        // its picture every frameMs milliseconds, wrapping around at the end.
        if (textures.length == 1) return textures[0];

        // Floored at 20 ms, which also keeps the division safe from zero. With 3 frames at 100 ms,
        // 1250 ms shows frame 12 % 3 = 0 and 1350 ms shows frame 1.
        long frameMs = Math.max(20, info.frameMs());
        return textures[(int) ((System.currentTimeMillis() / frameMs) % textures.length)];
    }

    /** Reads the cape from the disk cache or downloads it, then decodes it on the client thread. */
    private static void loadCapeAsync(AmethystOnline.CapeInfo info, CapeEntry entry) {
        Path dir = CAPES_DIR.normalize();
        Path file = dir.resolve(info.hash() + ".png").normalize();
        // The hash comes from the server: a name that leaves the capes folder once normalized,
        // such as through "..", is refused.
        if (!file.startsWith(dir) || file.equals(dir)) {
            entry.failed = true;

            System.err.println("[amethyst] cannot load cape " + info.hash() + ": invalid cape hash");
            return;
        }

        // A cached file is read off the client thread; otherwise the cape is downloaded and
        // written for next time.
        CompletableFuture<byte[]> data = Files.isRegularFile(file)
                ? CompletableFuture.supplyAsync(() -> {
                    try {
                        return Files.readAllBytes(file);
                    } catch (IOException e) {
                        // Wrapped so the read error reaches whenComplete as err.
                        throw new CompletionException(e);
                    }
                })
                : AmethystOnline.downloadCape(info.hash()).thenApply(png -> {
                    try {
                        Files.createDirectories(CAPES_DIR);
                        Files.write(file, png);
                    } catch (IOException e) {
                        // A failed write only logs; the downloaded bytes are still used.
                        System.err.println("[amethyst] cannot cache cape: " + e);
                    }
                    return png;
                });

        data.whenComplete((png, err) -> {
            if (err != null) {
                entry.failed = true;

                System.err.println("[amethyst] cannot load cape " + info.hash() + ": " + AmethystOnline.describeError(err));
                return;
            }

            // decode and register on the client thread
            class_310.method_1551().execute(() -> {
                // Registered on the client thread; the volatile field then publishes the frames to
                // readers.
                entry.textures = decodeCapeSheet(info.hash(), png, info.frames());
            });
        });
    }

    /**
     * Turns a cape sheet into frames and registers each one as a texture.
     * {@code frames} is the number of frames the sheet has.
     */
    public static class_2960[] decodeFrames(String hash, byte[] png, int frames) {
        return decodeCapeSheet(hash, png, frames);
    }

    /**
     * Registers cape image bytes as a preview texture; returns null when they
     * cannot be read.
     */
    public static class_2960 registerPreview(String id, byte[] png) {
        try {
            CapeImageLoader.checkSize(png, 16777216L);

            class_1011 img = class_1011.method_4309(new ByteArrayInputStream(png));
            class_2960 location = class_2960.method_60655("amethyst", "preview/" + id);
            class_310.method_1551().method_1531().method_4616(
                    location,
                    new class_1043(() -> "Amethyst preview", img));

            // The same id replaces an earlier preview.
            return location;
        } catch (Exception e) {
            return null;
        }
    }

    static class_2960[] decodeCapeSheet(String hash, byte[] png, int frames) {
        try {
            CapeImageLoader.checkSize(png, 16777216L);
        } catch (IOException e) {
            System.err.println("[amethyst] bad cape image " + hash + ": " + e.getMessage());
            // An empty array means no cape, and the entry keeps it for the run.
            return new class_2960[0];
        }

        // The sheet is closed after splitting; the frame images belong to their textures.
        try (class_1011 img = class_1011.method_4309(new ByteArrayInputStream(png))) {
            class_1011[] frameImgs = splitFrames(img, frames);

            // Decided once per sheet from the first frame: textures of capes
            // without an opaque front region are kept in HIDDEN.
            boolean hidesWings = hasOpaqueRegion(frameImgs[0]);

            class_2960[] result = new class_2960[frameImgs.length];

            for (int i = 0; i < frameImgs.length; i++) {
                final int frame = i;
                final String id = hash;
                final class_1011 frameImg = frameImgs[frame];
                // Ids are cape/<hash>/<index>, so decoding the same hash again replaces its
                // textures.
                class_2960 ident = class_2960.method_60655("amethyst", "cape/" + id + "/" + frame);
                class_310.method_1551().method_1531().method_4616(ident,
                        new class_1043(() -> "Amethyst cape", frameImg));

                // Removal matters when a hash is decoded again after its earlier frames were
                // hidden.
                if (hidesWings) HIDDEN.remove(ident);
                else HIDDEN.add(ident);

                result[i] = ident;
            }

            return result;
        } catch (Exception e) {
            System.err.println("[amethyst] bad cape image " + hash + ": " + e);
            return new class_2960[0];
        }
    }

    private static final Set<class_2960> HIDDEN = ConcurrentHashMap.newKeySet();

    /** @return false when this texture's cape has no opaque front region. */
    public static boolean isShown(class_2960 textureId) {
        return !HIDDEN.contains(textureId);
    }

    /**
     * Whether at least a quarter of the sampled pixels in the front region,
     * x [22,46) × y [0,22) in 64-wide units, are opaque.
     */
    private static boolean hasOpaqueRegion(class_1011 img) {
        // A 128-wide frame has unit 2: x 44 to 92 and y 0 to 44, sampled every 2 pixels, so 24x22
        // = 528 samples, as at 64 wide.
        int unit = Math.max(1, img.method_4307() / 64);
        int x0 = 22 * unit;
        int x1 = Math.min(img.method_4307(), 46 * unit);
        int y1 = Math.min(img.method_4323(), 22 * unit);
        int opaque = 0, total = 0;
        for (int y = 0; y < y1; y += unit) {
            for (int x = x0; x < x1; x += unit) {
                total++;
                // Alpha above 16 of 255 counts as opaque.
                if ((img.method_61940(x, y) >>> 24) > 16) opaque++;
            }
        }
        // With 528 samples, 132 opaque ones are enough.
        return total > 0 && opaque * 4 >= total;
    }

    /**
     * Cuts a cape sheet into its frames, top to bottom; each frame is half as
     * tall as the sheet is wide. A 22:17 image that is not such a sheet is
     * copied into a single larger frame.
     */
    static class_1011[] splitFrames(class_1011 img, int frames) {
        int w = img.method_4307(), h = img.method_4323();
        // A 22x17 image that is not a sheet for this frame count becomes one 64x32 frame, with the
        // image copied to its top-left.
        if (h * 2 != w * Math.max(1, frames) && h * 22 == w * 17) {
            int fw = w * 64 / 22;
            class_1011 frame = new class_1011(fw, fw / 2, true);

            copyRegion(img, 0, frame, w, h);
            return new class_1011[]{frame};
        }

        int fh = w / 2;
        // Frames past the sheet's height are dropped: a 64x96 sheet with frames=4 gives 3; frames
        // of 0 or less gives 1.
        int count = Math.max(1, Math.min(frames, h / Math.max(1, fh)));
        class_1011[] result = new class_1011[count];
        for (int f = 0; f < count; f++) {
            result[f] = new class_1011(w, fh, true);
            copyRegion(img, f * fh, result[f], w, fh);
        }
        return result;
    }

    /**
     * Copies h rows of src, starting at row y, into the top of dst.
     */
    private static void copyRegion(class_1011 src, int y, class_1011 dst, int w, int h) {
        for (int fy = 0; fy < h; fy++) {
            for (int x = 0; x < w; x++) {
                dst.method_61941(x, fy, src.method_61940(x, y + fy));
            }
        }
    }

}
