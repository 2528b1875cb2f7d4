package dev.amethyst.client.minimap;

import dev.amethyst.client.core.ChatMessenger;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Tracks the minimap limits a server announces, either through a {@link MinimapPayload} packet
 * or through formatting-code tags hidden in chat lines.
 * Query with {@link #isMinimapEnabled()}, {@link #isRadarAllowed()} and
 * {@link #isCaveModeAllowed(boolean)}. Everything is allowed until the server says otherwise.
 */
public final class ServerMinimapLimits {

    // Clears all limits
    private static final String RESET_TAG = "§r§e§s§e§t§x§a§e§r§o";
    // Disables radar and limits cave mode
    private static final String RADAR_LIMIT_TAG = "§f§a§i§r§x§a§e§r§o";
    // Allows cave mode in the Nether
    private static final String CAVE_LIMIT_TAG  = "§x§a§e§r§o§m§m§n§e§t§h§e§r§i§s§f§a§i§r";
    // Disables the minimap
    private static final String DISABLED_TAG    = "§n§o§m§i§n§i§m§a§p";

    /**
     * The flags are volatile so a write from an event or packet handler is seen by readers on
     * other threads. The four are not updated as one unit, so a reader can see some of a new set
     * and some of the old.
     */
    private static volatile boolean minimapDisabled;
    private static volatile boolean radarDisabled;
    private static volatile boolean caveModeLimited;
    /** Cave mode stays allowed in the Nether even when limited. */
    private static volatile boolean netherCavesOnly;

    private ServerMinimapLimits() {}

    /**
     * Payload carrying the server's minimap flags.
     *
     * <p>Bit 0 (0x01) = minimap disabled ({@link #isMinimapEnabled()} false).
     * Bit 1 (0x02) = radar disabled ({@link #isRadarAllowed()} false).
     * Bit 2 (0x04) = cave mode limited; see {@link #isCaveModeAllowed(boolean)}.
     * Bit 3 (0x08) = cave mode allowed only in the Nether.
     * <p>Direction: server → client.
     */
    public record MinimapPayload(byte flags) implements CustomPacketPayload {
        public static final Type<MinimapPayload> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath("amethyst", "minimap"));
        public static final StreamCodec<FriendlyByteBuf, MinimapPayload> CODEC = StreamCodec.of(
                (buf, payload) -> buf.writeByte(payload.flags),
                buf -> new MinimapPayload(buf.readByte())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public byte getFlags() {
            return flags;
        }
    }

    public static void register() {
        // Watch every game-chat line for the server's capability tags.
        ClientReceiveMessageEvents.GAME.register((msg, overlay) -> parseServerMessage(msg.getString()));
        // Fresh connection: assume permissive until the server says otherwise.
        ClientPlayConnectionEvents.JOIN.register((listener, sender, client) -> reset());
        // Disconnect clears too, so one server's limits never carry over to the next.
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> reset());

        // The flags byte sets every limit at once, replacing any chat-tag state.
        ChatMessenger.registerPayloadHandler(MinimapPayload.TYPE, MinimapPayload.CODEC, payload -> {
            // Each bit is read on its own and bits 4 to 7 are ignored. Unlike chat tags, the
            // payload can also clear flags. For example, flags 0x06 disable the radar and limit
            // cave mode, keep the minimap on, and leave the Nether exception off.
            minimapDisabled = (payload.flags & 0x01) != 0;
            radarDisabled   = (payload.flags & 0x02) != 0;
            caveModeLimited = (payload.flags & 0x04) != 0;
            netherCavesOnly = (payload.flags & 0x08) != 0;
        });
    }

    /** Back to permissive (no capability advertised). */
    public static void reset() {
        minimapDisabled = radarDisabled = caveModeLimited = netherCavesOnly = false;
    }

    /**
     * Scans a chat line for the server's capability tags. Lines without a §-code are skipped;
     * the reset tag clears the state first, so other tags on the same line still apply.
     */
    public static void parseServerMessage(String message) {
        if (message == null) return;
        // Most chat lines carry no formatting at all: bail in one cheap scan.
        if (message.indexOf('§') < 0) return;
        // Reset must run before the other checks. A line carrying the reset tag plus other tags
        // then ends with only those tags applied; moved below, it would wipe them.
        if (message.contains(RESET_TAG)) reset();

        // Chat tags only ever set flags to true. Only the reset tag, a new connection or a payload
        // can clear them.
        if (message.contains(RADAR_LIMIT_TAG)) {
            radarDisabled = true;
            caveModeLimited = true;
        }
        if (message.contains(CAVE_LIMIT_TAG)) {
            netherCavesOnly = true;
        }

        if (message.contains(DISABLED_TAG)) minimapDisabled = true;
    }

    /** Is the minimap usable at all on this server? */
    public static boolean isMinimapEnabled() {
        return !minimapDisabled;
    }

    /** May anything other than the local player be drawn? */
    public static boolean isRadarAllowed() {
        // Radar is also refused whenever the minimap is off, so callers need not check both.
        return !radarDisabled && !minimapDisabled;
    }

    /**
     * May cave mode run? When cave mode is limited, it is only allowed where the server permits
     * Nether caves and the caller reports a qualifying dimension.
     *
     * @param dimensionCapable true when the current dimension qualifies for Nether-only cave mode
     */
    public static boolean isCaveModeAllowed(boolean dimensionCapable) {
        // A disabled minimap overrides everything. When cave mode is limited and the Nether flag
        // is off, the result is false whatever dimensionCapable says.
        return !minimapDisabled && (!caveModeLimited || (dimensionCapable && netherCavesOnly));
    }

    /** One-line status for a chat/HUD note, or an empty string when fully permissive. */
    public static String getStatusMessage() {
        if (minimapDisabled) return "This server turned the minimap off.";
        // The Nether flag alone limits nothing, so it yields an empty status.
        if (!radarDisabled && !caveModeLimited) return "";
        // For example, radar off and caves limited with the Nether flag give "no radar, caves only
        // in the Nether".
        String detail = (radarDisabled ? "no radar" : "") + (radarDisabled && caveModeLimited ? ", " : "")
                + (caveModeLimited ? (netherCavesOnly ? "caves only in the Nether" : "no cave mode") : "");
        return "This server limits the minimap: " + detail + ".";
    }
}
