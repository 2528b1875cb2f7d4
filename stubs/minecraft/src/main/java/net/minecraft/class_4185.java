package net.minecraft;

/** Stand-in for Minecraft's class_4185 (ButtonWidget): plain state, no game logic. */
public class class_4185 extends class_4264 {
        /** getMessage: the button's own label. */
        @Override
        public class_2561 method_25369() {
            return message;
        }
        /** onPress: runs the press action. */
        @Override
        public void method_25306(class_11910 input) {
            super.method_25306(input);
            if (pressAction != null) pressAction.onPress(this);
        }
    /** ButtonWidget.PressAction */
    public interface class_4241 {
        void onPress(class_4185 button);
    }
    /** ButtonWidget.Builder */
    public static class class_7840 {
        public final class_4185 button = new class_4185();
        /** dimensions(x, y, width, height) */
        public class_7840 method_46434(int x, int y, int width, int height) {
            button.x = x;
            button.y = y;
            button.width = width;
            button.height = height;
            return this;
        }
        /** build */
        public class_4185 method_46431() {
            return button;
        }
    }
    public class_2561 message;
    public class_4241 pressAction;
    /** builder(message, onPress) */
    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        class_7840 builder = new class_7840();
        builder.button.message = message;
        builder.button.pressAction = onPress;
        return builder;
    }
}
