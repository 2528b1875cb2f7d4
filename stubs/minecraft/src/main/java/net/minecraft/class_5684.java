package net.minecraft;

/** Stand-in for Minecraft's class_5684 (TooltipComponent): plain state, no game logic. */
public interface class_5684 {
    /** of(text): a line of text, given back by toString(). */
    static class_5684 method_32662(class_5481 text) {
        return new class_5684() {
            @Override
            public String toString() {
                return text.toString();
            }
        };
    }
}
