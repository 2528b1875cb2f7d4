package net.minecraft;

/** Stand-in for Minecraft's class_2767 (PlaySoundS2CPacket): plain state, no game logic. */
public class class_2767 {
    public class_6880<class_3414> sound;
    public double x;
    public double y;
    public double z;
    public class_6880<class_3414> method_11894() {
        return sound;
    }
    public double method_11890() {
        return x;
    }
    public double method_11889() {
        return y;
    }
    public double method_11893() {
        return z;
    }
}
