/*
 * Static facade over Minecraft and Fabric client calls. It registers HUD layers and per-screen
 * overlays that draw through a GuiCanvas, resolves the local player's skin, copies textures, takes
 * screenshots, switches screens, and builds or parses chat click and hover events. Every HUD hook
 * here creates a new GuiCanvas for each draw and flushes it afterwards, so fills the layer queued
 * without a later draw call still reach the render state. Custom click events are built under the
 * "amethyst" namespace, and parseCustomEvent accepts only that namespace, so the two methods
 * round-trip each other.
 */
package dev.amethyst.client.core;

import com.mojang.blaze3d.platform.NativeImage;

import dev.amethyst.client.hud.VanillaHudOverride;
import dev.amethyst.client.hud.ScreenLayer;
import dev.amethyst.client.hud.HudLayer;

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
import net.minecraft.client.renderer.texture.AbstractTexture;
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
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

import dev.amethyst.client.skin.CapeDefaults;
import dev.amethyst.client.skin.ProfileSkins;
import dev.amethyst.client.skin.SkinInfo;
import dev.amethyst.client.skin.SkinOverride;
import dev.amethyst.client.profile.SkinLoader;

public final class ClientApi {
    public static final String GAME_VERSION = "26.2";

    private ClientApi() {
    }

