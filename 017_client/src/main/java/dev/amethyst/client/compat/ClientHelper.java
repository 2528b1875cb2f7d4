/*
 * Static helpers connect the mod's own HUD, screen, skin and payload types to Fabric API events
 * and to game objects, mostly reached through class_310.method_1551(). HUD and screen renderers
 * get a new HudRenderContext wrapping the frame's graphics object, and the context is flushed
 * after each render call. getLocalSkin merges profile data with SkinOverrides, FallbackSkin and
 * SkinLookup. The class keeps no mutable state: most methods are pass-throughs, and the
 * registration methods are meant to be called once during setup.
 */
package dev.amethyst.client.compat;

import dev.amethyst.client.skin.FallbackSkin;
import dev.amethyst.client.skin.PlayerSkin;
import dev.amethyst.client.skin.SkinLookup;
import dev.amethyst.client.skin.SkinOverrides;
import dev.amethyst.client.render.HudRenderer;
import dev.amethyst.client.render.HudReplacer;
import dev.amethyst.client.render.ScreenRenderer;
import dev.amethyst.client.util.DefaultProfile;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_11719;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_408;
import net.minecraft.class_7920;
import net.minecraft.class_8685;

public final class ClientHelper {
    public static final String VERSION = "1.21.10";

    /**
     * Private constructor so the class is used only through its static methods.
     */
    private ClientHelper() {}

    public static void registerHud(HudRenderer renderer) {
        // addLast appends one element under amethyst:hud, so it draws after elements already in
        // the list when it is registered.
        HudElementRegistry.addLast(
                class_2960.method_60655("amethyst", "hud"),
                (graphics, tickCounter) -> {
                    // A fresh context is made each frame, so nothing queued in one frame carries
                    // into the next.
                    HudRenderContext context = new HudRenderContext(graphics);
                    renderer.render(context, tickCounter.method_60637(false));
                    // The flush runs once render returns, so it catches everything the renderer
                    // queued in this frame.
                    context.flush();
                });
    }

