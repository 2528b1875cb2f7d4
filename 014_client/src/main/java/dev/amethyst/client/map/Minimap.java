package dev.amethyst.client.map;

import dev.amethyst.client.util.ClientHelper;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Tracks the minimap restrictions imposed by the current server, received
 * either through the {@code amethyst:minimap} payload or through marker
 * strings embedded in game messages.
 */
public final class Minimap {

    // Marker strings a server embeds in game messages to announce minimap restrictions.
    private static final String resetTag = "§r§e§s§e§t§x§a§e§r§o";
    private static final String radarTag = "§f§a§i§r§x§a§e§r§o";
    private static final String caveTag = "§x§a§e§r§o§m§m§n§e§t§h§e§r§i§s§f§a§i§r";
    private static final String offTag = "§n§o§m§i§n§i§m§a§p";

    /**
     * Volatile, so writes made in the message, connection and payload callbacks are visible to any
     * thread that reads these flags. Restrictions stay in force until reset, the next payload, a
     * join or a disconnect.
     */
    private static volatile boolean minimapDisabled;
    private static volatile boolean radarDisabled;
    private static volatile boolean caveLimited;
    private static volatile boolean caveNetherOnly;

    private Minimap() {
    }

    /** Bit 0: minimap off, bit 1: radar off, bit 2: cave mode restricted, bit 3: cave mode Nether-only. */
    public record MinimapPayload(byte flags) implements class_8710 {
        public static final class_8710.class_9154<MinimapPayload> TYPE = new class_8710.class_9154<>(
                class_2960.method_60655("amethyst", "minimap"));
        public static final class_9139<class_2540, MinimapPayload> CODEC = class_9139
                .method_56437((buf, value) -> buf.method_52997(value.flags), buf -> new MinimapPayload(buf.readByte()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }

        public byte getFlags() {
            return flags;
        }
    }

    public static void init() {
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> parseServerMessage(message.getString()));
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> reset());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());

        ClientHelper.registerPayloadReceiver(MinimapPayload.TYPE, MinimapPayload.CODEC, payload -> {
            // A payload replaces all four flags at once, so flags set by earlier markers are
            // cleared. Only bits 0 to 3 are read; higher bits are ignored.
            minimapDisabled = (payload.flags & 0x01) != 0;
            radarDisabled = (payload.flags & 0x02) != 0;
            caveLimited = (payload.flags & 0x04) != 0;
            caveNetherOnly = (payload.flags & 0x08) != 0;
        });
    }

    /**
     * Clears all server-imposed restrictions; called on join and disconnect.
     */
    public static void reset() {
        minimapDisabled = false;
        radarDisabled = false;
        caveLimited = false;
        caveNetherOnly = false;
    }

    /**
     * Scans one game message for the minimap marker strings.
     * Only messages carrying a section sign can contain a marker, so all
     * others are rejected after a single character scan.
     */
    public static void parseServerMessage(String message) {
        // A message with no section sign cannot hold any marker, so it returns before touching any
        // flag.
        if (message == null || message.indexOf('§') < 0) {
            return;
        }
        // Reset is checked before the other tags. A message carrying the reset tag and another tag
        // therefore ends with that other restriction in force.
        if (message.contains(resetTag)) {
            reset();
        }
        // This tag limits cave mode as well as turning off the radar.
        if (message.contains(radarTag)) {
            radarDisabled = true;
            caveLimited = true;
        }
        // This only takes effect together with caveLimited. On its own it leaves cave mode allowed
        // everywhere.
        if (message.contains(caveTag)) {
            caveNetherOnly = true;
        }
        if (message.contains(offTag)) {
            minimapDisabled = true;
        }
    }

    public static boolean isEnabled() {
        return !minimapDisabled;
    }

    public static boolean isRadarAllowed() {
        // Turning the minimap off also turns off the radar.
        return !radarDisabled && !minimapDisabled;
    }

    public static boolean isCaveModeAllowed(boolean inNether) {
        // && binds tighter than ||. Cave mode is allowed when it is not limited, or when the
        // player is in the Nether and Nether-only is set.
        return !minimapDisabled && (!caveLimited || inNether && caveNetherOnly);
    }

    /** The active server restriction as a short sentence, or "" when none is in force. */
    public static String getRestrictionMessage() {
        if (minimapDisabled) {
            return "This server turned the minimap off.";
        }
        if (!radarDisabled && !caveLimited) {
            return "";
        }
        var sb = new StringBuilder("This server limits the minimap: ");
        if (radarDisabled) {
            sb.append("no radar");
        }
        // The separator is added only when both parts appear, e.g. "This server limits the
        // minimap: no radar, caves only in the Nether."
        if (radarDisabled && caveLimited) {
            sb.append(", ");
        }
        if (caveLimited) {
            sb.append(caveNetherOnly ? "caves only in the Nether" : "no cave mode");
        }
        sb.append('.');
        return sb.toString();
    }
}
