package net.minecraft;

/** Stand-in for Minecraft's class_2680 (BlockState): plain state, no game logic. */
public class class_2680 {
    /** Property values of this state. */
    public final java.util.Map<class_2769<?>, Comparable<?>> values = new java.util.HashMap<>();
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        T value = (T) values.get(property);
        if (value == null) throw new IllegalArgumentException("No property " + property.name);
        return value;
    }
    public boolean method_28498(class_2769<?> property) {
        return values.containsKey(property);
    }
    /**
     * Set by hand, like air and mapColor below; Minecraft derives each from the block's settings
     * and shape.
     */
    public boolean opaqueFullCube;
    public boolean method_26216() {
        return opaqueFullCube;
    }
    public class_2248 block = new class_2248();
    public class_3620 mapColor = class_3620.field_16008;
    public boolean air = true;
    public class_2248 method_26204() {
        return block;
    }
    public class_3620 method_26205(class_1920 world, class_2338 pos) {
        return mapColor;
    }
    public boolean method_26215() {
        return air;
    }
}
