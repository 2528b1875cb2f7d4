package net.minecraft;

/** Stand-in for Minecraft's class_7497 (ApiServices): the services built from the launch token. */
public class class_7497 {
    public final com.mojang.authlib.minecraft.MinecraftSessionService sessionService;
    public class_7497(com.mojang.authlib.minecraft.MinecraftSessionService sessionService) {
        this.sessionService = sessionService;
    }
    /** sessionService */
    public com.mojang.authlib.minecraft.MinecraftSessionService comp_837() {
        return sessionService;
    }
}
