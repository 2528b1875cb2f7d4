/*
 * Groups static helpers that wrap client and Fabric API calls behind simple signatures. They cover
 * HUD and screen render hooks, local skin and cape resolution, click and hover events in the
 * "amethyst" namespace, pack and texture reading, post effect selection, and thin accessors for
 * screen, overlay, camera and HUD state. The render hooks wrap the vanilla graphics object in a
 * new GuiContext per frame and flush it after the callback. The class keeps no mutable state; most
 * helpers read Minecraft.getInstance() at call time, so they need the client to exist.
 */
package dev.amethyst.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import dev.amethyst.client.appearance.CapeManager;
import dev.amethyst.client.appearance.ProfileSkinLookup;
import dev.amethyst.client.appearance.SkinOverrides;
import dev.amethyst.client.appearance.SkinProfile;
import dev.amethyst.client.hud.HudElementRenderer;
import dev.amethyst.client.hud.HudLayer;
import dev.amethyst.client.hud.ScreenOverlayRenderer;
import dev.amethyst.client.skin.SkinCache;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.CubeMapTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.ClientAsset;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.contents.objects.PlayerSprite;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;

public final class ClientUtils {
    private ClientUtils() {}

    public static final String VERSION = "26.2";

    /**
     * Draws the layer right after the vanilla player list; each frame gets a fresh GuiContext that
     * is flushed once the layer has rendered.
     */
    public static void attachHud(HudLayer hud) {
        HudElementRegistry.attachElementAfter(VanillaHudElements.PLAYER_LIST, Identifier.fromNamespaceAndPath("amethyst", "hud"), (graphics, tick) -> {
            GuiContext ctx = new GuiContext(graphics);
            hud.render(ctx, tick.getGameTimeDeltaPartialTick(false));
            ctx.flush();
        });
    }

    public static void attachScreenRenderer(Class<? extends Screen> screenClass, ScreenOverlayRenderer renderer) {
        // Every screen init is observed, but only instances of the given class or its subclasses
        // get a listener; because afterExtract is bound to one screen object, registering here
        // attaches the renderer to each new instance.
        ScreenEvents.AFTER_INIT.register((mc, screen, w, h) -> {
            if (!screenClass.isInstance(screen)) return;
            ScreenEvents.afterExtract(screen).register((screen2, graphics, mx, my, delta) -> {
                GuiContext ctx = new GuiContext(graphics);
                renderer.render(screen2, ctx, mx, my);
                ctx.flush();
            });
        });
    }

    /**
     * The live player's skin is the base inside a world; outside one the cached skin for the
     * profile id is used and then overridden.
     */
    public static SkinProfile getSkinProfile() {
        Minecraft mc = Minecraft.getInstance();
        UUID profileId = mc.getUser().getProfileId();
        PlayerSkin skin = mc.player != null ? mc.player.getSkin() : SkinCache.getSkin(profileId);
        Identifier skinTexture = skin.body().texturePath();
        Identifier capeTexture = skin.cape() == null ? null : skin.cape().texturePath();
        boolean slim = skin.model() == PlayerModelType.SLIM;
        // Outside a world, local overrides and the selected cape take precedence
        if (mc.player == null) {
            if (SkinOverrides.getSkinTexture() != null) {
                skinTexture = SkinOverrides.getSkinTexture();
            }
            if (SkinOverrides.getSlim() != null) {
                slim = SkinOverrides.getSlim();
            }
            // Cape precedence outside a world runs override, then selected cape, then profile
            // lookup, then the skin's own cape; for example, with no override but a selected cape,
            // the selected cape replaces the skin's cape.
            Identifier cape = SkinOverrides.getCapeTexture();
            if (cape == null) {
                cape = CapeManager.getSelectedCape();
            }
            if (cape == null) {
                cape = ProfileSkinLookup.getCape(profileId);
            }
            if (cape != null) {
                capeTexture = cape;
            }
        }
        return new SkinProfile(skinTexture, slim, capeTexture);
    }

