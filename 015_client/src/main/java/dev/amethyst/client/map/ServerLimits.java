/*
 * Tracks which minimap features the connected server allows, and exposes them as allow checks and
 * a message for the player. Four volatile flags are set in two ways. Game messages are scanned for
 * fixed marker strings in parseServerTags, and an amethyst:minimap payload carries a flag byte
 * that overwrites all four flags at once. Joining or leaving a server clears them. register also
 * sets up receivers for the amethyst channel and, when the matching mods are absent, for the
 * xaerominimap:main and xaeroworldmap:main channels; a per-tick refreshState withdraws or
 * re-announces those receivers as the minimap and world_map modules are switched.
 */
package dev.amethyst.client.map;

import java.util.function.Consumer;

import dev.amethyst.client.helper.ClientHooks;
import dev.amethyst.client.module.ModuleRegistry;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/** Minimap gate: Amethyst + Xaero channels, server limits via chat markers */
public final class ServerLimits {

    /**
     * parseServerTags matches each marker as an exact substring with contains. The reset marker is
     * tested before the others, so one message can clear old limits and set new ones.
     */
    private static final String TINT_MARKER_RESET = "\u00A7r\u00A7e\u00A7s\u00A7e\u00A7t\u00A7x\u00A7a\u00A7e\u00A7r\u00A7o";
    private static final String RADAR_LIMIT_MARKER = "\u00a7f\u00a7a\u00a7i\u00a7r\u00a7x\u00a7a\u00a7e\u00a7r\u00a7o";
    private static final String CAVE_LIMIT_MARKER = "\u00a7x\u00a7a\u00a7e\u00a7r\u00a7o\u00a7m\u00a7m\u00a7n\u00a7e\u00a7t\u00a7h\u00a7e\u00a7r\u00a7i\u00a7s\u00a7f\u00a7a\u00a7i\u00a7r";
    private static final String MINIMAP_OFF_MARKER = "\u00a7n\u00a7o\u00a7m\u00a7i\u00a7n\u00a7i\u00a7m\u00a7a\u00a7p";

    /**
     * The chat and payload handlers write these flags and the is...Allowed checks read them.
     * volatile makes each write visible to readers on other threads. All four start false, which
     * means nothing is restricted.
     */
    private static volatile boolean minimapBlocked;
    private static volatile boolean radarBlocked;
    private static volatile boolean caveModeLimited;
    private static volatile boolean cavesOnlyNether;

    /**
     * Null until register runs. The two xaero entries also stay null when the matching mod is
     * loaded or their setup failed, and applyChannel ignores null.
     */
    private static ChannelRegistration minimapChannel;
    private static ChannelRegistration xaeroMinimapChannel;
    private static ChannelRegistration xaeroWorldMapChannel;
    // Last applied feature state; both start enabled
    private static boolean minimapActive = true;
    private static boolean worldMapActive = true;

    private ServerLimits() {
    }

