package dev.amethyst.client.helper;

import net.minecraft.class_332;

/** The draw surface over the game's class_332, under the name the title and loading-screen mixins use. */
public final class DrawHelper extends DrawContextWrapper {

    public DrawHelper(class_332 context) {
        super(context);
    }
}
