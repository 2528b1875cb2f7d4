package net.minecraft;

/** Stand-in for Minecraft's class_521 (PackListWidget): plain state, no game logic. */
public class class_521 extends class_350<class_521.class_4271> {
    /** PackListWidget.ResourcePackEntry */
    public static class class_4271 {
        /** pack */
        public class_5369.class_5371 field_19129;
        public int x;
        public int y;
        public int width;
        public int height;
        public boolean method_25405(double mouseX, double mouseY) {
            return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        }
    }
}
