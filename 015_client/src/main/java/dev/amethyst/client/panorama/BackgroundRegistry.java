package dev.amethyst.client.panorama;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fabricmc.loader.api.FabricLoader;

import dev.amethyst.client.config.SettingsManager;
import dev.amethyst.client.helper.ClientHooks;
import net.minecraft.class_310;

/**
 * The title-screen backgrounds the picker lists: the panoramas of earlier Minecraft versions, copied
 * out of that version's client jar on this machine ({@code <game dir>/versions}, or the folder
 * {@code -Damethyst.versions} names), and views captured in a world with "Capture from here".
 * The six faces of each are kept under {@code <config>/backgrounds/<id>/}. While one is selected
 * ({@link SettingsManager#panorama}), {@link #fileFor} serves its faces in place of Minecraft's own.
 */
public final class BackgroundRegistry {

    /** One background; {@code version} is the Minecraft version its panorama comes from. */
    public record Background(String id, String name, String version, String label) {}

    private static final List<Background> BUILT_IN = List.of(
        background("nether_update", "Nether Update", "1.16"),
        background("snowy_peaks", "Snowy Peaks", "1.18"),
        background("wild_update", "The Wild Update", "1.19"),
        background("trails_and_tales", "Trails & Tales", "1.20"),
        background("tricky_trials", "Tricky Trials", "1.21"));

    private static final String CAPTURE_PREFIX = "capture_";
    private static final String FACE_DIR = "textures/gui/title/background/";
    private static final Path BASE = SettingsManager.configDir.resolve("backgrounds");

    /** Copies in progress, by id. */
    private static final Map<String, CompletableFuture<Path>> pending = new ConcurrentHashMap<>();
    /** Faces copied so far (0 to 1) of each copy in progress. */
    private static final Map<String, Float> progress = new ConcurrentHashMap<>();
    /** Ids whose last copy failed; thumbnails do not retry them, a click does. */
    private static final Set<String> failed = ConcurrentHashMap.newKeySet();

    private BackgroundRegistry() {}

    private static Background background(String id, String name, String version) {
        return new Background(id, name, version, name + " (" + version + ")");
    }

    /** The built-in backgrounds, then the captured ones, oldest first. */
    public static List<Background> all() {
        List<Background> all = new ArrayList<>(BUILT_IN);
        if (Files.isDirectory(BASE)) {
            try (Stream<Path> dirs = Files.list(BASE)) {
                dirs.map(dir -> dir.getFileName().toString())
                    .filter(name -> name.startsWith(CAPTURE_PREFIX))
                    .sorted()
                    .forEach(id -> all.add(captured(id)));
            } catch (IOException ignored) {
                // An unreadable folder lists no captures.
            }
        }
        return all;
    }

    private static Background captured(String id) {
        String date = id;
        try {
            date = Instant.ofEpochMilli(Long.parseLong(id.substring(CAPTURE_PREFIX.length())))
                .atZone(ZoneId.systemDefault()).toLocalDate().toString();
        } catch (RuntimeException ignored) {
            // A renamed folder shows its name instead of a date.
        }
        return new Background(id, "Captured view", date, "Captured view");
    }

    /** The background with this id, or null for "default" (Minecraft's own) and unknown ids. */
    public static Background find(String id) {
        if (id == null || id.isEmpty() || id.equals("default")) return null;
        for (Background background : all()) {
            if (background.id().equals(id)) return background;
        }
        return null;
    }

    /** True when nothing has to be copied before this background can be shown. */
    public static boolean isBuiltIn(String id) {
        return "default".equals(id) || isReady(id);
    }

    /** True when all six faces are on disk. */
    public static boolean isReady(String id) {
        if (id == null || id.isEmpty()) return false;
        for (int face = 0; face < 6; face++) {
            if (!Files.isRegularFile(faceFile(id, face))) return false;
        }
        return true;
    }

    /** The first face, used as the thumbnail, or null while it is not on disk. */
    public static Path pathOf(String id) {
        Path file = faceFile(id, 0);
        return Files.isRegularFile(file) ? file : null;
    }

    /** How far the copy of this background is (0 to 1), or null when none is running. */
    public static Float progressOf(String id) {
        return progress.get(id);
    }

    /** Starts copying a background's faces without selecting it; failed ones are not retried. */
    public static void requestDownload(Background background) {
        if (!failed.contains(background.id())) prepare(background);
    }

