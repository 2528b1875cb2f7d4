package dev.amethyst.client.bridge;

import com.mojang.blaze3d.platform.NativeImage;

import dev.amethyst.client.skin.DefaultSkin;
import dev.amethyst.client.skin.SkinInfo;
import dev.amethyst.client.skin.SkinLookup;
import dev.amethyst.client.skin.SkinOverrides;
import dev.amethyst.client.render.HudOverride;
import dev.amethyst.client.render.HudRenderer;
import dev.amethyst.client.render.ScreenRenderer;
import dev.amethyst.client.profile.OfflineSkins;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The ONLY class allowed to touch net.minecraft.*. */
public final class GameBridge {
    private GameBridge() {}

    public static final String gameVersion = "26.2";

    // ===== HUD =====
    /** Attached after the vanilla HUD layers, so we draw on top. */
    public static void registerHud(HudRenderer r) {
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath("amethyst", "hud"),
                (gfx, tick) -> {
                    // Each frame gets its own context, which must be flushed so its queued drawing
                    // reaches the screen.
                    RenderContext rc = new RenderContext(gfx);
                    r.render(rc, tick.getGameTimeDeltaPartialTick(false));
                    rc.flush();
                });
    }

    // ===== Screen =====
    /** Draws on top of every screen of the given class, after it has been extracted. */
    public static void registerScreenRender(Class<? extends net.minecraft.client.gui.screens.Screen> cls,
                                            ScreenRenderer r) {
        ScreenEvents.AFTER_INIT.register((client, screen, sw, sh) -> {
            // isInstance also matches subclasses of cls. The draw hook is attached to each
            // matching screen instance as it is initialised.
            if (cls.isInstance(screen)) {
                ScreenEvents.afterExtract(screen).register((s, gfx, mx, my, dt) -> {
                    RenderContext rc = new RenderContext(gfx);
                    r.render(s, rc, mx, my);
                    rc.flush();
                });
            }
        });
    }

    // ===== Skins =====
    /** Skin, modello e cape del giocatore locale; fuori dal mondo si applicano gli override. */
    public static SkinInfo resolveSkin() {
        Minecraft mc = Minecraft.getInstance();
        java.util.UUID self = mc.getUser().getProfileId();
        // With no player, the skin comes from the local profile id instead.
        net.minecraft.world.entity.player.PlayerSkin s = mc.player != null
                ? mc.player.getSkin() : OfflineSkins.skinFor(self);
        Identifier body = s.body().texturePath();
        Identifier cape = s.cape() == null ? null : s.cape().texturePath();
        boolean slim = s.model() == net.minecraft.world.entity.player.PlayerModelType.SLIM;
        // Overrides apply only outside a world. In game, the player's own skin, model and cape are
        // returned unchanged.
        if (mc.player == null) {
            // pelle scelta come override, se presente
            if (SkinOverrides.body() != null) {
                body = SkinOverrides.body();
            }
            // Modello: l'override vince sul profilo.
            if (SkinOverrides.slim() != null) {
                slim = SkinOverrides.slim();
            }
            // cape: override > predefinita > cape cercata per profilo
            Identifier capeOv = SkinOverrides.cape();
            if (capeOv == null) capeOv = DefaultSkin.cape();
            if (capeOv == null) capeOv = SkinLookup.capeFor(self);
            if (capeOv != null) cape = capeOv;
        }
        return new SkinInfo(body, slim, cape);
    }

    /** Copia dell'immagine di una texture, o null se non disponibile. */
    public static NativeImage loadTextureImage(Identifier id) {
        Minecraft mc = Minecraft.getInstance();
        // Path 1: texture dinamica con i pixel in memoria. Copia difensiva: close()
        // di quella originale non deve importare.
        var tex = mc.getTextureManager().getTexture(id);
        // Only a DynamicTexture whose pixels are in memory is copied. Other textures fall through
        // to the resource read below.
        if (tex instanceof net.minecraft.client.renderer.texture.DynamicTexture dt
                && dt.getPixels() != null) {
            NativeImage src = dt.getPixels();
            // The copy is a new image owned by the caller, who must close it. Closing it does not
            // affect the texture's own pixels.
            NativeImage copy = new NativeImage(src.getWidth(), src.getHeight(), true);
            copy.copyFrom(src);
            return copy;
        }
        // Path 2: risorsa: decode via ResourceManager.
        try {
            java.util.Optional<net.minecraft.server.packs.resources.Resource> r =
                    mc.getResourceManager().getResource(id);
            // Both a missing resource and any read or decode failure give null, so callers cannot
            // tell them apart.
            if (r.isEmpty()) return null;
            // The stream is closed even when decoding throws.
            try (java.io.InputStream in = r.get().open()) {
                return NativeImage.read(in);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Registers and loads the title screen panorama cube map. */
    public static void loadTitlePanorama() {
        net.minecraft.client.renderer.texture.TextureManager tm =
                Minecraft.getInstance().getTextureManager();
        Identifier panorama = Identifier.withDefaultNamespace("textures/gui/title/background/panorama");
        tm.registerAndLoad(panorama, new net.minecraft.client.renderer.texture.CubeMapTexture(panorama));
    }

    /** Vanilla panorama screenshot into the given folder. */
    public static void takePanoramaScreenshot(java.io.File dir) {
        Minecraft.getInstance().grabPanoramixScreenshot(dir);
    }

    /** Vanilla regular screenshot under the game directory; the result message is ignored. */
    public static void takeScreenshot(String fileName) {
        Minecraft mc = Minecraft.getInstance();
        Screenshot.grab(mc.gameDirectory, fileName, mc.gameRenderer.mainRenderTarget(),
                1, msg -> {});
    }

    /** true while a vanilla overlay is active. */
    public static boolean hasOverlay() {
        return Minecraft.getInstance().gui.overlay() != null;
    }

    // ===== Navigazione GUI =====
    /** Screen attuale. */
    public static net.minecraft.client.gui.screens.Screen getCurrentScreen() {
        return Minecraft.getInstance().gui.screen();
    }
    public static void setScreen(net.minecraft.client.gui.screens.Screen s) {
        Minecraft.getInstance().gui.setScreen(s);
    }
    /** Camera principale del renderer. */
    public static net.minecraft.client.Camera getMainCamera() {
        return Minecraft.getInstance().gameRenderer.mainCamera();
    }

    /** Style con un font del namespace amethyst. */
    public static Style withAmethystFont(Style style, String fileId) {
        return style.withFont(new FontDescription.Resource(Identifier.fromNamespaceAndPath("amethyst", fileId)));
    }

    public static void openChat(String prefill) {
        setScreen(new ChatScreen(prefill, false));
    }

    /** Hook per la creazione del mondo: no-op. */
    public static void handleCreateWorld(net.minecraft.client.gui.screens.worldselection.CreateWorldScreen s) {}

    /** Apre il mondo di test; il callback riporta al titolo. */
    public static void openTestWorld() {
        net.minecraft.client.gui.screens.worldselection.CreateWorldScreen.testWorld(
                Minecraft.getInstance(),
                () -> setScreen(new net.minecraft.client.gui.screens.TitleScreen()));
    }

    /** Apre la creazione di un nuovo mondo; il callback riporta al titolo. */
    public static void openFreshWorld() {
        net.minecraft.client.gui.screens.worldselection.CreateWorldScreen.openFresh(
                Minecraft.getInstance(),
                () -> setScreen(new net.minecraft.client.gui.screens.TitleScreen()));
    }

    /** Cape del player: ritorna un Identifier (tipo interno al bridge, mai minecraft.*) o null. */
    public static Object getCapeTexture(net.minecraft.client.player.AbstractClientPlayer player) {
        net.minecraft.core.ClientAsset.Texture tex = player.getSkin().cape();
        // The result is null when the skin has no cape.
        return tex == null ? null : tex.texturePath();
    }

    // ===== Buttons =====
    public static void pressButton(net.minecraft.client.gui.components.AbstractButton b) {
        b.onPress(new MouseButtonInfo(0, 0));
    }

    // ===== Messages =====

    public static void showActionBar(Component msg) {
        Minecraft.getInstance().gui.hud.setOverlayMessage(msg, false);
    }

    public static void sendChatMessage(Component msg) {
        // shown only on this client
        LocalPlayer p = Minecraft.getInstance().player;
        // Without a player the message is silently dropped.
        if (p != null) p.sendSystemMessage(msg);
    }

    // ===== Payload channel (custom clientbound) =====

    public static <T extends CustomPacketPayload> void registerPayloadReceiver(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            java.util.function.Consumer<T> handler) {
        // The type and codec are registered with the clientbound play registry before the receiver
        // that decodes with them. The networking context is discarded, and the handler receives
        // only the payload.
        PayloadTypeRegistry.clientboundPlay().register(type, codec);
        ClientPlayNetworking.registerGlobalReceiver(type, (payload, ctx) -> handler.accept(payload));
    }

    // ===== Modifica HUD =====

    /** Nasconde o mostra l'HUD di vanilla. */
    public static void setHudHidden(boolean hide) {
        Minecraft mc = Minecraft.getInstance();
        // toggle() only flips the state, so it is called only when the current state differs from
        // the requested one. Calling it unconditionally would invert an HUD that is already in the
        // wanted state.
        if (mc.gui.hud.isHidden() != hide) {
            mc.gui.hud.toggle();
        }
    }

    public static boolean isHudHidden() {
        return Minecraft.getInstance().gui.hud.isHidden();
    }

    /** Sostituisce un elemento dell'HUD di vanilla; l'override decide quando disegnare l'originale. */
    public static void replaceHudElement(String target, HudOverride override) {
        // Only these six keys are accepted. Any other string throws IllegalArgumentException
        // carrying the target as its message.
        Identifier id = switch (target) {
            case "crosshair" -> net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements.CROSSHAIR;
            case "boss_bar" -> net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements.BOSS_BAR;
            case "scoreboard" -> net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements.SCOREBOARD;
            case "effects" -> net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements.MOB_EFFECTS;
            case "player_list" -> net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements.PLAYER_LIST;
            case "food" -> net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements.FOOD_BAR;
            default -> throw new IllegalArgumentException(target);
        };

        // The replacement builds a fresh RenderContext on every frame. The override decides if and
        // when the original element draws, and it may skip it entirely.
        net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry.replaceElement(id, original -> (gfx, tick) -> {
            RenderContext rc = new RenderContext(gfx);
            // L'override riceve un callback che svuota il nostro contesto e disegna l'elemento originale.
            override.render(rc, () -> {
                // Flushing before the original draws keeps the override's earlier draws beneath
                // the vanilla element, so the on-screen layering follows call order.
                rc.flush();
                original.extractRenderState(gfx, tick);
            });
            // This catches anything drawn after the callback, or everything when the override
            // never calls it.
            rc.flush();
        });
    }

    // ===== ClickEvent / HoverEvent constructors =====

    public static ClickEvent openFileClick(java.io.File dir) {
        return new ClickEvent.OpenFile(dir);
    }

    public static ClickEvent openUrlClick(String url) {
        // URI.create throws IllegalArgumentException on a malformed URL.
        return new ClickEvent.OpenUrl(java.net.URI.create(url));
    }

    public static ClickEvent copyToClipboardClick(String text) {
        return new ClickEvent.CopyToClipboard(text);
    }

    /** ClickEvent.Custom in the amethyst namespace carrying a string payload. */
    public static ClickEvent customClickEvent(String action, String payload) {
        return new ClickEvent.Custom(
                Identifier.fromNamespaceAndPath("amethyst", action),
                java.util.Optional.of(net.minecraft.nbt.StringTag.valueOf(payload)));
    }

    /** Returns {action, payload} if amethyst custom, null otherwise. */
    public static String[] parseCustomEvent(ClickEvent ce) {
        // Null is returned for non-custom events and for custom events outside the amethyst
        // namespace.
        if (!(ce instanceof ClickEvent.Custom c)) return null;
        if (!c.id().getNamespace().equals("amethyst")) return null;
        String action = c.id().getPath();
        // An absent payload and a non-string payload both become "", so they are indistinguishable
        // from an empty string payload.
        String payload = c.payload().flatMap(p -> p.asString()).orElse("");
        return new String[]{action, payload};
    }

    public static net.minecraft.network.chat.HoverEvent showTextHover(Component text) {
        return new HoverEvent.ShowText(text);
    }
}
