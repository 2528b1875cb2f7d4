/*
 * Groups client-side Minecraft and Fabric calls behind static methods. The HUD, screen-overlay and
 * HUD-replacement hooks each wrap the frame's graphics in a fresh GuiDrawContext and flush its
 * batch after the callback, so queued quads are submitted within the same frame. Skin lookup
 * merges the live player's skin with cached and preview state when no player exists. The rest
 * covers texture copying, panorama and screenshots, screen switching, and building or parsing chat
 * click and hover events, where custom click events always use the amethyst namespace.
 */
package dev.amethyst.client.screen;

import com.mojang.blaze3d.platform.NativeImage;

import dev.amethyst.client.cosmetic.CapeCache;
import dev.amethyst.client.cosmetic.CapeLoader;
import dev.amethyst.client.cosmetic.LookSpec;
import dev.amethyst.client.cosmetic.SkinState;
import dev.amethyst.client.overlay.HudElementWrapper;
import dev.amethyst.client.overlay.HudListener;
import dev.amethyst.client.overlay.ScreenOverlay;

import java.io.File;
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
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.ClientAsset;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * Client-side helpers: Fabric HUD/screen overlays, skin info, screens, screenshots and chat events.
 */
public final class ClientHelper {
    public static final String VERSION = "26.1.2";

    private ClientHelper() {}

