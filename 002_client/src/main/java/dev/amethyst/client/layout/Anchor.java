/*
 * Names the nine points of a 3×3 screen grid by column and row (0 to 2) and turns them into pixel
 * offsets of none, half or all of a screen dimension; fromPosition maps a point to the anchor of
 * the screen third it lies in.
 */
package dev.amethyst.client.layout;

public enum Anchor {
    TOP_LEFT(0, 0),
    TOP(1, 0),
    TOP_RIGHT(2, 0),
    LEFT(0, 1),
    CENTER(1, 1),
    RIGHT(2, 1),
    BOTTOM_LEFT(0, 2),
    BOTTOM(1, 2),
    BOTTOM_RIGHT(2, 2);

    public final int column;
    public final int row;

    Anchor(int column, int row) {
        this.column = column;
        this.row = row;
    }

    public int getColumnOffset(int screenWidth) {
        return this.column * screenWidth / 2;
    }

    public int getRowOffset(int screenHeight) {
        return this.row * screenHeight / 2;
    }

    public int getColumnSpan(int screenWidth) {
        return this.column * screenWidth / 2;
    }

    public int getRowSpan(int screenHeight) {
        return this.row * screenHeight / 2;
    }

    public static Anchor fromPosition(double x, double y, int screenWidth, int screenHeight) {
        // Width 900: x of 700 exceeds 600, giving column 2; the exact boundaries 300 and 600 fall
        // in column 1.
        int column = x < screenWidth / 3.0 ? 0 : (x > screenWidth * 2 / 3.0 ? 2 : 1);
        int row = y < screenHeight / 3.0 ? 0 : (y > screenHeight * 2 / 3.0 ? 2 : 1);

        for (Anchor a : values()) {
            if (a.column == column && a.row == row) {
                return a;
            }
        }
        return TOP_LEFT;
    }
}
