package dev.amethyst.client.launch;

import dev.amethyst.client.render.ChatOverlay;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.slf4j.LoggerFactory;

/**
 * Instant Launch: keeps the game window hidden until a marker file in the game directory asks for
 * it to be shown.
 */
public final class InstantLaunch {

    /** Set by the {@code amethyst.instant} system property. */
    public static final boolean enabled = Boolean.getBoolean("amethyst.instant");

    /**
     * Read once at class load. Values of zero or below turn off the parent-process check in
     * tick().
     */
    private static final long parentPid = Long.getLong("amethyst.instant.parent", -1L);

    /**
     * Cleared only by reveal(). After that, tick() and throttle() return at once for the rest of
     * the session.
     */
    private static volatile boolean active = enabled;

    /** Name of the window backend in use; "SDL" selects the SDL path, null means unknown. */
    public static String windowBackend = "";

    private static int tickCounter;

    private InstantLaunch() {
    }

    public static boolean isActive() {
        return active;
    }

    /** Checks every fifth call for the marker file. Does nothing once the window has been revealed. */
    public static void tick(Minecraft minecraft) {
        if (!active) return;
        tickCounter++;
        // Only every fifth call touches the file system. The parent check below only runs on calls
        // that pass this gate, so it fires on every 40th call.
        if (tickCounter % 5 != 0) return;

        Path samplePath = minecraft.gameDirectory.toPath().resolve(".amethyst-instant");
        if (Files.exists(samplePath)) {
            String sample = "";
            try {
                sample = Files.readString(samplePath, StandardCharsets.UTF_8);
                Files.delete(samplePath);
            } catch (Exception ignored) {
                // The file vanishing between exists() and read is fine: reveal with defaults.
            }
            // A failed read leaves sample empty, so the window still appears but stays windowed.
            reveal(minecraft, sample.contains("fullscreen"));
            return;
        }

        // Stop the game once the parent process is gone.
        if (tickCounter % 40 == 0 && parentPid > 0
                && ProcessHandle.of(parentPid).map(ProcessHandle::isAlive).orElse(false) == false) {
            minecraft.stop();
        }
    }

    private static void reveal(Minecraft minecraft, boolean enterFullscreen) {
        // Cleared before any other step, so a failure in the later steps cannot lead to a second
        // reveal.
        active = false;
        bringWindowToFront(minecraft);

        minecraft.getSoundManager().stop();

        if (enterFullscreen && !minecraft.options.fullscreen().get()) {
            minecraft.options.fullscreen().set(true);
        }
        EventLog.record("instant_shown");
    }

    /**
     * Unhides and raises the window.
     *
     * <p>The backend classes are reached reflectively, so neither set needs to be on the
     * compile-time classpath.
     */
    public static void bringWindowToFront(Minecraft minecraft) {
        try {
            if (isSdlWindow()) {
                long handle = (long) minecraft.getWindow().getClass().getMethod("handle").invoke(minecraft.getWindow());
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
        } catch (ReflectiveOperationException | RuntimeException e) {
            LoggerFactory.getLogger("Amethyst").error("Could not bring the game window to the front", e);
        }
    }

    private static boolean isSdlWindow() {
        // Any non-null value decides the backend directly. The SDL probe runs only when the value
        // is null.
        if (windowBackend != null) {
            return windowBackend.equals("SDL");
        }
        // Backend unknown: probe for the SDL bindings.
        try {
            Class.forName("org.lwjgl.sdl.SDLVideo");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Sleeps briefly while the window is still hidden, unless the chat overlay reports open. */
    public static void throttle(Minecraft minecraft) {
        if (!active || ChatOverlay.isChatOpen()) return;
        try {
            // Slows the loop to roughly ten iterations a second while hidden.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