    public static void registerScreenRender(Class<? extends net.minecraft.class_437> type, ScreenRenderer renderer) {
        // AFTER_INIT fires for every screen, and isInstance lets subclasses of type match too; the
        // render listener is attached to that one screen instance, not globally.
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (type.isInstance(screen)) {
                ScreenEvents.afterRender(screen).register((afterScreen, graphics, mouseX, mouseY,
                        tickDelta) -> {
                    HudRenderContext context = new HudRenderContext(graphics);
                    renderer.render(afterScreen, context, mouseX, mouseY);
                    context.flush();
                });
            }
        });
    }

    /**
     * Uses the profile from field_1724 when it is present, otherwise a DefaultProfile built from
     * the session UUID; overrides are applied only in the second case.
     */
    public static PlayerSkin getLocalSkin() {
        class_310 client = class_310.method_1551();
        UUID uuid = client.method_1548().method_44717();
        class_8685 profile = client.field_1724 != null ? client.field_1724.method_52814()
                : DefaultProfile.forUuid(uuid);
        class_2960 skinTexture = profile.comp_1626().comp_3627();
        // A profile with no cape entry yields a null cape rather than throwing, and PlayerSkin may
        // receive that null.
        class_2960 capeTexture = profile.comp_1627() == null ? null : profile.comp_1627().comp_3627();
        // slim is true only when comp_1629 is the very constant field_41122.
        boolean slim = profile.comp_1629() == class_7920.field_41122;
        if (client.field_1724 == null) {
            // The skin and slim overrides are applied independently, and a null getter leaves the
            // profile value in place.
            if (SkinOverrides.getSkin() != null) {
                skinTexture = SkinOverrides.getSkin();
            }
            if (SkinOverrides.getSlim() != null) {
                slim = SkinOverrides.getSlim();
            }

            // Cape sources are tried in order, and the first non-null one wins: SkinOverrides,
            // then FallbackSkin, then SkinLookup. For example, null, null, X gives X; if all three
            // are null, the profile cape is kept.
            class_2960 override = SkinOverrides.getCape();
            if (override == null) {
                override = FallbackSkin.getCape();
            }
            if (override == null) {
                override = SkinLookup.getCape(uuid);
            }
            if (override != null) {
                capeTexture = override;
            }
        }
        return new PlayerSkin(skinTexture, slim, capeTexture);
    }

    // Copies an already loaded image if there is one, otherwise reads it from the resources.
    public static class_1011 loadTextureImage(class_2960 id) {
        class_310 client = class_310.method_1551();
        // Returns a newly constructed class_1011 of the same size instead of the instance held by
        // the texture manager, so the caller owns what it gets back.
        if (client.method_1531().method_4619(id) instanceof class_1043 nativeImage && nativeImage.method_4525() != null) {
            class_1011 source = nativeImage.method_4525();
            class_1011 copy = new class_1011(source.method_4307(), source.method_4323(), true);
            copy.method_4317(source);
            return copy;
        }

        // A missing resource and any exception during lookup or decoding both give null, so
        // callers must check for it; try-with-resources closes the stream even when decoding
        // throws.
        try {
            Optional<net.minecraft.class_3298> optional = client.method_1478().method_14486(id);
            if (optional.isEmpty()) {
                return null;
            }
            try (InputStream stream = optional.get().method_14482()) {
                return class_1011.method_4309(stream);
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static void loadPanoramaBackground() {
        net.minecraft.class_1060 textures = class_310.method_1551().method_1531();
        // The texture is registered under this fixed vanilla-namespace id, built from that same
        // id.
        class_2960 id = class_2960.method_60656("textures/gui/title/background/panorama");
        textures.method_65876(id, new net.minecraft.class_11405(id));
    }

    public static void applyResourcePack(File file) {
        class_310.method_1551().method_35698(file);
    }

    public static void showMessage(String message) {
        class_310 client = class_310.method_1551();
        // The callback ignores its button argument.
        class_318.method_22690(
                client.field_1697,
                message,
                client.method_1522(),
                1,
                button -> {});
    }

    public static boolean isIntegratedServerRunning() {
        return class_310.method_1551().method_18506() != null;
    }

    public static net.minecraft.class_437 getCurrentScreen() {
        return class_310.method_1551().field_1755;
    }

    public static void setScreen(net.minecraft.class_437 screen) {
        class_310.method_1551().method_1507(screen);
    }

    public static net.minecraft.class_4184 getCamera() {
        // field_1773 is dereferenced with no null check.
        return class_310.method_1551().field_1773.method_19418();
    }

    /**
     * The font name is placed in the amethyst namespace, so "icons" becomes amethyst:icons.
     */
    public static class_2583 withFont(class_2583 style, String font) {
        return style.method_27704(new class_11719.class_11721(
                class_2960.method_60655("amethyst", font)));
    }

    public static void openChatScreen(String text) {
        setScreen(new class_408(text, false));
    }

    public static void ignoreScreen(net.minecraft.class_525 screen) {}


    public static void openTitleScreen() {
        // Both title-screen helpers pass the same callback that opens a new class_442; they differ
        // only in which class_525 method runs it.
        net.minecraft.class_525.method_64248(class_310.method_1551(), () -> setScreen(new net.minecraft.class_442()));
    }

    public static void openTitleScreenAfterWarning() {
        net.minecraft.class_525.method_31130(class_310.method_1551(), () -> setScreen(new net.minecraft.class_442()));
    }

    public static Object getSkinTexture(net.minecraft.class_742 player) {
        // Reads comp_1627, the same accessor getLocalSkin uses for the cape, and returns its
        // comp_3627 or null when it is absent.
        net.minecraft.class_12079.class_12081 texture = player.method_52814().comp_1627();
        return texture == null ? null : texture.comp_3627();
    }

    public static void positionWidget(net.minecraft.class_4264 widget) {
        widget.method_25306(new net.minecraft.class_11910(0, 0));
    }

    public static void showActionBar(net.minecraft.class_2561 message) {
        class_310.method_1551().field_1705.method_1758(message, false);
    }

    public static void sendPlayerMessage(net.minecraft.class_2561 message) {
        net.minecraft.class_746 player = class_310.method_1551().field_1724;
        // Does nothing when field_1724 is null, so messages sent before it exists are dropped.
        if (player != null) {
            player.method_7353(message, false);
        }
    }

    public static <T extends net.minecraft.class_8710> void registerS2CPayload(
            net.minecraft.class_8710.class_9154<T> type, net.minecraft.class_9139<? super net.minecraft.class_9129, T> codec,
            Consumer<T> consumer) {
        // The codec is registered on the play S2C registry before the receiver is added; the
        // receiver passes only the payload to consumer and drops the networking context.
        PayloadTypeRegistry.playS2C().register(type, codec);
        ClientPlayNetworking.registerGlobalReceiver(type, (payload, context) -> consumer.accept(payload));
    }

    public static void setAutoJump(boolean autoJump) {
        // Writes the option field directly; nothing here persists it.
        class_310.method_1551().field_1690.field_1842 = autoJump;
    }

    public static boolean isAutoJump() {
        return class_310.method_1551().field_1690.field_1842;
    }

    /**
     * Only the six listed names are accepted; any other name throws IllegalArgumentException with
     * the name as its message, and a null name makes the String switch throw NullPointerException.
     */
    public static void replaceHudElement(String name, HudReplacer replacer) {
        class_2960 vanillaId;
        switch (name) {
            case "crosshair" -> vanillaId = VanillaHudElements.CROSSHAIR;
            case "boss_bar" -> vanillaId = VanillaHudElements.BOSS_BAR;
            case "scoreboard" -> vanillaId = VanillaHudElements.SCOREBOARD;
            case "effects" -> vanillaId = VanillaHudElements.STATUS_EFFECTS;
            case "player_list" -> vanillaId = VanillaHudElements.PLAYER_LIST;
            case "food" -> vanillaId = VanillaHudElements.FOOD_BAR;
            default -> throw new IllegalArgumentException(name);
        }
        class_2960 id = vanillaId;
        // replaceElement hands over the existing element, and the lambda returns the element that
        // replaces it; the original stays reachable only through the callback given to the
        // replacer.
        HudElementRegistry.replaceElement(id, element -> (graphics, counter) -> {
            HudRenderContext context = new HudRenderContext(graphics);
            // The replacer decides whether the vanilla element is drawn; pending output is flushed first.
            replacer.render(context, () -> {
                context.flush();
                element.render(graphics, counter);
            });
            // This flush catches output queued after the callback, or all output when the replacer
            // never calls it; calling the callback twice draws the vanilla element twice.
            context.flush();
        });
    }

    public static net.minecraft.class_2558 fromFile(File file) {
        return new net.minecraft.class_2558.class_10607(file);
    }

    public static net.minecraft.class_2558 fromUrl(String url) {
        // URI.create throws IllegalArgumentException for a malformed url string.
        return new net.minecraft.class_2558.class_10608(URI.create(url));
    }

    public static net.minecraft.class_2558 fromFolder(String folder) {
        return new net.minecraft.class_2558.class_10606(folder);
    }

    public static net.minecraft.class_2558 ofNamespaced(String path, String value) {
        // The path goes into the amethyst namespace, and the value is wrapped by
        // class_2519.method_23256; splitAmethystId reads this form back.
        return new net.minecraft.class_2558.class_11506(
                class_2960.method_60655("amethyst", path),
                Optional.of(net.minecraft.class_2519.method_23256(value)));
    }

    public static String[] splitAmethystId(net.minecraft.class_2558 source) {
        // Returns {path, value} only for a class_11506 in the amethyst namespace and null for
        // anything else; when comp_4379 or the flatMap result is empty, the value is "".
        if (source instanceof net.minecraft.class_2558.class_11506 id
                && id.comp_4378().method_12836().equals("amethyst")) {
            return new String[] {id.comp_4378().method_12832(),
                    id.comp_4379().flatMap(value -> value.method_68658()).orElse("")};
        }
        return null;
    }

    public static net.minecraft.class_2568 hoverText(net.minecraft.class_2561 text) {
        // Wraps the text in the class_10613 variant of class_2568.
        return new net.minecraft.class_2568.class_10613(text);
    }
}
