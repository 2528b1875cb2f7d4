package dev.amethyst.client.module;

/**
 * Groups modules in the mod menu sidebar.
 */
public enum ModuleCategory {
    /**
     * Each constant pairs a display label with a sidebar icon name.
     */
    PERFORMANCE("Performance", "mod_fps"), HUD("HUD", "layout"), PVP("PvP", "swords"), VISUALS("Camera and visuals", "eye"),
    WORLD("World", "globe"), CHAT("Chat and social", "mod_chat"), MUSIC("Music", "mod_music"), UTILITY("Utility", "wrench");

    public final String label;
    /**
     * Icon name for the sidebar.
     */
    public final String icon;

    ModuleCategory(String label, String icon) {
        this.label = label;
        this.icon = icon;
    }
}
