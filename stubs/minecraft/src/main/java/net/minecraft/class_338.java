package net.minecraft;

/** Stand-in for Minecraft's class_338 (ChatHud): plain state, no game logic. */
public class class_338 {
    /** The messages kept (at most 100), newest last. */
    public final java.util.List<class_2561> messages = new java.util.ArrayList<>();
    /** The wrapped lines shown (at most 100), newest last. */
    public final java.util.List<class_5481> visibleLines = new java.util.ArrayList<>();
    /** How many messages were ever added. */
    public int addedCount;
    /** addMessage(message) */
    public void method_1812(class_2561 message) {
        method_44811(message, null, null);
    }
    /** addMessage(message, signature, indicator): the message's lines are shown and the message kept. */
    public void method_44811(class_2561 message, class_7469 signature, class_7591 indicator) {
        class_303 line = new class_303();
        line.content = message;
        method_1815(line);
        messages.add(message);
        addedCount++;
        while (messages.size() > 100) messages.remove(0);
    }
    /** addVisibleMessage: wraps the line's text to the chat width. */
    private void method_1815(class_303 line) {
        visibleLines.addAll(class_341.method_1850(line.comp_893(), 320, class_310.method_1551().field_1772));
        while (visibleLines.size() > 100) visibleLines.remove(0);
    }
    /** render(context, currentTick, mouseX, mouseY, focused): while focused, the newest 20 lines upwards from 40 above the bottom. */
    public void method_1805(class_332 context, int currentTick, int mouseX, int mouseY, boolean focused) {
        if (!focused) return;
        for (int i = 0; i < Math.min(20, visibleLines.size()); i++) {
            context.method_35720(class_310.method_1551().field_1772, visibleLines.get(visibleLines.size() - 1 - i), 4, context.height - 40 - i * 9, 0xFFFFFFFF);
        }
    }
}
