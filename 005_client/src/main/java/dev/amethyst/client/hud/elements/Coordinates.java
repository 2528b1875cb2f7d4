/*
 * Shows the player's floored block coordinates, optionally followed by the compass point from
 * Direction.toCompassPoint, on one line or three. getLines keeps the built array until the block
 * position, facing or settings flags change. getWidth compares that array by identity to skip
 * remeasuring. With no player, getLines builds a new sample array on every call, so the width is
 * remeasured each time.
 */
package dev.amethyst.client.hud.elements;

import dev.amethyst.client.config.BooleanSetting;
import dev.amethyst.client.config.ChoiceSetting;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.hud.Anchor;
import dev.amethyst.client.hud.HudModule;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.render.DrawUtil;

import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_327;

public final class Coordinates extends HudModule {

    public static final ModuleInfo INFO = new ModuleInfo("coordinates", "Coordinates",
            "X, Y and Z of where you stand.", Category.HUD, false, true);

    private final ChoiceSetting layout = addSetting(new ChoiceSetting("layout",
            "Layout", "One line", "One line", "Three lines"));

    private final BooleanSetting showFacing = addSetting(new BooleanSetting("direction",
            "Show facing", true));

    public Coordinates() {
        super(INFO, Anchor.TOP_LEFT, 4, 58);
    }

    /** The lines are rebuilt only when the block position, the facing or the settings change. */
    private long cachedX = Long.MIN_VALUE, cachedY, cachedZ;
    private String cachedFacing;
    private int cachedFlags;

    private String[] coordinateLines;
    private int cachedWidth;

    private String[] getLines(boolean preview) {
        class_310 client = class_310.method_1551();
        class_1657 player = client.field_1724;
        if (player == null) return buildLines(null);

        // Floor rather than a plain cast, so -0.5 becomes block -1, not 0.
        long x = (long) Math.floor(player.method_23317());
        long y = (long) Math.floor(player.method_23318());
        long z = (long) Math.floor(player.method_23321());
        String facing = Direction.toCompassPoint(player.method_36454());
        // Bit 0 is the facing toggle and bit 1 the three-line layout. Both on gives 3, so a change
        // in either setting forces a rebuild.
        int flags = (showFacing.getValue() ? 1 : 0) | (layout.isSelected("Three lines") ? 2 : 0);

        // A null coordinateLines forces the first build, whatever the cached numbers are.
        if (coordinateLines == null || x != cachedX || y != cachedY
                || z != cachedZ || flags != cachedFlags || !facing.equals(cachedFacing)) {
            cachedX = x;
            cachedY = y;
            cachedZ = z;
            cachedFacing = facing;
            cachedFlags = flags;
            coordinateLines = buildLines(player);
        }
        return coordinateLines;
    }

    private String[] buildLines(class_1657 player) {
        long x, y, z;
        String facing;
        if (player == null) {
            // Sample values shown when there is no player.
            x = 128;
            y = 64;
            z = -256;
            facing = "N";
        } else {
            x = (long) Math.floor(player.method_23317());
            y = (long) Math.floor(player.method_23318());
            z = (long) Math.floor(player.method_23321());
            facing = Direction.toCompassPoint(player.method_36454());
        }

        // In the three-line layout the facing follows the X line. On one line it ends the text,
        // e.g. "X 128  Y 64  Z -256  N".
        String suffix = showFacing.getValue() ? "  " + facing : "";
        if (layout.isSelected("Three lines"))
            return new String[] { "X " + x + suffix, "Y " + y, "Z " + z };
        return new String[] { "X " + x + "  Y " + y + "  Z " + z + suffix };
    }

    // Width is remeasured only when the lines or the bracket setting change.
    private String[] measuredLines;
    private boolean measuredBrackets;

    @Override
    public int getWidth() {
        String[] lines = getLines(true);
        // The bracket setting is checked separately because it changes the width without changing
        // the lines.
        if (lines != measuredLines || measuredBrackets != bracketsSetting.getValue()) {
            class_327 tr = class_310.method_1551().field_1772;
            int w = 0;
            // getLines() returns the same array while nothing changed, so an identity check suffices.
            boolean brackets = bracketsSetting.getValue();
            // The bracket widths are added to every line, as brackets wrap each drawn line.
            int pad = brackets ? tr.method_1727("[") + tr.method_1727("]") : 0;
            for (String l : lines) w = Math.max(w, tr.method_1727(l) + pad);
            // 10 px of horizontal padding, matching text drawn at x = 5.
            cachedWidth = w + 10;
            measuredLines = lines;
            measuredBrackets = bracketsSetting.getValue();
        }
        return cachedWidth;
    }

    @Override
    public int getHeight() {
        // 10 px per line plus 5, so one line is 15 px tall and three lines are 35 px.
        return getLines(true).length * 10 + 5;
    }

    @Override
    public void render(DrawContext context, boolean preview) {
        String[] lines = getLines(preview);
        if (shouldDrawBackground())
            DrawUtil.fillRounded(context, 0, 0, getWidth(), getHeight(), 3f, backgroundColor.getIntValue());
        for (int i = 0; i < lines.length; i++) drawText(context, lines[i], 5, 4 + i * 10);
    }
}
