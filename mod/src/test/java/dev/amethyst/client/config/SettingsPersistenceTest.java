package dev.amethyst.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.amethyst.client.config.SettingTypes.BooleanSetting;
import dev.amethyst.client.hud2.ModuleRegistrar;
import dev.amethyst.client.module.Module;
import dev.amethyst.client.module.ModuleRegistry;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A module's setting changed, saved by SettingsManager to the profile and loaded back. */
class SettingsPersistenceTest {
    @TempDir
    static Path gameDir;

    @Test
    void changedSettingIsSavedAndLoadedBack() throws Exception {
        FabricLoader.getInstance().gameDir = gameDir;
        ModuleRegistrar.registerAll();
        SettingsManager.load();

        Module fps = ModuleRegistry.getEntry("fps").getModule();
        BooleanSetting shadow = (BooleanSetting) fps.getComponents().stream()
                .filter(s -> s.id.equals("shadow")).findFirst().orElseThrow();
        shadow.setValue(true);
        fps.setEnabled(true);
        SettingsManager.markDirty();
        SettingsManager.flush();

        Path dir = gameDir.resolve("config/amethyst");
        assertTrue(Files.exists(dir.resolve("client.json")));
        JsonObject saved = JsonParser.parseString(Files.readString(dir.resolve("profiles/Default.json")))
                .getAsJsonObject().getAsJsonObject("modules").getAsJsonObject("fps");
        assertTrue(saved.get("enabled").getAsBoolean());
        assertTrue(saved.getAsJsonObject("settings").get("shadow").getAsBoolean());

        ModuleRegistry.getEntry("fps").reset();
        SettingsManager.load();
        Module reloaded = ModuleRegistry.getEntry("fps").getModule();
        assertTrue(reloaded.isEnabled());
        assertEquals(true, reloaded.getComponents().stream()
                .filter(s -> s.id.equals("shadow")).findFirst().orElseThrow().getValue());
    }
}
