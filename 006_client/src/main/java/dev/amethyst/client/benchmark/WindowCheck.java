/*
 * When the amethyst.windowcheck property is true, this waits 60 ticks on the title screen and then
 * measures the window's position, size, decoration and fullscreen state plus the monitor size
 * through the native windowing library. It classifies the mode, writes a text report, and stops
 * the client, optionally after a hold. checkWindow runs on every end tick. titleTicks counts the
 * initial wait, and holdTicks, starting at -1, turns the handler into a stop countdown once the
 * report exists. Native calls go through reflection against SDL or GLFW, whichever class loads.
 */
package dev.amethyst.client.benchmark;

import dev.amethyst.client.util.ChatOverlay;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;

public final class WindowCheck {
    /**
     * Counts ticks spent on the title screen in total, not consecutively; leaving and returning
     * keeps the count.
     */
    private static int titleTicks;

    /**
     * -1 means no report has been written; 0 or more means the handler is counting down to stop.
     */
    private static int holdTicks = -1;

    private WindowCheck() {
    }

    public static void register() {
        if (Boolean.getBoolean("amethyst.windowcheck")) {
            ClientTickEvents.END_CLIENT_TICK.register(WindowCheck::checkWindow);
        }
    }

    /**
     * Only ClassNotFoundException maps to false; Class.forName also initializes the class, and
     * errors thrown while loading it propagate.
     */
    private static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Calls getFullscreenMode by name if the window class has it; any reflective or runtime
     * failure, such as the method being absent, yields "-".
     */
    private static String describeFullscreenMode(Minecraft minecraft) {
        try {
            return String.valueOf(((com.mojang.blaze3d.platform.Window) minecraft.getWindow())
                    .getClass().getMethod("getFullscreenMode")
                    .invoke(minecraft.getWindow()));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return "-";
        }
    }

