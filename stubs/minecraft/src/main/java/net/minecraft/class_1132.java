package net.minecraft;

/** Stand-in for Minecraft's class_1132 (IntegratedServer): plain state, no game logic. */
public class class_1132 {
        /** The server's worlds by dimension, made on first use. */
        public final java.util.Map<class_5321<class_1937>, class_3218> worlds = new java.util.HashMap<>();
        /** getWorld */
        public class_3218 method_3847(class_5321<class_1937> key) {
            return worlds.computeIfAbsent(key, k -> new class_3218());
        }
        /** execute: runs the task at once (the stand-in server has no thread of its own). */
        public void execute(Runnable task) {
            task.run();
        }
    public final class_3324 playerManager = new class_3324();
    /** getPlayerManager */
    public class_3324 method_3760() {
        return playerManager;
    }
    public class_5219 saveProperties;
    public class_5219 method_27728() {
        return saveProperties;
    }
    public java.nio.file.Path saveDir = java.nio.file.Path.of(".");
    public java.nio.file.Path method_27050(class_5218 path) {
        return saveDir.resolve(path.relativePath);
    }
}
