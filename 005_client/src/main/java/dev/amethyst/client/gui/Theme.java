/*
 * Holds the UI colour palette as public static ints, filled once in the static initializer from
 * the amethyst.theme system property read at class load. The light branch sets every colour field;
 * the dark branch sets the same fields and, for "oled", then overwrites only the surface, slider,
 * outline and OVERLAY_STRONG values, so OLED keeps the dark text, accent and remaining colours.
 * Any other property value, or none, selects dark. The colour fields aren't final, so a write to
 * one changes the palette for every reader.
 */
package dev.amethyst.client.gui;

/**
 * Shared colour palette for the client's in-game UI, in a dark, light or OLED variant.
 * All base colors are {@code int} ARGB.
 */
public final class Theme {
    /**
     * Only static members; the private constructor prevents instances.
     */
    private Theme() {
    }

    // Chosen with the amethyst.theme system property ("light" or "oled"); the default is dark.
    public static final boolean LIGHT_THEME =
            "light".equalsIgnoreCase(System.getProperty("amethyst.theme", "dark"));
    /**
     * Both flags compare case-insensitively against the same property, so at most one of them can
     * be true.
     */
    public static final boolean OLED_THEME =
            "oled".equalsIgnoreCase(System.getProperty("amethyst.theme", "dark"));


    // --- Textures -------------------------------------------------------
    // Vanilla amethyst sprite paths.
    public static final String CLUSTER_TEXTURE = "minecraft:textures/block/amethyst_cluster.png";
    public static final String SHARD_TEXTURE = "minecraft:textures/item/amethyst_shard.png";

    // --- Surfaces -------------------------------------------------------
    public static int PANEL_BG;
    public static int PANEL_BG_ALT;
    public static int PANEL_BG_HOVER;
    public static int BUTTON_BG;
    public static int BUTTON_BG_HOVER;
    public static int SLIDER_TRACK;

    // --- Outlines -------------------------------------------------------
    public static int OUTLINE;
    public static int OUTLINE_HOVER;

    // --- Text -----------------------------------------------------------
    public static int TEXT;
    public static int TEXT_DIM;
    public static int TEXT_HINT;

    // --- Accent ---------------------------------------------------------
    public static int ACCENT;
    public static int ACCENT_HOVER;
    /** Outline of a focused text field. */
    public static int CURSOR_COLOR;

    // --- Misc -----------------------------------------------------------
    public static int CURSOR;

    public static int SCRIM;
    public static int DIVIDER;
    public static int SHADOW;
    public static int OVERLAY;
    public static int TOOLTIP_BG;
    /**
     * Set inline, so it is the same in every variant; the static block never assigns it.
     */
    public static int WHITE = 0xFFFFFFFF;
    public static int OVERLAY_STRONG;
    /**
     * Opacity factors between 0 and 1, identical in every variant.
     */
    public static final float OPACITY_HIGH = 0.86f;

    public static final float OPACITY_LOW = 0.72f;
    static {
        // The light branch is checked first and needs no OLED handling, since OLED_THEME is false
        // whenever LIGHT_THEME is true.
        if (LIGHT_THEME) {
            PANEL_BG        = 0xFFEBE8E1;
            PANEL_BG_ALT    = 0xFFF4F2ED;
            PANEL_BG_HOVER  = 0xFFFCFBF8;
            BUTTON_BG       = 0xFFECE9E2;
            BUTTON_BG_HOVER = 0xFFE2DED5;
            SLIDER_TRACK    = 0xFFDCD8CE;
            OUTLINE         = 0xFFC9C4B8;
            OUTLINE_HOVER   = 0xFFA8A397;
            TEXT            = 0xFF1C1D23;
            TEXT_DIM        = 0xFF4B4A45;
            TEXT_HINT       = 0xFF6C6A63;
            ACCENT          = 0xFF7340CC;
            ACCENT_HOVER    = 0xFF6835BF;
            CURSOR_COLOR    = 0xFF8550E0;
            CURSOR          = 0xFF6A35C4;
            SCRIM           = 0x1A7340CC;
            DIVIDER         = 0xFF178A55;
            SHADOW          = 0xFFA8640F;
            OVERLAY         = 0x1CA8640F;
            TOOLTIP_BG      = 0xFFC43A32;
            OVERLAY_STRONG  = 0x40F4F2ED;
        } else {
            PANEL_BG        = 0xFF0E0F12;
            PANEL_BG_ALT    = 0xFF17181D;
            PANEL_BG_HOVER  = 0xFF1D1E25;
            BUTTON_BG       = 0xFF24262E;
            BUTTON_BG_HOVER = 0xFF2C2E37;
            SLIDER_TRACK    = 0xFF30332D;
            OUTLINE         = 0xFF42453D;
            OUTLINE_HOVER   = 0xFF5B5E55;
            TEXT            = 0xFFECE8E0;
            TEXT_DIM        = 0xFFC4C0B7;
            TEXT_HINT       = 0xFF9C998F;
            ACCENT          = 0xFF7B44D6;
            ACCENT_HOVER    = 0xFF8A53E4;
            CURSOR_COLOR    = 0xFF9A5CF0;
            CURSOR          = 0xFFC9A6FF;
            SCRIM           = 0x249A5CF0;
            DIVIDER         = 0xFF46C784;
            SHADOW          = 0xFFE3A24A;
            OVERLAY         = 0x21E3A24A;
            TOOLTIP_BG      = 0xFFEC5A52;
            OVERLAY_STRONG  = 0x500E0F12;
            // Runs after all the dark values are set, so any field not reassigned here keeps its
            // dark colour.
            if (OLED_THEME) {
                // Black surfaces with darker greys for controls and outlines.
                PANEL_BG = 0xFF000000;
                PANEL_BG_ALT = 0xFF000000;
                PANEL_BG_HOVER = 0xFF0B0B0D;
                BUTTON_BG = 0xFF131317;
                BUTTON_BG_HOVER = 0xFF1A1A1F;
                SLIDER_TRACK = 0xFF1D1E1F;
                OUTLINE = 0xFF2A2B2C;
                OUTLINE_HOVER = 0xFF46483F;
                OVERLAY_STRONG = 0x70000000;
            }
        }
    }
}
