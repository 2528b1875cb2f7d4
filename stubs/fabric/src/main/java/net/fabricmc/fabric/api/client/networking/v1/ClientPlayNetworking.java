/*
 * Receivers are kept per channel id, in registration order.
 */
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Stand-in for Fabric API's ClientPlayNetworking: the client's global payload receivers by channel. */
public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new LinkedHashMap<>();

    private ClientPlayNetworking() {
    }

    public static synchronized <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type,
                                                                                  PlayPayloadHandler<T> handler) {
        if (PayloadTypeRegistry.playS2C().get(type) == null) {
            throw new IllegalArgumentException("Payload type not registered for server to client: " + type);
        }
        return RECEIVERS.putIfAbsent(type.comp_2242(), handler) == null;
    }

    public static synchronized PlayPayloadHandler<?> unregisterGlobalReceiver(class_2960 id) {
        return RECEIVERS.remove(id);
    }

    public static synchronized Set<class_2960> getGlobalReceivers() {
        return new LinkedHashSet<>(RECEIVERS.keySet());
    }

    /** Host side: hands a payload from the server to its receiver; false when none is registered. */
    @SuppressWarnings("unchecked")
    public static boolean receive(class_8710.class_9154<?> type, class_8710 payload, Context context) {
        PlayPayloadHandler<class_8710> handler;
        synchronized (ClientPlayNetworking.class) {
            handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(type.comp_2242());
        }
        if (handler == null) return false;
        // The handler runs on the caller's thread, unlike Fabric API, which runs it on the client
        // thread; Context here also lacks player() and responseSender().
        handler.receive(payload, context);
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        class_310 client();
    }
}
