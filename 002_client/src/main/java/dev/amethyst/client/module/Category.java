package dev.amethyst.client.module;

/**
 * The group a module is listed under in the module browser.
 */
public enum Category {
    /**
     * Declaration order fixes each constant's ordinal; the label is separate from the constant
     * name.
     */
    HUD("HUD"),
    COMBAT("Combat info"),
    VIEW("View"),
    UTILITY("Utility");

    /**
     * The header shown for this category.
     */
    public final String label;

    /**
     * Constructor.
     *
     * @param label The header shown for this category.
     */
    Category(String label) {
        // The header text, kept as given.
        this.label = label;
    }
}
