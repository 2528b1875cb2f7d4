package net.minecraft;

/** Stand-in for Minecraft's class_746 (ClientPlayerEntity): plain state, no game logic. */
public class class_746 extends class_742 {
        /** openRidingInventory */
        public void method_3132() {
        }
        /** sendMessage(message, overlay): the action bar or the chat. */
        @Override
        public void method_7353(class_2561 message, boolean overlay) {
            class_329 hud = class_310.method_1551().field_1705;
            if (overlay) hud.method_1758(message, false);
            else hud.method_1743().method_1812(message);
        }
    /** dropSelectedItem(entireStack) */
    public boolean method_7290(boolean entireStack) {
        return true;
    }
    public class_634 field_3944;
}
