package dev.amethyst.client.module;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import dev.amethyst.client.config.SettingsManager;

/**
 * All registered modules, keyed by id; module instances are created lazily.
 */
public final class ModuleRegistry {

    /** Registry slot with a lazily created module instance. */
    public static final class Entry {
        public final ModuleInfo info;
        private final Supplier<? extends Module> factory;
        private Module instance;

        Entry(ModuleInfo info, Supplier<? extends Module> factory) {
            this.info = info;
            this.factory = factory;
        }

        /** Returns the module, creating and applying its saved settings on first access. */
        public Module getModule() {
            if (instance == null) {
                instance = factory.get();
                // Saved settings are applied right after creation, before any caller sees the
                // instance.
                SettingsManager.applyPending(info.id(), instance);
            }
            return instance;
        }

        /** The module instance, null until first access -- never creates one. */
        public Module getExistingModule() {
            return instance;
        }

        public boolean isEnabled() {
            return instance != null && instance.isEnabled();
        }

        /** Drops the instance so the next access creates a fresh one. */
        public void reset() {
            // No onDisable runs; the old instance is simply dropped.
            instance = null;
        }
    }

    /**
     * Insertion-ordered, so modules are listed and ticked in registration order.
     */
    private static final Map<String, Entry> registry = new LinkedHashMap<>();
    private static final List<Module> activeModules = new ArrayList<>();
    private static boolean initialized;
    private static long tickCount;

    private ModuleRegistry() {
    }

    public static void register(ModuleInfo info, Supplier<? extends Module> supplier) {
        // Registering an id again replaces its entry and drops any existing instance.
        registry.put(info.id(), new Entry(info, supplier));
    }

    public static Collection<Entry> getEntries() {
        return registry.values();
    }

    public static Entry getEntry(String id) {
        return registry.get(id);
    }

    public static List<Module> getActiveModules() {
        // The same list object is reused and cleared on every call; callers that keep it must copy
        // it.
        activeModules.clear();
        for (Entry entry : registry.values()) {
            // Modules never created can't be active.
            if (entry.instance != null && entry.instance.isActive()) {
                activeModules.add(entry.instance);
            }
        }
        return activeModules;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static long getTickCount() {
        return tickCount;
    }

    /**
     * Called on every client tick; the first call runs onEnable for modules that are already active,
     * then every call ticks the active modules.
     */
    public static void tick() {
        tickCount++;
        if (!initialized) {
            // Set before the hooks run, so setEnabled calls made inside onEnable run their own
            // hooks.
            initialized = true;
            // Copied because an onEnable hook that calls getActiveModules would clear the list
            // being iterated.
            for (Module enabled : new ArrayList<>(getActiveModules())) {
                enabled.onEnable();
            }
        }
        for (Module module : getActiveModules()) {
            module.tick();
        }
    }
}
