/*
 * Gathers static wrappers that route the mod's calls through the class_310 instance from
 * class_310.method_1551() and through Fabric API registries and events. The HUD and screen hooks
 * wrap each game draw context in a DrawContextWrapper, pass it to the mod's renderer and call
 * finish on it afterwards. Other helpers read or change client state (screens, options, post
 * effects, the world renderer), build click and hover events, and read images or raw bytes from
 * resources. The class keeps no state of its own; every value it reads or writes lives on the
 * client object or in the registries.
 */
package dev.amethyst.client.helper;

import dev.amethyst.client.cape.CapeCache;
import dev.amethyst.client.cape.CapeManager;
import dev.amethyst.client.cape.SkinEntry;
import dev.amethyst.client.cape.SkinManager;
import dev.amethyst.client.hud.BackdropRenderer;
import dev.amethyst.client.hud.Renderer2;
import dev.amethyst.client.hud.ScreenRenderer;
import dev.amethyst.client.mixin.version.PostEffectAccessor;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_11405;
import net.minecraft.class_11719;
import net.minecraft.class_11885;
import net.minecraft.class_11910;
import net.minecraft.class_12392;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2519;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_2668;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_318;
import net.minecraft.class_3262;
import net.minecraft.class_3264;
import net.minecraft.class_3288;
import net.minecraft.class_3298;
import net.minecraft.class_337;
import net.minecraft.class_3489;
import net.minecraft.class_4071;
import net.minecraft.class_408;
import net.minecraft.class_4184;
import net.minecraft.class_4264;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_525;
import net.minecraft.class_640;
import net.minecraft.class_7172;
import net.minecraft.class_7367;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_757;
import net.minecraft.class_7920;
import net.minecraft.class_8113;
import net.minecraft.class_8685;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import net.minecraft.class_9296;
import net.minecraft.class_9334;

/**
 * Version-specific bridge between Amethyst and the Minecraft / Fabric APIs.
 */
public final class ClientHooks {

    private ClientHooks() {
    }

    /** The Minecraft version this copy targets. */
    public static final String GAME_VERSION = "1.21.11";

    public static final boolean ENABLE_HUD_OVERRIDE = true;
    public static final boolean ENABLE_SCREEN_HOOKS = true;

    /**
     * Attaches {@code renderer} after the vanilla player-list HUD element. The renderer draws into a
     * {@link DrawContextWrapper} instead of the game's own draw context.
     */
    public static void registerHud(Renderer2 renderer) {
        HudElementRegistry.attachElementAfter(
                VanillaHudElements.PLAYER_LIST,
                class_2960.method_60655("amethyst", "hud"),
                (DrawContext, Counter) -> {
                    DrawContextWrapper ctx = new DrawContextWrapper(DrawContext);
                    // The renderer gets the value of Counter.method_60637(false), and finish is
                    // called only after render returns.
                    renderer.render(ctx, Counter.method_60637(false));
                    ctx.finish();
                });
    }

    /**
     * Registers {@code renderer} to draw on top of every screen of {@code screenClass} after it renders.
     */
    public static void registerScreenOverlay(Class<? extends class_437> screenClass,
                                              ScreenRenderer renderer) {
        // The after-render listener is attached per screen instance from AFTER_INIT, because
        // Fabric's per-screen events are reached through the screen itself. The isInstance test
        // also matches subclasses of screenClass.
        ScreenEvents.AFTER_INIT.register((mc, screen, scaledWidth, scaledHeight) -> {
            if (!screenClass.isInstance(screen)) return;
            ScreenEvents.afterRender(screen).register((s, DrawContext, mouseX, mouseY, delta) -> {
                DrawContextWrapper ctx = new DrawContextWrapper(DrawContext);
                renderer.render(s, ctx, mouseX, mouseY);
                ctx.finish();
            });
        });
    }

