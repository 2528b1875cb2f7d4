package dev.amethyst.client.module;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Central registry of every {@link Module}.
 *
 * <p>Modules are lazy: only their {@link ModuleInfo} is registered up-front, together with a
 * factory. An instance is created on first access and, once created, lives for the rest of the
 * session.
 *
 * <p>{@link #tick()} only touches active modules.
 */
public final class ModuleRegistry {

    /**
     * Private constructor - all state is static.
     */
    private ModuleRegistry() {
    }

    /**
     * Holder for a single module: its metadata plus a lazily-created instance.
     */
    public static final class ModuleEntry {
        /**
         * Descriptive metadata.
         */
        public final ModuleInfo info;

        /**
         * The instance factory invoked on first access.
         */
        private final Supplier<? extends Module> factory;

        /**
         * The lazily-created instance, or {@code null} until first accessed.
         */
        private Module instance;

        /**
         * Constructor.
         *
         * @param info        Descriptive metadata.
         * @param factory     The instance factory invoked on first access.
         */
        ModuleEntry(ModuleInfo info, Supplier<? extends Module> factory) {
            this.info = info;
            this.factory = factory;
        }

        /**
         * Returns the module instance, constructing it on first access.
         *
         * @return The module instance.
         */
        public Module getOrCreate() {
            if (this.instance == null) {
                // The factory runs on first access only. Later calls return the same instance for
                // the rest of the session.
                this.instance = this.factory.get();
            }
            return this.instance;
        }

        /**
         * @return The module instance if it has already been constructed, otherwise {@code null}.
         */
        public Module getInstance() {
            return this.instance;
        }

        /**
         * @return Whether the module has been constructed and is enabled.
         */
        public boolean isEnabled() {
            // Never constructs the module, so one not yet accessed reads as disabled.
            return this.instance != null && this.instance.isEnabled();
        }
    }

    /**
     * Registered modules, keyed by stable id, in registration order.
     */
    private static final Map<String, ModuleEntry> modulesById = new LinkedHashMap<>();

    /**
     * Reused buffer of active modules, rebuilt by {@link #refreshEnabled()}.
     */
    private static final List<Module> enabledModules = new ArrayList<>();

    /**
     * Whether the first {@link #tick()} has run and fired the initial {@link Module#onEnable()} hooks.
     * Until then, toggling a module only changes its state.
     */
    private static boolean initialized;

    /**
     * The number of calls to {@link #tick()} so far.
     */
    private static long ticks;

    /**
     * Registers a module type. The instance is not created until the module is first used.
     *
     * @param info    Descriptive metadata.
     * @param factory The instance factory, evaluated lazily.
     */
    public static void register(ModuleInfo info, Supplier<? extends Module> factory) {
        // A second registration with the same id replaces the entry and drops any instance it had.
        // The entry keeps its original place in iteration order.
        modulesById.put(info.id(), new ModuleEntry(info, factory));
    }

    /**
     * All registered modules, in registration order.
     *
     * @return Registered modules, in registration order.
     */
    public static Collection<ModuleEntry> all() {
        // A live view of the map values; later registrations show up in it.
        return modulesById.values();
    }

    /**
     * Looks up a module entry by id.
     *
     * @param id Stable module id.
     * @return The module entry, or {@code null} if no such module is registered.
     */
    public static ModuleEntry get(String id) {
        return modulesById.get(id);
    }

    /**
     * Rebuilds the list of active modules.
     *
     * @return A reused list of the currently-active modules; valid until the next call.
     */
    public static List<Module> refreshEnabled() {
        // Rebuilt from scratch in the same list on every call. A caller keeping the result sees it
        // change on the next refresh.
        enabledModules.clear();
        for (ModuleEntry entry : modulesById.values()) {
            // Only constructed instances are considered; this never creates one.
            if (entry.instance != null && entry.instance.isActive()) {
                enabledModules.add(entry.instance);
            }
        }
        return enabledModules;
    }

    /**
     * Whether the initial {@link Module#onEnable()} hooks have already fired.
     *
     * @return true if already initialized.
     */
    public static boolean isInitialized() {
        return initialized;
    }


    /**
     * Gets the number of ticks that have passed.
     *
     * @return Number of calls to {@link #tick()} so far.
     */
    public static long getTicks() {
        return ticks;
    }

    /**
     * Drives the per-tick lifecycle: on the first call fires {@link Module#onEnable()} on every active module,
     * then fires {@link Module#onTick()} on every active module.
     */
    public static void tick() {
        // Counted before anything else, so after the first call getTicks returns 1.
        ticks++;
        if (!initialized) {
            // Set before the hooks run, so a module toggled from inside an onEnable hook fires its
            // own hook at once.
            initialized = true;
            // Iterates a copy, because refreshEnabled reuses one list and a hook that triggers
            // another refresh would change it mid-loop.
            for (Module module : new ArrayList<>(refreshEnabled())) {
                module.onEnable();
            }
        }
        // Refreshed after the enable pass, so a module switched off by an onEnable hook does not
        // tick.
        for (Module module : refreshEnabled()) {
            module.onTick();
        }
    }
}
