/*
 * Formats the local wall-clock time, optionally with seconds and a weekday-and-date prefix, in a
 * 12- or 24-hour style that comes from the setting or from the default locale. currentText caches
 * the string and its measured width, keyed on the current epoch second and the three setting
 * values, so repeated calls within one second reuse a single formatted string. getWidth calls
 * currentText itself, so the width is current even when sizing happens before rendering.
 */
package dev.amethyst.client.hud3;

import java.time.LocalDateTime;
import java.time.chrono.IsoChronology;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.FormatStyle;
import java.util.Locale;

import dev.amethyst.client.config.SettingTypes.BooleanSetting;
import dev.amethyst.client.config.SettingTypes.ChoiceSetting;
import dev.amethyst.client.hud.Anchor;
import dev.amethyst.client.hud.HudElement2;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.render.DrawContext;

import net.minecraft.class_310;

/**
 * The real-world time, refreshed when the second or a setting changes rather
 * than on every frame.
 */
public final class ClockHud extends HudElement2 {

    public static final ModuleInfo INFO =
            new ModuleInfo("clock", "Clock",
                    "The real time on your HUD.", ModuleCategory.HUD, false, false);

    private final ChoiceSetting format = addSetting(
            new ChoiceSetting("format", "Hours", "Automatic", "Automatic", "24-hour", "12-hour"));
    private final BooleanSetting showSeconds = addSetting(
            new BooleanSetting("seconds", "Show seconds", false));
    private final BooleanSetting showDate = addSetting(
            new BooleanSetting("date", "Show the date", false));

    /**
     * Whether the user's locale expects a 12-hour clock, read from the locale's
     * own SHORT time pattern.
     */
    private static final boolean uses12HourClock =
            DateTimeFormatterBuilder.getLocalizedDateTimePattern(
                    null, FormatStyle.SHORT, IsoChronology.INSTANCE, Locale.getDefault()).contains("a");

    /**
     * MIN_VALUE never equals a real second, so the first call always formats.
     */
    private long lastSecond = Long.MIN_VALUE;
    private String lastFormat;
    private boolean lastShowSeconds;
    private boolean lastShowDate;
    private String text = "";
    private int width;

    public ClockHud() {
        super(INFO, Anchor.TOP_RIGHT, -4, 4);
    }

    /** The text for the current second — reformatted only when it changes. */
    private String currentText() {
        // Whole seconds since the epoch; a new second is what triggers reformatting.
        long second = System.currentTimeMillis() / 1000L;
        if (second == lastSecond && format.getValue().equals(lastFormat)
                && showSeconds.booleanValue() == lastShowSeconds
                && showDate.booleanValue() == lastShowDate) {
            return text;
        }
        lastSecond = second;
        lastFormat = format.getValue();
        lastShowSeconds = showSeconds.booleanValue();
        lastShowDate = showDate.booleanValue();
        boolean twelveHour = format.matches("12-hour")
                || (format.matches("Automatic") && uses12HourClock);
        // With 12-hour and seconds the final pattern is h:mm:ss a, giving for instance 3:07:09 PM;
        // 24-hour without seconds stays HH:mm, for instance 15:07.
        String pattern = twelveHour ? "h:mm" : "HH:mm";
        if (showSeconds.booleanValue()) pattern += ":ss";
        if (twelveHour) pattern += " a";
        // The date goes in front of the time, separated by two spaces.
        if (showDate.booleanValue()) pattern = "EEE d MMM  " + pattern;
        text = LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern, Locale.getDefault()));
        // At least 40 pixels wide, with 10 pixels of padding around the text.
        width = Math.max(40, class_310.method_1551().field_1772.method_1727(text) + 10);
        return text;
    }

    @Override
    public int getWidth() {
        currentText();
        return width;
    }

    @Override
    public int getHeight() {
        return 15;
    }

    @Override
    public void renderContent(DrawContext context, boolean editing) {
        renderTextCentered(context, currentText(), getWidth(), getHeight());
    }
}
