package net.minecraft;

/** Stand-in for Minecraft's class_315 (GameOptions): plain state, no game logic; the key bindings on their default keys. */
public class class_315 {
        /** playerListKey */
        public final class_304 field_1907 = new class_304("key.keyboard.tab");
        /** pauseOnLostFocus */
        public boolean field_1837 = true;
        public final class_7172<class_9927> inactivityFpsLimit = new class_7172<>(class_9927.field_52743);
        public class_7172<class_9927> method_61970() {
            return inactivityFpsLimit;
        }
        /** hudHidden (F1) */
        public boolean field_1842;
        public final class_7172<Integer> weatherRadius = new class_7172<>(10);
        public class_7172<Integer> method_75333() {
            return weatherRadius;
        }
        public final class_7172<Boolean> cutoutLeaves = new class_7172<>(true);
        public class_7172<Boolean> method_75334() {
            return cutoutLeaves;
        }
        public final class_7172<Boolean> improvedTransparency = new class_7172<>(false);
        public class_7172<Boolean> method_75337() {
            return improvedTransparency;
        }
    /** forwardKey */
    public class_304 field_1894 = new class_304("key.keyboard.w");
    /** leftKey */
    public class_304 field_1913 = new class_304("key.keyboard.a");
    /** backKey */
    public class_304 field_1881 = new class_304("key.keyboard.s");
    /** rightKey */
    public class_304 field_1849 = new class_304("key.keyboard.d");
    /** attackKey */
    public class_304 field_1886 = new class_304("key.mouse.left");
    /** useKey */
    public class_304 field_1904 = new class_304("key.mouse.right");
    /** jumpKey */
    public class_304 field_1903 = new class_304("key.keyboard.space");
    public final class_7172<Boolean> sprintToggled = new class_7172<>(false);
    public final class_7172<Boolean> sneakToggled = new class_7172<>(false);
    /** sprintKey: sticky while Toggle Sprint is on */
    public class_304 field_1867 = new class_4666("key.keyboard.left.control", sprintToggled::method_41753);
    /** sneakKey: sticky while Toggle Sneak is on */
    public class_304 field_1832 = new class_4666("key.keyboard.left.shift", sneakToggled::method_41753);
    /** getSprintToggled */
    public class_7172<Boolean> method_42450() {
        return sprintToggled;
    }
    /** getSneakToggled */
    public class_7172<Boolean> method_42449() {
        return sneakToggled;
    }
        /** fullscreen */
        public final class_7172<Boolean> fullscreen = new class_7172<>(false);
        public class_7172<Boolean> method_42447() {
            return fullscreen;
        }
    /** swapHandsKey */
    public class_304 field_1831 = new class_304("key.keyboard.f");
    /** rawMouseInput */
    public final class_7172<Boolean> rawMouseInput = new class_7172<>(true);
    public class_7172<Boolean> method_41807() {
        return rawMouseInput;
    }
    /** gamma */
    public final class_7172<Double> gamma = new class_7172<>(0.5);
    public class_7172<Double> method_42473() {
        return gamma;
    }
    public final class_7172<class_4063> cloudRenderMode = new class_7172<>(class_4063.FANCY);
    public final class_7172<class_4066> particles = new class_7172<>(class_4066.ALL);
    public final class_7172<Boolean> entityShadows = new class_7172<>(true);
    public final class_7172<Integer> biomeBlendRadius = new class_7172<>(2);
    public final class_7172<Integer> menuBackgroundBlurriness = new class_7172<>(5);
    public final class_7172<Double> entityDistanceScaling = new class_7172<>(1.0);
    public final class_7172<Integer> viewDistance = new class_7172<>(12);
    public final class_7172<Integer> mipmapLevels = new class_7172<>(4);
    public final class_7172<Integer> maxFps = new class_7172<>(120);
    public final class_7172<Boolean> enableVsync = new class_7172<>(true);
    public class_7172<class_4063> method_42528() {
        return cloudRenderMode;
    }
    public class_7172<class_4066> method_42475() {
        return particles;
    }
    public class_7172<Boolean> method_42435() {
        return entityShadows;
    }
    public class_7172<Integer> method_41805() {
        return biomeBlendRadius;
    }
    public class_7172<Integer> method_57702() {
        return menuBackgroundBlurriness;
    }
    public class_7172<Double> method_42517() {
        return entityDistanceScaling;
    }
    public class_7172<Integer> method_42503() {
        return viewDistance;
    }
    public class_7172<Integer> method_42563() {
        return mipmapLevels;
    }
    public class_7172<Integer> method_42524() {
        return maxFps;
    }
    public class_7172<Boolean> method_42433() {
        return enableVsync;
    }
    /**
     * Saving does nothing in this stub, unlike Minecraft, whose write() stores the options to
     * options.txt.
     */
    public void method_1640() {
    }
    public class_304 field_1869 = new class_304("key.keyboard.q");
    public String field_1883 = "en_us";
    /**
     * allKeys is empty here, while in Minecraft it holds every key binding.
     */
    public class_304[] field_1839 = new class_304[0];
    public boolean field_1914;
    public class_5498 perspective = class_5498.field_26664;
    public final class_7172<Integer> fov = new class_7172<>(70);
    public class_5498 method_31044() {
        return perspective;
    }
    public void method_31043(class_5498 perspective) {
        this.perspective = perspective;
    }
    public class_7172<Integer> method_41808() {
        return fov;
    }
}