    public static void addHudOverlay(HudListener listener) {
        // The element is appended after the elements already registered, under the fixed id
        // amethyst:hud.
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("amethyst", "hud"), (graphics, deltaTracker) -> {
            GuiDrawContext ctx = new GuiDrawContext(graphics);
            listener.render(ctx, deltaTracker.getGameTimeDeltaPartialTick(false));
            ctx.flushBatch();
        });
    }

    public static void addScreenOverlay(Class<? extends Screen> screenClass, ScreenOverlay overlay) {
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            // This filter runs after every screen initialises; only instances of screenClass,
            // subclasses included, get a render hook.
            if (!screenClass.isInstance(screen)) {
                return;
            }
            // The hook is attached to this screen instance only, so other screens of the same
            // class get their own hook when they initialise.
            ScreenEvents.afterExtract(screen).register((s, graphics, mouseX, mouseY, tickDelta) -> {
                GuiDrawContext ctx = new GuiDrawContext(graphics);
                overlay.render(s, ctx, mouseX, mouseY);
                ctx.flushBatch();
            });
        });
    }

    public static LookSpec getPlayerSkinInfo() {
        Minecraft mc = Minecraft.getInstance();
        UUID uuid = mc.getUser().getProfileId();
        // In a world the live player's skin is used unchanged; without a player, SkinProvider
        // supplies the skin for the session UUID, and the block below may override it.
        PlayerSkin skin = mc.player != null ? mc.player.getSkin() : dev.amethyst.client.skin.SkinProvider.getSkin(uuid);
        Identifier skinTexture = skin.body().texturePath();
        Identifier capeTexture = skin.cape() == null ? null : skin.cape().texturePath();
        boolean slim = skin.model() == PlayerModelType.SLIM;
        if (mc.player == null) {
            // SkinState overrides skin and slim flag separately, so a set slim value with a null
            // skin keeps the provider's texture.
            if (SkinState.getSkin() != null) {
                skinTexture = SkinState.getSkin();
            }
            if (SkinState.getSlim() != null) {
                slim = SkinState.getSlim();
            }
            // Cape priority is preview, then CapeLoader's current frame, then CapeCache, then the
            // skin's own cape. Example: preview null and current frame non-null, so that frame
            // becomes the cape.
            Identifier previewCape = SkinState.getPreview();
            if (previewCape == null) {
                previewCape = CapeLoader.currentFrame();
            }
            if (previewCape == null) {
                previewCape = CapeCache.getCape(uuid);
            }
            if (previewCape != null) {
                capeTexture = previewCape;
            }
        }
        return new LookSpec(skinTexture, slim, capeTexture);
    }

    /** Returns a copy of a texture's pixels, or reads the image from resources; null if unavailable. */
    public static NativeImage copyTextureImage(Identifier id) {
        Minecraft mc = Minecraft.getInstance();
        AbstractTexture abstractTexture = mc.getTextureManager().getTexture(id);
        // Dynamic textures are copied pixel for pixel into a new image, so the caller owns the
        // result and the registered texture's pixels are left untouched.
        if (abstractTexture instanceof net.minecraft.client.renderer.texture.DynamicTexture dynamic && dynamic.getPixels() != null) {
            NativeImage src = dynamic.getPixels();
            NativeImage copy = new NativeImage(src.getWidth(), src.getHeight(), true);
            copy.copyFrom(src);
            return copy;
        }
        // Other textures are re-read from resources; a missing resource or any exception during
        // open or decode yields null, and the stream is closed either way.
        try {
            var res = mc.getResourceManager().getResource(id);
            if (res.isEmpty()) {
                return null;
            }
            try (var stream = res.get().open()) {
                return NativeImage.read(stream);
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static void registerPanorama() {
        TextureManager tm = Minecraft.getInstance().getTextureManager();
        Identifier id = Identifier.withDefaultNamespace("textures/gui/title/background/panorama");
        // registerAndLoad loads the cube map at once under vanilla's panorama path.
        tm.registerAndLoad(id, new CubeMapTexture(id));
    }

    public static void takePanoramaScreenshot(File targetDir) {
        Minecraft.getInstance().grabPanoramixScreenshot(targetDir);
    }

    public static void takeScreenshot(String id) {
        Minecraft mc = Minecraft.getInstance();
        // The result callback discards its message, so nothing is shown to the player after the
        // capture.
        Screenshot.grab(mc.gameDirectory, id, mc.getMainRenderTarget(), 1, component -> {});
    }

    public static boolean hasOverlay() {
        return Minecraft.getInstance().getOverlay() != null;
    }

    public static Screen getCurrentScreen() {
        return Minecraft.getInstance().screen;
    }

    /**
     * Screen changes in this class, including chat and the world-screen callbacks, go through this
     * method.
     */
    public static void setScreen2(Screen screen) {
        Minecraft.getInstance().setScreen(screen);
    }

    public static Camera getMainCamera() {
        return Minecraft.getInstance().gameRenderer.getMainCamera();
    }

    public static Style withAmethystFont(Style style, String path) {
        return style.withFont(new FontDescription.Resource(Identifier.fromNamespaceAndPath("amethyst", path)));
    }

    public static void openChat(String text) {
        setScreen2(new ChatScreen(text, false));
    }

    public static void handleCreateWorld(CreateWorldScreen screen) {
    }

    public static void openTestWorld() {
        Minecraft client = Minecraft.getInstance();
        // The callback passed here opens a new TitleScreen.
        CreateWorldScreen.testWorld(client, () -> setScreen2(new TitleScreen()));
    }

    public static void openFreshWorld() {
        Minecraft client = Minecraft.getInstance();
        CreateWorldScreen.openFresh(client, () -> setScreen2(new TitleScreen()));
    }

    /**
     * Returns the cape's texture Identifier as an Object, or null when the player has no cape.
     */
    public static Object getCapeTexture(AbstractClientPlayer player) {
        ClientAsset.Texture cape = player.getSkin().cape();
        return cape == null ? null : cape.texturePath();
    }

    public static void pressButton(AbstractButton button) {
        // Presses the button directly with a synthetic MouseButtonInfo, without a real mouse
        // click.
        button.onPress(new MouseButtonInfo(0, 0));
    }

    public static void showOverlayMessage(Component msg) {
        Minecraft.getInstance().gui.setOverlayMessage(msg, false);
    }

    public static void sendSystemMessage(Component msg) {
        // Without a local player, for example on the title screen, the message is silently
        // dropped.
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            player.sendSystemMessage(msg);
        }
    }

    public static boolean isGuiHidden() {
        return Minecraft.getInstance().options.hideGui;
    }

    public static void replaceHudElement(String id, HudElementWrapper overlay) {
        // Six short names map to vanilla HUD elements, for example "food" to FOOD_BAR; any other
        // id throws IllegalArgumentException before anything is registered.
        Identifier elementId = switch (id) {
            case "crosshair" -> VanillaHudElements.CROSSHAIR;
            case "boss_bar" -> VanillaHudElements.BOSS_BAR;
            case "scoreboard" -> VanillaHudElements.SCOREBOARD;
            case "effects" -> VanillaHudElements.MOB_EFFECTS;
            case "player_list" -> VanillaHudElements.PLAYER_LIST;
            case "food" -> VanillaHudElements.FOOD_BAR;
            default -> throw new IllegalArgumentException(id);
        };
        HudElementRegistry.replaceElement(elementId, element -> (graphics, deltaTracker) -> {
            GuiDrawContext ctx = new GuiDrawContext(graphics);
            // The wrapper gets a callback that draws the original element, so it can draw before
            // it, after it, or skip it.
            overlay.render(ctx, () -> {
                // Flushing before the vanilla element draws puts quads queued so far beneath it.
                ctx.flushBatch();
                element.extractRenderState(graphics, deltaTracker);
            });
            // This second flush submits anything queued after the original was drawn, or
            // everything if the callback never ran.
            ctx.flushBatch();
        });
    }

    public static ClickEvent openFileClick(File file) {
        return new ClickEvent.OpenFile(file);
    }

    public static ClickEvent openUrlClick(String url) {
        // URI.create throws IllegalArgumentException when the string is not a valid URI.
        return new ClickEvent.OpenUrl(URI.create(url));
    }

    public static ClickEvent copyTextClick(String text) {
        return new ClickEvent.CopyToClipboard(text);
    }

    public static ClickEvent customClick(String path, String payload) {
        // The payload is stored as a string tag, which parseCustomEvent reads back.
        return new ClickEvent.Custom(Identifier.fromNamespaceAndPath("amethyst", path), Optional.of(StringTag.valueOf(payload)));
    }

    public static String[] parseCustomEvent(ClickEvent clickEvent) {
        // Inverse of customClick: customClick("a", "b") parses back to ["a", "b"]. A missing or
        // non-string payload becomes "", and other event types or namespaces return null.
        if (clickEvent instanceof ClickEvent.Custom custom && custom.id().getNamespace().equals("amethyst")) {
            return new String[] {
                    custom.id().getPath(),
                    custom.payload().flatMap(net.minecraft.nbt.Tag::asString).orElse("")
            };
        }
        return null;
    }

    public static HoverEvent showTextHover(Component component) {
        return new HoverEvent.ShowText(component);
    }
}
