package net.minecraft;

/** Stand-in for Minecraft's class_525 (CreateWorldScreen): plain state, no game logic. */
public class class_525 extends class_437 {
        public final class_8100 worldCreator = new class_8100();
        /** getWorldCreator */
        public class_8100 method_48657() {
            return worldCreator;
        }
        /** Set when the create button was pressed; the host then creates and opens the world. */
        public boolean createRequested;
        /** init: the create button. */
        @Override
        protected void method_25426() {
            method_37063(class_4185.method_46430(class_2561.method_43471("selectWorld.create"), b -> createRequested = true).method_46431());
        }
        /** Run when the screen closes. */
        public Runnable onClosed;
        /** show(client, onClosed): opens a create-world screen. */
        public static void method_31130(class_310 client, Runnable onClosed) {
            class_525 screen = new class_525();
            screen.onClosed = onClosed;
            client.method_1507(screen);
        }
        /** showTestWorld(client, onClosed): opens a create-world screen set up for a test world. */
        public static void method_64248(class_310 client, Runnable onClosed) {
            class_525 screen = new class_525();
            screen.onClosed = onClosed;
            screen.testWorld = true;
            client.method_1507(screen);
        }
        /** Set when opened by method_64248. */
        public boolean testWorld;
}
