/*
 * Wraps game and Fabric APIs in static methods for the rest of the client. Render registrations
 * wrap the given graphics in a GuiDrawer, call the renderer and then call finish. getSkinProfile
 * and loadImage feed the cape preview code with the current look and with images the caller owns.
 * Click events built by buttonClickEvent carry a command string that parseButtonClick splits back
 * into a button name and argument. The only state is two constants; everything else goes through
 * class_310.method_1551().
 */
package dev.amethyst.client.hook;

import dev.amethyst.client.cape.CapeManager;
import dev.amethyst.client.cape.CapeSelection;
import dev.amethyst.client.cape.LookOverrides;
import dev.amethyst.client.cape.PlayerLook;
import dev.amethyst.client.render.HudLayerRenderer;
import dev.amethyst.client.render.HudRenderer;
import dev.amethyst.client.render.ScreenRenderer;
import dev.amethyst.client.skin.DefaultSkins;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudLayerRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.IdentifiedLayer;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1049;
import net.minecraft.class_1060;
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
import net.minecraft.class_8685;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class ClientHooks {
    public static final String minecraftVersion = "1.21.5";
    private static final String buttonPrefix = "amethyst-button ";

    private ClientHooks() {
    }

    public static void registerHud(HudRenderer hud) {
        // Adds one layer with id amethyst:hud; the renderer gets the value of
        // tickCounter.method_60637(false) as its second argument.
        HudLayerRegistrationCallback.EVENT.register(wrapper -> wrapper.addLayer(IdentifiedLayer.of(class_2960.method_60655("amethyst", "hud"), (graphics, tickCounter) -> {
            GuiDrawer drawer = new GuiDrawer(graphics);
            hud.render(drawer, tickCounter.method_60637(false));
            drawer.finish();
        })));
    }

    public static void registerScreenRender(Class<? extends class_437> screenType, ScreenRenderer renderer) {
        // The type check runs after every screen init, and the render hook is attached only to
        // screens of the requested type, subclasses included.
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (!screenType.isInstance(screen)) {
                return;
            }
            ScreenEvents.afterRender(screen).register((s, graphics, mouseX, mouseY, tickDelta) -> {
                GuiDrawer drawer = new GuiDrawer(graphics);
                renderer.render(s, drawer, mouseX, mouseY);
                drawer.finish();
            });
        });
    }

    /**
     * While field_1724 is set, the look comes straight from its profile and no override applies.
     * Otherwise it starts from DefaultSkins for the session uuid, and LookOverrides may replace
     * skin and slim. The cape becomes the first non-null of the LookOverrides cape,
     * CapeSelection's choice and the cosmetic cape for the uuid, or else stays the profile's; the
     * cosmetic lookup gives null while it is still loading.
     */
    public static PlayerLook getSkinProfile() {
        class_310 client = class_310.method_1551();
        UUID uuid = client.method_1548().method_44717();
        class_8685 profile = client.field_1724 != null ? client.field_1724.method_52814() : DefaultSkins.forUuid(uuid);
        class_2960 skin = profile.comp_1626();
        class_2960 cape = profile.comp_1627();
        boolean slim = profile.comp_1629() == class_8685.class_7920.field_41122;

        if (client.field_1724 == null) {
            if (LookOverrides.getSkin() != null) {
                skin = LookOverrides.getSkin();
            }
            if (LookOverrides.getSlim() != null) {
                slim = LookOverrides.getSlim();
            }
            class_2960 override = LookOverrides.getCape();
            if (override == null) {
                override = CapeSelection.getSelected();
            }
            if (override == null) {
                override = CapeManager.getCapeByUuid(uuid);
            }
            if (override != null) {
                cape = override;
            }
        }
        return new PlayerLook(skin, slim, cape);
    }

    /**
     * Returns an image the caller owns and must close, as CapePreview does. A registered
     * class_1043 with an image yields a separate image of the same size filled by method_4317, so
     * the texture's own image is never handed out. Otherwise the id is read as a resource; a
     * missing resource or any exception gives null.
     */
    public static class_1011 loadImage(class_2960 id) {
        class_310 client = class_310.method_1551();
        if (client.method_1531().method_4619(id) instanceof class_1043 texture && texture.method_4525() != null) {
            class_1011 source = texture.method_4525();
            class_1011 copy = new class_1011(source.method_4307(), source.method_4323(), true);
            copy.method_4317(source);
            return copy;
        }
        try {
            Optional<class_3298> optional = client.method_1478().method_14486(id);
            if (optional.isEmpty()) {
                return null;
            }
            try (InputStream stream = optional.get().method_14482()) {
                return class_1011.method_4309(stream);
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    public static void loadPanoramaTextures() {
        class_1060 textures = class_310.method_1551().method_1531();
        // Registers the six ids panorama_0 to panorama_5 under textures/gui/title/background.
        for (int i = 0; i < 6; i++) {
            class_2960 id = class_2960.method_60656("textures/gui/title/background/panorama_" + i + ".png");
            textures.method_65876(id, new class_1049(id));
        }
    }

    public static void applyWindowIcon(File file) {
        class_310.method_1551().method_35698(file, 1024, 1024);
    }

    public static void showToast(String description) {
        class_310 client = class_310.method_1551();
        class_318.method_22690(client.field_1697, description, client.method_1522(), value -> {});
    }

    public static boolean isInWorld() {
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

    public static class_2583 styleWithFont(class_2583 style, String path) {
        return style.method_27704(class_2960.method_60655("amethyst", path));
    }

    public static void openTextScreen(String text) {
        setScreen(new class_408(text));
    }

    public static void ignoreScreen(class_525 screen) {
    }

    public static void openTitleScreen() {
        class_525.method_64248(class_310.method_1551(), new class_442());
    }

    public static void reopenTitleScreen() {
        class_525.method_31130(class_310.method_1551(), new class_442());
    }

    public static Object getCapeTexture(class_742 player) {
        return player.method_52814().comp_1627();
    }

    public static void pressWidget(class_4264 widget) {
        widget.method_25306();
    }

    public static void setOverlayMessage(class_2561 message) {
        class_310.method_1551().field_1705.method_1758(message, false);
    }

    public static void sendChatMessage(class_2561 message) {
        class_746 player = class_310.method_1551().field_1724;
        // Without a local player the message is dropped.
        if (player != null) {
            player.method_7353(message, false);
        }
    }

    /**
     * Registers the payload type with its codec for server-to-client play traffic, and a global
     * receiver that passes each payload to consumer.
     */
    public static <T extends class_8710> void registerPayload(class_8710.class_9154<T> type, class_9139<? super class_9129, T> codec, Consumer<T> consumer) {
        PayloadTypeRegistry.playS2C().register(type, codec);
        ClientPlayNetworking.registerGlobalReceiver(type, (payload, context) -> consumer.accept(payload));
    }

    public static void setToggleSneak(boolean toggled) {
        class_310.method_1551().field_1690.field_1842 = toggled;
    }

    public static boolean isToggleSneak() {
        return class_310.method_1551().field_1690.field_1842;
    }

    public static void registerHudLayer(String name, HudLayerRenderer renderer) {
        // The name is checked only when the event fires, not when this method is called; an
        // unknown name then throws IllegalArgumentException inside the event.
        HudLayerRegistrationCallback.EVENT.register(wrapper -> {
            if (name.equals("food")) {
                // food is the only name that adds a new layer, placed after HOTBAR_AND_BARS; its
                // renderer gets an empty callback because there is no original layer to draw.
                wrapper.attachLayerAfter(IdentifiedLayer.HOTBAR_AND_BARS, IdentifiedLayer.of(class_2960.method_60655("amethyst", "food"), (graphics, tickCounter) -> {
                    GuiDrawer drawer = new GuiDrawer(graphics);
                    renderer.render(drawer, () -> {
                    });
                    drawer.finish();
                }));
                return;
            }
            class_2960 anchor = switch (name) {
                case "crosshair" -> IdentifiedLayer.CROSSHAIR;
                case "boss_bar" -> IdentifiedLayer.BOSS_BAR;
                case "scoreboard" -> IdentifiedLayer.SCOREBOARD;
                case "effects" -> IdentifiedLayer.STATUS_EFFECTS;
                case "player_list" -> IdentifiedLayer.PLAYER_LIST;
                default -> throw new IllegalArgumentException(name);
            };
            // Other names replace the named layer with one that keeps its id. The callback passed
            // to the renderer calls finish and then draws the original layer, so the renderer
            // decides whether and when the original appears. finish runs again once the renderer
            // returns.
            wrapper.replaceLayer(anchor, layer -> IdentifiedLayer.of(anchor, (graphics, tickCounter) -> {
                GuiDrawer drawer = new GuiDrawer(graphics);
                renderer.render(drawer, () -> {
                    drawer.finish();
                    layer.render(graphics, tickCounter);
                });
                drawer.finish();
            }));
        });
    }

    public static class_2558 fileClickEvent(File file) {
        return new class_2558.class_10607(file);
    }

    public static class_2558 urlClickEvent(String url) {
        // URI.create throws IllegalArgumentException for a malformed url.
        return new class_2558.class_10608(URI.create(url));
    }

    public static class_2558 commandClickEvent(String command) {
        return new class_2558.class_10606(command);
    }

    public static class_2558 buttonClickEvent(String button, String arg) {
        // The text starts with buttonPrefix so parseButtonClick can read it back; a button name
        // containing a space would move the split point into the name.
        return new class_2558.class_10609("amethyst-button " + button + " " + arg);
    }

    /**
     * Returns {button, arg} only for a class_10609 event whose value, after one leading slash is
     * dropped, starts with buttonPrefix and still has a space after the button name. Example:
     * /amethyst-button open main menu gives {open, main menu}, while amethyst-button open gives
     * null.
     */
    public static String[] parseButtonClick(class_2558 event) {
        if (event instanceof class_2558.class_10609 command) {
            String value = command.comp_3506().startsWith("/") ? command.comp_3506().substring(1) : command.comp_3506();
            if (value.startsWith(buttonPrefix)) {
                // An empty arg still parses, because split with a limit keeps the trailing empty
                // string: b followed by a space gives {b, empty}.
                String[] parts = value.substring(buttonPrefix.length()).split(" ", 2);
                return parts.length == 2 ? parts : null;
            }
        }
        return null;
    }

    public static class_2568 hoverText(class_2561 text) {
        return new class_2568.class_10613(text);
    }
}
