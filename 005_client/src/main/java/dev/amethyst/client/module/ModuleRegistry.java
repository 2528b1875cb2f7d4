/*
 * Maps module ids to entries in registration order, and each entry creates its module from the
 * factory on the first getModule call. On its first call, tick sets started and runs onEnable for
 * modules already active, because Module.setEnabled skips its hooks until then. After that it
 * calls onTick on each instantiated active module every tick.
 */
package dev.amethyst.client.module;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Holds the registered modules. Module instances are created lazily from
 * their factories on first use.
 */
public final class ModuleRegistry {

    /** A registered module: metadata plus a lazy factory. */
    public static final class Entry {
        public final ModuleInfo info;
        private final Supplier<? extends Module> factory;
        private Module module;

        Entry(ModuleInfo info, Supplier<? extends Module> factory) {
            this.info = info;
            this.factory = factory;
        }

        /** The module instance, creating it on first use. */
        public Module getModule() {
            if (module == null) {
                module = factory.get();
            }
            return module;
        }

        /** The instance, or null if it has not been needed yet. */
        public Module peekModule() {
            return module;
        }

        public boolean isModuleEnabled() {
            // This check never creates the instance, so a module that was never created reads as
            // disabled.
            return module != null && module.isEnabled();
        }
    }

    private static final Map<String, Entry> entriesById = new LinkedHashMap<>();
    private static final List<Module> activeModules = new ArrayList<>();
    private static boolean started;
    private static long tickCount;

    private ModuleRegistry() {
    }

    public static void register(ModuleInfo info, Supplier<? extends Module> factory) {
        // Registering an id again replaces its entry and drops any created instance. The
        // LinkedHashMap keeps the id's original position.
        entriesById.put(info.getId(), new Entry(info, factory));
    }

    public static Collection<Entry> getEntries() {
        return entriesById.values();
    }

    public static Entry getEntry(String id) {
        return entriesById.get(id);
    }

    /** Active modules that have been instantiated. */
    public static List<Module> getActiveModules() {
        // One shared list is cleared and refilled on every call, so a list returned earlier
        // changes when this is called again.
        activeModules.clear();
        for (Entry entry : entriesById.values()) {
            if (entry.module != null && entry.module.isActive()) {
                activeModules.add(entry.module);
            }
        }
        return activeModules;
    }

    public static boolean isStarted() {
        return started;
    }

    public static long getTickCount() {
        return tickCount;
    }

    public static void tick() {
        // The count is incremented before the start check, so getTickCount reports 1 after the
        // first tick.
        tickCount++;
        if (!started) {
            started = true;
            // A copy is iterated so that an onEnable calling getActiveModules, which clears and
            // refills the shared list, cannot change it during this loop.
            for (Module module : new ArrayList<>(getActiveModules())) {
                module.onEnable();
            }
        }
        for (Module module : getActiveModules()) {
            module.onTick();
        }
    }
}
