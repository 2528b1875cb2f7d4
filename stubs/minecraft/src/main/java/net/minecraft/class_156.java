package net.minecraft;

/** Stand-in for Minecraft's class_156 (Util): plain state, no game logic. */
public class class_156 {
        /** The background pool for blocking I/O (daemon threads). */
        private static final java.util.concurrent.ExecutorService IO_POOL = java.util.concurrent.Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "IO worker");
            thread.setDaemon(true);
            return thread;
        });
        /** getIoWorkerExecutor */
        public static java.util.concurrent.ExecutorService method_55473() {
            return IO_POOL;
        }
}
