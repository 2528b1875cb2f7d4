/*
 * Gives the rest of the client static helpers over the class_310 singleton, Fabric HUD and screen
 * events, textures and chat components. The render hooks share one pattern: wrap the draw context
 * in a ScreenCanvas, call the caller's renderer, then flush the canvas. Skin data merges the live
 * player skin with SkinOverrides, CapeSettings and PlayerCapes when no player exists. The custom
 * click-event helpers write events with an "amethyst" identifier and read back only those.
 */
package dev.amethyst.client.util;

import dev.amethyst.client.player.OfflineSkins;
import dev.amethyst.client.render.HudElementRenderer;
import dev.amethyst.client.render.RendererFactory;
import dev.amethyst.client.render.ScreenRenderer;
import dev.amethyst.client.skin.CapeSettings;
import dev.amethyst.client.skin.PlayerCapes;
import dev.amethyst.client.skin.SkinInfo;
import dev.amethyst.client.skin.SkinOverrides;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_11405;
import net.minecraft.class_11719;
import net.minecraft.class_11910;
import net.minecraft.class_12079;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_3298;
import net.minecraft.class_408;
import net.minecraft.class_4184;
import net.minecraft.class_4264;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_525;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_7920;
import net.minecraft.class_8685;

/**
 * Compatibility layer for Minecraft 1.21.11.
 */
public final class ClientUtils {
	public static final String VERSION = "1.21.11";

	private ClientUtils() {
	}

	/**
	 * Adds a single amethyst:hud element at the end of the HUD layers; each frame the renderer
	 * gets the canvas and tickCounter.method_60637(false), and the canvas is flushed once the
	 * renderer returns.
	 */
	public static void addHudRenderer(RendererFactory renderer) {
		HudElementRegistry.addLast(
				class_2960.method_60655("amethyst", "hud"),
				(context, tickCounter) -> {
					ScreenCanvas canvas = new ScreenCanvas(context);
					renderer.render(canvas, tickCounter.method_60637(false));
					canvas.flush();
				});
	}

