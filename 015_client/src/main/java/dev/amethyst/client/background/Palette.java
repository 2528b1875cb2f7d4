/*
 * Holds the menu colours as static ints in two sets, upper-case names and short lower-case names,
 * and sync copies every one of them from a Theme field. Readers get whatever sync last wrote, so a
 * colour changes only when sync runs again; the static block runs it once when the class loads.
 * Several names copy the same Theme field, so they hold equal values: TEXT and TEXT_PRIMARY both
 * take Theme.textPrimary, and DANGER, ERROR and danger all take Theme.warning.
 */
package dev.amethyst.client.background;

/**
 * The colour names the menu panels read, each one a {@link Theme} colour. The values are copied by
 * {@link #sync}, which {@link Theme#setTheme} runs after every theme change.
 */
public final class Palette {

    /**
     * None of these fields has an initializer, so sync is the only place their values come from.
     */
    public static int TEXT;
    public static int TEXT_PRIMARY;
    public static int TEXT_SECONDARY;
    public static int TEXT_MUTED;
    public static int PANEL;
    public static int SURFACE;
    public static int CARD;
    public static int CARD_HOVER;
    public static int HOVER;
    public static int BORDER;
    public static int BORDER_HOVER;
    public static int HOVER_BORDER;
    public static int OUTLINE;
    public static int SELECTED;
    public static int SELECTED_BORDER;
    public static int SWATCH_SELECTED;
    public static int PLAYING_ROW;
    public static int COVER_PLACEHOLDER;
    public static int OVERLAY;
    public static int ACCENT;
    public static int ACCENT_HOVER;
    public static int ACCENT_BORDER;
    public static int ACCENT_ONLINE;
    public static int ACCENT_SHARED;
    public static int ON_ACCENT;
    public static int ACTIVE;
    public static int ICON;
    public static int DANGER;
    public static int ERROR;

    /**
     * The short names are what the map screen reads for its panel and labels. Note that panel
     * takes Theme.bgPanel while PANEL takes Theme.bgDeep, so the two copy different Theme fields.
     */
    public static int text;
    public static int label;
    public static int muted;
    public static int inactive;
    public static int panel;
    public static int border;
    public static int success;
    public static int warning;
    public static int danger;

    private Palette() {}

    /**
     * Reads the name straight from Theme, since Palette keeps no copy of it.
     */
    public static String themeName() {
        return Theme.getTheme();
    }

    /**
     * Package-private, so only code in this package can refresh the copies. A colour added to
     * Theme reaches readers only once it is mapped here.
     */
    static void sync() {
        TEXT = Theme.textPrimary;
        TEXT_PRIMARY = Theme.textPrimary;
        TEXT_SECONDARY = Theme.textSecondary;
        TEXT_MUTED = Theme.textMuted;
        PANEL = Theme.bgDeep;
        SURFACE = Theme.bgRaised;
        CARD = Theme.bgRaised;
        CARD_HOVER = Theme.bgHover;
        HOVER = Theme.bgHover;
        BORDER = Theme.bgSelected;
        BORDER_HOVER = Theme.borderStrong;
        HOVER_BORDER = Theme.borderStrong;
        OUTLINE = Theme.borderSubtle;
        SELECTED = Theme.overlay;
        SELECTED_BORDER = Theme.accentPressed;
        SWATCH_SELECTED = Theme.accentDim;
        PLAYING_ROW = Theme.overlay;
        COVER_PLACEHOLDER = Theme.bgHover;
        OVERLAY = Theme.bgPanel;
        ACCENT = Theme.accent;
        ACCENT_HOVER = Theme.accentHover;
        ACCENT_BORDER = Theme.accentPressed;
        ACCENT_ONLINE = Theme.accentAlt;
        ACCENT_SHARED = Theme.accent;
        ON_ACCENT = Theme.white;
        ACTIVE = Theme.accentDim;
        ICON = Theme.textSecondary;
        DANGER = Theme.warning;
        ERROR = Theme.warning;

        text = Theme.textPrimary;
        label = Theme.textSecondary;
        muted = Theme.textMuted;
        inactive = Theme.borderStrong;
        panel = Theme.bgPanel;
        border = Theme.borderSubtle;
        success = Theme.accentAlt;
        warning = Theme.textHighlight;
        danger = Theme.warning;
    }

    static {
        // Kept after the fields, which have no initializers, so nothing overwrites what sync set.
        sync();
    }
}
