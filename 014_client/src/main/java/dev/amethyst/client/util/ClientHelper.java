/*
 * Thin static facade that the rest of the client calls instead of touching Fabric and Minecraft
 * client APIs directly. Its three render hooks all create a fresh RenderContext for each draw call
 * and flush it afterwards, so queued drawing never leaks into the next frame or element. Most
 * other helpers read or set state on the object from class_310.method_1551(). The click-event
 * builders and toAmethystArgs work as a pair over the "amethyst" namespace, so a click made by
 * ofAmethystNbt can be split back into its key and data.
 */
package dev.amethyst.client.util;

import dev.amethyst.client.hud.HudReplacement;
import dev.amethyst.client.hud.HudRenderer;
import dev.amethyst.client.hud.ScreenRenderer;
import dev.amethyst.client.preview.CapeManager;
import dev.amethyst.client.preview.PlayerSkinInfo;
import dev.amethyst.client.preview.ProfileOverrides;
import dev.amethyst.client.preview.SkinFiles;
import dev.amethyst.client.account.LocalProfileFallback;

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
import net.minecraft.class_11405;
import net.minecraft.class_11719;
import net.minecraft.class_11910;
import net.minecraft.class_12079;
import net.minecraft.class_2519;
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
import net.minecraft.class_7920;
import net.minecraft.class_8685;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Facade over Fabric and Minecraft client calls.
 */
public final class ClientHelper {
    public static final String VERSION = "1.21.11";

    private ClientHelper() {}

    public static void registerHudRenderer(HudRenderer renderer) {
        // The element is added at the end of the HUD list under the id amethyst:hud, so it draws
        // after the elements already registered.
        HudElementRegistry.addLast(class_2960.method_60655("amethyst", "hud"), (gfx, ticker) -> {
            RenderContext context = new RenderContext(gfx);
            renderer.render(context, ticker.method_60637(false));
            // Flushing after the renderer returns makes everything it queued draw within this HUD
            // pass.
            context.flush();
        });
    }

