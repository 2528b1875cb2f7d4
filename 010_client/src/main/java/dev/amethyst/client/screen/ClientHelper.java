/*
 * Static helpers that wrap client, Fabric and text APIs for the rest of the client: HUD and screen
 * render hooks, skin and image lookup, screenshots, screen navigation, and building or parsing
 * chat click and hover events. Every render hook wraps the frame's graphics object in a fresh
 * RenderContext and flushes it after the renderer runs, so drawing queued through the context
 * reaches that frame. The class holds no state besides the version constant, and nearly every
 * method reads Minecraft.getInstance() on each call.
 */
package dev.amethyst.client.screen;

import com.mojang.blaze3d.platform.NativeImage;

import dev.amethyst.client.background.SkinCache;
import dev.amethyst.client.hud.HudElementOverride;
import dev.amethyst.client.hud.HudRenderer;
import dev.amethyst.client.hud.ScreenRenderer;
import dev.amethyst.client.skin.DefaultSkins;
import dev.amethyst.client.skin.PlayerSkinInfo;
import dev.amethyst.client.skin.ProfileSkins;
import dev.amethyst.client.skin.SkinOverrides;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.CubeMapTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.ClientAsset;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public final class ClientHelper {

	public static final String version = "26.3";

	private ClientHelper() {}

	/**
	 * Adds one HUD element, amethyst:hud, after all registered elements, handing the renderer the
	 * frame's partial tick.
	 */
	public static void registerHud(HudRenderer renderer) {
		HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("amethyst", "hud"), (graphics, tickCounter) -> {
			RenderContext context = new RenderContext(graphics);
			renderer.render(context, tickCounter.getGameTimeDeltaPartialTick(false));
			context.flush();
		});
	}

	/**
	 * Attaches per screen instance: each time any screen finishes init and is an instance of type
	 * (subclasses included), a new after-extract listener is registered on that screen.
	 */
	public static void registerScreenRender(Class<? extends Screen> type, ScreenRenderer renderer) {
		ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
			if (!type.isInstance(screen)) {
				return;
			}

			ScreenEvents.afterExtract(screen).register((existingScreen, graphics, mouseX, mouseY, tickDelta) -> {
				RenderContext context = new RenderContext(graphics);
				renderer.render(existingScreen, context, mouseX, mouseY);
				context.flush();
			});
		});
	}

	/**
	 * Builds the local player's body texture, slim flag and cape. In a world the live player skin
	 * is used as is; otherwise the cached skin for the signed-in profile is the base.
	 */
	public static PlayerSkinInfo resolveLocalSkin() {
		Minecraft minecraft = Minecraft.getInstance();
		UUID profileId = minecraft.getUser().getProfileId();
		PlayerSkin skin = minecraft.player != null ? minecraft.player.getSkin() : SkinCache.getSkin(profileId);

		Identifier body = skin.body().texturePath();
		Identifier cape = skin.cape() == null ? null : skin.cape().texturePath();
		boolean slim = skin.model() == PlayerModelType.SLIM;

		// Overrides apply only outside a world. Cape priority is the SkinOverrides cape, then the
		// DefaultSkins cape, then the ProfileSkins cape for this profile, and only if all three
		// are null the base skin's cape. Example: no override but a default cape set gives that
		// default cape even when the cached skin has its own cape.
		if (minecraft.player == null) {
			if (SkinOverrides.getSkin() != null) {
				body = SkinOverrides.getSkin();
			}

			if (SkinOverrides.getSlim() != null) {
				slim = SkinOverrides.getSlim();
			}

			Identifier selectedCape = SkinOverrides.getCape();
			if (selectedCape == null) {
				selectedCape = DefaultSkins.getCape();
			}
			if (selectedCape == null) {
				selectedCape = ProfileSkins.getCape(profileId);
			}
			if (selectedCape != null) {
				cape = selectedCape;
			}
		}

		return new PlayerSkinInfo(body, slim, cape);
	}

	/**
	 * For a DynamicTexture with pixels it returns a fresh copy owned by the caller, so closing or
	 * editing it leaves the registered texture untouched. Otherwise it reads the image from the
	 * resource manager. It returns null when the resource is missing or any exception occurs while
	 * reading.
	 */
	public static NativeImage loadImage(Identifier location) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.getTextureManager().getTexture(location) instanceof DynamicTexture dynamicTexture && dynamicTexture.getPixels() != null) {
			NativeImage source = dynamicTexture.getPixels();
			NativeImage copy = new NativeImage(source.getWidth(), source.getHeight(), true);
			copy.copyFrom(source);
			return copy;
		}

		try {
			Optional<Resource> resource = minecraft.getResourceManager().getResource(location);
			if (resource.isEmpty()) {
				return null;
			}

			try (InputStream stream = resource.get().open()) {
				return NativeImage.read(stream);
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Registers and loads a cube-map texture at the vanilla title-screen panorama path.
	 */
	public static void registerPanoramaTexture() {
		TextureManager textureManager = Minecraft.getInstance().getTextureManager();
		Identifier id = Identifier.withDefaultNamespace("textures/gui/title/background/panorama");
		textureManager.registerAndLoad(id, new CubeMapTexture(id));
	}

	public static void takePanoramaScreenshot(File directory) {
		Minecraft.getInstance().grabPanoramixScreenshot(directory);
	}

	public static void takeScreenshot(String name) {
		Minecraft minecraft = Minecraft.getInstance();
		// Captures the main render target at scale 1; the empty callback discards the result
		// message.
		Screenshot.grab(minecraft.gameDirectory, name, minecraft.gameRenderer.mainRenderTarget(), 1, message -> {
		});
	}

	public static boolean hasOverlay() {
		return Minecraft.getInstance().gui.overlay() != null;
	}

	public static Screen currentScreen() {
		return Minecraft.getInstance().gui.screen();
	}

	public static void setScreen(Screen screen) {
		Minecraft.getInstance().gui.setScreen(screen);
	}

	public static Camera getCamera() {
		return Minecraft.getInstance().gameRenderer.mainCamera();
	}

	public static Style withAmethystFont(Style style, String fontName) {
		return style.withFont(new FontDescription.Resource(Identifier.fromNamespaceAndPath("amethyst", fontName)));
	}

	public static void openChat(String initialText) {
		setScreen(new ChatScreen(initialText, false));
	}

	public static void handleCreateWorld(CreateWorldScreen screen) {
		// Intentionally does nothing.
	}

	public static void openTestWorld() {
		// Both world openers are given a callback that opens a new TitleScreen.
		CreateWorldScreen.testWorld(Minecraft.getInstance(), () -> setScreen(new TitleScreen()));
	}

	public static void openFreshWorld() {
		CreateWorldScreen.openFresh(Minecraft.getInstance(), () -> setScreen(new TitleScreen()));
	}

	/**
	 * Returns the cape's texture path, typed as Object, or null when the player has no cape.
	 */
	public static Object getCapeTexture(AbstractClientPlayer player) {
		ClientAsset.Texture cape = player.getSkin().cape();
		return cape == null ? null : cape.texturePath();
	}

	public static void pressButton(AbstractButton button) {
		// Triggers the button's press action directly with a fixed MouseButtonInfo(0, 0) instead
		// of a real click.
		button.onPress(new MouseButtonInfo(0, 0));
	}

	public static void showOverlayMessage(Component message) {
		Minecraft.getInstance().gui.hud.setOverlayMessage(message, false);
	}

	public static void sendPlayerMessage(Component message) {
		// Does nothing when no player exists, for example on the title screen.
		LocalPlayer player = Minecraft.getInstance().player;
		if (player != null) {
			player.sendSystemMessage(message);
		}
	}

	public static boolean isHudHidden() {
		return Minecraft.getInstance().gui.hud.isHidden();
	}

	/**
	 * Accepts only the six listed ids. Any other id throws IllegalArgumentException before the
	 * registry is touched.
	 */
	public static void replaceHudElement(String elementId, HudElementOverride override) {
		Identifier id = switch (elementId) {
			case "crosshair" -> VanillaHudElements.CROSSHAIR;
			case "boss_bar" -> VanillaHudElements.BOSS_BAR;
			case "scoreboard" -> VanillaHudElements.SCOREBOARD;
			case "effects" -> VanillaHudElements.MOB_EFFECTS;
			case "player_list" -> VanillaHudElements.PLAYER_LIST;
			case "food" -> VanillaHudElements.FOOD_BAR;
			default -> throw new IllegalArgumentException(elementId);
		};

		HudElementRegistry.replaceElement(id, element -> (graphics, tickCounter) -> {
			RenderContext context = new RenderContext(graphics);
			// The override receives a callback that draws the vanilla element. The context is
			// flushed before the vanilla extraction so drawing queued up to that point is
			// submitted ahead of it, and flushed again afterward for anything queued after the
			// callback.
			override.render(context, () -> {
				context.flush();
				element.extractRenderState(graphics, tickCounter);
			});
			context.flush();
		});
	}

	public static ClickEvent createOpenFileEvent(File file) {
		return new ClickEvent.OpenFile(file);
	}

	public static ClickEvent createOpenUrlEvent(String url) {
		// URI.create throws IllegalArgumentException for a malformed url.
		return new ClickEvent.OpenUrl(URI.create(url));
	}

	public static ClickEvent createCopyEvent(String value) {
		return new ClickEvent.CopyToClipboard(value);
	}

	public static ClickEvent createCustomEvent(String id, String payload) {
		// The id becomes the path under the amethyst namespace and the payload is wrapped as a
		// string tag; parseCustomEvent reverses this.
		return new ClickEvent.Custom(Identifier.fromNamespaceAndPath("amethyst", id), Optional.of(StringTag.valueOf(payload)));
	}

	/**
	 * Returns {path, payload} only for amethyst-namespace custom events, with an empty string when
	 * the payload is absent or not a string. Returns null for anything else. Example:
	 * createCustomEvent("copy", "abc") parses back to {"copy", "abc"}.
	 */
	public static String[] parseCustomEvent(ClickEvent event) {
		if (event instanceof ClickEvent.Custom custom && custom.id().getNamespace().equals("amethyst")) {
			return new String[]{custom.id().getPath(), custom.payload().flatMap(tag -> tag.asString()).orElse("")};
		}

		return null;
	}

	public static HoverEvent createShowTextHover(Component text) {
		return new HoverEvent.ShowText(text);
	}

}
