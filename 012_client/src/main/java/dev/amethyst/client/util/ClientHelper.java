/*
 * Static helpers that wrap calls into the game client. They register HUD, screen and button
 * renderers, resolve the skin profile, load pixel images and build chat click and hover events.
 * Each renderer gets a fresh RenderContext around the graphics object, and flush is called after
 * it draws. Button renderers live in a shared map: registerButtonHandler fills it and renderButton
 * reads it, so ids must be registered before buttons draw, or the fallback runs instead.
 * buttonClick and parseButtonAction encode a button id and its arguments as a prefixed command
 * string and decode it again.
 */
package dev.amethyst.client.util;

import dev.amethyst.client.cosmetics.CapeManager;
import dev.amethyst.client.cosmetics.SkinData;
import dev.amethyst.client.cosmetics.SkinManager;
import dev.amethyst.client.cosmetics.SkinProfile;
import dev.amethyst.client.mixin.version.HttpTextureAccessor;
import dev.amethyst.client.render.ElementRenderer;
import dev.amethyst.client.render.HudRenderer;
import dev.amethyst.client.render.ScreenRenderer;
import dev.amethyst.client.skins.DefaultSkins;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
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
import net.minecraft.class_5317;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_8100;
import net.minecraft.class_8685;

public final class ClientHelper {
    public static final String gameVersion = "1.21.1";

    private ClientHelper() {
    }

    public static void registerHudRender(HudRenderer hudRenderer) {
        // Every HUD frame builds a new wrapper, and flush runs once the renderer returns. The
        // second argument comes from tickCounter.method_60637(false).
        HudRenderCallback.EVENT.register((guiGraphics, tickCounter) -> {
            RenderContext wrapped = new RenderContext(guiGraphics);
            hudRenderer.render(wrapped, tickCounter.method_60637(false));
            wrapped.flush();
        });
    }

    public static void registerScreenRender(Class<? extends class_437> screenClass, ScreenRenderer screenRenderer) {
        // The after-render hook is attached per screen instance inside the init callback.
        // isInstance matches subclasses of screenClass too, and screens of other classes get no
        // hook at all.
        ScreenEvents.AFTER_INIT.register((mc, screen, scaledWidth, scaledHeight) -> {
            if (screenClass.isInstance(screen)) {
                ScreenEvents.afterRender(screen).register((screenInstance, guiGraphics, mouseX, mouseY, tickDelta) -> {
                    RenderContext wrapped = new RenderContext(guiGraphics);
                    screenRenderer.render(screenInstance, wrapped, mouseX, mouseY);
                    wrapped.flush();
                });
            }
        });
    }

    public static SkinProfile getSkinProfile() {
        class_310 mc = class_310.method_1551();
        UUID uuid = mc.method_1548().method_44717();
        // With no player, the profile comes from DefaultSkins for the session UUID. With a player,
        // the player's own profile is used and none of the overrides below apply.
        class_8685 profile = mc.field_1724 != null ? mc.field_1724.method_52814() : DefaultSkins.get(uuid);
        class_2960 texture = profile.comp_1626();
        class_2960 capeTexture = profile.comp_1627();
        // slim is true only when comp_1629 equals class_7920.field_41122.
        boolean slim = profile.comp_1629() == class_8685.class_7920.field_41122;
        if (mc.field_1724 == null) {
            if (SkinManager.getSkinTexture() != null) {
                texture = SkinManager.getSkinTexture();
            }
            if (SkinManager.isSlim() != null) {
                slim = SkinManager.isSlim();
            }
            // The cape is chosen by priority: the SkinManager cape, then the CapeManager cape,
            // then the SkinData cape for this UUID. If all three are null, the profile's own cape
            // texture is kept.
            class_2960 cape = SkinManager.getCapeTexture();
            if (cape == null) {
                cape = CapeManager.getCapeTexture();
            }
            if (cape == null) {
                cape = SkinData.getCape(uuid);
            }
            if (cape != null) {
                capeTexture = cape;
            }
        }
        return new SkinProfile(texture, slim, capeTexture);
    }

