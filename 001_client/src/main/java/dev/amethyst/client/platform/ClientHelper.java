/*
 * Static bridge between the mod's features and the Minecraft and Fabric client APIs. Its render
 * hooks wrap the frame's graphics in a new RenderContext, call the mod renderer and then flush the
 * context. They serve an extra HUD layer, replaced vanilla HUD elements, and drawing after chosen
 * screens. Other methods resolve the current skin, copy textures into images, switch screens and
 * worlds, and build click and hover events. Custom click events carry an id in the "amethyst"
 * namespace plus a string payload, which parseCustomClick turns back into two strings.
 */
package dev.amethyst.client.platform;

import com.mojang.blaze3d.platform.NativeImage;

import dev.amethyst.client.hud.HudElementRenderer;
import dev.amethyst.client.hud.HudRenderer;
import dev.amethyst.client.hud.ScreenRenderer;
import dev.amethyst.client.profile.FallbackSkins;
import dev.amethyst.client.skin.CapeManager;
import dev.amethyst.client.skin.SkinData;
import dev.amethyst.client.skin.SkinLoader;
import dev.amethyst.client.skin.SkinManager;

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
import net.minecraft.nbt.Tag;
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
  public static final String version = "26.1.2";

  /**
   * Holds only static helpers, so no instances are made.
   */
  private ClientHelper() {}

  /**
   * Adds the layer after every other HUD element under the id amethyst:hud; each frame gets a new
   * context, which is flushed once the renderer returns.
   */
  public static void registerHud(HudRenderer renderer) {
    HudElementRegistry.addLast(
        Identifier.fromNamespaceAndPath("amethyst", "hud"),
        (graphics, deltaTracker) -> {
          RenderContext context = new RenderContext(graphics);
          renderer.render(context, deltaTracker.getGameTimeDeltaPartialTick(false));
          context.flush();
        });
  }

  /**
   * Listens to every screen init and attaches the after-draw listener only to screens of the given
   * type or a subclass of it.
   */
  public static void registerScreenRenderer(Class<? extends Screen> type, ScreenRenderer renderer) {
    ScreenEvents.AFTER_INIT.register(
        (client, screen, scaledWidth, scaledHeight) -> {
          if (!type.isInstance(screen)) return;
          ScreenEvents.afterExtract(screen)
              .register(
                  (drawnScreen, graphics, mouseX, mouseY, deltaTicks) -> {
                    RenderContext context = new RenderContext(graphics);
                    renderer.render(drawnScreen, context, mouseX, mouseY);
                    context.flush();
                  });
        });
  }

  /**
   * Reads the live player skin when in a world; otherwise starts from the fallback skin for the
   * logged-in profile id and applies local overrides.
   */
  public static SkinData currentSkin() {
    Minecraft client = Minecraft.getInstance();
    UUID uuid = client.getUser().getProfileId();
    PlayerSkin skins =
        client.player != null ? client.player.getSkin() : FallbackSkins.forProfile(uuid);
    Identifier skin = skins.body().texturePath();
    // The cape stays null when the skin has none and no override supplies one.
    Identifier cape = skins.cape() == null ? null : skins.cape().texturePath();
    boolean slim = skins.model() == PlayerModelType.SLIM;
    // Without a player in the world, local overrides take the place of the live skin.
    if (client.player == null) {
      if (SkinManager.skinOverride() != null) {
        skin = SkinManager.skinOverride();
      }
      if (SkinManager.slimOverride() != null) {
        slim = SkinManager.slimOverride();
      }
      // Cape choice falls through in order: SkinManager override, then the CapeManager selection,
      // then the cape SkinLoader loads for the profile; if all three are null the fallback skin's
      // cape is kept.
      Identifier override = SkinManager.capeOverride();
      if (override == null) {
        override = CapeManager.selectedCape();
      }
      if (override == null) {
        override = SkinLoader.loadCape(uuid);
      }
      if (override != null) {
        cape = override;
      }
    }
    return new SkinData(skin, slim, cape);
  }

  /**
   * Prefers the pixels of a loaded dynamic texture and falls back to decoding the resource; either
   * way the caller gets a new image it must close, or null.
   */
  public static NativeImage readTexture(Identifier id) {
    Minecraft client = Minecraft.getInstance();
    if (client.getTextureManager().getTexture(id) instanceof DynamicTexture texture
        && texture.getPixels() != null) {
      NativeImage pixels = texture.getPixels();
      // Copies the pixels into a new image so that closing the result leaves the live texture's
      // pixels untouched.
      NativeImage copy = new NativeImage(pixels.getWidth(), pixels.getHeight(), true);
      copy.copyFrom(pixels);
      return copy;
    }
    try {
      Optional<Resource> resource = client.getResourceManager().getResource(id);
      // An unknown id yields null.
      if (resource.isEmpty()) return null;
      try (InputStream in = resource.get().open()) {
        return NativeImage.read(in);
      }
    } catch (Exception exception) {
      return null;
    }
  }

  public static void registerPanorama() {
    TextureManager textures = Minecraft.getInstance().getTextureManager();
    Identifier root = Identifier.withDefaultNamespace("textures/gui/title/background/panorama");
    // The cube map is registered under the same identifier as its root path.
    textures.registerAndLoad(root, new CubeMapTexture(root));
  }

  public static void grabPanorama(File directory) {
    Minecraft.getInstance().grabPanoramixScreenshot(directory);
  }

  public static void takeScreenshot(String name) {
    Minecraft client = Minecraft.getInstance();
    // The result message is dropped, so nothing is shown when the file is written.
    Screenshot.grab(client.gameDirectory, name, client.getMainRenderTarget(), 1, message -> {});
  }

  /**
   * True while the client shows an overlay; the editor key in the tick handler is ignored then.
   */
  public static boolean hasOverlay() {
    return Minecraft.getInstance().getOverlay() != null;
  }

  public static Screen getScreen() {
    return Minecraft.getInstance().screen;
  }

  public static void setScreen(Screen screen) {
    Minecraft.getInstance().setScreen(screen);
  }

  public static Camera getMainCamera() {
    return Minecraft.getInstance().gameRenderer.getMainCamera();
  }

  public static Style withAmethystFont(Style style, String name) {
    return style.withFont(new FontDescription.Resource(Identifier.fromNamespaceAndPath("amethyst", name)));
  }

  public static void openChat(String prefill) {
    setScreen(new ChatScreen(prefill, false));
  }

  public static void handleCreateWorld(CreateWorldScreen screen) {}

  public static void openTestWorld() {
    // Closing the world screen sets a new title screen, whatever screen came before it.
    CreateWorldScreen.testWorld(Minecraft.getInstance(), () -> setScreen(new TitleScreen()));
  }

  public static void openFreshWorld() {
    CreateWorldScreen.openFresh(Minecraft.getInstance(), () -> setScreen(new TitleScreen()));
  }

  /**
   * Returns the cape's texture path, or null when the player has no cape.
   */
  public static Object getCapeTexture(AbstractClientPlayer player) {
    ClientAsset.Texture asset = player.getSkin().cape();
    return asset == null ? null : asset.texturePath();
  }

  public static void pressButton(AbstractButton button) {
    // Presses the button as a left click with no modifier keys.
    button.onPress(new MouseButtonInfo(0, 0));
  }

  public static void showOverlayMessage(Component message) {
    Minecraft.getInstance().gui.setOverlayMessage(message, false);
  }

  public static void sendChatMessage(Component text) {
    LocalPlayer player = Minecraft.getInstance().player;
    // Does nothing outside a world; the message is shown to the local player only.
    if (player != null) player.sendSystemMessage(text);
  }

  public static void setHideGui(boolean value) {
    // Changes only the in-memory option; nothing in this method writes options to disk.
    Minecraft.getInstance().options.hideGui = value;
  }

  public static boolean isHideGui() {
    return Minecraft.getInstance().options.hideGui;
  }

  /**
   * Keys outside the six below throw IllegalArgumentException when the renderer is registered. The
   * renderer receives the vanilla draw as a callback, so it decides whether and when the vanilla
   * element is drawn, and leaving it uncalled hides that element.
   */
  public static void replaceHudElement(String key, HudElementRenderer renderer) {
    Identifier id =
        switch (key) {
          case "crosshair" -> VanillaHudElements.CROSSHAIR;
          case "boss_bar" -> VanillaHudElements.BOSS_BAR;
          case "scoreboard" -> VanillaHudElements.SCOREBOARD;
          case "effects" -> VanillaHudElements.MOB_EFFECTS;
          case "player_list" -> VanillaHudElements.PLAYER_LIST;
          case "food" -> VanillaHudElements.FOOD_BAR;
          // For example, "hotbar" reaches this case and throws.
          default -> throw new IllegalArgumentException(key);
        };
    HudElementRegistry.replaceElement(
        id,
        vanilla ->
            (graphics, deltaTracker) -> {
              RenderContext context = new RenderContext(graphics);
              renderer.render(
                  context,
                  () -> {
                    // Flush queued drawing before the vanilla element draws on top.
                    context.flush();
                    vanilla.extractRenderState(graphics, deltaTracker);
                  });
              // Flushes whatever the renderer queued after the vanilla element, or all of its
              // drawing if the callback was never run.
              context.flush();
            });
  }

  public static ClickEvent openFileClick(File target) {
    return new ClickEvent.OpenFile(target);
  }

  public static ClickEvent openUrlClick(String link) {
    // URI.create throws IllegalArgumentException for a malformed link.
    return new ClickEvent.OpenUrl(URI.create(link));
  }

  public static ClickEvent copyTextClick(String value) {
    return new ClickEvent.CopyToClipboard(value);
  }

  /**
   * Encodes the id as amethyst:<id> with the argument as a string tag, e.g. ("toggle", "fps")
   * becomes id amethyst:toggle and payload "fps".
   */
  public static ClickEvent customClick(String id, String argument) {
    Identifier key = Identifier.fromNamespaceAndPath("amethyst", id);
    return new ClickEvent.Custom(key, Optional.of(StringTag.valueOf(argument)));
  }

  public static String[] parseCustomClick(ClickEvent event) {
    // Returns null for non-custom events and for custom events from any other namespace.
    if (!(event instanceof ClickEvent.Custom custom)
        || !custom.id().getNamespace().equals("amethyst")) return null;
    // Yields {path, payload}; a missing or non-string payload becomes "", so customClick("toggle",
    // "fps") parses back to {"toggle", "fps"}.
    return new String[] {
      custom.id().getPath(), custom.payload().flatMap(Tag::asString).orElse("")
    };
  }

  public static HoverEvent showTextHover(Component content) {
    return new HoverEvent.ShowText(content);
  }
}
