/*
 * Checks which resource paths BackgroundRegistry.fileFor maps to files on disk, depending on the
 * panorama chosen in SettingsManager.panorama. The test points the loader's game directory at a
 * temporary folder and writes six face files for one background. It then switches the chosen
 * panorama and checks each lookup. Face 5 of that background resolves to its file, while a face
 * number past five, the overlay and other title textures give null.
 */
package dev.amethyst.client.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.amethyst.client.config.SettingsManager;
import dev.amethyst.client.panorama.BackgroundRegistry;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The files PanoramaResourceMixin serves in place of Minecraft's title background (BackgroundRegistry.fileFor). */
class PanoramaFilesTest {
    private static final String FACES = "textures/gui/title/background/";

    /**
     * Being static, this is one temporary directory for the whole class.
     */
    @TempDir
    static Path gameDir;

    @Test
    void onlyTheChosenBackgroundsSixFacesAreServed() throws Exception {
        FabricLoader.getInstance().gameDir = gameDir;
        Path nether = Files.createDirectories(SettingsManager.configDir.resolve("backgrounds/nether_update"));
        // The lookups below only compare paths, so each face holds a single byte.
        for (int face = 0; face < 6; face++) Files.write(nether.resolve("panorama_" + face + ".png"), new byte[] {1});

        // "default" keeps the game's own texture, so fileFor gives null.
        SettingsManager.panorama = "default";
        assertNull(BackgroundRegistry.fileFor(FACES + "panorama_0.png"), "Minecraft's own is kept");
        SettingsManager.panorama = "nether_update";
        assertEquals(nether.resolve("panorama_5.png"), BackgroundRegistry.fileFor(FACES + "panorama_5.png"));
        assertNull(BackgroundRegistry.fileFor(FACES + "panorama_6.png"));
        assertNull(BackgroundRegistry.fileFor(FACES + "panorama_overlay.png"));
        assertNull(BackgroundRegistry.fileFor("textures/gui/title/minecraft.png"));
        SettingsManager.panorama = "snowy_peaks";
        // A chosen background with no folder on disk also gives null.
        assertNull(BackgroundRegistry.fileFor(FACES + "panorama_0.png"), "not copied yet");
    }
}
