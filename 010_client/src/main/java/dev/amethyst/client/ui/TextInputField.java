package dev.amethyst.client.ui;

import java.util.function.Supplier;

import dev.amethyst.client.render.Canvas;
import dev.amethyst.client.render.RenderUtil;

/**
 * A single-line text box with a placeholder label: typing, backspace and
 * paste, with a blinking caret while focused.
 */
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
        return text;
    }

    public void setText(String value) {
        // Truncation is by UTF-16 length, so typed or pasted text past maxLength is dropped
        // silently.
        text = value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    public void render(Canvas canvas, MouseTracker mouse, int x, int y, int width, int height, String icon) {
        boolean hovered = mouse.isHovered(x, y, width, height);
        RenderUtil.fillRoundedRect(canvas, x, y, width, height, 4f, Theme.BORDER,
                focused ? Theme.FOCUSED : hovered ? Theme.HOVER : Theme.SURFACE);

        int textX = x + 6;
        if (icon != null) {
            canvas.drawIcon(icon, x + 5, y + (height - 10) / 2, 10, Theme.MUTED);
            textX = x + 19;
        }

        // Scissor to the field so overflow clips at the inner edge.
        canvas.scissor(textX, y, x + width - 4, y + height);
        // The placeholder shows only when the field is both empty and unfocused. A focused empty
        // field shows the caret instead.
        if (text.isEmpty() && !focused) {
            canvas.drawString(label, textX, y + (height - 8) / 2, Theme.MUTED, false);
        } else {
            canvas.drawString(text, textX, y + (height - 8) / 2, Theme.TEXT, false);
            // The caret blinks in 500 ms phases and is visible during even phases. It always sits
            // after the last character, since there is no cursor position.
            if (focused && (System.currentTimeMillis() / 500L) % 2L == 0L) {
                int caretX = textX + canvas.measure(text, false) + 1;
                canvas.fillRect(caretX, y + 4, caretX + 1, y + height - 4, Theme.ACCENT);
            }
        }
        canvas.flush();

        // Focus is only ever set here. Clearing focus is left to the owner or to the leave keys.
        mouse.onClick(x, y, width, height, () -> focused = true);
    }

    /** Routes a key press while focused; returns whether it was consumed. */
    public boolean handleKey(int keyCode, boolean modifier, java.util.function.Supplier<String> clipboard) {
        if (!focused) {
            return false;
        }
        // Backspace; with the modifier held it clears the whole field.
        if (keyCode == 42) {
            // Backspace is consumed even on an empty field, so it never reaches other handlers.
            if (!text.isEmpty()) {
                text = modifier ? "" : text.substring(0, text.offsetByCodePoints(text.length(), -1));
            }
            return true;
        }
        // Enter, Escape or keypad Enter leaves the field.
        if (keyCode == 40 || keyCode == 41 || keyCode == 88) {
            // The key is consumed after focus is dropped. The owner can still act on it, for
            // example to save on Enter.
            focused = false;
            return true;
        }
        // V with the modifier pastes, dropping line breaks.
        if (keyCode == 25 && modifier) {
            // Line breaks are removed before appending, so a paste cannot make the field
            // multi-line. setText then applies the length cap.
            setText(text + clipboard.get().replaceAll("[\\r\\n]", ""));
            return true;
        }
        return false;
    }

    public boolean charTyped(int codePoint) {
        // Control characters are refused, so Enter, Tab and Backspace never end up as text.
        if (!focused || Character.isISOControl(codePoint)) {
            return false;
        }
        setText(text + new String(Character.toChars(codePoint)));
        return true;
    }
}
