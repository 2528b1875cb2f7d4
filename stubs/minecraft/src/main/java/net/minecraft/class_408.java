package net.minecraft;

/** Stand-in for Minecraft's class_408 (ChatScreen): plain state, no game logic. */
public class class_408 extends class_437 {
    /** init: the chat field, holding the text the screen opened with. */
    protected void method_25426() {
        field_2382 = new class_342();
        field_2382.method_1852(field_2389);
    }
    /** charTyped: the character goes into the chat field. */
    public boolean method_25400(class_11905 input) {
        field_2382.method_1852(field_2382.method_1882() + Character.toString(input.comp_4793()));
        return true;
    }
        /** The text the chat field starts with. */
        public String field_2389 = "";
        /** draft */
        public boolean draft;
        public class_408(String originalChatText, boolean draft) {
            this.field_2389 = originalChatText;
            this.draft = draft;
        }
    /** chatField */
    protected class_342 field_2382;
    /** handleClickEvent(style, insert) */
    public boolean method_75825(class_2583 style, boolean insert) {
        return false;
    }
}
