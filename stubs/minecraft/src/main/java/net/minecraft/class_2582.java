package net.minecraft;

/** Stand-in for Minecraft's class_2582 (BannerPattern): plain state, no game logic. */
public class class_2582 {
    public class_2960 assetId = class_2960.method_60654("base");
    public class_2960 comp_2456() {
        return assetId;
    }
}