    /** Registers the chat, connection, payload and tick hooks; call once at start-up. */
    public static void register() {
        // Overlay messages are scanned for limit markers too, but only non-overlay ones are
        // offered for waypoint sharing.
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            parseServerTags(message.getString());
            if (!overlay) {
                WaypointUtil.shareFromChat(message.getString());
            }
        });

        // Player chat is only checked for shared waypoints. Limit markers are read from game
        // messages alone.
        ClientReceiveMessageEvents.CHAT.register((message, raw, sender, params, ts) ->
            WaypointUtil.shareFromChat(message.getString())
        );

        // Clearing on both join and disconnect keeps one server's limits from carrying over to the
        // next, so a server must send its markers or payload again each session.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> resetState());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> resetState());

        // Each payload overwrites all four flags: 0x1 minimap off, 0x2 radar off, 0x4 cave mode
        // limited, 0x8 caves allowed in the Nether. For example, 0x06 blocks radar and limits
        // cave mode.
        Consumer<MinimapPayload> receiver = payload -> {
            minimapBlocked = (payload.flags & 0x1) != 0;
            radarBlocked = (payload.flags & 0x2) != 0;
            caveModeLimited = (payload.flags & 0x4) != 0;
            cavesOnlyNether = (payload.flags & 0x8) != 0;
        };

        // The receiver is handed to ClientHooks here. The announcer runnable below is not run
        // during register; applyChannel runs it only when refreshState sees the minimap module
        // switched back on.
        ClientHooks.registerPayloadReceiver(
            MinimapPayload.TYPE,
            MinimapPayload.CODEC,
            receiver
        );
        minimapChannel = new ChannelRegistration(MinimapPayload.ID, () -> ClientPlayNetworking.registerGlobalReceiver(
            MinimapPayload.TYPE,
            (payload, ctx) -> receiver.accept(payload)
        ));

        FabricLoader loader = FabricLoader.getInstance();
        // The fake xaero channels are set up only when neither xaerominimap nor xaerominimapfair
        // is loaded, and the world map channel only when xaeroworldmap is absent.
        if (!loader.isModLoaded("xaerominimap") && !loader.isModLoaded("xaerominimapfair")) {
            xaeroMinimapChannel = registerChannel("xaerominimap");
        }
        if (!loader.isModLoaded("xaeroworldmap")) {
            xaeroWorldMapChannel = registerChannel("xaeroworldmap");
        }

        // The modules can be switched on or off after registration.
        ClientTickEvents.END_CLIENT_TICK.register(client -> refreshState());
    }

    /** Announces or withdraws the minimap channels to follow the module switches. */
    public static void refreshState() {
        // An id with no registry entry counts as disabled.
        boolean minimapOn = isFeatureEnabled("minimap");
        boolean worldMapOn = isFeatureEnabled("world_map");
        // Channels change only on a transition, so the per-tick call does no registration work
        // while the switches stay put. The minimap switch drives both the amethyst channel and the
        // xaerominimap channel.
        if (minimapOn != minimapActive) {
            minimapActive = minimapOn;
            applyChannel(minimapChannel, minimapOn);
            applyChannel(xaeroMinimapChannel, minimapOn);
        }
        if (worldMapOn != worldMapActive) {
            worldMapActive = worldMapOn;
            applyChannel(xaeroWorldMapChannel, worldMapOn);
        }
    }

    /**
     * When the switch is on, the stored announcer registers the receiver again; when it is off,
     * the receiver is unregistered by id. Failures are logged rather than thrown, because this
     * runs inside the client tick handler.
     */
    private static void applyChannel(ChannelRegistration channel, boolean on) {
        if (channel == null) return;
        try {
            if (on) {
                channel.announcer.run();
            } else {
                ClientPlayNetworking.unregisterGlobalReceiver(channel.id);
            }
        } catch (RuntimeException e) {
            System.err.println(("[amethyst] could not " + (on ? "announce " : "withdraw ") + channel.id + ": " + e));
        }
    }

    private static boolean isFeatureEnabled(String id) {
        ModuleRegistry.Entry e = ModuleRegistry.getEntry(id);
        return e != null && e.isEnabled();
    }

    private static ChannelRegistration registerChannel(String namespace) {
        // For example, the namespace "xaeroworldmap" gives the channel id xaeroworldmap:main.
        class_2960 id = class_2960.method_60655(namespace, "main");
        var type = new class_8710.class_9154<UnknownPayload>(id);
        // The encoder writes nothing. The decoder skips every readable byte so the buffer is fully
        // consumed, and returns an empty UnknownPayload, which drops the content.
        class_9139<class_2540, UnknownPayload> codec = class_9139.method_56437(
            (buf, payload) -> {},
            buf -> {
                buf.skipBytes(buf.readableBytes());
                return new UnknownPayload(type);
            }
        );
        // If registration throws, null is returned. That channel then never takes part in
        // refreshState.
        try {
            ClientHooks.registerPayloadReceiver(
                type,
                codec,
                payload -> {}
            );

            return new ChannelRegistration(id, () -> ClientPlayNetworking.registerGlobalReceiver(
                type,
                (payload, ctx) -> {}
            ));
        } catch (RuntimeException e) {
            System.err.println(("[amethyst] could not announce " + namespace + ":main: " + e));
            return null;
        }
    }

    /**
     * Called on join, on disconnect, and when the reset marker appears in a message.
     */
    public static void resetState() {
        minimapBlocked = false;
        radarBlocked = false;
        caveModeLimited = false;
        cavesOnlyNether = false;
    }

    /** Parse Xaero-style limit markers from server chat messages. */
    public static void parseServerTags(String msg) {
        // Null messages, and messages without the character '§', are dropped before any marker
        // search.
        if (msg == null || msg.indexOf('§') < 0) {
            return;
        }

        // Reset comes first, so a message with both the reset marker and a limit marker ends with
        // that limit set.
        if (msg.contains(TINT_MARKER_RESET)) {
            resetState();
        }

        // One marker sets two flags: radar blocked and cave mode limited.
        if (msg.contains(RADAR_LIMIT_MARKER)) {
            radarBlocked = true;
            caveModeLimited = true;
        }

        // Markers only ever set flags. Flags are cleared only by the reset marker, a payload, or a
        // connection change.
        if (msg.contains(CAVE_LIMIT_MARKER)) {
            cavesOnlyNether = true;
        }

        if (msg.contains(MINIMAP_OFF_MARKER)) {
            minimapBlocked = true;
        }
    }

    public static boolean isMinimapAllowed() {
        return !minimapBlocked;
    }

    public static boolean isRadarAllowed() {
        // A blocked minimap also blocks radar.
        return !radarBlocked && !minimapBlocked;
    }

    public static boolean isCaveModeAllowed(boolean dimensionIsNether) {
        if (minimapBlocked) {
            return false;
        }

        // For example, with caveModeLimited and cavesOnlyNether both true, cave mode is allowed
        // only when dimensionIsNether is true. With cavesOnlyNether false, cave mode is denied
        // everywhere.
        return !caveModeLimited || (dimensionIsNether && cavesOnlyNether);
    }

    /**
     * For example, radar blocked and caves limited to the Nether gives "This server limits the
     * minimap: no radar, caves only in the Nether." The result is empty when nothing is limited,
     * and cavesOnlyNether alone gives an empty string too.
     */
    public static String getRestrictionMessage() {
        if (minimapBlocked) {
            return "This server turned the minimap off. Waypoints still work.";
        }

        if (!radarBlocked && !caveModeLimited) {
            return "";
        }

        return "This server limits the minimap: "
            + (radarBlocked ? "no radar" : "")
            + (radarBlocked && caveModeLimited ? ", " : "")
            + (caveModeLimited ? (cavesOnlyNether ? "caves only in the Nether" : "no cave mode") : "")
            + ".";
    }

    /**
     * id is used to unregister the receiver, and announcer registers the global receiver again.
     */
    private record ChannelRegistration(class_2960 id, Runnable announcer) {
    }

    /**
     * The payload on amethyst:minimap. Its codec writes and reads exactly one flag byte.
     */
    public record MinimapPayload(byte flags) implements class_8710 {
        public static final class_2960 ID = class_2960.method_60655("amethyst", "minimap");
        public static final class_8710.class_9154<MinimapPayload> TYPE = new class_8710.class_9154<>(ID);
        public static final class_9139<class_2540, MinimapPayload> CODEC = class_9139.method_56437(
            (buf, payload) -> buf.method_52997(payload.flags),
            buf -> new MinimapPayload(buf.readByte())
        );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Stands for any payload received on the xaero channels and carries nothing but its type.
     */
    private record UnknownPayload(class_8710.class_9154<UnknownPayload> type) implements class_8710 {
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return type;
        }
    }
}
