package net.minecraft;

/** Stand-in for Minecraft's class_6628 (TelemetryManager): plain state, no game logic. */
public class class_6628 {
        public final class_310 client;
        public final com.mojang.authlib.minecraft.UserApiService userApiService;
        public final class_320 session;
        public class_6628(class_310 client, com.mojang.authlib.minecraft.UserApiService userApiService, class_320 session) {
            this.client = client;
            this.userApiService = userApiService;
            this.session = session;
        }
        /**
         * Empty here, whereas Minecraft's TelemetryManager closes its telemetry logging.
         */
        public void close() {
        }
}
