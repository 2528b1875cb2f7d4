/*
 * Module metadata record with getters that repeat the id, name and enabledByDefault accessors.
 */
package dev.amethyst.client.module;

/** Immutable metadata for a registered module. */
public record ModuleInfo(String id, String name, String description, ModuleCategory category, boolean enabledByDefault, boolean hidden) {
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabledByDefault() {
        return enabledByDefault;
    }
}
