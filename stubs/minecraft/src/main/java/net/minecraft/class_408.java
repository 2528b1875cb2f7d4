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
    /** handleClickEvent(style, insert): a file or link is opened, text copied; false for no or another click. */
    public boolean method_75825(class_2583 style, boolean insert) {
        class_2558 click = style == null ? null : style.method_10970();
        if (click instanceof class_2558.class_10607 file) {
            field_22787.opened.add(file.path.toString());
        } else if (click instanceof class_2558.class_10608 url) {
            field_22787.opened.add(url.uri.toString());
        } else if (click instanceof class_2558.class_10606 copy) {
            field_22787.field_1774.method_1455(copy.value);
        } else {
            return false;
        }
        return true;
    }
    /** keyPressed: Enter sends the chat field's text and closes the screen. */
    @Override
    public boolean method_25404(class_11908 input) {
        if (input.comp_4795() != 257) return super.method_25404(input);
        if (field_22787.method_1562() != null) field_22787.method_1562().method_45729(field_2382.method_1882());
        field_22787.method_1507(null);
        return true;
    }
}
