package dev.amethyst.client.map;

import dev.amethyst.client.core.ScreenManager;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Minimap limits a server can set: invisible colour-code watermarks in its chat
 * messages, and a flags packet.
 */
public final class MinimapServerRules {

    // server watermarks, in chat:
    // resets all limits first:
    private static final String RESET_MARKER = "§r§e§s§e§t§x§a§e§r§o";
    // "no radar + no caves":
    private static final String LIMIT_MARKER = "§f§a§i§r§x§a§e§r§o";
    // "caves allowed, but only in the Nether" (only matters while cave mode is limited):
    private static final String CAVE_MARKER = "§x§a§e§r§o§m§m§n§e§t§h§e§r§i§s§f§a§i§r";
    // "minimap turned off on this server":
    private static final String OFF_MARKER = "§n§o§m§i§n§i§m§a§p";

    // reset to unlimited on join and disconnect; the server locks specific things
    // with the markers or the flags packet
    private static volatile boolean minimapOff;
    private static volatile boolean noRadar;
    private static volatile boolean noCaveMode;
    private static volatile boolean cavesOnlyInNether;

    /**
     * The flags travel as a single byte, written and read as one byte by the codec under the
     * amethyst:minimap id.
     */
    public record MinimapFlagsPayload(byte flags) implements class_8710 {
        public static final class_8710.class_9154<MinimapFlagsPayload> PACKET_ID =
                new class_8710.class_9154<>(class_2960.method_60655("amethyst", "minimap"));
        public static final class_9139<class_2540, MinimapFlagsPayload> PACKET_CODEC =
                class_9139.method_56437((buf, value) -> buf.method_52997(value.flags),
                                        buf -> new MinimapFlagsPayload(buf.readByte()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return PACKET_ID;
        }

        public byte getFlags() {
            return flags;
        }
    }

    private MinimapServerRules() {
    }

    public static void register() {
        // Every game message is scanned, whether or not it is shown as an overlay.
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> parseServerMessage(message.getString()));
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> reset());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
        ScreenManager.registerPayloadHandler(MinimapFlagsPayload.PACKET_ID, MinimapFlagsPayload.PACKET_CODEC, payload -> {
            // Each packet replaces all four limits at once; higher bits are ignored. Bits are 0x1
            // off, 0x2 no radar, 0x4 no caves and 0x8 Nether caves. For example, flags 0x6 means
            // no radar and no caves with the minimap still on.
            minimapOff = (payload.flags & 0x1) != 0;
            noRadar = (payload.flags & 0x2) != 0;
            noCaveMode = (payload.flags & 0x4) != 0;
            cavesOnlyInNether = (payload.flags & 0x8) != 0;
        });
    }

    /** Back to unlimited. */
    public static void reset() {
        minimapOff = false;
        noRadar = false;
        noCaveMode = false;
        cavesOnlyInNether = false;
    }

    public static void parseServerMessage(String message) {
        if (message == null || message.indexOf('§') < 0) {
            return; // no colour codes, no marker, skip the string scans
        }
        // Reset is checked before the other markers, so a message carrying both reset and a limit
        // ends with that limit in force.
        if (message.contains(RESET_MARKER)) {
            reset();
        }
        // Markers only ever add limits; they are cleared only by the reset marker, by join or
        // disconnect, or by a flags packet.
        if (message.contains(LIMIT_MARKER)) {
            noRadar = true;
            noCaveMode = true;
        }
        if (message.contains(CAVE_MARKER)) {
            cavesOnlyInNether = true;
        }
        if (message.contains(OFF_MARKER)) {
            minimapOff = true;
        }
    }

    public static boolean isEnabled() {
        return !minimapOff;
    }

    public static boolean isRadarAllowed() {
        return !noRadar && !minimapOff;
    }

    public static boolean canShowCaves(boolean inNether) {
        // cavesOnlyInNether matters only while noCaveMode is set. With cave mode unlimited, caves
        // show in every dimension.
        return !minimapOff && (!noCaveMode || (inNether && cavesOnlyInNether));
    }

    /** Readable summary of the active limits, empty when there are none. */
    public static String getLimitDescription() {
        if (minimapOff) {
            return "This server turned the minimap off.";
        }
        if (!noRadar && !noCaveMode) {
            return "";
        }
        // With all limits set except off, this reads "This server limits the minimap: no radar,
        // caves only in the Nether."
        return "This server limits the minimap: " +
                (noRadar ? "no radar" : "") + (noRadar && noCaveMode ? ", " : "") +
                (noCaveMode ? (cavesOnlyInNether ? "caves only in the Nether" : "no cave mode") : "") + ".";
    }
}
