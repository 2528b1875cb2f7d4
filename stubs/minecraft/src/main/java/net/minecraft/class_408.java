package net.minecraft;

/** Stand-in for Minecraft's class_408 (ChatScreen): plain state, no game logic. */
public class class_408 extends class_437 {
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