    private static void checkWindow(Minecraft minecraft) {
        if (holdTicks >= 0) { // report written: keep the window open until the hold runs out
            // Pre-decrement: with holdTicks 40 the client stops on the 40th tick after the report.
            if (--holdTicks <= 0) {
                minecraft.stop();
            }
            return;
        }
        // Short-circuit means titleTicks grows only while the title screen shows; the 60th such
        // tick performs the measurement.
        if (!(ChatOverlay.currentScreen() instanceof TitleScreen) || ++titleTicks < 60) {
            return; // wait 60 ticks on the title screen before measuring
        }
        // reflection throughout, so the check works whether SDL or GLFW is on the classpath
        int posX, posY, width, height;
        boolean decorated, exclusive;
        String library;
        int monitorW, monitorH;
        try {
            com.mojang.blaze3d.platform.Window window = minecraft.getWindow();
            long handle;
            if (hasClass("org.lwjgl.sdl.SDLVideo")) {
                library = "SDL";
                handle = (long) window.getClass().getMethod("handle").invoke(window);
                Class<?> sdl = Class.forName("org.lwjgl.sdl.SDLVideo");
                // Four native-order direct buffers receive the out-values: p[0] and p[1] the
                // position, p[2] and p[3] the size.
                java.nio.IntBuffer[] p = new java.nio.IntBuffer[4];
                for (int i = 0; i < 4; i++) {
                    p[i] = java.nio.ByteBuffer.allocateDirect(4)
                            .order(java.nio.ByteOrder.nativeOrder()).asIntBuffer();
                }
                sdl.getMethod("SDL_GetWindowPosition", long.class,
                        java.nio.IntBuffer.class, java.nio.IntBuffer.class)
                        .invoke(null, handle, p[0], p[1]);
                sdl.getMethod("SDL_GetWindowSize", long.class,
                        java.nio.IntBuffer.class, java.nio.IntBuffer.class)
                        .invoke(null, handle, p[2], p[3]);
                posX = p[0].get(0);
                posY = p[1].get(0);
                width = p[2].get(0);
                height = p[3].get(0);
                long flags = ((Number) sdl.getMethod("SDL_GetWindowFlags", long.class)
                        .invoke(null, handle)).longValue();
                decorated = (flags & 0x10L) == 0; // SDL_WINDOW_BORDERLESS
                // Exclusive requires both the window's own exclusive flag and SDL's fullscreen
                // flag.
                exclusive = (boolean) window.getClass()
                        .getMethod("isExclusiveFullscreen").invoke(window)
                        && (flags & 0x1L) != 0; // SDL_WINDOW_FULLSCREEN
                int display = ((Number) sdl.getMethod("SDL_GetDisplayForWindow", long.class)
                        .invoke(null, handle)).intValue();
                Object dm = sdl.getMethod("SDL_GetDesktopDisplayMode", int.class)
                        .invoke(null, display);
                // A null display mode leaves the monitor size at 0, which makes the size part of
                // the borderless test below always pass.
                monitorW = dm == null ? 0 : (int) dm.getClass().getMethod("w").invoke(dm);
                monitorH = dm == null ? 0 : (int) dm.getClass().getMethod("h").invoke(dm);
            } else {
                library = "GLFW";
                Class<?> glfw = Class.forName("org.lwjgl.glfw.GLFW");
                // GLFW returns the window whose context is current on the calling thread.
                handle = (long) glfw.getMethod("glfwGetCurrentContext").invoke(null);
                int[] x = new int[1], y = new int[1], w = new int[1], h = new int[1];
                glfw.getMethod("glfwGetWindowPos", long.class, int[].class, int[].class)
                        .invoke(null, handle, x, y);
                glfw.getMethod("glfwGetWindowSize", long.class, int[].class, int[].class)
                        .invoke(null, handle, w, h);
                posX = x[0];
                posY = y[0];
                width = w[0];
                height = h[0];
                decorated = (int) glfw.getMethod("glfwGetWindowAttrib", long.class, int.class)
                        .invoke(null, handle, glfw.getField("GLFW_DECORATED").getInt(null)) == 1;
                // A non-zero monitor handle means GLFW has the window in fullscreen on that
                // monitor.
                exclusive = (long) glfw.getMethod("glfwGetWindowMonitor", long.class)
                        .invoke(null, handle) != 0;
                // Compares against the primary monitor, not necessarily the one the window is on.
                long monitor = (long) glfw.getMethod("glfwGetPrimaryMonitor").invoke(null);
                Object vm = glfw.getMethod("glfwGetVideoMode", long.class).invoke(null, monitor);
                monitorW = vm == null ? 0 : (int) vm.getClass().getMethod("width").invoke(vm);
                monitorH = vm == null ? 0 : (int) vm.getClass()
                        .getMethod("height").invoke(vm);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A failure prints the exception and stops the client without writing a report.
            System.err.println("[amethyst] window check: " + e);
            minecraft.stop();
            return;
        }
        // Example: position 0,0 and size 1920x1080 on a 1920x1080 monitor counts as covering it;
        // 1920x1050 does not.
        boolean borderless = posX <= 0 && posY <= 0 && width >= monitorW && height >= monitorH;
        // Exclusive wins first; otherwise a decorated or non-covering window is "window", and only
        // an undecorated covering one is borderless.
        String mode = exclusive ? "exclusive fullscreen"
                : decorated || !borderless ? "window" : "borderless fullscreen";
        String report = "window: " + mode
                + "\nposition " + posX + "," + posY + " size " + width + "x" + height
                + " monitor " + monitorW + "x" + monitorH
                + "\ndecorated " + decorated + ", fullscreen option "
                + minecraft.options.fullscreen().get()
                + ", Cubes Without Borders loaded "
                + FabricLoader.getInstance().isModLoaded("cwb")
                + " (mode " + describeFullscreenMode(minecraft) + "), window library " + library + "\n";
        try {
            // Relative path, so the file lands in the working directory and replaces any earlier
            // report.
            Files.writeString(Path.of("amethyst-windowcheck.txt"), report, StandardCharsets.UTF_8);
        } catch (Exception e) {
            System.err.println("[amethyst] window check: " + e);
        }
        // The property is in seconds, multiplied by 20 ticks: 3 gives 60 ticks, and an absent
        // property gives 0 and stops at once.
        holdTicks = Integer.getInteger("amethyst.windowcheck.hold", 0) * 20;
        if (holdTicks <= 0) {
            minecraft.stop();
        }
    }
}
