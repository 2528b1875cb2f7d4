package net.minecraft;

/** Stand-in for Minecraft's class_1109 (PositionedSoundInstance): plain state, no game logic. */
public class class_1109 implements class_1113 {
    public class_3414 sound;
    public float pitch;
    public float volume;
    public static class_1109 method_4757(class_3414 sound, float pitch, float volume) {
        class_1109 instance = new class_1109();
        instance.sound = sound;
        instance.pitch = pitch;
        instance.volume = volume;
        return instance;
    }
}
