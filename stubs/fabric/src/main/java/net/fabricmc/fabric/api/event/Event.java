package net.fabricmc.fabric.api.event;

import net.minecraft.class_2960;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Stand-in for Fabric API's Event: a registry of listeners. invoker() calls every listener, phase by phase
 * (the default phase first, then the others in first-use order), each phase in registration order.
 */
public final class Event<T> {
    public static final class_2960 DEFAULT_PHASE = class_2960.method_60655("fabric", "default");

    private final Class<? super T> type;
    private final Function<T[], T> invokerFactory;
    private final Map<class_2960, List<T>> phases = new LinkedHashMap<>();
    private volatile T invoker;

    Event(Class<? super T> type, Function<T[], T> invokerFactory) {
        this.type = type;
        this.invokerFactory = invokerFactory;
        phases.put(DEFAULT_PHASE, new ArrayList<>());
        update();
    }

    public T invoker() {
        return invoker;
    }

    public void register(T listener) {
        register(DEFAULT_PHASE, listener);
    }

    public synchronized void register(class_2960 phase, T listener) {
        if (listener == null) throw new NullPointerException("listener");
        phases.computeIfAbsent(phase, p -> new ArrayList<>()).add(listener);
        update();
    }

    @SuppressWarnings("unchecked")
    private void update() {
        List<T> all = new ArrayList<>();
        for (List<T> l : phases.values()) all.addAll(l);
        invoker = invokerFactory.apply(all.toArray((T[]) Array.newInstance(type, all.size())));
    }
}
