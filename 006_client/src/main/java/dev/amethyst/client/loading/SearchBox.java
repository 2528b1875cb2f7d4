package dev.amethyst.client.loading;

import dev.amethyst.client.font.GuiDrawer;
import dev.amethyst.client.font.RenderUtil;

import java.util.function.Supplier;

/**
 * A rounded search field with an optional prefix icon, a placeholder
 * shown while empty and unfocused, a caret blinking at 500ms on/off,
 * and a maximum length that also caps pasted text.
 */
public final class SearchBox {

    private final String placeholder;
    private final int maxLength;

    private String text = "";
    /** Whether the box takes keyboard input. */
    public boolean focused;

    public SearchBox(String placeholder, int maxLength) {
        this.placeholder = placeholder;
        this.maxLength = maxLength;
    }

    /** Current search text. */
    public String getText() {
        return text;
    }

    public void setText(String text) {
        // Every insertion passes through here, so typed and pasted text beyond maxLength is
        // dropped.
        this.text = text.length() > this.maxLength ? text.substring(0, this.maxLength) : text;
    }

    /** Draws the box and registers a click region that focuses it. */
    public void render(GuiDrawer g, ClickRegions hit, int x, int y, int w, int h, String prefixIcon) {
        boolean hovered = hit.isHovered(x, y, w, h);
        RenderUtil.fillRoundedBordered(g, x, y, w, h, 4.0F, Palette.fieldBackground,
                this.focused ? Palette.borderFocused : (hovered ? Palette.borderHovered : Palette.border));

        int textX = x + 6;
        if (prefixIcon != null) {
            int iconY = y + (h - 10) / 2;
            g.drawTextLine(prefixIcon, x + 5, iconY, 10, Palette.textMuted);
            textX = x + 19; // 5 + 10 + 4
        }

        // Clips the text to the box with a 4 px right margin so that long text doesn't spill.
        g.scissor(textX, y, x + w - 4, y + h);
        // The placeholder appears only when the box is empty and unfocused.
        if (!this.text.isEmpty() || this.focused) {
            g.drawTextShadow(this.text, textX, y + (h - 8) / 2, Palette.text, false);
            // caret blinks every 500ms while focused
            if (this.focused && System.currentTimeMillis() / 500L % 2L == 0L) {
                int caretX = textX + g.getTextWidth(this.text) + 1;
                g.fillRect(caretX, y + 4, caretX + 1, y + h - 4, Palette.caret);
            }
        } else {
            g.drawTextShadow(this.placeholder, textX, y + (h - 8) / 2, Palette.textMuted, false);
        }
        g.clearScissor();

        // Clicking only focuses the box; focus is dropped through the keys in handleKeyPressed.
        hit.onClick(x, y, w, h, () -> this.focused = true);
    }

    /**
     * Handles a key press while focused — backspace trims one character
     * (or wipes everything with the modifier held), enter/escape/numpad
     * enter drop the focus, modifier+V pastes the clipboard without line
     * breaks. Returns whether the box consumed the key press.
     */
    public boolean handleKeyPressed(int keyCode, boolean shift, Supplier<String> clipboard) {
        if (!this.focused) {
            return false;
        }
        if (keyCode == 42) { // BACKSPACE
            if (!this.text.isEmpty()) {
                // Backspace on empty text is still consumed.
                this.text = shift ? "" : this.text.substring(0, this.text.length() - 1);
            }
            return true;
        }
        if (keyCode == 41 // ESCAPE
                || keyCode == 40 // RETURN
                || keyCode == 88) { // NUMPAD_ENTER
            this.focused = false;
            return true;
        }
        if (keyCode == 25 && shift) { // PASTE
            // Line breaks are removed before the length cap is applied, so the kept part contains
            // none.
            setText(this.text + clipboard.get().replaceAll("[\\r\\n]", ""));
            return true;
        }
        // Other keys are left to the caller; printable input arrives through charTyped.
        return false;
    }

    /** Character typed while focused. @return whether the char was used. */
    public boolean charTyped(int charCode) {
        if (!this.focused) {
            return false;
        }
        // Control characters are refused and reported as unused.
        if (Character.isISOControl(charCode)) return false;
        // Supplementary code points become a surrogate pair; at maxLength the character is
        // discarded but still reported as used.
        String typed = this.text + new String(Character.toChars(charCode));
        if (typed.length() <= this.maxLength) setText(typed);
        return true;
    }
}