    /**
     * Copies the background's faces if needed, then makes it the title background. "default" goes
     * back to Minecraft's own at once.
     */
    public static CompletableFuture<Path> fetch(String id) {
        if (id == null || id.isEmpty() || id.equals("default")) {
            class_310.method_1551().execute(() -> select("default"));
            return CompletableFuture.completedFuture(null);
        }
        Background background = find(id);
        if (background == null) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("No background named " + id));
        }
        failed.remove(id);
        return prepare(background).thenApply(dir -> {
            class_310.method_1551().execute(() -> select(id));
            return dir;
        });
    }

    /**
     * Saves the current view as a new background and returns its id. The game writes the six faces
     * into the folder's "screenshots" folder a moment later; {@link #fetch} waits for them.
     */
    public static String capture() throws IOException {
        String id = CAPTURE_PREFIX + System.currentTimeMillis();
        Path dir = BASE.resolve(id);
        Files.createDirectories(dir);
        // This hook is the game's panorama capture (six 90° views of the current camera).
        ClientHooks.takePanorama(dir.toFile());
        return id;
    }

    /**
     * The file to serve for a {@code minecraft} resource path, or null to keep Minecraft's own:
     * only the six panorama faces, only while a background other than the default is selected and
     * its face is on disk.
     */
    public static Path fileFor(String resourcePath) {
        if (!resourcePath.startsWith(FACE_DIR + "panorama_")) return null;
        String face = resourcePath.substring(FACE_DIR.length());
        if (!face.matches("panorama_[0-5]\\.png")) return null;
        String id = SettingsManager.panorama;
        if (find(id) == null) return null;
        Path file = faceFile(id, face.charAt("panorama_".length()) - '0');
        return Files.isRegularFile(file) ? file : null;
    }

    private static void select(String id) {
        SettingsManager.panorama = id;
        SettingsManager.markDirty();
        // Loads the faces again, now through fileFor.
        ClientHooks.setPanoramaBackground();
    }

    private static Path faceFile(String id, int face) {
        Path dir = BASE.resolve(id);
        // The game's panorama capture writes into a "screenshots" folder of the folder it is given.
        if (id.startsWith(CAPTURE_PREFIX)) dir = dir.resolve("screenshots");
        return dir.resolve("panorama_" + face + ".png");
    }

    private static synchronized CompletableFuture<Path> prepare(Background background) {
        String id = background.id();
        if (isReady(id)) return CompletableFuture.completedFuture(faceFile(id, 0).getParent());
        CompletableFuture<Path> running = pending.get(id);
        if (running != null) return running;
        progress.put(id, 0f);
        CompletableFuture<Path> copy = CompletableFuture.supplyAsync(() -> {
            try {
                return id.startsWith(CAPTURE_PREFIX) ? awaitCapture(id) : copyFaces(background);
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        });
        pending.put(id, copy);
        copy.whenComplete((dir, error) -> {
            pending.remove(id);
            progress.remove(id);
            if (error != null) failed.add(id);
        });
        return copy;
    }

    /** Copies the six faces out of the client jar of the background's Minecraft version. */
    private static Path copyFaces(Background background) throws IOException {
        Path jar = findJar(background.version());
        if (jar == null) {
            throw new IOException("Minecraft " + background.version() + " is not installed on this computer");
        }
        Path dir = BASE.resolve(background.id());
        Files.createDirectories(dir);
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            for (int face = 0; face < 6; face++) {
                ZipEntry entry = zip.getEntry("assets/minecraft/" + FACE_DIR + "panorama_" + face + ".png");
                if (entry == null) throw new IOException("Minecraft " + background.version() + " has no title background");
                Path target = faceFile(background.id(), face);
                Path part = dir.resolve(target.getFileName() + ".part");
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING);
                }
                Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
                progress.put(background.id(), (face + 1) / 6f);
            }
        }
        return dir;
    }

    /** The client jar of an installed version: the exact version first, then a patch release of it. */
    private static Path findJar(String version) throws IOException {
        String configured = System.getProperty("amethyst.versions");
        Path versions = configured != null ? Path.of(configured) : FabricLoader.getInstance().getGameDir().resolve("versions");
        if (!Files.isDirectory(versions)) return null;
        List<String> names = new ArrayList<>();
        try (Stream<Path> dirs = Files.list(versions)) {
            dirs.map(dir -> dir.getFileName().toString())
                .filter(name -> name.equals(version) || name.startsWith(version + "."))
                .forEach(names::add);
        }
        names.sort((a, b) -> a.equals(version) ? -1 : b.equals(version) ? 1 : b.compareTo(a));
        for (String name : names) {
            Path jar = versions.resolve(name).resolve(name + ".jar");
            if (Files.isRegularFile(jar)) return jar;
        }
        return null;
    }

    /** Waits up to 10 s for the game to write the six faces of a capture. */
    private static Path awaitCapture(String id) throws IOException {
        for (int wait = 0; wait < 100 && !isReady(id); wait++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (!isReady(id)) throw new IOException("the capture was not saved");
        return faceFile(id, 0).getParent();
    }
}
