/*
 * Draws a grid of key caps: W on top, A, S and D below, then optional left/right mouse buttons and
 * an optional space bar. Each cap's fill fades toward the pressed colour while its key mapping is
 * held. `render` lays the rows out top to bottom and passes each cap a fixed index into
 * `keyPressProgress`, whose values persist between frames. The width is fixed, and the height
 * grows with the enabled rows.
 */
package dev.amethyst.client.hud.minimap;

import java.util.function.BooleanSupplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;

import dev.amethyst.client.config.setting.BooleanSetting;
import dev.amethyst.client.config.setting.ColorSetting;
import dev.amethyst.client.element.Anchor;
import dev.amethyst.client.element.HudElement;
import dev.amethyst.client.hud.ClickCounter;
import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.render.DrawUtil;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;

public final class KeystrokesHud extends HudElement {
    public static final ModuleInfo INFO = new ModuleInfo("keystrokes", "Keystrokes", "Shows movement keys and mouse buttons as you press them.", ModuleCategory.HUD, false, false);

    /**
     * Caps are 22-pixel squares with 2-pixel gaps between them.
     */
    private static final int KEY_SIZE = 22;
    private static final int KEY_GAP = 2;
    private final BooleanSetting mouseSetting = addSetting(new BooleanSetting("mouse", "Mouse buttons", true));
    /**
     * Shown only while mouse buttons are enabled.
     */
    private final BooleanSetting cpsSetting = (BooleanSetting) addSetting(new BooleanSetting("cps", "CPS in mouse buttons", true)).visibleWhen((BooleanSupplier) mouseSetting::getValue);
    private final BooleanSetting spaceSetting = addSetting(new BooleanSetting("space", "Space bar", true));
    private final ColorSetting pressedColorSetting = addSetting(new ColorSetting("pressed_color", "Pressed colour", 0xE07B44D6));
    /**
     * One fade level per cap, from 0 (released) to 1 (pressed). Indices: 0 W, 1 A, 2 S, 3 D, 4
     * left mouse, 5 right mouse, 6 space.
     */
    private final float[] keyPressProgress = new float[7];

    public KeystrokesHud() {
        super(INFO, Anchor.LEFT, 4, 24);
        hideBracketOption();
    }

    @Override
    public int getWidth() {
        // Three caps and two gaps: 3·22 + 2·2 = 70.
        return 3 * KEY_SIZE + 2 * KEY_GAP;
    }

    @Override
    public int getHeight() {
        // Two key rows give 46. Adding the mouse row makes 70, and adding the 12-pixel space bar
        // plus its gap makes 84.
        int height = 2 * KEY_SIZE + KEY_GAP;
        if (mouseSetting.getValue()) {
            height += KEY_SIZE + KEY_GAP;
        }
        if (spaceSetting.getValue()) {
            height += 12 + KEY_GAP;
        }
        return height;
    }

    @Override
    public void render(DrawContext context, boolean preview) {
        Options options = Minecraft.getInstance().options;
        int y = 0;

        // W sits in the middle column, one cap plus one gap from the left edge.
        drawKey(context, 0, KEY_SIZE + KEY_GAP, y, KEY_SIZE, KEY_SIZE, "W", options.keyUp);
        y += KEY_SIZE + KEY_GAP;
        drawKey(context, 1, 0, y, KEY_SIZE, KEY_SIZE, "A", options.keyLeft);
        drawKey(context, 2, KEY_SIZE + KEY_GAP, y, KEY_SIZE, KEY_SIZE, "S", options.keyDown);
        drawKey(context, 3, 2 * (KEY_SIZE + KEY_GAP), y, KEY_SIZE, KEY_SIZE, "D", options.keyRight);
        y += KEY_SIZE + KEY_GAP;

        int width = getWidth();
        if (mouseSetting.getValue()) {
            // The row is split into two halves around one gap: (70-2)/2 = 34 for the left button,
            // and 70-34-2 = 34 for the right.
            int half = (width - KEY_GAP) / 2;
            drawKey(context, 4, 0, y, half, KEY_SIZE, cpsSetting.getValue() ? ClickCounter.getLeftCps() + " CPS" : "LMB", options.keyAttack);
            drawKey(context, 5, half + KEY_GAP, y, width - half - KEY_GAP, KEY_SIZE, cpsSetting.getValue() ? ClickCounter.getRightCps() + " CPS" : "RMB", options.keyUse);
            y += KEY_SIZE + KEY_GAP;
        }

        if (spaceSetting.getValue()) {
            // The space bar spans the full width and has no label. Instead, a 20-pixel line, one
            // pixel tall, is drawn across its middle.
            drawKey(context, 6, 0, y, width, 12, "", options.keyJump);
            context.fill(width / 2 - 10, y + 5, width / 2 + 10, y + 6, textColor.getValue());
        }
    }

    private void drawKey(DrawContext context, int index, int x, int y, int width, int height, String label, KeyMapping key) {
        boolean down = key.isDown();
        // Eases the highlight towards the key's current state
        keyPressProgress[index] += ((down ? 1.0F : 0.0F) - keyPressProgress[index]) * 0.35F;

        // With the background turned off, the cap blends from colour 0 instead of the background
        // colour.
        DrawUtil.roundedRect(context, x, y, width, height, 3.0F, DrawUtil.blend(background.getValue() ? backgroundColor.getValue() : 0, pressedColorSetting.getValue(), keyPressProgress[index]));
        if (!label.isEmpty()) {
            // Centres the label horizontally, and vertically within the cap on an 8-pixel text
            // height.
            context.drawString(label, x + (width - context.width(label)) / 2, y + (height - 8) / 2, textColor.getValue(), textShadow.getValue());
        }
    }
}