    /**
     * Resolves the current account's skin, slim-model flag and cape. Outside a world the
     * skin and cape previews take precedence over the profile's own textures.
     */
    public static SkinEntry getCurrentProfile() {
        class_310 m = class_310.method_1551();
        UUID uuid = m.method_1548().method_44717();
        // In a world the local player's own profile is used; otherwise SkinLookup.lookup resolves
        // one from the session UUID.
        class_8685 profile = m.field_1724 != null
                ? m.field_1724.method_52814()
                : dev.amethyst.client.skin.SkinLookup.lookup(uuid);

        class_2960 skinTex = profile.comp_1626().comp_3627();
        // A profile with no cape leaves capeTex null.
        class_2960 capeTex = profile.comp_1627() == null ? null : profile.comp_1627().comp_3627();
        boolean slim = profile.comp_1629() == class_7920.field_41122;
        // The overrides apply only when there is no local player, and each SkinManager value
        // replaces the profile's value only when it is non-null.
        if (m.field_1724 == null) {
            if (SkinManager.getSkinTexture() != null) skinTex = SkinManager.getSkinTexture();
            if (SkinManager.getSlimModel() != null) slim = SkinManager.getSlimModel();

            // Cape order: preview texture, then CapeManager.currentFrame(), then CapeCache by
            // UUID. The profile's own cape stays only if all three are null.
            class_2960 previewCape = SkinManager.getPreviewTexture();
            if (previewCape == null) previewCape = CapeManager.currentFrame();
            if (previewCape == null) previewCape = CapeCache.getCape(uuid);
            if (previewCape != null) capeTex = previewCape;
        }

        return new SkinEntry(skinTex, slim, capeTex);
    }

/**
    Loads an image resource into an in-memory {@code NativeImage} for CPU-side processing.
    Returns null if the resource is missing or can't be read.
 */
    public static class_1011 loadImage(class_2960 id) {
        class_310 m = class_310.method_1551();
        // First tries a texture already registered under id, if it is a class_1043 that holds an
        // image. Otherwise the image is decoded from the resource stream.
        if (m.method_1531().method_4619(id) instanceof class_1043 tex
                && tex.method_4525() != null) {
            class_1011 source = tex.method_4525();
            // Return a copy so the caller owns the image it gets.
            class_1011 owned = new class_1011(source.method_4307(), source.method_4323(), true);
            // method_4317 copies the source pixels into the new image of the same width and
            // height.
            owned.method_4317(source);
            return owned;
        }
        try {
            Optional<class_3298> resource = m.method_1478().method_14486(id);
            if (!resource.isPresent()) return null;
            try (InputStream in = resource.get().method_14482()) {
                // Decoded fresh on each call, so the caller also owns this image.
                return class_1011.method_4309(in);
            }
        } catch (Exception e) {
            // Any failure while reading or decoding gives null, the same result as a missing
            // resource.
            return null;
        }
    }

/**
    Re-registers the title-screen panorama texture with the texture manager.
 */
    public static void setPanoramaBackground() {
        class_1060 textures = class_310.method_1551().method_1531();
        class_2960 panoramaId = class_2960.method_60656("textures/gui/title/background/panorama");
        // A new class_11405 built from the same id is registered under that id.
        textures.method_65876(panoramaId,
                new class_11405(panoramaId));
    }

    public static void takePanorama(File directory) {
        class_310 m = class_310.method_1551();
        m.method_35698(directory);
    }

    public static void saveScreenshot(String fileName) {
        class_310 m = class_310.method_1551();
        // The result callback is empty, so any text the save reports is dropped.
        class_318.method_22690(m.field_1697, fileName, m.method_1522(), 1,
                text -> {});
    }

/**
    Whether an overlay is currently shown.
 */
    public static boolean isOverlayShown() {
        return class_310.method_1551().method_18506() != null;
    }

    public static double getSwingProgress(class_1657 player) {
        class_12392 progress = player.method_6047().method_58694(class_9334.field_64680);
        // Uses the field_64680 component on the stack from method_6047 when present. Otherwise
        // class_12392.method_76734 derives one from the player, and method_76739 reads the value
        // from whichever is used.
        return (progress != null ? progress : class_12392.method_76734(player))
                .method_76739(player);
    }

/**
    The overlay currently covering the game, or null if none is shown.
 */
    public static class_4071 getLoadingOverlay() {
        class_310 m = class_310.method_1551();
        // Reads the same method_18506 value that isOverlayShown tests against null.
        class_4071 overlay = m.method_18506();
        return overlay;
    }

/**
    The currently open screen, or null.
 */
    public static class_437 getCurrentScreen() {
        return class_310.method_1551().field_1755;
    }

    public static void setScreen(class_437 screen) {
        class_310.method_1551().method_1507(screen);
    }

    public static class_4184 getCamera() {
        class_310 m = class_310.method_1551();
        // Comes from field_1773, the same object setColorGrade reads and changes.
        return m.field_1773.method_19418();
    }

/**
    Returns {@code style} using the font {@code fontName} from the amethyst namespace.
 */
    public static class_2583 withAmethystFont(class_2583 style, String fontName) {
        return style.method_27704(
                new class_11719.class_11721(class_2960.method_60655("amethyst", fontName)));
    }

/**
    Opens a chat screen pre-filled with {@code text}.
 */
    public static void openChatScreen(String text) {
        setScreen(new class_408(text, false));
    }

    public static void onScreenInit(class_525 screen) {
    }

    public static void openTestWorld() {
        // Both this and openCreateWorld hand over a callback that sets a new class_442 as the
        // screen.
        class_525.method_64248(class_310.method_1551(),
            () -> setScreen(new class_442()));
    }

