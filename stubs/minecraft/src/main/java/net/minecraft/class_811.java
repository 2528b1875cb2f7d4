package net.minecraft;

/**
 * Stand-in for Minecraft's class_811 (ItemDisplayContext): plain state, no game logic. The game's enum
 * keeps its constants' names at run time (name() gives e.g. "FIRST_PERSON_RIGHT_HAND"), so the stand-in
 * holds them as named constants.
 */
public final class class_811 {
    public static final class_811 field_4323 = new class_811("THIRD_PERSON_LEFT_HAND");
    public static final class_811 field_4320 = new class_811("THIRD_PERSON_RIGHT_HAND");
    public static final class_811 field_4321 = new class_811("FIRST_PERSON_LEFT_HAND");
    public static final class_811 field_4322 = new class_811("FIRST_PERSON_RIGHT_HAND");
    private final String name;

    private class_811(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
