/*
 * Static bridge between the client's own UI, cape and texture code and the game client. It hooks
 * HudRenderer and ScreenRenderer into Fabric render events, builds the skin and cape profile for
 * the local account, reads texture images back from several sources, and wraps screen, chat and
 * click-event calls. Each renderer callback draws through a fresh DrawContextWrapper and flushes
 * it afterwards, so rectangles queued during that callback are drawn before it returns. Button
 * renderers live in a static map keyed by name, and button click events carry a prefixed command
 * string that parseButtonCommand splits back into id and argument.
 */
package dev.amethyst.client.render;

import dev.amethyst.client.cape.CapeOverrides;
import dev.amethyst.client.cape.CapeProfile;
import dev.amethyst.client.cape.CapeSource;
import dev.amethyst.client.cape.DefaultCapes;
import dev.amethyst.client.ui.ButtonRenderer;
import dev.amethyst.client.ui.HudRenderer;
import dev.amethyst.client.ui.ScreenRenderer;
import dev.amethyst.client.mixin.version.HttpTextureAccessor;
import dev.amethyst.client.profile.SkinCache;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1046;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_3298;
import net.minecraft.class_332;
import net.minecraft.class_408;
import net.minecraft.class_4184;
import net.minecraft.class_4264;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_525;
import net.minecraft.class_742;
import net.minecraft.class_8685;

public final class ClientHelpers {
	public static final String MINECRAFT_VERSION = "1.21.3";

	private ClientHelpers() {}

	/**
	 * Each call adds another HUD callback. The value from tickCounter.method_60637(false) is
	 * passed to hud.render unchanged.
	 */
	public static void registerHud(HudRenderer hud) {
		HudRenderCallback.EVENT.register((drawContext, tickCounter) -> {
			var wrapper = new DrawContextWrapper(drawContext);
			hud.render(wrapper, tickCounter.method_60637(false));
			// Rectangles queued by fillRect and similar calls stay in the wrapper's batch until
			// this flush, so without it they would never be drawn.
			wrapper.flushQuads();
		});
	}