	public static void addScreenRenderer(Class<? extends class_437> screenClass, ScreenRenderer renderer) {
		// The AFTER_INIT listener stays registered for every screen; only screens matching
		// screenClass, subclasses included through isInstance, get an after-render hook attached
		// to that screen instance.
		ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
			if (screenClass.isInstance(screen)) {
				ScreenEvents.afterRender(screen).register((renderedScreen, context, mouseX, mouseY, tickDelta) -> {
					ScreenCanvas canvas = new ScreenCanvas(context);
					renderer.render(renderedScreen, canvas, mouseX, mouseY);
					canvas.flush();
				});
			}
		});
	}

	/**
	 * With a player entity present, its skin is used unchanged; without one, OfflineSkins supplies
	 * the skin for the session UUID and the overrides below apply. slim is true only when
	 * comp_1629 equals class_7920.field_41122.
	 */
	public static SkinInfo getLocalSkinProfile() {
		class_310 client = class_310.method_1551();
		UUID uuid = client.method_1548().method_44717();
		class_8685 clientSkin = client.field_1724 == null ? OfflineSkins.lookup(uuid) : client.field_1724.method_52814();
		class_2960 skinTexture = clientSkin.comp_1626().comp_3627();
		class_2960 capeTexture = clientSkin.comp_1627() == null ? null : clientSkin.comp_1627().comp_3627();
		boolean slim = clientSkin.comp_1629() == class_7920.field_41122;

		if (client.field_1724 == null) {
			if (SkinOverrides.skinTexture() != null) {
				skinTexture = SkinOverrides.skinTexture();
			}

			if (SkinOverrides.slimModel() != null) {
				slim = SkinOverrides.slimModel();
			}

			// Cape precedence is SkinOverrides, then CapeSettings.selectedCape, then PlayerCapes
			// for the UUID; if all three are null the looked-up cape stays, and it may itself be
			// null.
			class_2960 overriddenCape = SkinOverrides.capeTexture();
			if (overriddenCape == null) {
				overriddenCape = CapeSettings.selectedCape();
			}
			if (overriddenCape == null) {
				overriddenCape = PlayerCapes.capeFor(uuid);
			}
			if (overriddenCape != null) {
				capeTexture = overriddenCape;
			}
		}

		return new SkinInfo(skinTexture, slim, capeTexture);
	}

	/**
	 * Returns a newly created class_1011 or null, and never the image object the texture manager
	 * holds.
	 */
	public static class_1011 loadImage(class_2960 texture) {
		class_310 client = class_310.method_1551();
		// A registered class_1043 with a non-null image is served by creating a class_1011 from
		// the template's method_4307 and method_4323 values and filling it with method_4317, so
		// the caller gets a separate object from the registered one.
		if (client.method_1531().method_4619(texture) instanceof class_1043 dynamicTexture
				&& dynamicTexture.method_4525() != null) {
			class_1011 templateImage = dynamicTexture.method_4525();
			class_1011 copiedImage = new class_1011(templateImage.method_4307(), templateImage.method_4323(), true);
			copiedImage.method_4317(templateImage);
			return copiedImage;
		}

		// Otherwise the id is read as a resource and decoded from its stream, which
		// try-with-resources closes; a missing resource or any exception while reading ends in
		// null.
		try {
			Optional<class_3298> resource = client.method_1478().method_14486(texture);
			if (resource.isPresent()) {
				try (InputStream stream = resource.get().method_14482()) {
					return class_1011.method_4309(stream);
				}
			}
		} catch (Exception exception) {
			// Unreadable resources yield no image
		}

		return null;
	}

	public static void loadPanoramaTexture() {
		class_1060 textureManager = class_310.method_1551().method_1531();
		class_2960 panoramaTexture = class_2960.method_60656("textures/gui/title/background/panorama");
		textureManager.method_65876(panoramaTexture, new class_11405(panoramaTexture));
	}

	public static void openFolder(File folder) {
		class_310.method_1551().method_35698(folder);
	}

	/**
	 * The completion callback ignores its component, so no result message reaches the player.
	 */
	public static void takeScreenshot(String name) {
		class_310 client = class_310.method_1551();
		class_318.method_22690(client.field_1697, name, client.method_1522(), 1, component -> {
		});
	}

	public static boolean isWorldLoaded() {
		return class_310.method_1551().method_18506() != null;
	}

	public static class_437 getCurrentScreen() {
		return class_310.method_1551().field_1755;
	}

	public static void setScreen(class_437 screen) {
		class_310.method_1551().method_1507(screen);
	}

	public static class_4184 getCamera() {
		return class_310.method_1551().field_1773.method_19418();
	}

	public static class_2583 withFont(class_2583 style, String font) {
		return style.method_27704(new class_11719.class_11721(
				class_2960.method_60655("amethyst", font)));
	}

	public static void openChatScreen(String prefilledText) {
		setScreen(new class_408(prefilledText, false));
	}

	public static void onSafetyScreen(class_525 screen) {
	}

	/**
	 * Both methods hand class_525 a callback that opens a new class_442; they differ only in which
	 * class_525 method receives it.
	 */
	public static void openTitleScreen() {
		class_525.method_64248(class_310.method_1551(), () -> setScreen(new class_442()));
	}

	public static void openTitleScreenDelayed() {
		class_525.method_31130(class_310.method_1551(), () -> setScreen(new class_442()));
	}

	public static Object getCapeTexture(class_742 player) {
		class_12079.class_12081 skin = player.method_52814().comp_1627();
		return skin == null ? null : skin.comp_3627();
	}

	public static void resetWidgetPosition(class_4264 widget) {
		widget.method_25306(new class_11910(0, 0));
	}

	public static void showOverlayMessage(class_2561 component) {
		class_310.method_1551().field_1705.method_1758(component, false);
	}

	public static void sendClientMessage(class_2561 component) {
		class_746 player = class_310.method_1551().field_1724;
		if (player != null) {
			player.method_7353(component, false);
		}
	}

	public static boolean isHudHidden() {
		return class_310.method_1551().field_1690.field_1842;
	}

	public static void replaceHudElement(String element, HudElementRenderer renderer) {
		// Only these six names are accepted; any other string throws an IllegalArgumentException
		// carrying it, before anything is registered.
		final class_2960 hudId = switch (element) {
			case "crosshair" -> VanillaHudElements.CROSSHAIR;
			case "boss_bar" -> VanillaHudElements.BOSS_BAR;
			case "scoreboard" -> VanillaHudElements.SCOREBOARD;
			case "effects" -> VanillaHudElements.STATUS_EFFECTS;
			case "player_list" -> VanillaHudElements.PLAYER_LIST;
			case "food" -> VanillaHudElements.FOOD_BAR;
			default -> throw new IllegalArgumentException(element);
		};
		// The renderer receives a callback that flushes the canvas and then draws the original
		// element, so canvas drawing done before the call lies beneath it; the final flush draws
		// what was queued afterward. If the renderer never invokes the callback, the vanilla
		// element is not drawn.
		HudElementRegistry.replaceElement(hudId, original -> (context, tickCounter) -> {
			ScreenCanvas canvas = new ScreenCanvas(context);
			renderer.render(canvas, () -> {
				canvas.flush();
				original.render(context, tickCounter);
			});
			canvas.flush();
		});
	}

	public static class_2558 openFileClickEvent(File file) {
		return new class_2558.class_10607(file);
	}

	public static class_2558 openUrlClickEvent(String url) {
		// URI.create throws IllegalArgumentException for a string that is not a valid URI.
		return new class_2558.class_10608(URI.create(url));
	}

	public static class_2558 runCommandClickEvent(String command) {
		return new class_2558.class_10606(command);
	}

	/**
	 * The id goes into class_2960.method_60655 after "amethyst", which parseCustomClickEvent later
	 * checks, and the payload is always set.
	 */
	public static class_2558 customClickEvent(String id, String payload) {
		return new class_2558.class_11506(
				class_2960.method_60655("amethyst", id),
				Optional.of(class_2519.method_23256(payload)));
	}

	/**
	 * Gives a two-element array only for class_11506 events whose method_12836 equals "amethyst";
	 * the second element is empty when the payload is absent or method_68658 yields nothing, and
	 * every other event gives null.
	 */
	public static String[] parseCustomClickEvent(class_2558 event) {
		if (event instanceof class_2558.class_11506 action && action.comp_4378().method_12836().equals("amethyst")) {
			return new String[]{
					action.comp_4378().method_12832(),
					action.comp_4379().flatMap(class_2520::method_68658).orElse("")
			};
		}
		return null;
	}

	public static class_2568 showTextHover(class_2561 component) {
		return new class_2568.class_10613(component);
	}
}
