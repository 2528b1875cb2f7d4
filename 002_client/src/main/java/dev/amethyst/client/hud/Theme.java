/*
 * Holds the UI palette as static color ints chosen once at class load from the amethyst.theme
 * system property. "light" selects one set; any other value selects the dark set, and "oled" then
 * replaces nine of its values. The fields are public and mutable and are read directly by
 * InteractionPanel and TextInputField while drawing, so a write after load shows up in later
 * frames.
 */
package dev.amethyst.client.hud;

public final class Theme {
    /**
     * Texture identifiers in namespace:path form, the same for every theme.
     */
    public static final String CLUSTER_TEXTURE = "minecraft:textures/block/amethyst_cluster.png";
    public static final String SHARD_TEXTURE = "minecraft:textures/item/amethyst_shard.png";

    private Theme() {
    }

    /**
     * The property is read once and compared case-insensitively, so changing it after Theme loads
     * has no effect.
     */
    public static final boolean LIGHT_THEME = "light".equalsIgnoreCase(System.getProperty("amethyst.theme", "dark"));
    public static final boolean OLED_THEME = "oled".equalsIgnoreCase(System.getProperty("amethyst.theme", "dark"));
    public static int PANEL_BG;
    public static int PANEL_BG_ALT;
    public static int SURFACE;
    public static int TRACK;
    public static int ACCENT_HOVER;
    public static int ACCENT_PRESSED;
    public static int BORDER;
    public static int ACCENT;
    public static int TEXT_PRIMARY;
    public static int TEXT_SECONDARY;
    public static int TEXT_MUTED;
    public static int ACCENT_STRONG;
    public static int ACCENT_STRONG_HOVER;
    public static int FOCUS_RING;
    public static int CARET;
    public static int SHADOW;
    public static int OUTLINE;
    public static int WARNING;
    public static int OVERLAY;
    public static int TOOLTIP;
    /**
     * Set outside the static block, so it is -1 in every theme.
     */
    public static int NO_COLOR = -1;
    public static int DISABLED;
    /**
     * Fixed scale factors shared by all themes.
     */
    public static final float SCALE_LARGE = 0.86f;
    public static final float SCALE_SMALL = 0.72f;

    static {
        // OLED is checked only inside the dark branch, after the dark values are assigned.
        if (LIGHT_THEME) {
            PANEL_BG = -1316639;
            PANEL_BG_ALT = -724243;
            SURFACE = -197640;
            TRACK = -1250846;
            ACCENT_HOVER = -1909035;
            ACCENT_PRESSED = -2303794;
            BORDER = -3554120;
            ACCENT = -5725289;
            TEXT_PRIMARY = -14934749;
            TEXT_SECONDARY = -11843003;
            TEXT_MUTED = -9672093;
            ACCENT_STRONG = -9223988;
            ACCENT_STRONG_HOVER = -9947713;
            FOCUS_RING = -8040224;
            CARET = -9816636;
            SHADOW = 443760844;
            OUTLINE = -15234475;
            WARNING = -5741553;
            OVERLAY = 480797711;
            TOOLTIP = -3917262;
            DISABLED = 1089794797;
        } else {
            PANEL_BG = -15855854;
            PANEL_BG_ALT = -15263715;
            SURFACE = -14868955;
            TRACK = -14408146;
            ACCENT_HOVER = -13881801;
            ACCENT_PRESSED = -13618387;
            BORDER = -12434115;
            ACCENT = -10789291;
            TEXT_PRIMARY = -1251104;
            TEXT_SECONDARY = -3882825;
            TEXT_MUTED = -6514289;
            ACCENT_STRONG = -8698666;
            ACCENT_STRONG_HOVER = -7711772;
            FOCUS_RING = -6660880;
            CARET = -3561729;
            SHADOW = 614096112;
            OUTLINE = -12138620;
            WARNING = -1858998;
            OVERLAY = 568566346;
            TOOLTIP = -1287598;
            DISABLED = 1343098642;
            // OLED overrides the dark backgrounds with near-black
            if (OLED_THEME) {
                // Exactly nine fields change; the text, strong accent, focus, caret, shadow,
                // outline, warning, overlay and tooltip colors keep their dark values.
                PANEL_BG = -16777216;
                PANEL_BG_ALT = -16777216;
                SURFACE = -16053491;
                TRACK = -15527145;
                ACCENT_HOVER = -15066593;
                ACCENT_PRESSED = -14868961;
                BORDER = -14013652;
                ACCENT = -12171201;
                DISABLED = 1879048192;
            }
        }
    }
}
