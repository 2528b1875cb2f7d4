/*
 * Wraps client-side game calls behind static helpers for rendering hooks, skin and cape lookup,
 * texture image loading, screens, chat, networking and chat click events. Rendering helpers wrap
 * each draw callback in a fresh RenderContext that is finished afterwards. Button renderers are
 * kept in one static map that renderButton reads. amethystButtonEvent builds a command string with
 * a fixed prefix, and parseButtonEvent reverses it.
 */
package dev.amethyst.client.util;

import dev.amethyst.client.mixin.version.HttpTextureAccessor;
import dev.amethyst.client.player.DefaultSkins;
import dev.amethyst.client.render.ButtonRenderer;
import dev.amethyst.client.render.HudRenderer;
import dev.amethyst.client.render.ScreenRenderer;
import dev.amethyst.client.skin.CapeSettings;
import dev.amethyst.client.skin.PlayerCapes;
import dev.amethyst.client.skin.SkinOverrides;
import dev.amethyst.client.skin.SkinProfile;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1044;
import net.minecraft.class_1046;
import net.minecraft.class_1060;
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
import net.minecraft.class_746;
import net.minecraft.class_8685;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class ClientUtils {

    private ClientUtils() {}

    public static final String version = "1.21.3";

    // ===== Rendering =====

    public static void registerHudRenderer(HudRenderer renderer) {
        // Runs on every HUD frame. A new context is made per call and finished once the renderer
        // returns, and the partial tick is read with method_60637(false) before it is handed on.
        HudRenderCallback.EVENT.register((graphics, partialTick) -> {
            RenderContext ctx = new RenderContext(graphics);
            renderer.render(ctx, partialTick.method_60637(false));
            ctx.finish();
        });
    }

    public static void registerScreenRenderer(Class<? extends class_437> screenClass, ScreenRenderer renderer) {
        // The after-render hook is attached per screen instance, each time a screen whose class
        // matches, or is a subclass of, screenClass is initialised.
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            if (screenClass.isInstance(screen)) {
                ScreenEvents.afterRender(screen).register((s, graphics, mouseX, mouseY, delta) -> {
                    RenderContext ctx = new RenderContext(graphics);
                    renderer.render(s, ctx, mouseX, mouseY);
                    ctx.finish();
                });
            }
        });
    }

    // ===== Skin / Profile =====

    public static SkinProfile getLocalSkinProfile() {
        class_310 client = class_310.method_1551();
        UUID uuid = client.method_1548().method_44717();

        // With a player present, that player's profile is used as it is. Without one, a default
        // profile for the session UUID is used, and the overrides below then apply.
        class_8685 profile = client.field_1724 != null
                ? client.field_1724.method_52814()
                : DefaultSkins.forUuid(uuid);
        class_2960 skinTexture = profile.comp_1626();
        class_2960 capeTexture = profile.comp_1627();
        // Slim is true only when the model value equals field_41122; any other value gives the
        // wide model.
        boolean slim = profile.comp_1629() == class_8685.class_7920.field_41122;

        if (client.field_1724 == null) {
            if (SkinOverrides.getSkinTexture() != null)
                skinTexture = SkinOverrides.getSkinTexture();
            if (SkinOverrides.isSlim() != null)
                slim = SkinOverrides.isSlim();

            // Cape priority is the explicit override, then the selected cape, then the per-UUID
            // cape, then the profile's own cape. For example, with no override or selection but a
            // PlayerCapes entry for this UUID, that entry wins.
            class_2960 cape = SkinOverrides.getCapeTexture();
            if (cape == null) cape = CapeSettings.getSelectedCape();
            if (cape == null) cape = PlayerCapes.getCape(uuid);
            if (cape != null) capeTexture = cape;
        }

        return new SkinProfile(skinTexture, slim, capeTexture);
    }

    // ===== Texture Image Loading =====

    public static class_1011 loadTextureImage(class_2960 textureId) {
        class_310 client = class_310.method_1551();
        class_1060 textureManager = client.method_1531();

        // Three sources are tried in order: the dynamic texture's in-memory image, the HTTP
        // texture's cached file, then the resource manager. Null is returned when none yields an
        // image.
        class_1044 texture = textureManager.method_4619(textureId);

        if (texture instanceof class_1043 dynamicTex) {
            class_1011 img = dynamicTex.method_4525();
            if (img != null) {
                // The pixels go into a new image of the same dimensions, so the caller gets its
                // own image and the texture keeps its original.
                class_1011 copy = new class_1011(img.method_4307(), img.method_4323(), true);
                copy.method_4317(img);
                return copy;
            }
        }

        if (texture instanceof class_1046 httpTex) {
            File cached = ((HttpTextureAccessor) httpTex).amethyst$file();
            if (cached != null && cached.isFile()) {
                try (InputStream in = Files.newInputStream(cached.toPath())) {
                    return class_1011.method_4309(in);
                } catch (Exception e) {
                    // A failed read of the cached file returns null at once, without falling
                    // through to the resource lookup.
                    return null;
                }
            }
        }

        try {
            Optional<class_3298> optResource = client.method_1478().method_14486(textureId);
            if (optResource.isEmpty()) return null;
            try (InputStream in = optResource.get().method_14482()) {
                return class_1011.method_4309(in);
            }
        } catch (Exception e) {
            return null;
        }
    }

    // ===== Panorama Textures =====

    public static void registerPanoramaTextures() {
        class_1060 textureManager = class_310.method_1551().method_1531();
        // Registers panorama_0.png to panorama_5.png, six faces, with identifiers built from the
        // path alone.
        for (int i = 0; i < 6; i++) {
            textureManager.method_4615(class_2960.method_60656("textures/gui/title/background/panorama_" + i + ".png"));
        }
    }

    public static void setIconFromFile(File file) {
        // The icon is loaded from the given file with the fixed size arguments 1024 by 1024.
        class_310.method_1551().method_35698(file, 1024, 1024);
    }

    public static void sendMessage(String content) {
        class_310 client = class_310.method_1551();

        // The callback ignores its result, so nothing is reported back to the caller.
        class_318.method_22690(client.field_1697, content, client.method_1522(), (result) -> {});
    }

    // ===== Game State =====

    public static boolean isWorldLoaded() {
        return class_310.method_1551().method_18506() != null;
    }

    public static class_437 getCurrentScreen() {
        return class_310.method_1551().field_1755;
    }

    public static void setScreen(class_437 screen) {
        class_310.method_1551().method_1507(screen);
    }

    // ===== Camera =====

    public static class_4184 getCamera() {
        return class_310.method_1551().field_1773.method_19418();
    }

    // ===== Text Styling =====

    public static class_2583 withAmethystFont(class_2583 style, String path) {
        return style.method_27704(class_2960.method_60655("amethyst", path));
    }

    public static void openChatScreen(String prefilledMessage) {
        setScreen(new class_408(prefilledMessage));
    }

    public static void ignoreScreen(class_437 screen) {
        // Intentionally does nothing.
    }

    // ===== Open Screen shortcuts =====

    public static void openTitleScreen() {
        class_525.method_64248(class_310.method_1551(), new class_442());
    }

    public static void openSecondaryScreen() {
        class_525.method_31130(class_310.method_1551(), new class_442());
    }

    // ===== Skin texture accessor =====

    public static Object getSkinTexture(class_742 player) {
        // Returns comp_1627 of the player's profile, the same component getLocalSkinProfile reads
        // as the cape texture.
        return player.method_52814().comp_1627();
    }

    // ===== Button press =====

    public static void pressButton(class_4264 button) {
        button.method_25306();
    }

    // ===== Action bar =====

    public static void showActionBarMessage(class_2561 text) {
        class_310.method_1551().field_1705.method_1758(text, false);
    }

    // ===== Player message =====

    public static void sendPlayerMessage(class_2561 text) {
        class_746 player = class_310.method_1551().field_1724;
        // When no player exists, the message is dropped silently.
        if (player != null) {
            player.method_7353(text, false);
        }
    }

    // ===== Payload receiver (S2C) =====

    public static <T extends class_8710> void registerPayloadReceiver(
            class_8710.class_9154<T> type,
            class_9139<? super class_9129, T> codec,
            Consumer<T> handler) {
        // The payload type and its codec are registered for the server-to-client direction before
        // the receiver is attached. The handler receives only the payload; the networking context
        // is discarded.
        PayloadTypeRegistry.playS2C().register(type, codec);
        ClientPlayNetworking.registerGlobalReceiver(type, (payload, context) -> {
            handler.accept(payload);
        });
    }

    // ===== Auto-jump =====

    public static void setAutoJump(boolean value) {
        // Writes field_1842 directly on the options object; isAutoJump reads the same field back.
        class_310.method_1551().field_1690.field_1842 = value;
    }

    public static boolean isAutoJump() {
        return class_310.method_1551().field_1690.field_1842;
    }

    // ===== Button Renderer Registry =====

    private static final Map<String, ButtonRenderer> buttonRenderers = new HashMap<>();

    public static void registerButtonRenderer(String id, ButtonRenderer renderer) {
        // A second registration with the same id replaces the earlier renderer.
        buttonRenderers.put(id, renderer);
    }

    /**
     * The trailing space separates the prefix from the action, and parseButtonEvent relies on it
     * to find where the action begins.
     */
    private static final String buttonPrefix = "amethyst-button ";

    /**
     * Render a button with the given ID using the registered renderer.
     * @param id the button identifier
     * @param graphics the draw context
     * @param fallback the fallback vanilla render logic
     */
    public static void renderButton(String id, class_332 graphics, Runnable fallback) {
        ButtonRenderer renderer = buttonRenderers.get(id);
        if (renderer == null) {
            // With no renderer for this id, the vanilla logic runs unchanged and no context is
            // created.
            fallback.run();
            return;
        }
        RenderContext ctx = new RenderContext(graphics);
        // The renderer gets a callback that finishes the context before running the fallback, so
        // it can defer to vanilla drawing. The context is finished again once render returns.
        renderer.render(ctx, () -> {
            ctx.finish();
            fallback.run();
        });
        ctx.finish();
    }

    // ===== ClickEvent =====

    public static class_2558 openFileEvent(File jsonFile) {
        // Stores the absolute path, so a relative file is resolved against the current working
        // directory.
        return new class_2558(class_2558.class_2559.field_11746, jsonFile.getAbsolutePath());
    }

    public static class_2558 openUrlEvent(String url) {
        return new class_2558(class_2558.class_2559.field_11749, url);
    }

    public static class_2558 copyToClipboardEvent(String text) {
        return new class_2558(class_2558.class_2559.field_21462, text);
    }

    public static class_2558 amethystButtonEvent(String action, String parameter) {
        // For example, action "open" with parameter "settings" gives "/amethyst-button open
        // settings". An action containing a space would be split in the wrong place by
        // parseButtonEvent.
        return new class_2558(class_2558.class_2559.field_11750,
                "/" + buttonPrefix + action + " " + parameter);
    }

    /**
     * Parse an Amethyst RUN_COMMAND ClickEvent into (action, parameter).
     * Returns null if the event is not an amethyst-button command.
     */
    public static String[] parseButtonEvent(class_2558 clickEvent) {
        if (clickEvent.method_10845() != class_2558.class_2559.field_11750) return null;

        String command = clickEvent.method_10844();
        // A leading slash is optional, so commands with or without it parse the same way.
        if (command.startsWith("/")) {
            command = command.substring(1);
        }

        if (!command.startsWith(buttonPrefix)) return null;
        String rest = command.substring(buttonPrefix.length());

        // The limit of 2 keeps spaces inside the parameter, so "say hi there" gives ["say", "hi
        // there"]. "open" alone gives one part and returns null, while "x " gives ["x", ""], which
        // matches what amethystButtonEvent builds for an empty parameter.
        String[] parts = rest.split(" ", 2);
        if (parts.length == 2) return parts;
        return null;
    }

    // ===== HoverEvent =====

    public static class_2568 showTextHover(class_2561 value) {
        return new class_2568(class_2568.class_5247.field_24342, value);
    }
}
