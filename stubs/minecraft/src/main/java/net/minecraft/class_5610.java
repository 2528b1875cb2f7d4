package net.minecraft;

/** Stand-in for Minecraft's class_5610 (ModelPartData): named children and plain cuboids. */
public class class_5610 {
    public final java.util.Map<String, class_5610> children = new java.util.LinkedHashMap<>();
    /** The cuboids of this part (the block-entity model stand-ins give theirs one box). */
    public final java.util.List<class_630.class_628> cuboids = new java.util.ArrayList<>();

    /** getChild */
    public class_5610 method_32116(String name) {
        return children.computeIfAbsent(name, key -> new class_5610());
    }

    /** addChild */
    public class_5610 method_32117(String name, class_5606 builder, class_5603 transform) {
        class_5610 child = new class_5610();
        children.put(name, child);
        return child;
    }
}
