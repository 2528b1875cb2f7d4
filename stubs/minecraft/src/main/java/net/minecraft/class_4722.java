package net.minecraft;

/** Stand-in for Minecraft's class_4722 (TexturedRenderLayers): plain state, no game logic. */
public class class_4722 {
    /**
     * Every sprite here uses the one atlas field_5275, where the game keeps shulker boxes, beds,
     * banners, signs and chests in atlases of their own.
     */
    public static final class_4730 field_21710 = new class_4730(class_1059.field_5275, class_2960.method_60654("entity/shulker/shulker"));
    public static final class_4730 field_49769 = new class_4730(class_1059.field_5275, class_2960.method_60654("entity/banner/base"));
    /** Stand-in for the sprite mapper type of field_56357 (no caller names it). */
    public static final class SpriteMapper {
        public class_4730 method_67273(class_2960 id) {
            return new class_4730(class_1059.field_5275, id);
        }
    }
    public static final SpriteMapper field_56357 = new SpriteMapper();
    public static class_4730 method_65532(class_1767 color) {
        return new class_4730(class_1059.field_5275, class_2960.method_60654("entity/shulker/shulker_" + color.name()));
    }
    public static class_4730 method_65527(class_1767 color) {
        return new class_4730(class_1059.field_5275, class_2960.method_60654("entity/bed/" + color.name()));
    }
    public static class_4730 method_33082(class_4719 woodType) {
        return new class_4730(class_1059.field_5275, class_2960.method_60654("entity/signs/" + woodType.comp_1299()));
    }
    public static class_4730 method_24062(class_11959.class_11960 material, class_2745 type) {
        return new class_4730(class_1059.field_5275, class_2960.method_60654("entity/chest/" + material.name() + "_" + type.name()));
    }
}
