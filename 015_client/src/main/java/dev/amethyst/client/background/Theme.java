/*
 * Holds the UI colour palette as static fields that setTheme overwrites in place, so code reading
 * them gets the current theme. Names map to light, oled or dark, with oled starting from the dark
 * values and replacing the background, border and glow values. After each change Palette.sync is
 * called. A static initializer applies the theme named by the amethyst.theme system property,
 * defaulting to dark, when the class loads.
 */
package dev.amethyst.client.background;

public final class Theme {

    private Theme() {}

    public static final String clusterTexture = "minecraft:textures/block/amethyst_cluster.png";

    public static final String shardTexture = "minecraft:textures/item/amethyst_shard.png";

    /**
     * Always one of light, oled or dark.
     */
    private static String theme = "dark";

    public static int bgDeep;
    public static int bgPanel;
    public static int bgRaised;
    public static int bgHover;
    public static int bgPressed;
    public static int bgSelected;
    public static int borderSubtle;
    public static int borderStrong;
    public static int textPrimary;
    public static int textSecondary;
    public static int textMuted;
    public static int accent;
    public static int accentHover;
    public static int accentPressed;
    public static int accentDim;
    public static int overlay;
    public static int accentAlt;
    public static int textHighlight;
    public static int shadow;
    public static int warning;

    /**
     * Not touched by setTheme, so it keeps this value across themes.
     */
    public static int white = 0xFFFFFFFF;

    public static int glow;

    public static final float opacityStrong = 0.86f;

    public static final float opacityWeak = 0.72f;

    public static String getTheme() {
        return theme;
    }

    /**
     * Matches names ignoring case; any other name, null included, selects dark.
     */
    public static void setTheme(String name) {
        theme = "light".equalsIgnoreCase(name) ? "light" : "oled".equalsIgnoreCase(name) ? "oled" : "dark";
        if (theme.equals("light")) {
            bgDeep = -1316639;
            bgPanel = -724243;
            bgRaised = -197640;
            bgHover = -1250846;
            bgPressed = -1909035;
            bgSelected = -2303794;
            borderSubtle = -3554120;
            borderStrong = -5725289;
            textPrimary = -14934749;
            textSecondary = -11843003;
            textMuted = -9672093;
            accent = -9223988;
            accentHover = -9947713;
            accentPressed = -8040224;
            accentDim = -9816636;
            overlay = 443760844;
            accentAlt = -15234475;
            textHighlight = -5741553;
            shadow = 480797711;
            warning = -3917262;
            glow = 1089794797;
        } else {
            bgDeep = -15855854;
            bgPanel = -15263715;
            bgRaised = -14868955;
            bgHover = -14408146;
            bgPressed = -13881801;
            bgSelected = -13618387;
            borderSubtle = -12434115;
            borderStrong = -10789291;
            textPrimary = -1251104;
            textSecondary = -3882825;
            textMuted = -6514289;
            accent = -8698666;
            accentHover = -7711772;
            accentPressed = -6660880;
            accentDim = -3561729;
            overlay = 614096112;
            accentAlt = -12138620;
            textHighlight = -1858998;
            shadow = 568566346;
            warning = -1287598;
            glow = 1343098642;
            // Only backgrounds, borders and glow differ from dark; text, accent and the other
            // values stay as set above.
            if (theme.equals("oled")) {
                bgDeep = -16777216;
                bgPanel = -16777216;
                bgRaised = -16053491;
                bgHover = -15527145;
                bgPressed = -15066593;
                bgSelected = -14868961;
                borderSubtle = -14013652;
                borderStrong = -12171201;
                glow = 1879048192;
            }
        }
        // Called once every field for the chosen theme has been assigned.
        Palette.sync();
    }
    static {
        // Runs at class load, so the fields hold a full palette before any code reads them.
        setTheme(System.getProperty("amethyst.theme", "dark"));
    }
}
