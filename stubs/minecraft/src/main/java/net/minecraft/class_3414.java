package net.minecraft;

/** Stand-in for Minecraft's class_3414 (SoundEvent): plain state, no game logic. */
public class class_3414 {
    public class_2960 comp_3319() {
        return id;
    }
    public class_2960 id;
    public static class_3414 method_47908(class_2960 id) {
        class_3414 sound = new class_3414();
        sound.id = id;
        return sound;
    }
}