    public static void openCreateWorld() {
        class_525.method_31130(class_310.method_1551(),
            () -> setScreen(new class_442()));
    }

    public static Object getPlayerCape(class_742 player) {
        var profile = player.method_52814();
        var cap = profile.comp_1627();
        // Returns the cape's comp_3627 value, the same field getCurrentProfile uses as the cape
        // texture, or null when the profile has no cape.
        return cap == null ? null : cap.comp_3627();
    }

    public static void pressButton(class_4264 widget) {
        // The widget is pressed with a class_11910 built from two zeros rather than from a real
        // input event.
        widget.method_25306(new class_11910(0, 0));
    }

/**
    Shows {@code msg} as the in-game overlay message.
 */
    public static void setActionBar(class_2561 msg) {
        class_310.method_1551().field_1705.method_1758(msg, false);
    }

/**
    Shows {@code msg} to the local player. No-op outside a world, when there is no player.
 */
    public static void sendPlayerMessage(class_2561 msg) {
        class_746 player = class_310.method_1551().field_1724;
        if (player != null) {
            player.method_7353(msg, false);
        }
    }

    public static <T extends class_8710> void registerPayloadReceiver(
            class_8710.class_9154<T> type,
            class_9139<? super class_9129, T> codec,
            java.util.function.Consumer<T> handler) {
        // The type and codec are registered for server-to-client play before the global receiver,
        // so Fabric can decode what the receiver gets. The handler sees only the payload, not the
        // context.
        PayloadTypeRegistry.playS2C().register(type, codec);
        ClientPlayNetworking.registerGlobalReceiver(type, (payload, context) -> handler.accept(payload));
    }

    public static void setHudHidden(boolean b) {
        class_310 m = class_310.method_1551();
        // Writes field_1842 directly; isHudHidden reads the same field, so the two round-trip.
        m.field_1690.field_1842 = b;
    }

    public static boolean isHudHidden() {
        class_310 m = class_310.method_1551();
        return m.field_1690.field_1842;
    }

    public static void overrideHudElement(String element, BackdropRenderer hud) {
        class_2960 name = switch (element) {
            case "crosshair" -> VanillaHudElements.CROSSHAIR;
            case "boss_bar" -> VanillaHudElements.BOSS_BAR;
            case "scoreboard" -> VanillaHudElements.SCOREBOARD;
            case "effects" -> VanillaHudElements.STATUS_EFFECTS;
            case "player_list" -> VanillaHudElements.PLAYER_LIST;
            case "food" -> VanillaHudElements.FOOD_BAR;
            // An unknown name throws before anything is registered, so a bad element leaves the
            // vanilla HUD unchanged.
            default -> throw new IllegalArgumentException(element);
        };
        // replaceElement passes in the existing element as elem, and the returned lambda draws in
        // its place.
        HudElementRegistry.replaceElement(name, (elem) -> 
        (DrawContext, Counter) -> {
            DrawContextWrapper ctx = new DrawContextWrapper(DrawContext);
            // The callback finishes the wrapper, then draws the vanilla element on the real
            // context. The backdrop therefore decides where the vanilla element falls relative to
            // its own drawing, or drops it by never calling the callback.
            hud.render(ctx, () -> {
                ctx.finish();
                elem.render(DrawContext, Counter);
            });
            // finish runs again after render returns, whether or not the callback was called.
            ctx.finish();
        });
    }

    public static class_2558 openFileClick(java.io.File file) {
        return new class_2558.class_10607(file);
    }

    public static class_2558 openUrlClick(String url) {
        // URI.create throws IllegalArgumentException for a string that is not a valid URI.
        return new class_2558.class_10608(java.net.URI.create(url));
    }

    public static class_2558 copyTextClick(String text) {
        return new class_2558.class_10606(text);
    }

    /**
     * Custom click event with an id in the amethyst namespace, carrying {@code payload} as a string payload.
     */
    public static class_2558 customClick(String id, String payload) {
        // The payload is always present when built here, so getAmethystClickParts returns it as
        // element 1.
        return new class_2558.class_11506(
                class_2960.method_60655("amethyst", id),
                Optional.of(class_2519.method_23256(payload)));
    }

    /**
     * If {@code origin} is an amethyst custom click event, returns {path, payload} (payload
     * empty if absent), otherwise {@code null}.
     */
    public static String[] getAmethystClickParts(class_2558 origin) {
        if (!(origin instanceof class_2558.class_11506 amethyst)) return null;
        // Custom clicks from other namespaces also give null, so callers handle only their own
        // ids.
        if (!amethyst.comp_4378().method_12836().equals("amethyst")) return null;
        // For example, customClick("open", "x") gives {"open", "x"}. An absent
        // payload, or one that method_68658 maps to empty, becomes "", so element 1 is never null.
        return new String[] {
            amethyst.comp_4378().method_12832(),
            amethyst.comp_4379().flatMap(value -> value.method_68658()).orElse(""),
        };
    }

