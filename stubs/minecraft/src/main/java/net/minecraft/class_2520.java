package net.minecraft;

/** Stand-in for Minecraft's class_2520 (NbtElement). */
public interface class_2520 {
    /** asString: the value when this is a string tag. */
    java.util.Optional<String> method_68658();
}
