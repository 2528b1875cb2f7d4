/*
 * Single-line text input drawn each frame at a position passed in, with a placeholder label, focus
 * border, blinking caret and a length cap. render also registers a click area that focuses the
 * field. keyPressed and charTyped edit the text only while focused, and every insert goes through
 * setText, so the cap is applied.
 */
package dev.amethyst.client.background;

import dev.amethyst.client.render.Draw;
import dev.amethyst.client.render.DrawContext;

import java.util.function.Supplier;

public final class TextField {

    private final String label;
    private final int maxLength;
    private String text = "";
    /**
     * Set by the click registered in render and cleared by escape or enter; the key and char
     * handlers do nothing while it is false.
     */
    public boolean focused;

    public TextField(String label, int maxLength) {
        this.label = label;
        this.maxLength = maxLength;
    }

    public String getText() {
        return text;
    }

    /**
     * Cuts text longer than maxLength, one char shorter when the cut would leave a lone high
     * surrogate, e.g. a cap of 10 with a high surrogate at index 9 keeps 9 chars; a cap of 0
     * empties any non-empty value.
     */
    public void setText(String value) {
        int end = maxLength > 0 && value.length() > maxLength
                && Character.isHighSurrogate(value.charAt(maxLength - 1)) ? maxLength - 1 : maxLength;
        text = value.length() > maxLength ? value.substring(0, end) : value;
    }


    public void render(DrawContext context, Widgets widgets, int x, int y, int width, int height, String prefix) {
        boolean hover = widgets.isHovered(x, y, width, height);
        Draw.borderedRoundedRect(context, x, y, width, height, 4f, Theme.bgDeep,
                focused ? Theme.accentPressed : (hover ? Theme.borderStrong : Theme.borderSubtle));

        int textX = x + 6;
        if (prefix != null) {
            context.drawText(prefix, x + 5, y + (height - 10) / 2, 10, Theme.textMuted);
            textX = x + 19;
        }
        // Clips text and caret to the field, right of any prefix and 4 pixels in from the right
        // edge, so long text is cut off rather than drawn past the border.
        context.enableScissor(textX, y, x + width - 4, y + height);
        if (text.isEmpty() && !focused) {
            context.drawTextPlain(label, textX, y + (height - 8) / 2, Theme.textMuted, false);
        } else {
            context.drawTextPlain(text, textX, y + (height - 8) / 2, Theme.textPrimary, false);
            // The caret blinks with a 500 ms half period and sits just past the text's width.
            if (focused && (System.currentTimeMillis() / 500) % 2 == 0) {
                int caretX = textX + context.textWidth(text, false) + 1;
                context.fill(caretX, y + 4, caretX + 1, y + height - 4, Theme.accentDim);
            }
        }
        context.disableScissor();

        widgets.addClickable(x, y, width, height, () -> focused = true);
    }


    /**
     * Returns true when the key was consumed. Backspace removes one code point, so a surrogate
     * pair goes as a unit, and with ctrl clears everything; pasted text loses CR and LF before the
     * cap is applied.
     */
    public boolean keyPressed(int keyCode, boolean ctrlDown, Supplier<String> clipboard) {
        if (!focused) return false;
        if (keyCode == 259) { // BACKSPACE
            if (!text.isEmpty()) {
                text = ctrlDown ? "" : text.substring(0, text.offsetByCodePoints(text.length(), -1));
            }
            return true;
        }
        if (keyCode == 256 || keyCode == 257 || keyCode == 335) { // escape / enter
            focused = false;
            return true;
        }
        if (keyCode == 86 && ctrlDown) { // ctrl+v
            setText(text + clipboard.get().replaceAll("[\\r\\n]", ""));
            return true;
        }
        return false;
    }


    public boolean charTyped(int chr) {
        // Control characters are ignored; supplementary code points become a two-char string.
        if (focused && !Character.isISOControl(chr)) {
            setText(text + new String(Character.toChars(chr)));
            return true;
        }
        return false;
    }
}