    /**
     * Loads a cube map texture under the default-namespace panorama id so that id resolves to the
     * freshly loaded texture.
     */
    public static void registerPanorama() {
        TextureManager textureManager = Minecraft.getInstance().getTextureManager();
        Identifier id = Identifier.withDefaultNamespace("textures/gui/title/background/panorama");
        textureManager.registerAndLoad(id, new CubeMapTexture(id));
    }

    public static void grabPanorama(File directory) {
        Minecraft.getInstance().grabPanoramixScreenshot(directory);
    }

    public static void takeScreenshot(String name) {
        Minecraft mc = Minecraft.getInstance();
        // The image is written into the game directory under the given name from the main render
        // target at scale 1; the result message is ignored.
        Screenshot.grab(mc.gameDirectory, name, mc.gameRenderer.mainRenderTarget(), 1, component -> {});
    }

    public static final boolean ALLOW_CUSTOM_HUD = true;
    public static final boolean ALLOW_PANORAMA = true;

    public static net.minecraft.network.chat.Style withAmethystFont(
            net.minecraft.network.chat.Style style, String font) {
        // The font name becomes a path in the amethyst namespace, so "mono" resolves to
        // amethyst:mono.
        return style.withFont(new FontDescription.Resource(
            Identifier.fromNamespaceAndPath("amethyst", font)));
    }

    public static void openChatScreen(String prefill) {
        setScreen(new ChatScreen(prefill, false));
    }

    public static void onCreateWorldScreen(CreateWorldScreen ws) {}

    public static void openTestWorld() {
        Minecraft mc = Minecraft.getInstance();
        // Both world-creation helpers pass a callback that opens a new title screen.
        CreateWorldScreen.testWorld(mc, () -> setScreen(new TitleScreen()));
    }

    public static void openFreshWorld() {
        Minecraft mc = Minecraft.getInstance();
        CreateWorldScreen.openFresh(mc, () -> setScreen(new TitleScreen()));
    }

    /**
     * Returns the cape texture path, or null when the player's skin has no cape.
     */
    public static Object getCapeTexture(AbstractClientPlayer player) {
        ClientAsset.Texture cape = player.getSkin().cape();
        return cape == null ? null : cape.texturePath();
    }

    public static void pressButton(AbstractButton button) {
        // Presses the button with a synthesized mouse info whose two fields are both zero.
        button.onPress(new net.minecraft.client.input.MouseButtonInfo(0, 0));
    }

    public static void showActionBar(Component component) {
        Minecraft.getInstance().gui.hud.setOverlayMessage(component, false);
    }

