package net.minecraft;

/** Stand-in for Minecraft's class_1713 (SlotActionType): plain state, no game logic. */
public enum class_1713 {
    field_7790("PICKUP"),
    field_7794("QUICK_MOVE"),
    field_7791("SWAP"),
    field_7796("CLONE"),
    field_7795("THROW"),
    field_7789("QUICK_CRAFT"),
    field_7793("PICKUP_ALL");

    /** The game's own constant name, which its toString gives. */
    private final String gameName;

    class_1713(String gameName) {
        this.gameName = gameName;
    }

    @Override
    public String toString() {
        return gameName;
    }
}
