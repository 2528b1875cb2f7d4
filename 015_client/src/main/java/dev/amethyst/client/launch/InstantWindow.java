package dev.amethyst.client.launch;

import dev.amethyst.client.helper.ClientHooks;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.class_408;

import org.slf4j.LoggerFactory;

/**
 * Instant launch: keeps the game window hidden until a marker file in the game directory asks for
 * it to be shown.
 */
public final class InstantWindow {

    /** Set by the {@code amethyst.instant} system property. */
    public static final boolean enabled = Boolean.getBoolean("amethyst.instant");

    /**
     * Read once at class load. Values of zero or below turn off the parent-process check in
     * tick().
     */
    private static final long parentPid = Long.getLong("amethyst.instant.parent", -1L);

    /**
     * Cleared only by reveal(). After that, tick() and pauseBriefly() return at once for the rest
     * of the session.
     */
    private static volatile boolean active = enabled;

    private static int tickCounter;

    private InstantWindow() {
    }

    public static boolean isActive() {
        return active;
    }

    /** Checks every fifth call for the marker file. Does nothing once the window has been revealed. */
    public static void tick(class_310 client) {
        if (!active) return;
        tickCounter++;
        // Only every fifth call touches the file system. The parent check below only runs on calls
        // that pass this gate, so it fires on every 40th call.
        if (tickCounter % 5 != 0) return;

        Path samplePath = client.field_1697.toPath().resolve(".amethyst-instant");
        if (Files.exists(samplePath)) {
            String sample = "";
            try {
                sample = Files.readString(samplePath, StandardCharsets.UTF_8);
                Files.delete(samplePath);
            } catch (Exception ignored) {
                // The file vanishing between exists() and read is fine: reveal with defaults.
            }
            // A failed read leaves sample empty, so the window still appears but stays windowed.
            reveal(client, sample.contains("fullscreen"));
            return;
        }

        // Stop the game once the parent process is gone.
        if (tickCounter % 40 == 0 && parentPid > 0
                && ProcessHandle.of(parentPid).map(ProcessHandle::isAlive).orElse(false) == false) {
            client.method_1592();
        }
    }

    private static void reveal(class_310 client, boolean enterFullscreen) {
        // Cleared before any other step, so a failure in the later steps cannot lead to a second
        // reveal.
        active = false;
        bringWindowToFront(client);

        client.method_1483().method_4881();

        if (enterFullscreen && !client.field_1690.method_42447().method_41753()) {
            client.field_1690.method_42447().method_41748(true);
        }
        LaunchMarks.mark("instant_shown");
    }

    /**
     * Unhides and raises the window. The backend classes are reached reflectively, so neither set
     * needs to be on the compile-time classpath.
     */
    public static void bringWindowToFront(class_310 client) {
        try {
            if (isSdlWindow()) {
                class_1041 window = client.method_22683();
                long handle = (long) window.getClass().getMethod("handle").invoke(window);
                Class<?> sdlVideo = Class.forName("org.lwjgl.sdl.SDLVideo");
                sdlVideo.getMethod("SDL_ShowWindow", long.class).invoke(null, handle);
                sdlVideo.getMethod("SDL_RaiseWindow", long.class).invoke(null, handle);
            } else {
                // glfwGetCurrentContext returns the window whose context is current on the calling
                // thread, so this branch only finds the game window on the render thread.
                Class<?> glfw = Class.forName("org.lwjgl.glfw.GLFW");
                long handle = (long) glfw.getMethod("glfwGetCurrentContext").invoke(null);
                glfw.getMethod("glfwShowWindow", long.class).invoke(null, handle);
                glfw.getMethod("glfwFocusWindow", long.class).invoke(null, handle);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            LoggerFactory.getLogger("Amethyst").error("Could not bring the game window to the front", e);
        }
    }

    /** The SDL backend is in use when its LWJGL bindings are present, as WindowCheck decides it. */
    private static boolean isSdlWindow() {
        try {
            Class.forName("org.lwjgl.sdl.SDLVideo");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Sleeps briefly while the window is still hidden, unless the chat screen is open. */
    public static void pauseBriefly(class_310 client) {
        if (!active || ClientHooks.getCurrentScreen() instanceof class_408) return;
        try {
            // Slows the loop to roughly ten iterations a second while hidden.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
