package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Minecraft's class_2378 (Registry): plain state, no game logic. */
public class class_2378<T> implements Iterable<T> {
    /** The registered values by id, in registration order (the host fills it). */
    public final Map<class_2960, T> entries = new LinkedHashMap<>();

    public class_2960 method_10221(T value) {
        for (Map.Entry<class_2960, T> e : entries.entrySet()) {
            if (e.getValue() == value) return e.getKey();
        }
        return null;
    }

    @Override
    public java.util.Iterator<T> iterator() {
        return entries.values().iterator();
    }
}
