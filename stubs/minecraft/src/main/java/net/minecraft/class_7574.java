package net.minecraft;

/** Stand-in for Minecraft's class_7574 (ReporterEnvironment): plain state, no game logic. */
public class class_7574 {
        public class_7569 environment;
        public com.mojang.authlib.minecraft.UserApiService userApiService;
        /** create */
        public static class_7574 method_44599(class_7569 environment, com.mojang.authlib.minecraft.UserApiService userApiService) {
            class_7574 context = new class_7574();
            context.environment = environment;
            context.userApiService = userApiService;
            return context;
        }
}