    public static void registerScreenRenderer(Class<? extends class_437> type, ScreenRenderer renderer) {
        // The type check uses isInstance, so subclasses of the given screen class also get the
        // renderer, and the render hook is attached to that particular screen object.
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (!type.isInstance(screen)) return;
            ScreenEvents.afterRender(screen).register((current, gfx, mouseX, mouseY, tickDelta) -> {
                RenderContext context = new RenderContext(gfx);
                renderer.render(current, context, mouseX, mouseY);
                context.flush();
            });
        });
    }

    public static PlayerSkinInfo getLocalPlayerInfo() {
        class_310 client = class_310.method_1551();
        UUID uuid = client.method_1548().method_44717();
        // Inside a world the profile comes from the player; without one, a fallback profile is
        // built from the session UUID.
        class_8685 profile = client.field_1724 != null ? client.field_1724.method_52814() : LocalProfileFallback.forUuid(uuid);

        class_2960 skin = profile.comp_1626().comp_3627();
        class_2960 cape = profile.comp_1627() == null ? null : profile.comp_1627().comp_3627();
        // Slim is true only when the profile's model equals class_7920.field_41122; any other
        // value means the wide model.
        boolean slim = profile.comp_1629() == class_7920.field_41122;

        // Without a world player, apply the stored skin, model and cape overrides.
        if (client.field_1724 == null) {
            if (ProfileOverrides.getSkin() != null) skin = ProfileOverrides.getSkin();
            if (ProfileOverrides.getSlim() != null) slim = ProfileOverrides.getSlim();
            // Cape sources are tried in order (stored override, then the cape chosen in
            // CapeManager, then a file found for this UUID), and the first non-null one wins; if
            // all are null, the profile's own cape stays.
            class_2960 override = ProfileOverrides.getCape();
            if (override == null) override = CapeManager.getSelectedCape();
            if (override == null) override = SkinFiles.findCape(uuid);
            if (override != null) cape = override;
        }

        return new PlayerSkinInfo(skin, slim, cape);
    }

    /**
     * Returns null when the id is neither a dynamic texture with an image nor a readable resource;
     * otherwise the caller gets its own image object.
     */
    public static class_1011 loadNativeImage(class_2960 id) {
        class_310 client = class_310.method_1551();

        // A loaded dynamic texture: hand back a detached copy of its image.
        if (client.method_1531().method_4619(id) instanceof class_1043 dynamic && dynamic.method_4525() != null) {
            class_1011 source = dynamic.method_4525();
            class_1011 copy = new class_1011(source.method_4307(), source.method_4323(), true);
            copy.method_4317(source);
            return copy;
        }

        // Otherwise read it from the resource manager.
        try {
            Optional<class_3298> resource = client.method_1478().method_14486(id);
            // An absent resource gives null, the same result as a read or decode failure.
            if (resource.isEmpty()) return null;

            // try-with-resources closes the stream even when decoding throws, and that exception
            // becomes null in the catch below.
            try (InputStream in = resource.get().method_14482()) {
                return class_1011.method_4309(in);
            }
        } catch (Exception ex) {
            return null;
        }
    }

    public static void setPanoramaBackground() {
        class_2960 id = class_2960.method_60656("textures/gui/title/background/panorama");
        class_310.method_1551().method_1531().method_65876(id, new class_11405(id));
    }

    public static void openFile(java.io.File file) {
        class_310.method_1551().method_35698(file);
    }

    public static void runCommand(String command) {
        class_310 client = class_310.method_1551();
        // The result callback is empty, so the command's outcome is ignored.
        class_318.method_22690(client.field_1697, command, client.method_1522(), 1, result -> {});
    }

    public static boolean isInLevel() {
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

    public static class_2583 withAmethystFont(class_2583 style, String name) {
        return style.method_27704(new class_11719.class_11721(class_2960.method_60655("amethyst", name)));
    }

    public static void openTextScreen(String text) {
        setScreen(new class_408(text, false));
    }

    public static void consumeScreen(class_525 screen) {
    }

    public static void openTitleWithRealms() {
        // The title screen is passed as the continuation that runs after the class_525 call.
        class_525.method_64248(class_310.method_1551(), () -> setScreen(new class_442()));
    }

    public static void openTitleWithWarning() {
        class_525.method_31130(class_310.method_1551(), () -> setScreen(new class_442()));
    }

    public static Object getCapeTexture(class_742 player) {
        class_12079.class_12081 cape = player.method_52814().comp_1627();
        // Gives null when the player's profile has no cape, otherwise the cape's texture id.
        return cape == null ? null : cape.comp_3627();
    }

    public static void centerWidget(class_4264 text) {
        text.method_25306(new class_11910(0, 0));
    }

    public static void setOverlayMessage(class_2561 text) {
        class_310.method_1551().field_1705.method_1758(text, false);
    }

    /** Posts a line to the player's chat. */
    public static void sendPlayerMessage(class_2561 text) {
        class_746 player = class_310.method_1551().field_1724;
        // Without a player, for example on the title screen, the message is dropped without any
        // error.
        if (player != null) player.method_7353(text, false);
    }

    public static <T extends class_8710> void registerPayloadReceiver(
            class_8710.class_9154<T> type,
            class_9139<? super class_9129, T> codec,
            Consumer<T> receiver) {
        // The payload type is registered for server-to-client play before the receiver, and the
        // receiver is given only the payload; the networking context is dropped.
        PayloadTypeRegistry.playS2C().register(type, codec);
        ClientPlayNetworking.registerGlobalReceiver(type, (payload, context) -> receiver.accept(payload));
    }

    public static void setAutoJump(boolean enabled) {
        class_310.method_1551().field_1690.field_1842 = enabled;
    }

    public static boolean isAutoJump() {
        return class_310.method_1551().field_1690.field_1842;
    }

    /**
     * Wraps a vanilla HUD element, picked by name, in a module's replacement;
     * an unknown name throws.
     */
    public static void replaceHudElement(String element, HudReplacement replacement) {
        class_2960 id = switch (element) {
            case "crosshair" -> VanillaHudElements.CROSSHAIR;
            case "boss_bar" -> VanillaHudElements.BOSS_BAR;
            case "scoreboard" -> VanillaHudElements.SCOREBOARD;
            case "effects" -> VanillaHudElements.STATUS_EFFECTS;
            case "player_list" -> VanillaHudElements.PLAYER_LIST;
            case "food" -> VanillaHudElements.FOOD_BAR;
            default -> throw new IllegalArgumentException(element);
        };
        // The replacement gets a callback that draws the vanilla element. The callback flushes
        // first, so anything queued before it draws under the vanilla element, and the final flush
        // draws anything queued afterwards on top. If the replacement never calls the callback,
        // the vanilla element is not drawn at all.
        HudElementRegistry.replaceElement(id, original -> (gfx, ticker) -> {
            RenderContext context = new RenderContext(gfx);
            replacement.render(context, () -> {
                context.flush();
                original.render(gfx, ticker);
            });
            context.flush();
        });
    }

    public static class_2558 fromFile(java.io.File file) {
        return new class_2558.class_10607(file);
    }

    public static class_2558 fromUri(String uri) {
        return new class_2558.class_10608(URI.create(uri));
    }

    public static class_2558 fromText(String text) {
        return new class_2558.class_10606(text);
    }

    /** An amethyst: click whose payload is an NBT string. */
    public static class_2558 ofAmethystNbt(String key, String nbt) {
        // The NBT string is wrapped as a string tag and stored as the click's payload, under the
        // id amethyst:key.
        return new class_2558.class_11506(class_2960.method_60655("amethyst", key), Optional.of(class_2519.method_23256(nbt)));
    }

    /** Takes an amethyst: click apart into {key, data}, or null for any other click. */
    public static String[] toAmethystArgs(class_2558 event) {
        // Only custom clicks in the amethyst namespace match. The key is the id's path, and the
        // data is the string value of the payload, or "" when there is no payload or no string
        // value. For example, ofAmethystNbt("open", "x") comes back as {"open", "x"}.
        if (event instanceof class_2558.class_11506 custom && custom.comp_4378().method_12836().equals("amethyst")) {
            return new String[] {
                    custom.comp_4378().method_12832(),
                    custom.comp_4379().flatMap(n -> n.method_68658()).orElse("")
            };
        }
        return null;
    }

    public static class_2568 hoverText(class_2561 text) {
        // Builds a hover event that shows the given text.
        return new class_2568.class_10613(text);
    }
}
