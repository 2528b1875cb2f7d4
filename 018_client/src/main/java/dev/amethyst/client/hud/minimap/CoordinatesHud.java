/*
 * Shows the player's block coordinates, either on one line or split into X, Y and Z lines, with an
 * optional compass point from `DirectionHud.getCompassPoint`. `getLines` keeps one cached array
 * and rebuilds it only when the block position, facing or an option changes. `getWidth` then
 * re-measures only when it receives a different array reference or the bracket setting flips. The
 * fields below hold both levels of that cache and persist between frames.
 */
package dev.amethyst.client.hud.minimap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.world.entity.player.Player;

import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.config.setting.ChoiceSetting;
import dev.amethyst.client.element.Anchor;
import dev.amethyst.client.element.HudElement;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.render.DrawUtil;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;

public final class CoordinatesHud extends HudElement {
    public static final ModuleInfo INFO = new ModuleInfo("coordinates", "Coordinates", "X, Y and Z of where you stand.", ModuleCategory.HUD, false, true);

    private final ChoiceSetting layoutSetting = addSetting(new ChoiceSetting("layout", "Layout", "One line", "One line", "Three lines"));
    private final BooleanSetting showFacing = addSetting(new BooleanSetting("direction", "Show facing", true));

    public CoordinatesHud() {
        super(INFO, Anchor.TOP_LEFT, 4, 58);
    }

    private long lastX = Long.MIN_VALUE;
    private long lastY;
    private long lastZ;
    private String lastFacing;
    /**
     * Bit 1 is set when facing is shown and bit 2 for the three-line layout. Together they detect
     * setting changes in a single comparison.
     */
    private int lastOptions;
    private String[] cachedLines;
    private String[] previousLines;
    private boolean lastShadow;
    private int cachedWidth;

    /**
     * The `preview` flag is not read. With no player it returns a freshly built sample array on
     * every call, so the width cache below re-measures each time.
     */
    private String[] getLines(boolean preview) {
        Player player = Minecraft.getInstance().player;
        if (player == null) {
            return buildLines(null);
        }
        // Flooring, rather than truncating toward zero, gives block coordinates: an X of -0.5
        // becomes -1, not 0.
        long x = (long) Math.floor(player.getX());
        long y = (long) Math.floor(player.getY());
        long z = (long) Math.floor(player.getZ());
        String facing = DirectionHud.getCompassPoint(player.getYRot());
        int options = (showFacing.getValue() ? 1 : 0) | (layoutSetting.isSelected("Three lines") ? 2 : 0);

        // Rebuild only when the block position, facing or options change
        if (cachedLines == null || x != lastX || y != lastY || z != lastZ || options != lastOptions || !facing.equals(lastFacing)) {
            lastX = x;
            lastY = y;
            lastZ = z;
            lastFacing = facing;
            lastOptions = options;
            cachedLines = buildLines(player);
        }

        return cachedLines;
    }

    /**
     * Without a player, it shows fixed sample values so the element can still be laid out.
     */
    private String[] buildLines(Player player) {
        long x;
        long y;
        long z;
        String facing;
        if (player == null) {
            x = 128;
            y = 64;
            z = -256;
            facing = "N";
        } else {
            x = (long) Math.floor(player.getX());
            y = (long) Math.floor(player.getY());
            z = (long) Math.floor(player.getZ());
            facing = DirectionHud.getCompassPoint(player.getYRot());
        }

        // The compass point follows X on the first line, after two spaces.
        String facingSuffix = showFacing.getValue() ? "  " + facing : "";
        if (layoutSetting.isSelected("Three lines")) {
            return new String[]{"X " + x + facingSuffix, "Y " + y, "Z " + z};
        }
        return new String[]{"X " + x + "  Y " + y + "  Z " + z + facingSuffix};
    }

    @Override
    public int getWidth() {
        String[] lines = getLines(true);

        // A reference comparison: any rebuilt array counts as a change, even if its text is
        // identical.
        if (lines != previousLines || lastShadow != brackets.getValue()) {
            Font font = Minecraft.getInstance().font;
            // When brackets are on, each line is widened by the width of both bracket characters.
            // `lastShadow` records which bracket state was measured.
            int bracketWidth = brackets.getValue() ? font.width("[") + font.width("]") : 0;

            int maxWidth = 0;
            for (String line : lines) {
                maxWidth = Math.max(maxWidth, font.width(line) + bracketWidth);
            }
            // 10 pixels of horizontal padding around the widest line.
            cachedWidth = maxWidth + 10;
            previousLines = lines;
            lastShadow = brackets.getValue();
        }

        return cachedWidth;
    }

    @Override
    public int getHeight() {
        // Lines are spaced 10 pixels apart with 5 pixels of padding: one line gives 15, three
        // lines give 35.
        return getLines(true).length * 10 + 5;
    }

    @Override
    public void render(DrawContext context, boolean preview) {
        String[] lines = getLines(preview);
        if (hasBackground()) {
            DrawUtil.roundedRect(context, 0, 0, getWidth(), getHeight(), 3.0F, backgroundColor.getValue());
        }
        for (int index = 0; index < lines.length; index++) {
            drawText(context, lines[index], 5, 4 + index * 10);
        }
    }
}