    /**
     * Appends one element with id amethyst:hud after the already registered elements. Each frame
     * it passes the partial tick (false argument) to the layer, then flushes the canvas.
     */
    public static void registerHud(HudLayer hud) {
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("amethyst", "hud"), (gg, dt) -> {
            GuiCanvas canvas = new GuiCanvas(gg);
            hud.render(canvas, dt.getGameTimeDeltaPartialTick(false));
            canvas.flush();
        });
    }

    /**
     * The AFTER_INIT listener is global and runs on every screen init. isInstance also matches
     * subclasses of screenClass. For a match, the hook is attached to that screen instance's
     * after-extract event, so the layer draws over the screen and receives the mouse position.
     */
    public static void registerScreenHud(Class<? extends Screen> screenClass, ScreenLayer hud) {
        ScreenEvents.AFTER_INIT.register((mc, screen, sw, sh) -> {
            if (screenClass.isInstance(screen)) {
                ScreenEvents.afterExtract(screen).register((s2, gg, mx, my, dt) -> {
                    GuiCanvas canvas = new GuiCanvas(gg);
                    hud.render(s2, canvas, mx, my);
                    canvas.flush();
                });
            }
        });
    }

    /**
     * With a player in the world, the live skin is returned as is. Otherwise the skin is loaded by
     * profile id and overrides apply. The cape is taken from the first non-null of
     * SkinOverride.capeTexture, CapeDefaults.defaultCape and ProfileSkins.capeFor(uuid), falling
     * back to the loaded skin's cape. A non-null SkinOverride body or slim value replaces the
     * loaded one.
     */
    public static SkinInfo getLocalSkin() {
        Minecraft mc = Minecraft.getInstance();
        UUID uuid = mc.getUser().getProfileId();
        PlayerSkin skin = mc.player != null ? mc.player.getSkin() : SkinLoader.loadSkin(uuid);
        Identifier body = skin.body().texturePath();
        Identifier cape = skin.cape() == null ? null : skin.cape().texturePath();
        boolean slim = skin.model() == PlayerModelType.SLIM;
        if (mc.player == null) {
            if (SkinOverride.bodyTexture() != null) {
                body = SkinOverride.bodyTexture();
            }
            if (SkinOverride.slim() != null) {
                slim = SkinOverride.slim();
            }
            Identifier cloakOverride = SkinOverride.capeTexture();
            if (cloakOverride == null) {
                cloakOverride = CapeDefaults.defaultCape();
            }
            if (cloakOverride == null) {
                cloakOverride = ProfileSkins.capeFor(uuid);
            }
            if (cloakOverride != null) {
                cape = cloakOverride;
            }
        }
        return new SkinInfo(body, slim, cape);
    }

    /**
     * Returns a new NativeImage in both paths, so the caller holds its own image. A DynamicTexture
     * is copied from its in-memory pixels, so later edits to the texture don't show in the result.
     * Any other texture is read from the resource manager. A missing resource, or any exception
     * while opening or decoding, gives null.
     */
    public static NativeImage copyTexture(Identifier id) {
        Minecraft mc = Minecraft.getInstance();
        AbstractTexture tex = mc.getTextureManager().getTexture(id);
        if (tex instanceof DynamicTexture dyn) {
            NativeImage pixels = dyn.getPixels();
            if (pixels != null) {
                NativeImage copy = new NativeImage(pixels.getWidth(), pixels.getHeight(), true);
                copy.copyFrom(pixels);
                return copy;
            }
        }
        try {
            var resource = mc.getResourceManager().getResource(id);
            if (!resource.isPresent()) {
                return null;
            }
            try (InputStream in = resource.get().open()) {
                return NativeImage.read(in);
            }
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Registers a CubeMapTexture for the vanilla title panorama path and loads it through
     * registerAndLoad.
     */
    public static void registerPanorama() {
        TextureManager textureManager = Minecraft.getInstance().getTextureManager();
        Identifier panorama = Identifier.withDefaultNamespace("textures/gui/title/background/panorama");
        textureManager.registerAndLoad(panorama, (AbstractTexture)new CubeMapTexture(panorama));
    }

    public static void takePanoramaScreenshot(File out) {
        Minecraft.getInstance().grabPanoramixScreenshot(out);
    }

    public static void takeScreenshot(String filename) {
        Minecraft mc = Minecraft.getInstance();
        // Grabs the main render target into the game directory at scale 1. The result callback is
        // empty, so any status message is discarded.
        Screenshot.grab(mc.gameDirectory, filename, mc.gameRenderer.mainRenderTarget(), 1, s -> {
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

    public static Camera mainCamera() {
        return Minecraft.getInstance().gameRenderer.mainCamera();
    }

    /**
     * For example, the name "mono" selects font amethyst:mono.
     */
    public static Style withAmethystFont(Style style, String name) {
        return style.withFont(new FontDescription.Resource(Identifier.fromNamespaceAndPath("amethyst", name)));
    }

    public static void openChat(String prefill) {
        ClientApi.setScreen(new ChatScreen(prefill, false));
    }

    public static void onCreateWorld(CreateWorldScreen screen) {
    }

    /**
     * The callback passed to vanilla opens a new title screen.
     */
    public static void openTestWorld() {
        CreateWorldScreen.testWorld(Minecraft.getInstance(), () -> ClientApi.setScreen(new TitleScreen()));
    }

    public static void openFreshWorld() {
        CreateWorldScreen.openFresh(Minecraft.getInstance(), () -> ClientApi.setScreen(new TitleScreen()));
    }

    /**
     * Returns the cape's texture path, or null when the skin has no cape.
     */
    public static Object getCapeTexture(AbstractClientPlayer player) {
        ClientAsset.Texture cape = player.getSkin().cape();
        return cape == null ? null : cape.texturePath();
    }

    public static void pressButton(AbstractButton button) {
        button.onPress(new MouseButtonInfo(0, 0));
    }

    public static void showOverlayMessage(Component msg) {
        Minecraft.getInstance().gui.hud.setOverlayMessage(msg, false);
    }

    public static void sendSystemMessage(Component msg) {
        // Without a player, such as on the title screen, the message is dropped.
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            player.sendSystemMessage(msg);
        }
    }

    public static boolean isHudHidden() {
        return Minecraft.getInstance().gui.hud.isHidden();
    }

    /**
     * Maps the six accepted names to vanilla element ids. Names are case-sensitive, and any other
     * value throws IllegalArgumentException.
     */
    public static void replaceVanillaHud(String which, VanillaHudOverride fn) {
        Identifier id2;
        switch (which) {
            case "crosshair": {
                id2 = VanillaHudElements.CROSSHAIR;
                break;
            }
            case "boss_bar": {
                id2 = VanillaHudElements.BOSS_BAR;
                break;
            }
            case "scoreboard": {
                id2 = VanillaHudElements.SCOREBOARD;
                break;
            }
            case "effects": {
                id2 = VanillaHudElements.MOB_EFFECTS;
                break;
            }
            case "player_list": {
                id2 = VanillaHudElements.PLAYER_LIST;
                break;
            }
            case "food": {
                id2 = VanillaHudElements.FOOD_BAR;
                break;
            }
            default:
                throw new IllegalArgumentException(which);
        }
        Identifier id = id2;
        // The override gets a callback that first flushes its queued fills and then draws the
        // previous element. This lets the override choose whether vanilla draws at all, and keeps
        // anything drawn before the call beneath it. The final flush emits fills queued after the
        // call.
        HudElementRegistry.replaceElement(id, prev -> (gg, dt) -> {
            GuiCanvas canvas = new GuiCanvas(gg);
            fn.render(canvas, () -> {
                canvas.flush();
                prev.extractRenderState(gg, dt);
            });
            canvas.flush();
        });
    }

    public static ClickEvent openFileEvent(File file) {
        return new ClickEvent.OpenFile(file);
    }

    public static ClickEvent openUrlEvent(String url) {
        // URI.create throws IllegalArgumentException if the string is not a valid URI.
        return new ClickEvent.OpenUrl(URI.create(url));
    }

    public static ClickEvent copyEvent(String text) {
        return new ClickEvent.CopyToClipboard(text);
    }

    /**
     * For example, ("join", "abc") gives id amethyst:join with the string tag "abc" as payload.
     * parseCustomEvent turns it back into {"join", "abc"}.
     */
    public static ClickEvent customEvent(String action, String data) {
        return new ClickEvent.Custom(Identifier.fromNamespaceAndPath("amethyst", action), Optional.of(StringTag.valueOf(data)));
    }

    /**
     * Returns {path, payload} only for a custom event in the amethyst namespace, otherwise null. A
     * missing or non-string payload becomes "".
     */
    public static String[] parseCustomEvent(ClickEvent event) {
        if (event instanceof ClickEvent.Custom custom) {
            if (!custom.id().getNamespace().equals("amethyst")) {
                return null;
            }
            return new String[]{custom.id().getPath(), (String)custom.payload().flatMap(Tag::asString).orElse("")};
        }
        return null;
    }

    public static HoverEvent showTextHover(Component text) {
        return new HoverEvent.ShowText(text);
    }
}
