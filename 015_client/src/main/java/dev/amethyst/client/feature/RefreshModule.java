/*
 * Offers three client actions, each started by a button on this settings page or by an optional
 * key: rebuilding the world renderer, reloading resource packs, and running a garbage collection
 * that reports memory. The buttons call the static action methods directly. Meanwhile `tick` polls
 * the three key settings with edge detection, so a held key fires once. Freeing memory runs on a
 * daemon thread and hands its result message back to the client thread.
 */
package dev.amethyst.client.feature;

import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleCategory;
import dev.amethyst.client.module.ModuleInfo;
import dev.amethyst.client.background.HeldKeys;
import dev.amethyst.client.config.SettingTypes;
import dev.amethyst.client.helper.ClientHooks;

/**
 * Three actions, each a button on this page and a key: reload the chunks,
 * reload the resource packs, and give back free memory.
 */
public final class RefreshModule extends Module {
    public static final ModuleInfo REFRESH_INFO = new ModuleInfo("refresh", "Refresh",
            "Reload chunks, reload resource packs or free memory, with a button here or a key.",
            ModuleCategory.UTILITY, false, false);

    private final SettingTypes.SectionSetting nowLabel = addComponent(
            new SettingTypes.SectionSetting("Now"));
    private final SettingTypes.ButtonSetting reloadChunksButton = addComponent(new SettingTypes.ButtonSetting(
            "reload_chunks", "Reload chunks (missing or see-through blocks)", "Reload", RefreshModule::reloadChunks));
    private final SettingTypes.ButtonSetting reloadPacksButton = addComponent(new SettingTypes.ButtonSetting(
            "reload_packs", "Reload resource packs (wrong textures)", "Reload", RefreshModule::reloadResourcePacks));
    private final SettingTypes.ButtonSetting freeMemoryButton = addComponent(new SettingTypes.ButtonSetting(
            "free_memory", "Free memory", "Free", RefreshModule::freeMemory));

    private final SettingTypes.SectionSetting keysLabel = addComponent(
            new SettingTypes.SectionSetting("Keys"));
    private final SettingTypes.StringSetting chunksKeySetting = addComponent(
            new SettingTypes.StringSetting("chunks_key", "Reload chunks", ""));
    private final SettingTypes.StringSetting packsKeySetting = addComponent(
            new SettingTypes.StringSetting("packs_key", "Reload resource packs", ""));
    private final SettingTypes.StringSetting memoryKeySetting = addComponent(
            new SettingTypes.StringSetting("memory_key", "Free memory", ""));

    /**
     * One "held on the previous tick" flag per key: index 0 for chunks, 1 for packs, 2 for memory.
     * The indices passed in `tick` must match this order.
     */
    private final boolean[] keyPressedLast = new boolean[3];

    public RefreshModule() {
        super(REFRESH_INFO);
    }

    @Override
    public void tick() {
        // Keys are for gameplay only: typing in a screen must never hit them.
        if (ClientHooks.getCurrentScreen() != null) return;
        // The early return above skips these updates, so the flags keep their pre-screen state. A
        // key pressed inside a screen and still held when it closes therefore fires on the first
        // tick after closing.
        if (wasKeyJustPressed(0, chunksKeySetting)) reloadChunks();
        if (wasKeyJustPressed(1, packsKeySetting)) reloadResourcePacks();
        if (wasKeyJustPressed(2, memoryKeySetting)) freeMemory();
    }

    /**
     * Rising-edge check that is true only on the tick the key goes from up to down. A key held for
     * three ticks yields true, false, false, and it must be released before it can fire again.
     */
    private boolean wasKeyJustPressed(int slot, SettingTypes.StringSetting keySetting) {
        boolean pressedNow = HeldKeys.isHeld(keySetting.stringValue());
        boolean justPressed = pressedNow && !keyPressedLast[slot];
        keyPressedLast[slot] = pressedNow;
        return justPressed;
    }

    // ---- The three actions, shared by the buttons above and the hotkeys ----

    private static void reloadChunks() {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        // Without a world there is nothing to rebuild, so this returns quietly with no action-bar
        // message.
        if (client.field_1687 == null) return;
        ClientHooks.reloadWorldRenderer();
        ClientHooks.setActionBar(net.minecraft.class_2561.method_43470("Reloading chunks"));
    }

    private static void reloadResourcePacks() {
        // Unlike the chunk reload, this has no world check, so it also runs when no world is
        // loaded.
        net.minecraft.class_310.method_1551().method_1521();
    }

    private static void freeMemory() {
        Runtime runtime = Runtime.getRuntime();
        // Usage is read on the calling thread before the collection starts, so the later
        // difference covers only what the collection freed.
        long usedBefore = runtime.totalMemory() - runtime.freeMemory();
        Thread worker = new Thread(() -> {
            System.gc();
            long usedAfter = runtime.totalMemory() - runtime.freeMemory();
            // The clamp at zero guards against usage growing between the two reads. The shift
            // turns bytes into whole MiB, rounding down, so 3,670,016 bytes becomes 3.
            long freedMb = Math.max(0, usedBefore - usedAfter) >> 20;
            // The worker is not the client thread, so the action-bar update is queued with
            // `execute` to run there.
            net.minecraft.class_310.method_1551().execute(() -> ClientHooks.setActionBar(
                    net.minecraft.class_2561.method_43470(
                            "Freed " + freedMb + " MB (" + (usedAfter >> 20) + " MB in use)")));
        }, "Amethyst free memory");
        // A daemon thread cannot keep the JVM alive if the game exits mid-collection.
        worker.setDaemon(true);
        worker.start();
    }
}