    public static class_2568 showTextHover(class_2561 text) {
        return new class_2568.class_10613(text);
    }

    public static class_2561 getPlayerListName(class_640 info) {
        return class_2561.method_74062(new class_11885(class_9296.method_73307(info.method_2966()), true));
    }

    public static class_337 getBossBarHud() {
        return class_310.method_1551().field_1705.method_1740();
    }

    /**
     * Reads the given client resources from a pack, returning the raw bytes in the same order as
     * {@code paths} — {@code null} for an entry the pack doesn't contain or that wasn't read
     * because the pack failed.
     */
    public static byte[][] readResourceBytes(class_3288 pack, String[] paths) {
        // One slot per path, in the same order, and every slot starts as null.
        byte[][] out = new byte[paths.length][];
        // try-with-resources closes the opened pack source after the loop, including when the loop
        // stops on an exception.
        try (class_3262 source = pack.method_14458()) {
            for (int i = 0; i < paths.length; i++) {
                // Each path becomes an id through method_60656 and is looked up as
                // class_3264.field_14188. A path that method_60656 rejects throws like a failed
                // read.
                class_7367 entry = source.method_14405(class_3264.field_14188,
                        class_2960.method_60656(paths[i]));
                if (entry != null) {
                    try (InputStream input = (InputStream) entry.get()) {
                        // Example: with paths {"a","b","c"}, if reading "b" throws, the result is
                        // {bytes of a, null, null}, because the catch ends the whole loop.
                        out[i] = input.readAllBytes();
                    }
                }
            }
        } catch (Exception ignored) {
            // unreadable pack -> remaining entries stay null
        }
        return out;
    }

    public static void setAnimationsEnabled(boolean enabled) {
        class_310.method_1551().field_61504.method_72770(enabled);
    }

    public static class_1297 createPreviewEntity(boolean player, class_1937 world) {
        if (player) {
            // true gives a class_8113.class_8123 of type field_42457; false gives a class_1531 of
            // type field_6131, both in the given world.
            return new class_8113.class_8123(class_1299.field_42457, world);
        } else {
            return new class_1531(class_1299.field_6131, world);
        }
    }

    public static void reloadWorldRenderer() {
        class_310.method_1551().field_1769.method_3279();
    }

    public static boolean isLitCandle(class_2668 candle) {
        return candle.method_11491() == class_2668.field_25651;
    }

    public static boolean isEquippableItem(class_1799 stack) {
        return stack.method_31573(class_3489.field_63257);
    }

    public static void setColorGrade(String grade) {
        class_757 gr = class_310.method_1551().field_1773;
        class_2960 current = gr.method_62906();
        // null removes the current post effect only when it is in the amethyst namespace, so an
        // effect from another namespace stays active.
        if (grade == null) {
            if (current != null && current.method_12836().equals("amethyst")) {
                gr.method_62905();
            }
            return;
        }
        // The grade maps to amethyst:grade_<grade>; for example "warm" gives path grade_warm.
        class_2960 id = class_2960.method_60655("amethyst", "grade_" + grade);
        // Skipped when the same id is already active, so applying the same grade again does
        // nothing.
        if (!id.equals(current)) {
            ((PostEffectAccessor) gr).amethyst$setPostEffect(id);
        }
    }

    public static String getColorGrade() {
        class_2960 current = class_310.method_1551().field_1773.method_62906();
        // Returns the id's toString rather than the bare grade name given to setColorGrade, and ""
        // when no effect is set.
        return current == null ? "" : current.toString();
    }

    public static Map<String, class_7172<?>> getOptionMap(class_315 options) {
        // Map.of builds a fixed three-key map and throws if any option getter returns null.
        return Map.of(
                "weather", options.method_75333(),
                "leaves",  options.method_75334(),
                "transparency",     options.method_75337());
    }

    public static void refreshBlock(class_2338 pos) {
        class_310 mc = class_310.method_1551();
        // field_1687 is read without a null check, so this needs a loaded world.
        class_2680 state = mc.field_1687.method_8320(pos);
        // The block's current state is passed for both state arguments, along with flag 8.
        mc.field_1769.method_8570(mc.field_1687, pos, state, state, 8);
    }

    public static void initHooks() {
        // Only the chest models are registered here. The HUD and screen hooks above are registered
        // by their own calls.
        ChestModels.registerChestModels();
    }
}
