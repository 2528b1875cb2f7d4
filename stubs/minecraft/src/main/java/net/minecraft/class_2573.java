package net.minecraft;

/** Stand-in for Minecraft's class_2573 (BannerBlockEntity): plain state, no game logic. */
public class class_2573 extends class_2586 {
    public class_1767 baseColor = class_1767.field_7952;
    public class_9307 patterns = new class_9307();
    public class_1767 method_10908() {
        return baseColor;
    }
    public class_9307 method_58122() {
        return patterns;
    }
}
