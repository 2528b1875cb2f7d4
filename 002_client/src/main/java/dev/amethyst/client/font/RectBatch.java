package dev.amethyst.client.font;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Accumulates solid color rectangles into flat arrays (four floats and one color per rect).
 * {@link #clear()} parks this instance's buffers in a small shared pool for reuse instead of
 * allocating a fresh pair of arrays every time.
 */
public final class RectBatch {

    /**
     * The pool keeps at most four buffer pairs. Pairs released beyond that are simply dropped.
     */
    private static final int MAX_POOL_SIZE = 4;

    private static final ArrayDeque<float[]> FLOAT_POOL = new ArrayDeque<>(MAX_POOL_SIZE);

    private static final ArrayDeque<int[]> INT_POOL = new ArrayDeque<>(MAX_POOL_SIZE);

    /**
     * Invariant: vertices.length == colors.length * 4, with four floats per rect.
     */
    private float[] vertices;

    private int[] colors;

    private int count;

    /** Union bounds of every rect added so far. Only meaningful when {@link #isEmpty()} is false. */
    private float minX;
    private float minY;
    private float maxX;
    private float maxY;

    /** True when no rect has been added since the last {@link #clear()}. */
    public boolean isEmpty() {
        return this.count == 0;
    }

    /** Number of rects currently accumulated since the last {@link #clear()}. */
    public int size() {
        return this.count;
    }

    /** Drops every accumulated rect, returning the current buffers (if any) to the pool for reuse. */
    public void clear() {
        this.count = 0;

        if (this.vertices != null) {
            // Both pools are guarded by FLOAT_POOL's lock and are pushed and polled as a pair.
            synchronized (FLOAT_POOL) {
                if (FLOAT_POOL.size() < MAX_POOL_SIZE) {
                    FLOAT_POOL.push(this.vertices);
                    INT_POOL.push(this.colors);
                }
            }

            this.vertices = null;
            this.colors = null;
        }
    }

    private void allocate() {
        synchronized (FLOAT_POOL) {
            this.vertices = FLOAT_POOL.poll();
            this.colors = INT_POOL.poll();
        }

        // A missing or mismatched pair is replaced with fresh buffers for 256 rects.
        if (this.vertices == null || this.colors == null || this.vertices.length != this.colors.length * 4) {
            this.vertices = new float[1024];
            this.colors = new int[256];
        }
    }

    /** The filled prefix of the vertex buffer, copied out as an exact-size array. */
    public float[] toFloatArray() {
        // Four floats per rect: x1, y1, x2, y2.
        return Arrays.copyOf(this.vertices, this.count * 4);
    }

    /** The filled prefix of the color buffer, copied out as an exact-size array. */
    public int[] toIntArray() {
        return Arrays.copyOf(this.colors, this.count);
    }

    public float getMinX() {
        return this.minX;
    }

    public float getMinY() {
        return this.minY;
    }

    public float getMaxX() {
        return this.maxX;
    }

    public float getMaxY() {
        return this.maxY;
    }

    /**
     * Queues a flat, unrounded rectangle. Zero-area or fully-transparent rects are dropped up front.
     * Buffers grow by doubling when full.
     */
    public void addRect(float x1, float y1, float x2, float y2, int color) {
        // Rects that are inverted or have zero area are dropped, as are rects with alpha 0.
        if (x2 <= x1 || y2 <= y1 || (color >>> 24) == 0) {
            return;
        }

        if (this.vertices == null) {
            allocate();
        }

        // Capacity doubles while keeping the 4:1 ratio. Example: 256 rects grows to 512 colors and
        // 2048 floats.
        if (this.count == this.colors.length) {
            this.colors = Arrays.copyOf(this.colors, this.count * 2);
            this.vertices = Arrays.copyOf(this.vertices, this.count * 8);
        }

        int base = this.count * 4;

        this.vertices[base] = x1;
        this.vertices[base + 1] = y1;
        this.vertices[base + 2] = x2;
        this.vertices[base + 3] = y2;
        this.colors[this.count] = color;

        // The first rect seeds the bounds, so values left over from before clear() are
        // overwritten.
        if (this.count == 0) {
            this.minX = x1;
            this.minY = y1;
            this.maxX = x2;
            this.maxY = y2;
        } else {
            this.minX = Math.min(this.minX, x1);
            this.minY = Math.min(this.minY, y1);
            this.maxX = Math.max(this.maxX, x2);
            this.maxY = Math.max(this.maxY, y2);
        }

        this.count++;
    }

    /**
     * Queues an anti-aliased rounded rectangle in GUI units, snapped to real pixels with
     * {@link Math#round}: a center band plus one row of rects per scanline of the corners, with
     * partial-coverage edge pixels.
     */
    public void addRoundRect(float x1, float y1, float x2, float y2, float radius, double scale, int color) {
        // Corners snap to whole real pixels. Example: x1 = 10.3 at scale 2 gives 21.
        int sx1 = (int) Math.round(x1 * scale);
        int sy1 = (int) Math.round(y1 * scale);
        int sx2 = (int) Math.round(x2 * scale);
        int sy2 = (int) Math.round(y2 * scale);
        // The radius is capped at half the shorter side so opposite corners never overlap.
        // Example: radius 4 at scale 2 on a 10x6 px box gives r = min(8, 3) = 3.
        int r = Math.min((int) Math.round(radius * scale), Math.min(sx2 - sx1, sy2 - sy1) / 2);

        if (r <= 0) {
            addRectScaled(sx1, sy1, sx2, sy2, scale, color);
            return;
        }

        // The full-width middle band between the top and bottom corner rows.
        addRectScaled(sx1, sy1 + r, sx2, sy2 - r, scale, color);

        for (int row = 0; row < r; row++) {
            // dy is the distance from the circle center to the middle of this scanline. sqrt is
            // the circle's half-width there. Example: r = 4, row 0 gives dy = 3.5, sqrt ≈ 1.936,
            // dx = 2, and edge alpha scale ≈ 0.936.
            double dy = r - row - 0.5;
            double sqrt = Math.sqrt(Math.max(0.0, (double) r * r - dy * dy));
            int dx = (int) Math.floor(r - sqrt);
            int edgeColor = DrawHelper.withAlphaScale(color, 1.0 - (r - sqrt - dx));
            int top = sy1 + row;
            int bottom = sy2 - 1 - row;

            // The solid spans stop one pixel short on each side, leaving room for the
            // partial-coverage edge pixels below.
            addRectScaled(sx1 + dx + 1, top, sx2 - dx - 1, top + 1, scale, color);
            addRectScaled(sx1 + dx + 1, bottom, sx2 - dx - 1, bottom + 1, scale, color);
            addRectScaled(sx1 + dx, top, sx1 + dx + 1, top + 1, scale, edgeColor);
            addRectScaled(sx2 - dx - 1, top, sx2 - dx, top + 1, scale, edgeColor);
            addRectScaled(sx1 + dx, bottom, sx1 + dx + 1, bottom + 1, scale, edgeColor);
            addRectScaled(sx2 - dx - 1, bottom, sx2 - dx, bottom + 1, scale, edgeColor);
        }
    }

    /** Queues a rounded outline as a border shape plus an interior fill inset by one real pixel. */
    public void addRoundRect(float x1, float y1, float x2, float y2, float radius, double scale, int color, int borderColor) {
        addRoundRect(x1, y1, x2, y2, radius, scale, borderColor);

        // One real pixel expressed in GUI units. Example: scale 2 gives 0.5. The radius shrinks by
        // the same amount so the inner curve follows the outer one.
        float inset = (float) (1.0 / scale);

        addRoundRect(x1 + inset, y1 + inset, x2 - inset, y2 - inset, Math.max(0.0f, radius - inset), scale, color);
    }

    /** Converts a rect already snapped to real pixels back to GUI units. */
    private void addRectScaled(int x1, int y1, int x2, int y2, double scale, int color) {
        // Divides by scale to return to GUI units, undoing the snapping multiplication in
        // addRoundRect.
        addRect((float) (x1 / scale), (float) (y1 / scale), (float) (x2 / scale), (float) (y2 / scale), color);
    }
}
