package dev.amethyst.client.launch;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.LoggerFactory;

/**
 * Loads the mod's own classes on a background thread while the game is still loading, so the first
 * frames do not pay for it. Stops as soon as loading is done.
 */
public final class ClassPreloader {

    private static volatile boolean stopped;
    private static Thread thread;

    private ClassPreloader() {
    }

    public static synchronized void preloadClasses() {
        if (thread != null || stopped) return;
        thread = new Thread(ClassPreloader::run, "Amethyst class preloader");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public static void stop() {
        stopped = true;
    }

    private static void run() {
        ClassLoader loader = ClassPreloader.class.getClassLoader();
        try {
            Path root = Path.of(ClassPreloader.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            FileSystem jar = Files.isDirectory(root) ? null : FileSystems.newFileSystem(root);
            Path base = jar == null ? root : jar.getPath("/");
            try (Stream<Path> files = Files.walk(base.resolve("dev/amethyst/client"))) {
                List<String> names = files.map(p -> base.relativize(p).toString().replace('\\', '/'))
                        .filter(n -> n.endsWith(".class") && !n.contains("/mixin/"))
                        .map(n -> n.substring(0, n.length() - ".class".length()).replace('/', '.'))
                        .toList();
                for (String name : names) {
                    if (stopped) break;
                    try {
                        // Loaded only: no static initialiser runs here.
                        Class.forName(name, false, loader);
                    } catch (ClassNotFoundException | LinkageError e) {
                        // A class that cannot load now is loaded (or fails) later on first use.
                    }
                }
            } finally {
                if (jar != null) jar.close();
            }
        } catch (IOException | URISyntaxException | RuntimeException e) {
            LoggerFactory.getLogger("Amethyst").debug("Class preloading skipped: {}", e.toString());
        }
    }
}
