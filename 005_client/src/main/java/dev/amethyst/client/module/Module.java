package dev.amethyst.client.module;

import dev.amethyst.client.config.Setting;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for anything with on/off state and settings. Instances are
 * created lazily by {@link ModuleRegistry}.
 */
public abstract class Module {
    /**
     * Metadata passed in at construction; never reassigned.
     */
    public final ModuleInfo info;
    private final List<Setting<?>> settings = new ArrayList<>();
    private boolean enabled;

    protected Module(ModuleInfo info) {
        this.info = info;
    }

    protected <S extends Setting<?>> S registerSetting(S setting) {
        settings.add(setting);
        return setting;
    }

    /** Removes previously registered settings. */
    protected void removeSettings(Setting<?>... toRemove) {
        settings.removeAll(List.of(toRemove));
    }

    /** Moves a registered setting so it appears right after another one. */
    protected void moveSettingAfter(Setting<?> toMove, Setting<?> after) {
        // Removing first means the index of the other setting below is taken after the shift. If
        // toMove was never registered, nothing changes.
        if (settings.remove(toMove)) {
            // If after is not registered, indexOf gives -1, so toMove goes to the front.
            settings.add(settings.indexOf(after) + 1, toMove);
        }
    }

    /**
     * This is the live list, so changes made by callers change the module's settings.
     */
    public List<Setting<?>> getSettings() {
        return settings;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Whether the module's effect should apply right now. By default this is
     * the same as being enabled; subclasses may override it.
     */
    public boolean isActive() {
        return enabled;
    }

    public final void setEnabled(boolean value) {
        // Setting the same state again is a no-op, so the hooks never run twice in a row.
        if (value == enabled) {
            return;
        }
        enabled = value;
        // The state still changes before start. ModuleRegistry.tick later calls onEnable once for
        // every module active on its first tick.
        if (!ModuleRegistry.isStarted()) {
            return; // enable/disable hooks run only once the registry has started ticking
        }
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    protected void onEnable() {
    }

    protected void onDisable() {
    }

    /** Called every client tick while the module is active. */
    public void onTick() {
    }
}
