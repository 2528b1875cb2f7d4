package dev.amethyst.client.module;

import dev.amethyst.client.config.Setting;

/**
 * A feature of the client that can be switched on and off. Modules are registered with the
 * {@link ModuleRegistry}; each module owns its enabled state and its settings, and may implement
 * any of the lifecycle hooks below.
 *
 * <p>Lifecycle:
 * <ul>
 *   <li>{@link #onEnable()} fires when the module is toggled on, or on the first registry tick for
 *   modules that were enabled before it.</li>
 *   <li>{@link #onTick()} fires every client tick while the module is active.</li>
 *   <li>{@link #onDisable()} fires when toggled off.</li>
 * </ul>
 */
public abstract class Module {

    /**
     * Descriptive metadata: the stable id, the user-facing name, the description and the category.
     */
    public final ModuleInfo info;

    /**
     * The settings owned by this module, in the order they were added.
     */
    private final java.util.List<Setting<?>> settings = new java.util.ArrayList<>();

    /**
     * Whether the module is currently toggled on.
     */
    private boolean enabled;

    /**
     * Constructor.
     *
     * @param info Descriptive metadata.
     */
    protected Module(ModuleInfo info) {
        this.info = info;
    }

    /**
     * Convenience for declaring a setting and getting it back: typically invoked in the field
     * initializer so the setting keeps a direct, strongly-typed reference.
     *
     * @param setting The setting to register.
     * @param <S>     The setting type.
     * @return The same setting instance.
     */
    protected <S extends Setting<?>> S addSetting(S setting) {
        // Settings keep insertion order, so declaring them in field initializers lists them in
        // field order. The same setting added twice is listed twice.
        this.settings.add(setting);
        return setting;
    }

    /**
     * @return The settings this module owns.
     */
    public java.util.List<Setting<?>> getSettings() {
        // Returns the live list, not a copy.
        return this.settings;
    }

    /**
     * @return Whether the module is currently toggled on.
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * @return Whether the module should do its work; the same as {@link #isEnabled()}.
     */
    public boolean isActive() {
        // Not final, so a subclass can override it. The registry tick and HitColorModule.getColor
        // check this rather than isEnabled.
        return this.enabled;
    }

    /**
     * Toggles the module, firing the matching lifecycle hook once the {@link ModuleRegistry} has
     * started ticking.
     *
     * @param enabled {@code true} to turn the module on.
     */
    public final void setEnabled(boolean enabled) {
        // Repeating the current state returns early, so hooks fire only on an actual change.
        if (enabled == this.enabled) {
            return;
        }
        // The state is stored even before the first registry tick. A module enabled that early
        // gets its onEnable from that tick, and one disabled that early gets no onDisable.
        this.enabled = enabled;
        if (!ModuleRegistry.isInitialized()) {
            return;
        }
        if (enabled) {
            this.onEnable();
        } else {
            this.onDisable();
        }
    }

    /**
     * Hook: called once when the module is turned on.
     */
    protected void onEnable() {
    }

    /**
     * Hook: called once when the module is turned off.
     */
    protected void onDisable() {
    }

    /**
     * Hook: called every client tick while the module is active. Default is a no-op.
     */
    public void onTick() {
    }
}
