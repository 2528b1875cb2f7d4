package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's class_1144 (SoundManager): plain state, no game logic. */
public class class_1144 {
        /** How many times every sound was stopped. */
        public int stopAllCount;
        public void method_4881() {
            stopAllCount++;
        }
    /** Every sound played, in order. */
    public final List<class_1113> played = new ArrayList<>();

    public void method_4873(class_1113 sound) {
        played.add(sound);
    }
}
