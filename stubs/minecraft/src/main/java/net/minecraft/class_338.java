package net.minecraft;

/** Stand-in for Minecraft's class_338 (ChatHud): plain state, no game logic. */
public class class_338 {
        /** addMessage(message) */
        public void method_1812(class_2561 message) {
            messages.add(message);
        }
    /** The messages added, newest last. */
    public final java.util.List<class_2561> messages = new java.util.ArrayList<>();
    /** addMessage(message, signature, indicator) */
    public void method_44811(class_2561 message, class_7469 signature, class_7591 indicator) {
        messages.add(message);
    }
    /** addVisibleMessage: wraps the line's text to the chat width. */
    private void method_1815(class_303 line) {
        class_341.method_1850(line.comp_893(), 320, class_310.method_1551().field_1772);
    }
}
