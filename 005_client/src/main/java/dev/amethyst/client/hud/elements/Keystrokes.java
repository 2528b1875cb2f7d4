/*
 * Draws rounded key boxes for the movement, mouse and jump bindings taken from the game options.
 * Each box fades between its idle and pressed colour while its binding reports held. render lays
 * out the rows top-down with a running y. For each box, key reads the binding, advances that box's
 * slot in pressed, then draws. Because the easing step runs once per render call, the fade speed
 * follows the call rate.
 */
package dev.amethyst.client.hud.elements;

import dev.amethyst.client.config.BooleanSetting;
import dev.amethyst.client.config.ColorSetting;
import dev.amethyst.client.hud.ClickCounter;
import dev.amethyst.client.module.Category;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.hud.Anchor;
import dev.amethyst.client.hud.HudModule;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.render.DrawUtil;

import java.util.function.BooleanSupplier;

import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_315;

/** A 3-wide WASD block, an optional mouse row and an optional space bar, each key lighting up
 *  (and easing the transition) while held. */
public final class Keystrokes extends HudModule {

    public static final ModuleInfo INFO = new ModuleInfo("keystrokes", "Keystrokes",
            "Shows movement keys and mouse buttons as you press them.", Category.HUD, false, false);

    /**
     * KEY is the side of a square key in pixels; GAP is the space between keys.
     */
    private static final int KEY = 22, GAP = 2;

    private final BooleanSetting showMouse = addSetting(new BooleanSetting("mouse",
            "Mouse buttons", true));
    /**
     * Shown in the settings only while the mouse row is enabled.
     */
    private final BooleanSetting showCps = (BooleanSetting) addSetting(new BooleanSetting("cps",
            "CPS in mouse buttons", true)).visibleWhen((BooleanSupplier) showMouse::getValue);
    private final BooleanSetting showSpace = addSetting(new BooleanSetting("space",
            "Space bar", true));
    private final ColorSetting pressedColor = addSetting(new ColorSetting("pressed_color",
            "Pressed colour", 0xE07B44D6));

    // Per-key hold animation, [W, A, S, D, LMB, RMB, Space].
    private final float[] pressed = new float[7];

    public Keystrokes() {
        super(INFO, Anchor.LEFT, 4, 24);
        registerBracketSettings();
    }

    @Override
    public int getWidth() {
        // 3 * 22 + 2 * 2 = 70 px.
        return KEY * 3 + GAP * 2;
    }

    @Override
    public int getHeight() {
        // The WASD block is 46 px. The mouse row adds 24 (KEY + GAP), and the space bar adds 14 (a
        // 12 px bar plus GAP). Everything on gives 84 px.
        int h = KEY * 2 + GAP;
        if (showMouse.getValue()) h += GAP * 12;
        if (showSpace.getValue()) h += GAP * 7;
        return h;
    }

    @Override
    public void render(DrawContext context, boolean preview) {
        class_315 o = class_310.method_1551().field_1690;
        int y = 0;
        // W sits in the middle column at x = 24; the second row holds A, S and D.
        key(context, 0, KEY + GAP, y, KEY, KEY, "W", o.field_1894);
        y += KEY + GAP;
        key(context, 1, 0, y, KEY, KEY, "A", o.field_1913);
        key(context, 2, KEY + GAP, y, KEY, KEY, "S", o.field_1881);
        key(context, 3, (KEY + GAP) * 2, y, KEY, KEY, "D", o.field_1849);
        y += KEY + GAP;
        if (showMouse.getValue()) {
            // (70 - 2) / 2 = 34, so the right button starts at 36 and also gets 34 px.
            int half = (getWidth() - GAP) / 2;
            key(context, 4, 0, y, half, KEY,
                    showCps.getValue() ? ClickCounter.getLeftCps() + " CPS" : "LMB", o.field_1886);
            key(context, 5, half + GAP, y, getWidth() - half - GAP, KEY,
                    showCps.getValue() ? ClickCounter.getRightCps() + " CPS" : "RMB", o.field_1904);
            y += KEY + GAP;
        }
        if (showSpace.getValue()) {
            // A 12 px bar with no label; a 20 px wide, 1 px line is drawn 5 px down in its centre
            // instead.
            key(context, 6, 0, y, getWidth(), 12, "", o.field_1903);
            int cx = getWidth() / 2;
            context.fill(cx - 10, y + KEY / 4, cx + 10, y + KEY / 4 + 1,
                    textColor.getIntValue());
        }
    }

    private void key(DrawContext context, int index, int x, int y, int w, int h,
                     String label, class_304 binding) {
        boolean down = binding.method_1434();
        // Moves 35% of the way toward 1 while held and toward 0 when released. Held from 0, it
        // gives 0.35, 0.5775, then about 0.725.
        pressed[index] += ((down ? 1f : 0f) - pressed[index]) * 0.35f;

        // With the background off, the idle end of the blend is 0, so released keys fade to that
        // value.
        int fill = DrawUtil.blend(backgroundSetting.getValue() ? backgroundColor.getIntValue() : 0,
                pressedColor.getIntValue(), pressed[index]);
        DrawUtil.fillRounded(context, x, y, w, h, 3f, fill);
        if (!label.isEmpty()) {
            int tw = context.getTextWidth(label);
            // Centres the label horizontally, and vertically for 8 px text: a 22 px key puts it 7
            // px down.
            context.drawText(label, x + (w - tw) / 2,
                    y + (h - 8) / 2, textColor.getIntValue(), shadowSetting.getIntValue());
        }
    }
}
