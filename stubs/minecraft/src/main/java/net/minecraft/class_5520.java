package net.minecraft;

/** Stand-in for Minecraft's class_5520 (ReporterEnvironment): plain state, no game logic. */
public class class_5520 {
        public final class_310 client;
        public final com.mojang.authlib.minecraft.UserApiService userApiService;
        public class_5520(class_310 client, com.mojang.authlib.minecraft.UserApiService userApiService) {
            this.client = client;
            this.userApiService = userApiService;
        }
}
