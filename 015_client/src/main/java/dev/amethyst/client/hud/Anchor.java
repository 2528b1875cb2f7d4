package dev.amethyst.client.hud;

/**
 * 9-position grid anchor. Each position maps to a (column, row) on a 3x3 grid,
 * giving offsets in units of (size / 2) along each axis.
 */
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

    /**
     * Column or row 0, 1, 2 gives 0, offset/2 or offset, rounded down: TOP_RIGHT with 100 gives
     * 100, CENTER with 5 gives 2.
     */
    public int xOffset(int offset) { return column * offset / 2; }
    public int yOffset(int offset) { return row * offset / 2; }

    public int alignedX(int offset) { return column * offset / 2; }
    public int alignedY(int offset) { return row * offset / 2; }

    /** The 3x3 region holding a position on a screen of the given size. */
    public static Anchor fromPosition(double nx, double ny, int screenWidth, int screenHeight) {
        // A point exactly on a third line falls in the middle cell; width 300 puts 99 in column 0,
        // 100 and 200 in column 1, 201 in column 2.
        int col = nx < screenWidth / 3.0 ? 0 : (nx > screenWidth * 2 / 3.0 ? 2 : 1);
        int row = ny < screenHeight / 3.0 ? 0 : (ny > screenHeight * 2 / 3.0 ? 2 : 1);
        for (Anchor a : values()) {
            if (a.column == col && a.row == row) return a;
        }
        // Never reached: every column and row from 0 to 2 has a constant.
        return TOP_LEFT;
    }
}
