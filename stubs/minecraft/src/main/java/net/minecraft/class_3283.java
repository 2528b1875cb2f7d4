package net.minecraft;

/** Stand-in for Minecraft's class_3283 (ResourcePackManager): plain state, no game logic. */
public class class_3283 {
    /** Ids of the enabled packs, in order. */
    public final java.util.List<String> enabledIds = new java.util.ArrayList<>();
    public java.util.Collection<class_3288> method_14444() {
        java.util.List<class_3288> enabled = new java.util.ArrayList<>();
        for (String id : enabledIds) if (profiles.containsKey(id)) enabled.add(profiles.get(id));
        return enabled;
    }
    public java.util.Collection<String> method_29210() {
        return java.util.List.copyOf(enabledIds);
    }
    public void method_14447(java.util.Collection<String> ids) {
        enabledIds.clear();
        enabledIds.addAll(ids);
    }
    /** Packs by id. */
    public final java.util.Map<String, class_3288> profiles = new java.util.LinkedHashMap<>();
    public class_3288 method_14449(String id) {
        return profiles.get(id);
    }
}
