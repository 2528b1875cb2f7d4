package net.minecraft;

/** Stand-in for Minecraft's class_1060 (TextureManager): plain state, no game logic. */
public class class_1060 {
    /** getTexture: the registered texture, or a blank one registered under id. */
    public class_1044 method_4619(class_2960 id) {
        return textures.computeIfAbsent(id, key -> new class_1049(key));
    }
    public void method_4616(class_2960 id, class_1044 texture) {
        textures.put(id, texture);
    }
    public void method_4615(class_2960 id) {
        textures.remove(id);
    }
        /** Registered textures by id. */
        public final java.util.Map<class_2960, class_1044> textures = new java.util.HashMap<>();
        public void method_65876(class_2960 id, class_1044 texture) {
            textures.put(id, texture);
        }
}
