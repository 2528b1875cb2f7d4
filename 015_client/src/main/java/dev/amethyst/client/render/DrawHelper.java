package dev.amethyst.client.render;

/** The helpers of {@link Draw}, under the name the minimap calls them by. */
public final class DrawHelper extends Draw {

    private DrawHelper() {}
}
