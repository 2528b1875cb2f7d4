package net.minecraft;

/** Stand-in for Minecraft's class_1802 (Items): plain state, no game logic. */
public class class_1802 {
        /**
         * This item and the unnamed ones below have a null id, unlike Minecraft's registered
         * items, so only reference identity tells them apart.
         */
        public static final class_1792 field_17519 = new class_1792();
        /** GOLDEN_APPLE */
        public static final class_1792 field_8463 = class_1792.named("minecraft:golden_apple");
    /** DIAMOND_HELMET */
    public static final class_1792 field_8805 = class_1792.named("minecraft:diamond_helmet");
    /** DIAMOND_CHESTPLATE */
    public static final class_1792 field_8058 = class_1792.named("minecraft:diamond_chestplate");
    /** DIAMOND_LEGGINGS */
    public static final class_1792 field_8348 = class_1792.named("minecraft:diamond_leggings");
    /** DIAMOND_BOOTS */
    public static final class_1792 field_8285 = class_1792.named("minecraft:diamond_boots");
    /** DIAMOND_SWORD */
    public static final class_1792 field_8802 = class_1792.named("minecraft:diamond_sword");
    public static final class_1792 field_8102 = new class_1792();
    public static final class_1792 field_8436 = new class_1792();
    public static final class_1792 field_8150 = new class_1792();
    public static final class_1792 field_8288 = new class_1792();
    public static final class_1792 field_8255 = new class_1792();
    public static final class_1792 field_27070 = new class_1792();
    public static final class_1792 field_8833 = new class_1792();
}
