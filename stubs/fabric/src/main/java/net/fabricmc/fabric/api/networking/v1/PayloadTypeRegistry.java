package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Fabric API's PayloadTypeRegistry: the payload types and codecs known for each direction. */
public final class PayloadTypeRegistry<B> {
    private static final PayloadTypeRegistry<class_9129> PLAY_S2C = new PayloadTypeRegistry<>();

    private final Map<class_8710.class_9154<?>, class_9139<? super B, ?>> types = new LinkedHashMap<>();

    private PayloadTypeRegistry() {
    }

    public static PayloadTypeRegistry<class_9129> playS2C() {
        return PLAY_S2C;
    }

    public synchronized <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super B, T> codec) {
        if (types.containsKey(id)) throw new IllegalArgumentException("Payload type already registered: " + id);
        types.put(id, codec);
    }

    /** Host side: the codec registered for a type, or null. */
    public synchronized class_9139<? super B, ?> get(class_8710.class_9154<?> id) {
        return types.get(id);
    }
}
