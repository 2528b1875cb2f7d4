package dev.amethyst.client.gui;

import dev.amethyst.client.render.DrawContext;
import dev.amethyst.client.render.DrawUtil;
import java.util.function.Supplier;
import org.lwjgl.glfw.GLFW;

/**
 * Reusable single-line text field for the custom-rendered screens: a bordered box
 * with a blinking caret, Backspace/Ctrl+Backspace & Ctrl+V handling, and Enter/Escape to
 * defocus. Clicking the box focuses it; clipping keeps long text inside. While focused it
 * doesn't route keys itself — forward them via {@link #handleKey(int, boolean, Supplier)} and
 * {@link #charTyped(int)}.
 */
public final class TextField {
    /**
     * Fields are plain per-instance state; focus is public, so the owning screen may also set or
     * clear it.
     */
    private final String hint;
    private final int maxLength;
    private String text = "";
    public boolean focused;

    public TextField(String hint, int maxLength) {
        this.hint = hint;
        this.maxLength = maxLength;
    }

    public String getText() {
        return text;
    }

    public void setText(String t) {
        // t must be non-null. Text longer than maxLength is cut to its first maxLength chars, so
        // setText never stores more than maxLength.
        text = t.length() > maxLength ? t.substring(0, maxLength) : t;
    }

    /** Draws the field; {@code label} is an optional icon drawn at the box's left, or {@code null} for none. */
    public void render(DrawContext g, Widgets w, int x, int y, int width, int height, String label) {
        boolean hovered = w.isHovered(x, y, width, height);
        DrawUtil.roundRectOutlined(g, x, y, width, height, 4,
                Theme.PANEL_BG, focused ? Theme.CURSOR_COLOR : hovered ? Theme.OUTLINE_HOVER : Theme.OUTLINE);

        // With an icon the text starts further right.
        int tx = x + 6;
        if (label != null) {
            g.drawIcon(label, x + 5, y + (height - 10) / 2, 10, Theme.TEXT_HINT);
            tx = x + 19;
        }
        g.enableScissor(tx, y, x + width - 4, y + height); // keep text inside the box
        // Center the 8px text vertically.
        if (text.isEmpty() && !focused) {
            g.drawText(hint, tx, y + (height - 8) / 2, Theme.TEXT_HINT, false);
        } else {
            g.drawText(text, tx, y + (height - 8) / 2, Theme.TEXT, false);
            // The caret blinks from the wall clock: shown for 500 ms, hidden for 500 ms. For
            // example, 1250 ms gives 1250 / 500 = 2, which is even, so it is visible.
            if (focused && System.currentTimeMillis() / 500 % 2 == 0) {
                // There is no caret position; the caret always sits 1 px past the end of the text.
                int cx = tx + g.textWidth(text, false) + 1;
                g.fill(cx, y + 4, cx + 1, y + height - 4, Theme.CURSOR);
            }
        }
        g.disableScissor();

        // A click can only gain focus here. Within this class, focus is cleared only by Enter,
        // keypad Enter or Escape.
        w.addClick(x, y, width, height, () -> focused = true);
    }

    /** @return whether the field consumed the key (backspace, enter/escape, or paste). */
    public boolean handleKey(int keyCode, boolean ctrl, Supplier<String> clipboard) {
        // Returning false while unfocused lets the caller route the key elsewhere.
        if (!focused) {
            return false;
        }
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            if (!text.isEmpty()) {
                // Ctrl+Backspace clears the whole text, not one word. On empty text the key is
                // still consumed.
                text = ctrl ? "" : text.substring(0, text.offsetByCodePoints(text.length(), -1));
            }
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER
                || keyCode == GLFW.GLFW_KEY_ESCAPE) {
            focused = false;
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_V && ctrl) {
            // Line breaks are stripped so the field stays single-line. setText then cuts an
            // overlong paste to maxLength.
            setText(text + clipboard.get().replaceAll("[\\r\\n]", ""));
            return true;
        }
        return false;
    }

    /** @return whether the field consumed the typed character. */
    public boolean charTyped(int codePoint) {
        // Control characters are rejected and left to the caller. This includes those some keys
        // produce alongside handleKey.
        if (!focused || Character.isISOControl(codePoint)) {
            return false;
        }
        // A supplementary code point becomes two chars, and both count toward maxLength.
        setText(text + new String(Character.toChars(codePoint)));
        return true;
    }
}
