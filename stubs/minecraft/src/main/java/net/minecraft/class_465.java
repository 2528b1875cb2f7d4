package net.minecraft;

/** Stand-in for Minecraft's class_465 (HandledScreen): plain state, no game logic. */
public abstract class class_465<T extends class_1703> extends class_437 {
    /** backgroundWidth */
    protected int field_2792 = 176;
    /** backgroundHeight */
    protected int field_2779 = 166;
    /** init: the background is centred. */
    protected void method_25426() {
        field_2776 = (field_22789 - field_2792) / 2;
        field_2800 = (field_22790 - field_2779) / 2;
    }
    /** render: the slot under the cursor becomes the focused slot. */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        field_2787 = null;
        if (handler == null) return;
        for (class_1735 slot : handler.field_7761) {
            int x = field_2776 + slot.field_7873;
            int y = field_2800 + slot.field_7872;
            if (mouseX >= x - 1 && mouseX < x + 17 && mouseY >= y - 1 && mouseY < y + 17) field_2787 = slot;
        }
        method_2380(context, mouseX, mouseY);
    }
    /** drawMouseoverTooltip: the filled slot under the cursor shows its item's tooltip while no stack is carried. */
    protected void method_2380(class_332 context, int x, int y) {
        if (field_2787 == null || !field_2787.method_7681() || !handler.method_34255().method_7960()) return;
        class_1799 stack = field_2787.method_7677();
        context.method_51435(field_22793, java.util.List.of(class_5684.method_32662(class_5481.method_30747(stack.item.id, class_2583.field_24360))),
                x, y, null, null);
    }
    /** mouseScrolled */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }
    public T handler;
    public T method_17577() {
        return handler;
    }
    /** focusedSlot, or null */
    protected class_1735 field_2787;
    /** x */
    protected int field_2776;
    /** y */
    protected int field_2800;
}