    /**
     * Tries three sources in order and returns null when the one that applies fails. The sources
     * are the pixels of an in-memory dynamic texture, the file behind an HTTP texture, and the
     * resource manager.
     */
    public static class_1011 loadNativeImage(class_2960 resourceLocation) {
        class_310 mc = class_310.method_1551();
        class_1044 texture = mc.method_1531().method_4619(resourceLocation);
        if (texture instanceof class_1043 dynamicTexture && dynamicTexture.method_4525() != null) {
            class_1011 pixels = dynamicTexture.method_4525();
            // A new image is allocated from the source's method_4307 and method_4323 values and
            // filled by method_4317. The caller therefore gets an object distinct from the
            // texture's own pixels.
            class_1011 copy = new class_1011(pixels.method_4307(), pixels.method_4323(), true);
            copy.method_4317(pixels);
            return copy;
        }
        // This branch is only taken when the accessor's file exists as a regular file. A read
        // failure here returns null without trying the resource manager.
        if (texture instanceof class_1046 && ((HttpTextureAccessor) texture).amethyst$file() != null && (((HttpTextureAccessor) texture).amethyst$file().isFile())) {
            try (InputStream stream = Files.newInputStream(((HttpTextureAccessor) texture).amethyst$file().toPath())) {
                return class_1011.method_4309(stream);
            } catch (Exception ex) {
                return null;
            }
        }
        try {
            // If no resource exists for the location, the result is null. Any exception during
            // lookup or decoding is also turned into null.
            Optional<class_3298> optionalResource = mc.method_1478().method_14486(resourceLocation);
            if (!optionalResource.isPresent()) {
                return null;
            }
            try (InputStream stream = ((class_3298) optionalResource.get()).method_14482()) {
                return class_1011.method_4309(stream);
            }
        } catch (Exception ex) {
            return null;
        }
    }

    public static void loadPanoramaTextures() {
        class_1060 textureManager = class_310.method_1551().method_1531();
        // Loads six textures, panorama_0.png through panorama_5.png, one per index from 0 to 5.
        for (int i = 0; i < 6; i++) {
            textureManager.method_4615(class_2960.method_60656("textures/gui/title/background/panorama_" + i + ".png"));
        }
    }

    public static void setWindowIcon(File file) {
        class_310.method_1551().method_35698(file, 1024, 1024);
    }

    public static void showToast(String message) {
        class_310 mc = class_310.method_1551();
        // The callback passed in ignores its argument, so nothing follows once the toast is done.
        class_318.method_22690(mc.field_1697, message, mc.method_1522(), ignored -> {
        });
    }

