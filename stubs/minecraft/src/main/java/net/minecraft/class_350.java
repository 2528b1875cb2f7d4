package net.minecraft;

/** Stand-in for Minecraft's class_350 (EntryListWidget): plain state, no game logic. */
public abstract class class_350<E> {
    /** render: the list's background, then its separators. */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The game's render also draws the entries and a scroll bar.
        method_57715(context);
        method_57713(context);
    }
    /** renderListBackground */
    protected void method_57715(class_332 context) {
        // Here and in the separators, always the menu textures; the game uses in-world ones while
        // a world is loaded.
        context.method_25302(null, class_2960.method_60656("textures/gui/menu_list_background.png"), x, y, 0, 0, width, height, width, height, 32, 32);
    }
    /** renderListSeparators */
    protected void method_57713(class_332 context) {
        context.method_25302(null, class_2960.method_60656("textures/gui/header_separator.png"), x, y - 2, 0, 0, width, 2, width, 2, 32, 2);
        context.method_25302(null, class_2960.method_60656("textures/gui/footer_separator.png"), x, y + height, 0, 0, width, 2, width, 2, 32, 2);
    }
    /** getHeight */
    public int method_25364() {
        return height;
    }
    /** getWidth */
    public int method_25368() {
        return width;
    }
    /** getX */
    public int method_46426() {
        return x;
    }
    /** getY */
    public int method_46427() {
        return y;
    }
    /** setX */
    public void method_46421(int x) {
        this.x = x;
    }
    /** getBottom */
    public int method_55443() {
        return y + height;
    }
    /** position(width, height, y) */
    public void method_57714(int width, int height, int y) {
        this.width = width;
        this.height = height;
        this.y = y;
    }
    public final java.util.List<E> entries = new java.util.ArrayList<>();
    public int x;
    public int y;
    public int width;
    public int height;
    public java.util.List<E> method_25396() {
        return entries;
    }
    public boolean method_25405(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }
}