	public static void registerScreen(Class<? extends class_437> screenClass, ScreenRenderer screenRenderer) {
		ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
			// isInstance also matches subclasses of screenClass. Every other screen gets no
			// after-render hook at all.
			if (!screenClass.isInstance(screen)) return;
			ScreenEvents.afterRender(screen).register((renderedScreen, drawContext, mouseX, mouseY, tickDelta) -> {
				var wrapper = new DrawContextWrapper(drawContext);
				// Only the mouse position is forwarded; the tickDelta parameter of the event is
				// not passed to the renderer.
				screenRenderer.render(renderedScreen, wrapper, mouseX, mouseY);
				wrapper.flushQuads();
			});
		});
	}

	/**
	 * With a player object present (field_1724 non-null), that player's own skin data is used as
	 * is. Otherwise the skin comes from SkinCache by the account uuid, and the override checks
	 * below can replace each part.
	 */
	public static CapeProfile getCapeProfile() {
		var client = class_310.method_1551();
		var uuid = client.method_1548().method_44717();
		class_8685 skin = client.field_1724 != null ? client.field_1724.method_52814() : SkinCache.getSkin(uuid);
		var skinTexture = skin.comp_1626();
		var capeTexture = skin.comp_1627();
		// slim is true only when the model value equals class_8685.class_7920.field_41122.
		boolean slim = skin.comp_1629() == class_8685.class_7920.field_41122;
		if (client.field_1724 == null) {
			if (CapeOverrides.skinTexture() != null) skinTexture = CapeOverrides.skinTexture();
			if (CapeOverrides.slimModel() != null) slim = CapeOverrides.slimModel();
			// Cape fallback order is explicit override, then DefaultCapes.defaultCape(), then
			// CapeSource.capeFor(uuid). If all three are null, the skin's own cape texture is
			// kept.
			var overrideCape = CapeOverrides.capeTexture();
			if (overrideCape == null) overrideCape = DefaultCapes.defaultCape();
			if (overrideCape == null) overrideCape = CapeSource.capeFor(uuid);
			if (overrideCape != null) capeTexture = overrideCape;
		}
		return new CapeProfile(skinTexture, slim, capeTexture);
	}

	/**
	 * Tries three sources in order and returns null when none yields an image: an in-memory
	 * class_1043 image, the cache file behind a class_1046, then the resource manager.
	 */
	public static class_1011 loadTexture(class_2960 id) {
		var client = class_310.method_1551();
		var texture = client.method_1531().method_4619(id);
		if (texture instanceof class_1043 dynamic
				&& dynamic.method_4525() != null) {
			var image = dynamic.method_4525();
			// A new image is built and filled from the texture's image, so the texture's own image
			// object is never handed out.
			var copy = new class_1011(image.method_4307(), image.method_4323(), true);
			copy.method_4317(image);
			return copy;
		}
		if (texture instanceof class_1046 httpTex) {
			// Read the file the downloaded texture was cached to
			var file = ((HttpTextureAccessor) httpTex).amethyst$file();
			// A missing or non-regular cache file falls through to the resource manager lookup. A
			// read error on an existing file returns null at once, without trying the resource
			// manager.
			if (file != null && file.isFile()) {
				try (var stream = Files.newInputStream(file.toPath())) {
					return class_1011.method_4309(stream);
				} catch (Exception ignored) {
					return null;
				}
			}
		}
		try {
			// An id with no resource yields null. Any exception while opening or decoding is
			// caught and also yields null.
			Optional<class_3298> optional = client.method_1478().method_14486(id);
			if (optional.isEmpty()) {
				return null;
			}
			try (InputStream stream = optional.get().method_14482()) {
				return class_1011.method_4309(stream);
			}
		} catch (Exception ignored) {
			return null;
		}
	}

	public static void reloadPanorama() {
		var textureManager = class_310.method_1551().method_1531();
		// Covers panorama_0.png through panorama_5.png, with i running from 0 to 5.
		for (int i = 0; i < 6; i++) {
			textureManager.method_4615(class_2960.method_60656("textures/gui/title/background/panorama_%d.png".formatted(i)));
		}
	}

	public static void setWindowIcon(File file) {
		class_310.method_1551().method_35698(file, 1024, 1024);
	}

	public static void renderLoadingText(String text) {
		var client = class_310.method_1551();
		// The last argument is a no-op consumer, so nothing is done with whatever method_22690
		// hands to it.
		class_318.method_22690(client.field_1697, text, client.method_1522(), ignored -> {});
	}

	public static boolean isInWorld() {
		return class_310.method_1551().method_18506() != null;
	}

	public static class_437 currentScreen() {
		return class_310.method_1551().field_1755;
	}

	public static void setScreen(class_437 screen) {
		class_310.method_1551().method_1507(screen);
	}

	public static class_4184 getCamera() {
		return class_310.method_1551().field_1773.method_19418();
	}

	public static class_2583 withFont(class_2583 style, String fontId) {
		return style.method_27704(class_2960.method_60655("amethyst", fontId));
	}

	public static void openChat(String text) {
		setScreen(new class_408(text));
	}

	public static void dismissScreen(class_525 screen) {
	}

	public static void openWorldSelect() {
		class_525.method_64248(class_310.method_1551(), new class_442());
	}

	public static void openTitleScreenAlt() {
		class_525.method_31130(class_310.method_1551(), new class_442());
	}

	/**
	 * Returns the same comp_1627 value that getCapeProfile uses as the cape texture.
	 */
	public static Object getPlayerCape(class_742 player) {
		return player.method_52814().comp_1627();
	}

	public static void pressWidget(class_4264 widget) {
		widget.method_25306();
	}

	public static void showOverlayMessage(class_2561 text) {
		class_310.method_1551().field_1705.method_1758(text, false);
	}

	public static void sendChatMessage(class_2561 message) {
		var player = class_310.method_1551().field_1724;
		if (player == null) return;
		player.method_7353(message, false);
	}

	public static boolean isNarratorEnabled() {
		return class_310.method_1551().field_1690.field_1842;
	}

	/**
	 * Keyed by button name. A later registerButtonRenderer call with the same name replaces the
	 * earlier renderer.
	 */
	private static final Map<String, ButtonRenderer> buttonRenderers = new HashMap<>();
	/**
	 * Ends in a space that separates the prefix from the id. commandButtonEvent and
	 * parseButtonCommand both depend on this exact string.
	 */
	private static final String buttonPrefix = "amethyst-button ";

	public static void registerButtonRenderer(String name, ButtonRenderer renderer) {
		buttonRenderers.put(name, renderer);
	}

	/**
	 * Without a registered renderer, only action runs. With one, the renderer gets a callback that
	 * first flushes the quads it queued so far and then runs action, so those quads are drawn
	 * before whatever action draws. The final flush draws quads queued after the callback.
	 */
	public static void renderButton(String name, class_332 context, Runnable action) {
		var renderer = buttonRenderers.get(name);
		if (renderer == null) {
			action.run();
			return;
		}
		var wrapper = new DrawContextWrapper(context);
		renderer.render(wrapper, () -> {
			wrapper.flushQuads();
			action.run();
		});
		wrapper.flushQuads();
	}

	public static class_2558 fileClickEvent(File file) {
		return new class_2558(class_2558.class_2559.field_11746, file.getAbsolutePath());
	}

	public static class_2558 urlClickEvent(String url) {
		return new class_2558(class_2558.class_2559.field_11749, url);
	}

	public static class_2558 copyClickEvent(String text) {
		return new class_2558(class_2558.class_2559.field_21462, text);
	}

	/**
	 * Example: id "copy" and arg "a b" give "/amethyst-button copy a b", which parseButtonCommand
	 * turns back into ["copy", "a b"]. An id containing a space would split at its first space
	 * instead.
	 */
	public static class_2558 commandButtonEvent(String id, String arg) {
		return new class_2558(class_2558.class_2559.field_11750, "/" + buttonPrefix + id + " " + arg);
	}

	/**
	 * Returns null unless the event uses the action type commandButtonEvent sets, its value starts
	 * with buttonPrefix (with or without a leading slash), and a space follows the id. An empty
	 * argument still counts, since "x " splits into ["x", ""].
	 */
	public static String[] parseButtonCommand(class_2558 command) {
		if (command.method_10845() != class_2558.class_2559.field_11750) return null;
		String value = command.method_10844().startsWith("/") ? command.method_10844().substring(1) : command.method_10844();
		if (!value.startsWith(buttonPrefix)) return null;
		String[] parts = value.substring(buttonPrefix.length()).split(" ", 2);
		return parts.length == 2 ? parts : null;
	}

	public static class_2568 hoverText(class_2561 text) {
		return new class_2568(class_2568.class_5247.field_24342, text);
	}
}
