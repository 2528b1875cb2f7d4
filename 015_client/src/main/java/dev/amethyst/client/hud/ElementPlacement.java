/*
 * Stores an element's position as an anchor plus pixel offsets and a scale. It turns that into
 * clamped on-screen coordinates, rebuilds the anchor and offsets from a dragged position, and
 * round-trips all four values through a JSON object.
 */
package dev.amethyst.client.hud;

import com.google.gson.JsonObject;

public final class ElementPlacement {
    public Anchor anchor;
    public int offsetX;
    public int offsetY;
    public float scale = 1f;

    public ElementPlacement(Anchor anchor, int offsetX, int offsetY) {
        this.anchor = anchor;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * Takes the anchor point, subtracts the anchor's share of the element width and adds offsetX,
     * then clamps so the element stays on screen. For example, screen 100 and element 30 give the
     * range 0..70, so 85 becomes 70. An element wider than the screen always gets 0.
     */
    public int computeX(int screenWidth, int elementWidth) {
        return clamp(anchor.xOffset(screenWidth) - anchor.alignedX(elementWidth) + offsetX,
                0, Math.max(0, screenWidth - elementWidth));
    }

    public int computeY(int screenHeight, int elementHeight) {
        return clamp(anchor.yOffset(screenHeight) - anchor.alignedY(elementHeight) + offsetY,
                0, Math.max(0, screenHeight - elementHeight));
    }

    /**
     * Picks the anchor from the element's centre, then solves the offsets so that computeX and
     * computeY at the same screen size give back x and y, before clamping.
     */
    public void place(int x, int y, int elementWidth, int elementHeight, int screenWidth, int screenHeight) {
        anchor = Anchor.fromPosition(x + elementWidth / 2.0, y + elementHeight / 2.0, screenWidth, screenHeight);
        offsetX = x - (anchor.xOffset(screenWidth) - anchor.alignedX(elementWidth));
        offsetY = y - (anchor.yOffset(screenHeight) - anchor.alignedY(elementHeight));
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("anchor", anchor.name());
        o.addProperty("dx", offsetX);
        o.addProperty("dy", offsetY);
        o.addProperty("scale", scale);
        return o;
    }

    /**
     * Absent keys keep their current values. The anchor is read first, so an unknown anchor name
     * skips dx, dy and scale. Scale is limited to 0.5..3, so a stored 5 loads as 3.
     */
    public void fromJson(JsonObject o) {
        try {
            if (o.has("anchor")) anchor = Anchor.valueOf(o.get("anchor").getAsString());
            if (o.has("dx")) offsetX = o.get("dx").getAsInt();
            if (o.has("dy")) offsetY = o.get("dy").getAsInt();
            if (o.has("scale")) scale = Math.max(0.5f, Math.min(3f, o.get("scale").getAsFloat()));
        } catch (RuntimeException e) {
            // malformed values leave the remaining fields unchanged
        }
    }
}
