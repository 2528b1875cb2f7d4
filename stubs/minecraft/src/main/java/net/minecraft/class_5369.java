package net.minecraft;

/** Stand-in for Minecraft's class_5369 (ResourcePackOrganizer): plain state, no game logic. */
public class class_5369 {
    /** resourcePackManager */
    public class_3283 field_25626;
    /** The packs not enabled (none here: the stand-in has no pack repository to list). */
    public final java.util.List<class_5371> disabledPacks = new java.util.ArrayList<>();
    /** getDisabledPacks */
    public java.util.stream.Stream<class_5371> method_29639() {
        return disabledPacks.stream();
    }
    /** ResourcePackOrganizer.Pack */
    public static class class_5371 {
        public class_3281 compatibility = class_3281.field_14224;
        /** getCompatibility */
        public class_3281 method_29648() {
            return compatibility;
        }
        public String name = "";
        public String method_48276() {
            return name;
        }
    }
}
