package dev.amethyst.client.module;

import java.util.ArrayList;
import java.util.List;

import dev.amethyst.client.config.Setting;

/** A module with ordered settings and an enabled flag. Subclasses add settings via {@link #addComponent}. */
public abstract class Module {
    public final ModuleInfo info;
    /**
     * Kept in the order settings were added, unless moved or removed.
     */
    private final List<Setting<?>> components = new ArrayList<>();
    private boolean enabled;

    protected Module(ModuleInfo info) {
        this.info = info;
    }

    /** Registers a setting; returns it so fields keep a direct reference. */
    protected <S extends Setting<?>> S addComponent(S component) {
        components.add(component);
        return component;
    }

    /** Same as {@link #addComponent}, the name the HUD elements call. */
    protected <S extends Setting<?>> S addSetting(S component) {
        return addComponent(component);
    }

    /**
     * Removes the given settings from this module's list.
     */
    protected void removeComponents(Setting<?>... settings) {
        // Settings that are not in the list are ignored.
        components.removeAll(List.of(settings));
    }

    /**
     * No-op when the component is absent. An anchor missing from the list gives indexOf -1, which
     * puts the component first.
     */
    protected void moveComponentAfter(Setting<?> component, Setting<?> anchor) {
        if (components.remove(component)) {
            components.add(components.indexOf(anchor) + 1, component);
        }
    }

    public List<Setting<?>> getComponents() {
        // The live list, not a copy.
        return components;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Whether the module does any work right now; defaults to the enabled flag. */
    public boolean isActive() {
        return enabled;
    }

    /**
     * Sets the enabled flag; the enable and disable hooks run only once the registry is initialized.
     */
    public final void setEnabled(boolean enabled) {
        // Repeating the current state runs no hook.
        if (enabled == this.enabled) {
            return;
        }
        // Set before the hooks, so they already see the new state.
        this.enabled = enabled;
        if (!ModuleRegistry.isInitialized()) {
            // the registry runs onEnable for active modules on its first tick
            return;
        }
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    /** Runs when the module is turned on; override for side effects. */
    protected void onEnable() {
    }

    /** Runs when the module is turned off, mirror of {@link #onEnable}. */
    protected void onDisable() {
    }

    /**
     * Called every client tick for active modules by {@link ModuleRegistry#tick}. Default no-op.
     */
    public void tick() {
    }
}
