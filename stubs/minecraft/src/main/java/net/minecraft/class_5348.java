package net.minecraft;

/** Stand-in for Minecraft's class_5348 (StringVisitable): plain state, no game logic. */
public interface class_5348 {
    /** StringVisitable.StyledVisitor */
    interface class_5246<T> {
        java.util.Optional<T> accept(class_2583 style, String text);
    }
}
