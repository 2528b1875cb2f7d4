/*
 * Shows the player's block position on one line or three, optionally with the nearest of eight
 * compass points taken from DirectionHud. getLines caches the built strings and rebuilds them only
 * when the floored position, the compass point or the settings bitmask changes. getWidth in turn
 * re-measures only when getLines returns a different array or the brackets setting flips. Without
 * a player, fixed sample coordinates are shown.
 */
package dev.amethyst.client.hud3;

import dev.amethyst.client.config.SettingTypes.BooleanSetting;
import dev.amethyst.client.config.SettingTypes.ChoiceSetting;
import dev.amethyst.client.hud.Anchor;
import dev.amethyst.client.hud.HudElement2;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.render.Draw;
import dev.amethyst.client.render.DrawContext;

import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_327;

/**
 * Block coordinates and the compass point you're facing.
 */
public final class CoordinatesHud extends HudElement2 {

    public static final ModuleInfo INFO =
            new ModuleInfo("coordinates", "Coordinates",
                    "X, Y and Z of where you stand.", ModuleCategory.HUD, false, true);

    private final ChoiceSetting layout = addSetting(
            new ChoiceSetting("layout", "Layout", "One line", "One line", "Three lines"));
    private final BooleanSetting showFacing = addSetting(
            new BooleanSetting("direction", "Show facing", true));

    public CoordinatesHud() {
        super(INFO, Anchor.TOP_LEFT, 4, 58);
    }

    /**
     * cachedLines starts null, which forces the first build whatever these starting values are.
     */
    private long lastX = Long.MIN_VALUE;
    private long lastY, lastZ;
    private String lastFacing;
    private int lastFlags;
    private String[] cachedLines;
    /**
     * Compared by reference, so any new array from getLines makes getWidth measure again.
     */
    private String[] lastLines;
    /**
     * Holds the brackets value from the last measurement.
     */
    private boolean lastShowFacing;
    private int cachedWidth;

    /**
     * The lines for the block the player stands in, rebuilt only when the block,
     * facing or settings change. {@code (long)} truncates toward zero, which is
     * wrong for negatives — so the double is floored first.
     */
    private String[] getLines(boolean editing) {
        class_1657 player = class_310.method_1551().field_1724;
        // Bypasses the cache: each call without a player returns a new array, so getWidth
        // re-measures on every such call.
        if (player == null) return buildLines(null);
        // For example, x = −0.3 gives −1 here.
        long x = (long) Math.floor(player.method_23317());
        long y = (long) Math.floor(player.method_23318());
        long z = (long) Math.floor(player.method_23321());
        String facing = DirectionHud.compassPoint(player.method_36454());
        // Bit 1 for facing and bit 2 for three lines, so a single int comparison covers both
        // settings.
        int flags = (showFacing.booleanValue() ? 1 : 0) | (layout.matches("Three lines") ? 2 : 0);
        if (cachedLines == null || x != lastX || y != lastY || z != lastZ
                || flags != lastFlags || !facing.equals(lastFacing)) {
            lastX = x;
            lastY = y;
            lastZ = z;
            lastFacing = facing;
            lastFlags = flags;
            cachedLines = buildLines(player);
        }
        return cachedLines;
    }

    private String[] buildLines(class_1657 player) {
        long x, y, z;
        String facing;
        // Sample values used when there is no player.
        if (player == null) { x = 128; y = 64; z = -256; facing = "N"; }
        else {
            x = (long) Math.floor(player.method_23317());
            y = (long) Math.floor(player.method_23318());
            z = (long) Math.floor(player.method_23321());
            facing = DirectionHud.compassPoint(player.method_36454());
        }
        String facingText = showFacing.booleanValue() ? "  " + facing : "";
        if (layout.matches("Three lines")) {
            // In the three-line layout the facing rides on the X line.
            return new String[]{"X " + x + facingText, "Y " + y, "Z " + z};
        }
        // The sample values give X 128  Y 64  Z -256  N.
        return new String[]{"X " + x + "  Y " + y + "  Z " + z + facingText};
    }

    @Override
    public int getWidth() {
        String[] lines = getLines(true);
        if (lines != lastLines || lastShowFacing != brackets.booleanValue()) {
            class_327 font = class_310.method_1551().field_1772;
            // With brackets on, the width of both bracket characters is added to each line.
            int inset = brackets.booleanValue() ? font.method_1727("[") + font.method_1727("]") : 0;
            int widest = 0;
            for (String line : lines) widest = Math.max(widest, font.method_1727(line) + inset);
            // 10 pixels of padding, 5 on each side, matching the x offset of 5 used in
            // renderContent.
            cachedWidth = widest + 10;
            lastLines = lines;
            lastShowFacing = brackets.booleanValue();
        }
        return cachedWidth;
    }

    @Override
    public int getHeight() {
        // Ten pixels per line plus 5: 15 for one line, 35 for three.
        return getLines(true).length * 10 + 5;
    }

    @Override
    public void renderContent(DrawContext context, boolean editing) {
        String[] lines = getLines(editing);
        if (drawsBackground()) {
            Draw.roundedRect(context, 0, 0, getWidth(), getHeight(), 3.0F, backgroundColor.getValue());
        }
        for (int i = 0; i < lines.length; i++) {
            // Lines start 4 pixels down and step 10 pixels apart, matching getHeight.
            drawText(context, lines[i], 5, 4 + i * 10);
        }
    }
}
