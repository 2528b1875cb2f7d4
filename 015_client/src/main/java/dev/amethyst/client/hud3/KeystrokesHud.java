/*
 * Draws a keystroke display: a W key above an A-S-D row, then optionally a row split into two
 * mouse-button boxes labelled with click rates or LMB/RMB, and optionally a short bar for one more
 * key. renderContent lays the boxes out top to bottom while tracking y, and passes each box to
 * drawKey with a fixed slot in pressAnimation, so each box eases between its released and pressed
 * colours over successive frames. getHeight adds up the same rows that the renderer draws, so the
 * two methods must change together.
 */
package dev.amethyst.client.hud3;

import dev.amethyst.client.config.SettingTypes.BooleanSetting;
import dev.amethyst.client.config.SettingTypes.ColorSetting;
import dev.amethyst.client.hud.Anchor;
import dev.amethyst.client.hud.HudElement2;
import dev.amethyst.client.hud2.CpsTracker;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.render.Draw;
import dev.amethyst.client.render.DrawContext;

import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_315;

/** Shows the movement keys (and optionally mouse buttons) as they are pressed. */
public final class KeystrokesHud extends HudElement2 {
    public static final ModuleInfo INFO = new ModuleInfo(
            "keystrokes", "Keystrokes",
            "Shows movement keys and mouse buttons as you press them.",
            ModuleCategory.HUD, false, false);

    /**
     * Side of a square key in pixels; together with KEY_GAP it sets the whole grid.
     */
    private static final int KEY_SIZE = 22;
    private static final int KEY_GAP = 2;

    private final BooleanSetting mouseButtons = addComponent(new BooleanSetting("mouse", "Mouse buttons", true));
    /**
     * This setting shows only while mouseButtons is on, because it only changes the labels of that
     * row.
     */
    private final BooleanSetting showCps = (BooleanSetting) addComponent(
            new BooleanSetting("cps", "CPS in mouse buttons", true)).visibleIf(mouseButtons::booleanValue);
    private final BooleanSetting spaceBar = addComponent(new BooleanSetting("space", "Space bar", true));
    private final ColorSetting pressedColor = addComponent(
            new ColorSetting("pressed_color", "Pressed colour", 0xE07B44D6));

    /** Press animation: 0.0 (released) to 1.0 (held) per key. */
    private final float[] pressAnimation = new float[7];

    public KeystrokesHud() {
        super(INFO, Anchor.LEFT, 4, 24);
        registerBracketSettings();
    }

    @Override
    public int getWidth() {
        // Three keys and two gaps across the row: 22*3 + 2*2 = 70 pixels.
        return KEY_SIZE * 3 + KEY_GAP * 2;
    }

    @Override
    public int getHeight() {
        // The W row and the A-S-D row give 22*2 + 2 = 46; the mouse row adds 24 and the 12-pixel
        // bar adds 14, so both options on gives 84.
        int height = KEY_SIZE * 2 + KEY_GAP;
        if (mouseButtons.booleanValue()) height += KEY_SIZE + KEY_GAP;
        if (spaceBar.booleanValue()) height += 12 + KEY_GAP;
        return height;
    }

    @Override
    public void renderContent(DrawContext context, boolean preview) {
        class_315 options = class_310.method_1551().field_1690;
        int y = 0;
        // W sits above S, one key plus one gap in from the left edge.
        drawKey(context, 0, KEY_SIZE + KEY_GAP, y, KEY_SIZE, KEY_SIZE, "W", options.field_1894);
        y += KEY_SIZE + KEY_GAP;
        drawKey(context, 1, 0, y, KEY_SIZE, KEY_SIZE, "A", options.field_1913);
        drawKey(context, 2, KEY_SIZE + KEY_GAP, y, KEY_SIZE, KEY_SIZE, "S", options.field_1881);
        drawKey(context, 3, (KEY_SIZE + KEY_GAP) * 2, y, KEY_SIZE, KEY_SIZE, "D", options.field_1849);
        y += KEY_SIZE + KEY_GAP;
        int width = getWidth();
        if (mouseButtons.booleanValue()) {
            // The right box takes whatever width the left box and the gap leave: with width 70,
            // half = 34 and the right box starts at 36 with width 34. If width minus the gap were
            // odd, the right box would get the extra pixel.
            int half = (width - KEY_GAP) / 2;
            drawKey(context, 4, 0, y, half, KEY_SIZE, showCps.booleanValue() ? CpsTracker.getLeftCps() + " CPS" : "LMB",
                    options.field_1886);
            drawKey(context, 5, half + KEY_GAP, y, width - half - KEY_GAP, KEY_SIZE,
                    showCps.booleanValue() ? CpsTracker.getRightCps() + " CPS" : "RMB", options.field_1904);
            y += KEY_SIZE + KEY_GAP;
        }
        if (spaceBar.booleanValue()) {
            // The empty label makes drawKey draw only the box; slot 6 keeps this bar's animation
            // apart from the other six.
            drawKey(context, 6, 0, y, width, 12, "", options.field_1903);
            // A 20-pixel line one pixel tall, centred in the bar and 5 pixels down; for width 70
            // it spans x 25 to 45.
            context.fillRect(width / 2 - 10, y + 5, width / 2 + 10, y + 6, textColor.intValue());
        }
    }

    private void drawKey(DrawContext context, int index, int x, int y, int width, int height, String label, class_304 key) {
        boolean pressed = key.method_1434();
        // Each call moves the value 35% of the way toward 1 while pressed, or toward 0 when
        // released. Held from 0, it reads 0.35, then 0.5775, then about 0.725. It advances once
        // per render, so the easing speed follows the frame rate.
        pressAnimation[index] += ((pressed ? 1f : 0f) - pressAnimation[index]) * 0.35f;
        // With the background off, a released key blends from fully transparent, so it shows only
        // as it is pressed.
        int releasedColor = backgroundSetting.booleanValue() ? backgroundColor.intValue() : 0x00000000;
        int fillColor = Draw.lerpColor(releasedColor, pressedColor.intValue(), pressAnimation[index]);
        Draw.roundedRect(context, x, y, width, height, 3, fillColor);
        if (!label.isEmpty()) {
            // Centres the label, assuming text 8 pixels tall: a 22-pixel key puts the text 7
            // pixels down.
            context.drawString(label, x + (width - context.measureWidth(label)) / 2,
                    y + (height - 8) / 2, textColor.intValue(), hasShadow());
        }
    }
}