    public static void sendSystemMessage(Component component) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Outside a world there is no local player and the message is dropped.
        if (player != null) player.sendSystemMessage(component);
    }

    public static <T extends CustomPacketPayload> void registerClientboundPacket(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            Consumer<T> handler) {
        // The codec is registered for the clientbound play phase, and the receiver discards the
        // context and forwards only the payload.
        PayloadTypeRegistry.clientboundPlay().register(type, codec);
        ClientPlayNetworking.registerGlobalReceiver(type, (payload, context) -> handler.accept(payload));
    }

    public static void setHudHidden(boolean hidden) {
        Minecraft mc = Minecraft.getInstance();
        // The HUD offers only a toggle, so it is flipped just when the current state differs;
        // asking for the state it already has does nothing.
        if (mc.gui.hud.isHidden() != hidden) {
            mc.gui.hud.toggle();
        }
    }

    public static boolean isHudHidden() {
        return Minecraft.getInstance().gui.hud.isHidden();
    }

    public static void replaceHudElement(
            String vanillaName, HudElementRenderer renderer) {
        // Unknown names throw IllegalArgumentException carrying the name.
        Identifier target = switch (vanillaName) {
            case "player_list" -> VanillaHudElements.PLAYER_LIST;
            case "crosshair" -> VanillaHudElements.CROSSHAIR;
            case "food" -> VanillaHudElements.FOOD_BAR;
            case "boss_bar" -> VanillaHudElements.BOSS_BAR;
            case "scoreboard" -> VanillaHudElements.SCOREBOARD;
            case "effects" -> VanillaHudElements.MOB_EFFECTS;
            default -> throw new IllegalArgumentException(vanillaName);
        };
        // The custom renderer gets a callback that draws the original element; the context is
        // flushed before the original draws, so earlier custom drawing is emitted first, and again
        // when the renderer returns. If the renderer never runs the callback, the vanilla element
        // is not drawn.
        HudElementRegistry.replaceElement(target, existing -> (extractor, tick) -> {
            GuiContext ctx = new GuiContext(extractor);
            renderer.render(ctx, () -> {
                ctx.flush();
                existing.extractRenderState(extractor, tick);
            });
            ctx.flush();
        });
    }

    public static Camera getCamera() {
        return Minecraft.getInstance().gameRenderer.mainCamera();
    }

    public static ClickEvent createOpenFileEvent(File file) {
        return new ClickEvent.OpenFile(file);
    }

    public static ClickEvent createOpenUrlEvent(String url) {
        // URI.create throws IllegalArgumentException on a malformed URL.
        return new ClickEvent.OpenUrl(java.net.URI.create(url));
    }

    public static ClickEvent createCopyEvent(String value) {
        return new ClickEvent.CopyToClipboard(value);
    }

    public static ClickEvent createCustomEvent(String key, String value) {
        // The key becomes a path in the amethyst namespace and the value a string tag payload;
        // parseAmethystEvent reverses this.
        return new ClickEvent.Custom(
                Identifier.fromNamespaceAndPath("amethyst", key), Optional.of(StringTag.valueOf(value)));
    }

    /**
     * For an amethyst custom event returns {path, payload}, using "" when the payload is absent or
     * not a string; createCustomEvent("open", "x") gives {"open", "x"}. Any other event or
     * namespace yields null.
     */
    public static String[] parseAmethystEvent(ClickEvent event) {
        if (event instanceof ClickEvent.Custom c
                && c.id().getNamespace().equals("amethyst")) {
            return new String[] { c.id().getPath(), c.payload().flatMap(Tag::asString).orElse("") };
        }
        return null;
    }

    public static HoverEvent createShowTextHover(Component text) {
        return new HoverEvent.ShowText(text);
    }

    public static Component createPlayerSprite(PlayerInfo info) {
        // The profile is wrapped as already resolved, so no lookup is needed to build the sprite.
        return Component.object(new PlayerSprite(ResolvableProfile.createResolved(info.getProfile()), true));
    }

    public static BossHealthOverlay getBossOverlay() {
        return Minecraft.getInstance().gui.hud.getBossOverlay();
    }

    /**
     * The result has one slot per path in the same order, with paths in the default namespace. A
     * missing resource leaves its slot null, and any exception ends the loop silently, so that
     * slot and all later ones stay null.
     */
    public static byte[][] readPackBytes(Pack pack, String[] paths) {
        byte[][] result = new byte[paths.length][];
        try (PackResources resources = pack.open()) {
            for (int i = 0; i < paths.length; i++) {
                IoSupplier<InputStream> supplier = resources.getResource(
                    PackType.CLIENT_RESOURCES, Identifier.withDefaultNamespace(paths[i]));
                if (supplier == null) continue;
                try (InputStream in = supplier.get()) {
                    result[i] = in.readAllBytes();
                }
            }
        } catch (Exception ignored) {}
        return result;
    }

    public static NativeImage copyTexture(Identifier id) {
        Minecraft mc = Minecraft.getInstance();
        // A dynamic texture with pixels is copied into a new image so the caller's copy is
        // independent of the live texture; otherwise the image is read from the resource manager.
        // Either way the returned NativeImage is new and the caller must close it; null means no
        // resource or a failed read.
        if (mc.getTextureManager().getTexture(id) instanceof net.minecraft.client.renderer.texture.DynamicTexture dt
                && dt.getPixels() != null) {
            NativeImage pixels = dt.getPixels();
            NativeImage copy = new NativeImage(pixels.getWidth(), pixels.getHeight(), true);
            copy.copyFrom(pixels);
            return copy;
        }
        try {
            java.util.Optional<net.minecraft.server.packs.resources.Resource> res =
                    mc.getResourceManager().getResource(id);
            if (res.isEmpty()) return null;
            try (java.io.InputStream in = res.get().open()) {
                return NativeImage.read(in);
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    public static void setDebugOverlayVisible(boolean visible) {
        Minecraft.getInstance().debugEntries.setOverlayVisible(visible);
    }

    public static void resetClientCache() {
        // Resetting consists only of re-registering the chest banner model baker.
        dev.amethyst.client.render.ChestBannerModelBaker.register();
    }

    public static Entity createTextEntity(boolean pick, Level level) {
        // True creates a text display, false an armor stand, both constructed for the given level
        // but not added to it.
        return pick
            ? new net.minecraft.world.entity.Display.TextDisplay(EntityTypes.TEXT_DISPLAY, level)
            : new net.minecraft.world.entity.decoration.ArmorStand(EntityTypes.ARMOR_STAND, level);
    }

    public static void reloadLevelExtractor() {
        Minecraft.getInstance().levelExtractor.allChanged();
    }

    public static boolean isPlayArrowHitSound(ClientboundGameEventPacket pkt) {
        return pkt.getEvent() == ClientboundGameEventPacket.PLAY_ARROW_HIT_SOUND;
    }

    public static boolean isSpear(net.minecraft.world.item.ItemStack stack) {
        return stack.is(net.minecraft.tags.ItemTags.SPEARS);
    }

    public static void setPostEffect(String avgGrade) {
        net.minecraft.client.renderer.GameRenderer gr = Minecraft.getInstance().gameRenderer;
        Identifier current = gr.currentPostEffect();
        // A null grade clears the current effect only when it is in the amethyst namespace, so
        // post effects from other namespaces stay active.
        if (avgGrade == null) {
            if (current != null && current.getNamespace().equals("amethyst")) {
                gr.clearPostEffect();
            }
            return;
        }
        // A grade such as "warm" maps to amethyst:grade_warm, and it is set only when it differs
        // from the current effect, so repeated calls with the same grade do not set it again.
        Identifier id = Identifier.fromNamespaceAndPath("amethyst", "grade_" + avgGrade);
        if (!id.equals(current)) {
            ((dev.amethyst.client.mixin.version.PostEffectAccessor) gr).amethyst$setPostEffect(id);
        }
    }

    public static boolean hasOverlay() {
        return Minecraft.getInstance().gui.overlay() != null;
    }

    public static double getAttackRange(net.minecraft.world.entity.player.Player player) {
        // Uses the held item's attack range component, falling back to the player's default, and
        // returns its effective maximum range.
        net.minecraft.world.item.component.AttackRange attackRange =
            player.getMainHandItem().get(net.minecraft.core.component.DataComponents.ATTACK_RANGE);
        if (attackRange == null) {
            attackRange = net.minecraft.world.item.component.AttackRange.defaultFor(player);
        }
        return attackRange.effectiveMaxRange(player);
    }

    public static String getPostEffectId() {
        Identifier id = Minecraft.getInstance().gameRenderer.currentPostEffect();
        // An empty string means no post effect is active.
        return id == null ? "" : id.toString();
    }

    public static void markBlockChanged(
            net.minecraft.core.BlockPos pos) {
        Minecraft.getInstance().levelExtractor.blockChanged(pos, 8);
    }

    public static Overlay getOverlay() {
        return Minecraft.getInstance().gui.overlay();
    }

    public static Screen getScreen() {
        return Minecraft.getInstance().gui.screen();
    }

    public static void setScreen(Screen screen) {
        Minecraft.getInstance().gui.setScreen(screen);
    }

    public static Map<String, OptionInstance<?>> getOptionsSnapshot(Options options) {
        // Map.of gives an immutable map, but its values are the live option instances rather than
        // copies of their values, so changes made through them still reach the options.
        return Map.of(
            "weather", options.weatherRadius(),
            "leaves", options.cutoutLeaves(),
            "transparency", options.improvedTransparency()
        );
    }
}
