/*
 * When the windowcheck property is set, watches end-of-client ticks until the title screen has
 * been current for 60 counted ticks. It then reads the window's position, size, decoration and
 * fullscreen state, plus the monitor size, through whichever LWJGL windowing binding is present,
 * all via reflection. It classifies the mode, writes a text report to amethyst-windowcheck.txt and
 * calls method_1592, either at once or after a hold period. frames and holdTicks carry the
 * progress from tick to tick.
 */
package dev.amethyst.client.bench;

import dev.amethyst.client.helper.ClientHooks;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.class_442;

/** Writes the detected window mode to amethyst-windowcheck.txt when -Damethyst.windowcheck is set. */
public final class WindowCheck {

	private WindowCheck() {}

	public static void register() {
		if (!Boolean.getBoolean("amethyst.windowcheck")) return;
		ClientTickEvents.END_CLIENT_TICK.register(WindowCheck::checkWindow);
	}

	/**
	 * Class.forName also initializes the class; only a missing class yields false.
	 */
	private static boolean classExists(String name) {
		try { Class.forName(name); return true; } catch (ClassNotFoundException e) { return false; }
	}

	/**
	 * Calls getFullscreenMode on the window object by reflection; "-" when the method is absent or
	 * the call throws, and String.valueOf turns a null result into "null".
	 */
	private static String fullscreenMode(class_310 client) {
		try {
			return String.valueOf(client.method_22683().getClass()
					.getMethod("getFullscreenMode").invoke(client.method_22683()));
		} catch (ReflectiveOperationException | RuntimeException e) {
			return "-";
		}
	}

	private static int frames = 0;
	/**
	 * -1 means no report has been written yet; after writing, it holds the remaining ticks before
	 * method_1592.
	 */
	private static int holdTicks = -1;

