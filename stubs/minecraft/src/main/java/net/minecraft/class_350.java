package net.minecraft;

/** Stand-in for Minecraft's class_350 (EntryListWidget): plain state, no game logic. */
public abstract class class_350<E> {
    /** renderListBackground */
    protected void method_57715(class_332 context) {
    }
    /** renderListSeparators */
    protected void method_57713(class_332 context) {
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
