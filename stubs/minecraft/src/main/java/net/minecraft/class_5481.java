package net.minecraft;

/** Stand-in for Minecraft's class_5481 (OrderedText): plain state, no game logic. */
public interface class_5481 {
    /** styledForwardsVisitedString: the stand-in keeps the plain string, given back by toString(). */
    static class_5481 method_30747(String text, class_2583 style) {
        return new class_5481() {
            @Override
            public String toString() {
                return text;
            }
        };
    }
}
