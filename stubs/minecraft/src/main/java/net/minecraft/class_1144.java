package net.minecraft;

/** Stand-in for Minecraft's class_1144 (SoundManager): plain state, no game logic. */
public class class_1144 {
        public void method_4881() {
        }

    public void method_4873(class_1113 sound) {
    }
}
