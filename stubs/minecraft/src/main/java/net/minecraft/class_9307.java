package net.minecraft;

/** Stand-in for Minecraft's class_9307 (BannerPatternsComponent): plain state, no game logic. */
public class class_9307 {
    /**
     * The game's record holds an unmodifiable list; this list can be edited.
     */
    public final java.util.List<class_9308> layers = new java.util.ArrayList<>();
    public java.util.List<class_9308> comp_2428() {
        return layers;
    }
    /** BannerPatternsComponent.Layer */
    public static class class_9308 {
        public class_6880<class_2582> pattern;
        public class_1767 color = class_1767.field_7952;
        public class_6880<class_2582> comp_2429() {
            return pattern;
        }
        public class_1767 comp_2430() {
            return color;
        }
    }
}