	private static void checkWindow(class_310 client) {
		// After the report, each tick counts down, e.g. holdTicks = 40 calls method_1592 on the
		// 40th following tick.
		if (holdTicks >= 0) {
			if (--holdTicks <= 0) client.method_1592();
			return;
		}
		if (!(dev.amethyst.client.helper.ClientHooks.getCurrentScreen() instanceof class_442)) return;
		// frames is never reset, so the 60 title-screen ticks need not be consecutive.
		if (++frames < 60) return;
		int x, y, w, h, monW, monH;
		boolean decorated, exclusive;
		String api;
		try {
			class_1041 win = client.method_22683();
			// SDL is checked first; GLFW is used only when the SDL video class is not on the
			// classpath.
			if (classExists("org.lwjgl.sdl.SDLVideo")) {
				api = "SDL";
				long handle = (long) win.getClass().getMethod("handle").invoke(win);
				Class<?> sdl = Class.forName("org.lwjgl.sdl.SDLVideo");
				// One-int direct buffers in native byte order serve as output parameters for the
				// SDL position and size calls.
				IntBuffer px = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
				IntBuffer py = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
				IntBuffer pw = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
				IntBuffer ph = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
				sdl.getMethod("SDL_GetWindowPosition", long.class, IntBuffer.class, IntBuffer.class)
						.invoke(null, handle, px, py);
				sdl.getMethod("SDL_GetWindowSize", long.class, IntBuffer.class, IntBuffer.class)
						.invoke(null, handle, pw, ph);
				x = px.get(0); y = py.get(0); w = pw.get(0); h = ph.get(0);
				long flags = ((Number) sdl.getMethod("SDL_GetWindowFlags", long.class).invoke(null, handle))
						.longValue();
				// decorated is true unless the 0x10 bit is set in the flags; exclusive needs both
				// the window's own isExclusiveFullscreen and the 0x01 bit.
				decorated = (flags & 0x10) == 0;
				exclusive = (boolean) win.getClass().getMethod("isExclusiveFullscreen").invoke(win)
						&& (flags & 0x01) != 0;
				int display = ((Number) sdl.getMethod("SDL_GetDisplayForWindow", long.class).invoke(null, handle))
						.intValue();
				Object mode = sdl.getMethod("SDL_GetDesktopDisplayMode", int.class).invoke(null, display);
				// A null display mode leaves the monitor size at 0x0, which makes the borderless
				// size test pass for any window size.
				monW = mode == null ? 0 : (int) mode.getClass().getMethod("w").invoke(mode);
				monH = mode == null ? 0 : (int) mode.getClass().getMethod("h").invoke(mode);
			} else {
				api = "GLFW";
				Class<?> glfw = Class.forName("org.lwjgl.glfw.GLFW");
				// On GLFW the handle comes from the current context rather than from the window
				// object.
				long handle = (long) glfw.getMethod("glfwGetCurrentContext").invoke(null);
				int[] px = new int[1], py = new int[1], pw = new int[1], ph = new int[1];
				glfw.getMethod("glfwGetWindowPos", long.class, int[].class, int[].class)
						.invoke(null, handle, px, py);
				glfw.getMethod("glfwGetWindowSize", long.class, int[].class, int[].class)
						.invoke(null, handle, pw, ph);
				x = px[0]; y = py[0]; w = pw[0]; h = ph[0];
				decorated = (int) glfw.getMethod("glfwGetWindowAttrib", long.class, int.class)
						.invoke(null, handle, glfw.getField("GLFW_DECORATED").getInt(null)) == 1;
				// Any non-zero monitor attached to the window counts as exclusive fullscreen.
				exclusive = (long) glfw.getMethod("glfwGetWindowMonitor", long.class)
						.invoke(null, handle) != 0;
				// On GLFW the size is taken from the primary monitor, while the SDL branch uses
				// the display that holds the window.
				Object mode = glfw.getMethod("glfwGetVideoMode", long.class).invoke(null,
						(long) glfw.getMethod("glfwGetPrimaryMonitor").invoke(null));
				monW = mode == null ? 0 : (int) mode.getClass().getMethod("width").invoke(mode);
				monH = mode == null ? 0 : (int) mode.getClass().getMethod("height").invoke(mode);
			}
		} catch (ReflectiveOperationException | RuntimeException e) {
			// Any reflection failure is logged and method_1592 is called without writing a report.
			System.err.println("[amethyst] window check: " + e);
			client.method_1592();
			return;
		}
		// The window covers the monitor from the origin, e.g. position 0,0 at 1920x1080 on a
		// 1920x1080 monitor is true, while position 10,0 is false.
		boolean borderless = x <= 0 && y <= 0 && w >= monW && h >= monH;
		// Exclusive takes precedence; borderless also requires an undecorated window; everything
		// else is reported as "window".
		String mode = exclusive ? "exclusive fullscreen"
				: !decorated && borderless ? "borderless fullscreen" : "window";
		String out = "window: " + mode
				+ "\nposition " + x + "," + y + " size " + w + "x" + h
				+ " monitor " + monW + "x" + monH
				+ "\ndecorated " + decorated
				+ ", fullscreen option " + client.field_1690.method_42447().method_41753()
				+ ", Cubes Without Borders loaded "
				+ net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("cwb")
				+ " (mode " + fullscreenMode(client) + ")"
				+ ", window library " + api
				+ "\n";
		// The relative path resolves against the working directory; a write failure is only logged
		// and the hold or method_1592 still follows.
		try { Files.writeString(Path.of("amethyst-windowcheck.txt"), out, StandardCharsets.UTF_8); }
		catch (Exception e) { System.err.println("[amethyst] window check: " + e); }
		// The hold property is in seconds, multiplied by 20 ticks, e.g. 3 gives 60. When it is
		// unset, zero or negative, method_1592 is called at once.
		if ((holdTicks = Integer.getInteger("amethyst.windowcheck.hold", 0) * 20) <= 0) client.method_1592();
	}

}
