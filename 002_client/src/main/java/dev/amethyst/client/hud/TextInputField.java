/*
 * Single-line text box that draws itself into an InteractionPanel each frame and takes keyboard
 * input only while focused. render paints the box, a placeholder or the text with a blinking caret
 * inside a scissor, and registers a region whose click sets focused. handleKey and handleChar edit
 * the text while focused, and every append goes through setText so the length cap holds. Within
 * this class only the escape and enter keys clear focus, unless a caller writes focused.
 */
package dev.amethyst.client.hud;

import dev.amethyst.client.font.DrawContext;
import dev.amethyst.client.font.DrawHelper;

import java.util.function.Supplier;

public final class TextInputField {
    private final String label;
    private final int maxLength;
    private String text = "";
    public boolean focused;

    public TextInputField(String label, int maxLength) {
        this.label = label;
        this.maxLength = maxLength;
    }

    public String getText() {
        return this.text;
    }

    public void setText(String s) {
        // Cap counts UTF-16 chars; maxLength 5 turns "abcdefg" into "abcde".
        this.text = s.length() > this.maxLength ? s.substring(0, this.maxLength) : s;
    }

    public void render(DrawContext context, InteractionPanel p, int x, int y, int w, int h, String prefix) {
        boolean hovered = p.isHovered(x, y, w, h);
        DrawHelper.fillRectFloatLayered(context, x, y, w, h, 4.0f, Theme.PANEL_BG, this.focused ? Theme.FOCUS_RING : hovered ? Theme.ACCENT : Theme.BORDER);
        int textX = x + 6;
        if (prefix != null) {
            context.drawTextBox(prefix, x + 5, y + (h - 10) / 2, 10, Theme.TEXT_MUTED);
            // Text moves right to leave room for the prefix drawn at x+5.
            textX = x + 19;
        }
        context.setScissor(textX, y, x + w - 4, y + h);
        // The placeholder label shows only when the field is empty and unfocused; a focused empty
        // field shows the caret instead.
        boolean empty = this.text.isEmpty() && !this.focused;
        if (empty) {
            context.drawTextShadow(this.label, textX, y + (h - 8) / 2, Theme.TEXT_MUTED, false);
        } else {
            context.drawTextShadow(this.text, textX, y + (h - 8) / 2, Theme.TEXT_PRIMARY, false);
            // Blinking caret
            if (this.focused && System.currentTimeMillis() / 500L % 2L == 0L) {
                // The caret sits 1 px after the measured text, so it always marks the end; this
                // class has no cursor position.
                int caretX = textX + context.textWidth(this.text) + 1;
                context.fillRect(caretX, y + 4, caretX + 1, y + h - 4, Theme.CARET);
            }
        }
        context.resetScissor();
        p.addRegion(x, y, w, h, () -> this.focused = true);
    }

    public boolean handleKey(int keyCode, boolean ctrlDown, Supplier<String> clipboard) {
        if (!this.focused) {
            return false;
        }
        // Backspace; with ctrl it clears the whole text
        if (keyCode == 259) {
            if (!this.text.isEmpty()) {
                // offsetByCodePoints removes a whole surrogate pair rather than half of one.
                this.text = ctrlDown ? "" : this.text.substring(0, this.text.offsetByCodePoints(this.text.length(), -1));
            }
            // The key counts as consumed even when the text is already empty.
            return true;
        }
        // Escape, enter and keypad enter leave the field
        if (keyCode == 256 || keyCode == 257 || keyCode == 335) {
            this.focused = false;
            return true;
        }
        // Ctrl+V pastes a single line
        if (keyCode == 86 && ctrlDown) {
            // setText cuts the pasted result at maxLength.
            this.setText(this.text + clipboard.get().replaceAll("[\\r\\n]", ""));
            return true;
        }
        return false;
    }

    public boolean handleChar(int codePoint) {
        // Control code points are rejected here, leaving keys such as backspace and enter to
        // handleKey.
        if (!this.focused || Character.isISOControl(codePoint)) {
            return false;
        }
        this.setText(this.text + new String(Character.toChars(codePoint)));
        return true;
    }
}
