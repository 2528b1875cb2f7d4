package net.minecraft;

/** Stand-in for Minecraft's class_341 (ChatMessages): plain state, no game logic. */
public class class_341 {
    /** breakRenderedChatMessageLines: one line per message here. */
    public static java.util.List<class_5481> method_1850(class_5348 text, int width, class_327 textRenderer) {
        return new java.util.ArrayList<>(java.util.List.of(class_5481.method_30747(text instanceof class_2561 t ? t.getString() : text.toString(), class_2583.field_24360)));
    }
}
