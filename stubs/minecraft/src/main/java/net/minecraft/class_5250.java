package net.minecraft;

/** Stand-in for Minecraft's class_5250 (MutableText): plain state, no game logic. */
public class class_5250 implements class_2561 {
    /** The content (null for a plain literal). */
    public class_7417 content;
    @Override
    public class_7417 method_10851() {
        return content;
    }
    public class_5250 method_10862(class_2583 style) {
        this.style = style;
        return this;
    }
    /** Visits this literal with its style, then each sibling. */
    @Override
    public <T> java.util.Optional<T> method_27658(class_5348.class_5246<T> visitor, class_2583 parentStyle) {
        // The parentStyle argument is ignored here, and siblings get this text's own style;
        // Minecraft merges each style with its parent's before visiting.
        java.util.Optional<T> result = literal.isEmpty() ? java.util.Optional.empty() : visitor.accept(style, literal);
        if (result.isPresent()) return result;
        for (class_2561 sibling : siblings) {
            result = sibling.method_27658(visitor, style);
            if (result.isPresent()) return result;
        }
        return java.util.Optional.empty();
    }
    public class_2583 style = class_2583.field_24360;
    /**
     * This stub replaces the style outright, whereas Minecraft's fillStyle merges the given style
     * with the current one.
     */
    public class_5250 method_27696(class_2583 style) {
        this.style = style;
        return this;
    }
    /** This text's own literal. */
    public String literal = "";
    public final java.util.List<class_2561> siblings = new java.util.ArrayList<>();
    /** RGB colour, -1 for none. */
    public int color = -1;
    public class_124 formatting;
    public class_5250 method_10852(class_2561 text) {
        siblings.add(text);
        return this;
    }
    public class_5250 method_27693(String text) {
        return method_10852(class_2561.method_43470(text));
    }
    public class_5250 method_27692(class_124 formatting) {
        this.formatting = formatting;
        return this;
    }
    public class_5250 method_54663(int color) {
        this.color = color;
        return this;
    }
    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(literal);
        for (class_2561 sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }
}
