/*
 * Writes a client.json and a profile with values of the wrong type or shape, loads them through
 * SettingsManager, and checks what is kept. The profile name "My/Work!" is read as "MyWork", and
 * the file of that name is the one loaded. The text "many" for hubHints leaves 0, and an object
 * for online leaves true. In the shield module, the string "yes", the 9 and "Loud" do not replace
 * their defaults. The colour and the message are taken from the file.
 */
package dev.amethyst.client.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.amethyst.client.config.Setting;
import dev.amethyst.client.config.SettingsManager;
import dev.amethyst.client.hud2.ModuleRegistrar;
import dev.amethyst.client.module.ModuleRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What SettingsManager makes of hand-edited or damaged files: wrong values keep their defaults, the rest loads. */
class SettingsFilesTest {
    @TempDir
    static Path gameDir;

    @Test
    void wrongValuesKeepTheirDefaultsAndTheRestLoads() throws Exception {
        FabricLoader.getInstance().gameDir = gameDir;
        Path dir = Files.createDirectories(gameDir.resolve("config/amethyst/profiles"));
        Files.writeString(dir.resolveSibling("client.json"),
                "{\"profile\": \"My/Work!\", \"hubHints\": \"many\", \"online\": {}, \"menuKey\": \"key.keyboard.m\"}");
        Files.writeString(dir.resolve("MyWork.json"), "{\"modules\": {\"shield\": {\"enabled\": false, \"settings\": {"
                + "\"stun\": \"yes\", \"stun_window\": 9, \"stun_alert\": \"Loud\", \"color_ready\": \"00FF00\", \"stun_message\": \"Hi\"}}}}");
        // Modules are registered before the load, so the ModuleRegistry entry for shield read
        // below exists.
        ModuleRegistrar.registerAll();
        SettingsManager.load();

        assertEquals("MyWork", SettingsManager.getProfile());
        assertEquals("key.keyboard.m", SettingsManager.menuKey);
        assertEquals(0, SettingsManager.hubHints);
        assertTrue(SettingsManager.online);
        Map<String, Object> shield = new HashMap<>();
        for (Setting<?> s : ModuleRegistry.getEntry("shield").getModule().getComponents()) shield.put(s.id, s.getValue());
        assertEquals(false, shield.get("stun"));
        // The 9 in the file is not taken; the setting stays at 3.0.
        assertEquals(3.0, shield.get("stun_window"));
        assertEquals("Sound", shield.get("stun_alert"));
        // Six hex digits with no alpha are read as a fully opaque colour: "00FF00" becomes
        // 0xFF00FF00.
        assertEquals(0xFF00FF00, shield.get("color_ready"));
        assertEquals("Hi", shield.get("stun_message"));
    }
}
