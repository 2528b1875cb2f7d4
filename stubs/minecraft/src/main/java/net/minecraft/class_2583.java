package net.minecraft;

/** Stand-in for Minecraft's class_2583 (Style): plain state, no game logic. */
public class class_2583 {
        /** The font, or null for the default. */
        public class_11719 font;
        /** withFont */
        public class_2583 method_27704(class_11719 font) {
            class_2583 style = copy();
            style.font = font;
            return style;
        }
    public Boolean underline;
    public class_2583 method_30938(Boolean underline) {
        class_2583 style = copy();
        style.underline = underline;
        return style;
    }
    public class_2558 method_10970() {
        return clickEvent;
    }
    /** RGB colour, null for none. */
    public Integer color;
    public Boolean bold;
    public class_2558 clickEvent;
    public class_2568 hoverEvent;
    /**
     * The copy drops font and underline, so each with-method resets whichever of the two it does
     * not set; Minecraft's Style keeps every other attribute.
     */
    private class_2583 copy() {
        class_2583 style = new class_2583();
        style.color = color;
        style.bold = bold;
        style.clickEvent = clickEvent;
        style.hoverEvent = hoverEvent;
        return style;
    }
    public class_2583 method_36139(int color) {
        class_2583 style = copy();
        style.color = color;
        return style;
    }
    public class_2583 method_10982(Boolean bold) {
        class_2583 style = copy();
        style.bold = bold;
        return style;
    }
    public class_2583 method_10958(class_2558 clickEvent) {
        class_2583 style = copy();
        style.clickEvent = clickEvent;
        return style;
    }
    public class_2583 method_10949(class_2568 hoverEvent) {
        class_2583 style = copy();
        style.hoverEvent = hoverEvent;
        return style;
    }
    /** EMPTY */
    public static final class_2583 field_24360 = new class_2583();
}
