package net.minecraft;

/** Stand-in for Minecraft's class_8100 (WorldCreator): plain state, no game logic. */
public class class_8100 {
        public String worldName = "";
        public String seed = "";
        public class_4539 gameMode;
        /** setWorldName */
        public void method_48710(String name) {
            worldName = name;
        }
        /** setSeed */
        public void method_48716(String seed) {
            this.seed = seed;
        }
        /** setGameMode */
        public void method_48704(class_4539 mode) {
            gameMode = mode;
        }
    /** WorldCreator.Mode */
    public static class class_4539 {
                /** CREATIVE */
                public static final class_4539 field_20626 = new class_4539();
    }
}
