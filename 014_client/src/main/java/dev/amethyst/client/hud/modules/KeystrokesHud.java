/*
 * Draws a W/A/S/D cluster, an optional row of two mouse-button keys that can show click rates, and
 * an optional space bar, stacking the rows top to bottom. getHeight() adds each optional row in
 * the same order and with the same spacing that render() advances y, so the two must change
 * together. Each drawKey call eases its key's slot in pressAnimation towards the bind's held state
 * and tints the key by that amount.
 */
package dev.amethyst.client.hud.modules;

import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.config.setting.ColorSetting;
import dev.amethyst.client.hud.HudAnchor;
import dev.amethyst.client.element.HudElement;
import dev.amethyst.client.hud.CpsCounter;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.render.Draw;
import dev.amethyst.client.render.DrawContext;

import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_315;

/**
 * Shows the movement keys and, optionally, the mouse buttons and the space bar
 * as they are held. Each key blends from its background towards the pressed
 * colour while it is held.
 */
public final class KeystrokesHud extends HudElement {

    public static final ModuleInfo INFO = new ModuleInfo(
            "keystrokes", "Keystrokes",
            "Shows movement keys and mouse buttons as you press them.",
            Category.HUD, false, false);

    /**
     * Side length of a square key; KEY_GAP is the spacing between keys and between rows.
     */
    private static final int KEY_SIZE = 22;
    private static final int KEY_GAP = 2;

    private final BooleanSetting mouseSetting =
            addSetting(new BooleanSetting("mouse", "Mouse buttons", true));
    private final BooleanSetting cpsSetting = (BooleanSetting) addSetting(new BooleanSetting(
            "cps", "CPS in mouse buttons", true))
            .visibleWhen(mouseSetting::getValue);
    private final BooleanSetting spaceSetting =
            addSetting(new BooleanSetting("space", "Space bar", true));

    private final ColorSetting pressedColorSetting = addSetting(new ColorSetting(
            "pressed_color", "Pressed colour", 0xE07B44D6));

    /** The eased press state of each key, 0 released and 1 held. */
    private final float[] pressAnimation = new float[7];

    public KeystrokesHud() {
        super(INFO, HudAnchor.LEFT, 4, 24);
        initialize();
    }

    /**
     * With these sizes the width is 22 * 3 + 2 * 2 = 70 pixels.
     */
    @Override
    public int getWidth() {
        // W/S are drawn one cell further right, so the cluster is three keys wide.
        return KEY_SIZE * 3 + KEY_GAP * 2;
    }

    @Override
    public int getHeight() {
        // Two key rows and the gap between them give 46; the mouse row adds 24 and the 12-pixel
        // space bar adds 14, giving 84 with both on.
        int rows = 2 * KEY_SIZE + KEY_GAP;
        if (mouseSetting.getValue()) rows += KEY_SIZE + KEY_GAP;
        if (spaceSetting.getValue()) rows += 12 + KEY_GAP;
        return rows;
    }

    @Override
    public void render(DrawContext ctx, boolean editMode) {
        class_315 o = class_310.method_1551().field_1690;
        int y = 0;

        // The first argument is the key's slot in pressAnimation: 0 to 3 for W, A, S and D, 4 and
        // 5 for the mouse buttons, 6 for space.
        drawKey(ctx, 0, KEY_SIZE + KEY_GAP, y, KEY_SIZE, KEY_SIZE, "W", o.field_1894);
        y += KEY_SIZE + KEY_GAP;

        drawKey(ctx, 1, 0, y, KEY_SIZE, KEY_SIZE, "A", o.field_1913);
        drawKey(ctx, 2, KEY_SIZE + KEY_GAP, y, KEY_SIZE, KEY_SIZE, "S", o.field_1881);
        drawKey(ctx, 3, (KEY_SIZE + KEY_GAP) * 2, y, KEY_SIZE, KEY_SIZE, "D", o.field_1849);
        y += KEY_SIZE + KEY_GAP;

        int w = getWidth();
        if (mouseSetting.getValue()) {
            // Splits the width between the two mouse keys: (70 - 2) / 2 = 34 for the left one, and
            // the right one takes the remainder, so together with the gap they span exactly w.
            int half = (w - KEY_GAP) / 2;
            drawKey(ctx, 4, 0, y, half, KEY_SIZE, cpsSetting.getValue()
                    ? CpsCounter.leftCps() + " CPS" : "LMB", o.field_1886);
            drawKey(ctx, 5, half + KEY_GAP, y, w - half - KEY_GAP, KEY_SIZE,
                    cpsSetting.getValue() ? CpsCounter.rightCps() + " CPS" : "RMB", o.field_1904);
            y += KEY_SIZE + KEY_GAP;
        }
        if (spaceSetting.getValue()) {
            drawKey(ctx, 6, 0, y, w, 12, "", o.field_1903);
            // A 20 by 1 pixel bar centred on the key serves as its mark, since the space key is
            // drawn with an empty label.
            ctx.fill(w / 2 - 10, y + 5, w / 2 + 10, y + 6, textColor.getValue());
        }
    }

    private void drawKey(DrawContext ctx, int key, int x, int y, int w, int h,
                         String label, class_304 bind) {
        boolean held = bind.method_1434();
        // Moves 35% of the remaining distance per call, so while held it goes from 0 to 0.35, then
        // 0.5775, approaching 1 without overshooting; the speed therefore follows how often render
        // runs.
        pressAnimation[key] += ((held ? 1f : 0f) - pressAnimation[key]) * 0.35f;

        // With the background off, the key blends from colour 0 rather than from the background
        // colour.
        Draw.drawRoundedRect(ctx, x, y, w, h, 3,
                Draw.blend(background.getValue() ? backgroundColor.getValue() : 0,
                        pressedColorSetting.getValue(), pressAnimation[key]));

        if (!label.isEmpty()) {
            // Centres the label, taking text as 8 pixels tall: on a 22-pixel key it sits 7 pixels
            // down.
            ctx.drawText(label, x + (w - ctx.textWidth(label)) / 2,
                    y + (h - 8) / 2, textColor.getValue(),
                    textShadow.getValue());
        }
    }
}