    public static boolean hasOverlay() {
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

    public static class_2583 withAmethystFont(class_2583 style, String path) {
        return style.method_27704(class_2960.method_60655("amethyst", path));
    }

    public static void openChatWith(String text) {
        setScreen(new class_408(text));
    }

    public static void configureScreen(class_525 screen) {
        class_8100 layout = screen.method_48657();
        layout.method_48713(true);
        layout.method_48704(class_8100.class_4539.field_20626);
        // Only the first child whose comp_1238 is non-null and matches class_5317.field_25054
        // through method_40225 is passed to method_48705. If no child matches, method_48705 is not
        // called.
        layout.method_48733().stream().filter(child -> child.comp_1238() != null && child.comp_1238().method_40225(class_5317.field_25054)).findFirst().ifPresent(layout::method_48705);
    }

    public static void openTitleScreen() {
        class_525.method_31130(class_310.method_1551(), new class_442());
    }

    public static void reopenTitleScreen() {
        class_525.method_31130(class_310.method_1551(), new class_442());
    }

    public static Object getSkinTexture(class_742 player) {
        return player.method_52814().comp_1627();
    }

    public static int getPixelSwapped(class_1011 pixels, int x, int y) {
        return swapRgbChannels(pixels.method_4315(x, y));
    }

    public static void setPixelSwapped(class_1011 pixels, int x, int y, int color) {
        pixels.method_4305(x, y, swapRgbChannels(color));
    }

    // Exchanges the lowest and the third byte (red and blue), keeping alpha and green
    private static int swapRgbChannels(int color) {
        // Worked example: 0x11223344 becomes 0x11443322. The top and second bytes stay put, while
        // the lowest byte and the third byte trade places.
        return color & -16711936 | color >> 16 & 0xFF | (color & 0xFF) << 16;
    }

    public static void pressWidget(class_4264 widget) {
        widget.method_25306();
    }

    public static void setOverlayMessage(class_2561 message) {
        class_310.method_1551().field_1705.method_1758(message, false);
    }

    public static void sendActionMessage(class_2561 message) {
        class_746 player = class_310.method_1551().field_1724;
        if (player != null) {
            // When there is no player, the message is dropped without any error.
            player.method_7353(message, false);
        }
    }

    public static void setViewBobbing(boolean value) {
        class_310.method_1551().field_1690.field_1842 = value;
    }

    public static boolean isViewBobbing() {
        return class_310.method_1551().field_1690.field_1842;
    }

    /**
     * Shared between registerButtonHandler and renderButton. A HashMap keeps at most one handler
     * per id.
     */
    private static final java.util.Map<String, ElementRenderer> buttonHandlers = new java.util.HashMap<>();
    private static final String BUTTON_PREFIX = "amethyst-button ";

    public static void registerButtonHandler(String id, ElementRenderer handler) {
        buttonHandlers.put(id, handler);
    }

    /**
     * Without a handler, only the fallback runs and no wrapper is created. A handler gets a
     * fallback that flushes its pending wrapped drawing first, so default drawing lands after what
     * the handler has drawn so far.
     */
    public static void renderButton(String id, class_332 guiGraphics, Runnable fallback) {
        ElementRenderer handler = buttonHandlers.get(id);
        if (handler == null) {
            fallback.run();
            return;
        }
        RenderContext wrapped = new RenderContext(guiGraphics);
        handler.render(wrapped, () -> {
            wrapped.flush();
            fallback.run();
        });
        // A final flush covers drawing the handler did after calling the fallback, or drawing it
        // did without ever calling the fallback.
        wrapped.flush();
    }

    public static class_2558 openFileClick(File file) {
        return new class_2558(class_2558.class_2559.field_11746, file.getAbsolutePath());
    }

    public static class_2558 openUrlClick(String url) {
        return new class_2558(class_2558.class_2559.field_11749, url);
    }

    public static class_2558 copyToClipboardClick(String value) {
        return new class_2558(class_2558.class_2559.field_21462, value);
    }

    public static class_2558 buttonClick(String id, String args) {
        // For example, buttonClick("crosshair", "toggle") yields the command "/amethyst-button
        // crosshair toggle". An empty args string still leaves a trailing space.
        return new class_2558(class_2558.class_2559.field_11750, "/" + BUTTON_PREFIX + id + " " + args);
    }

    /**
     * Returns [id, args] for commands built by buttonClick, and null for other action types or
     * commands without the prefix. The leading slash is optional.
     */
    public static String[] parseButtonAction(class_2558 clickEvent) {
        if (clickEvent.method_10845() != class_2558.class_2559.field_11750) {
            return null;
        }
        String value = clickEvent.method_10844();
        String command = value.startsWith("/") ? value.substring(1) : value;
        if (!command.startsWith(BUTTON_PREFIX)) {
            return null;
        }
        // A limit of 2 splits only at the first space, so spaces inside args survive. "crosshair "
        // splits into ["crosshair", ""], which is still two parts. A bare "crosshair" gives one
        // part and so returns null.
        String[] parts = command.substring(BUTTON_PREFIX.length()).split(" ", 2);
        return parts.length == 2 ? parts : null;
    }

    public static class_2568 hoverText(class_2561 text) {
        return new class_2568(class_2568.class_5247.field_24342, text);
    }
}
