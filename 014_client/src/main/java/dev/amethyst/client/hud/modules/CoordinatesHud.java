/*
 * Shows the player's block coordinates, optionally with a facing label, as one line or as three
 * lines. lines() floors the position and compares it, the facing text and a settings bitmask
 * against the last values, so linesFor() builds a new array only when something shown changes.
 * getWidth() reuses its measured width while lines() keeps returning the same array object.
 * getHeight() and render() read the same lines, so the box and the text stay in step.
 */
package dev.amethyst.client.hud.modules;

import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.config.setting.ModeSetting;
import dev.amethyst.client.hud.HudAnchor;
import dev.amethyst.client.element.HudElement;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.render.Draw;
import dev.amethyst.client.render.DrawContext;

import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_327;

public final class CoordinatesHud extends HudElement {

    public static final ModuleInfo INFO = new ModuleInfo(
            "coordinates", "Coordinates",
            "X, Y and Z of where you stand.",
            Category.HUD, false, true);

    private final ModeSetting layoutSetting = addSetting(new ModeSetting(
            "layout", "Layout", "One line", "One line", "Three lines"));
    private final BooleanSetting showFacingSetting =
            addSetting(new BooleanSetting("direction", "Show facing", true));

    public CoordinatesHud() {
        super(INFO, HudAnchor.TOP_LEFT, 4, 58);
    }

    /**
     * The last values the cached lines were built from; a null cachedLines forces the first build
     * whatever these hold.
     */
    private long lastX = Long.MIN_VALUE;
    private long lastY;
    private long lastZ;
    private String lastFacing;
    private int lastFlags;
    private String[] cachedLines;

    private String[] lines(boolean forCache) {
        class_1657 p = class_310.method_1551().field_1724;
        // Without a player the lines show placeholder values.
        if (p == null) return linesFor(null);

        // Flooring rather than casting keeps negative positions on the right block: x = -0.5 gives
        // -1, where a cast would give 0.
        long x = (long) Math.floor(p.method_23317());
        long y = (long) Math.floor(p.method_23318());
        long z = (long) Math.floor(p.method_23321());
        String facing = FacingText.format(p.method_36454());
        // Bit 0 is the facing toggle and bit 1 the three-line layout, so flipping either setting
        // rebuilds the lines even while the player stands still.
        int flags = (showFacingSetting.getValue() ? 1 : 0)
                | (layoutSetting.isSelected("Three lines") ? 2 : 0);

        if (cachedLines == null || x != lastX || y != lastY || z != lastZ
                || flags != lastFlags || !facing.equals(lastFacing)) {
            lastX = x; lastY = y; lastZ = z; lastFacing = facing; lastFlags = flags;
            cachedLines = linesFor(p);
        }
        return cachedLines;
    }

    private String[] linesFor(class_1657 p) {
        long x, y, z;
        String facing;
        // Fixed sample values give the element text to show and measure when no player exists.
        if (p == null) { x = 128; y = 64; z = -256; facing = "N"; }
        else {
            x = (long) Math.floor(p.method_23317());
            y = (long) Math.floor(p.method_23318());
            z = (long) Math.floor(p.method_23321());
            facing = FacingText.format(p.method_36454());
        }
        String dir = showFacingSetting.getValue() ? "  " + facing : "";

        if (layoutSetting.isSelected("Three lines")) {
            return new String[] { "X " + x + dir, "Y " + y, "Z " + z };
        }
        return new String[] { "X " + x + "  Y " + y + "  Z " + z + dir };
    }

    @Override
    public int getWidth() {
        String[] lines = lines(true);
        // The cached width holds only while lines() returned the identical array and the bracket
        // setting is unchanged; a rebuilt array fails the reference check.
        if (lines == lastLines && lastBracketed == brackets.getValue()) return cachedWidth;

        class_327 f = class_310.method_1551().field_1772;
        int w = 0;
        // Bracket widths are added to each line's width, and 10 pixels of padding follow, matching
        // the text's 5-pixel left inset.
        int extra = brackets.getValue() ? f.method_1727("[") + f.method_1727("]") : 0;
        for (String s : lines) w = Math.max(w, f.method_1727(s) + extra);
        cachedWidth = w + 10;
        lastLines = lines;
        lastBracketed = brackets.getValue();
        return cachedWidth;
    }

    private String[] lastLines;
    private boolean lastBracketed;
    private int cachedWidth;

    @Override
    public int getHeight() {
        // Ten pixels per line plus 5 of padding: 15 for one line, 35 for three.
        return lines(true).length * 10 + 5;
    }

    @Override
    public void render(DrawContext ctx, boolean editMode) {
        String[] out = lines(editMode);

        if (isBackgroundEnabled()) {
            Draw.drawRoundedRect(ctx, 0, 0, getWidth(), getHeight(), 3,
                    backgroundColor.getValue());
        }
        for (int i = 0; i < out.length; i++) {
            // Text starts 4 pixels down, and each line sits 10 pixels below the previous one.
            drawText(ctx, out[i], 5, 4 + i * 10);
        }
    }
}
