package net.minecraft;

/** Stand-in for Minecraft's class_11885 (PlayerTextObjectContents): plain state, no game logic. */
public class class_11885 {
        /** player */
        public final class_9296 player;
        /** hat */
        public final boolean hat;
        public class_11885(class_9296 player, boolean hat) {
            this.player = player;
            this.hat = hat;
        }
}
