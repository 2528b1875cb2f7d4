package dev.amethyst.client.module;

/**
 * Static, descriptive metadata for a {@link Module}.
 *
 * @param id               Stable identifier, used as the key in the registry and for keybinds.
 * @param name             User-facing name.
 * @param description      Short description.
 * @param category         The category the module is listed under.
 * @param enabledByDefault Whether the module starts enabled.
 * @param hidden           Whether the module is hidden.
 */
public record ModuleInfo(String id, String name, String description, Category category,
        boolean enabledByDefault, boolean hidden) {
}
