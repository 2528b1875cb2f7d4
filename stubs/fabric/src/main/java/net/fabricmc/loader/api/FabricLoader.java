package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/** Stand-in for Fabric Loader's FabricLoader: plain state (game folder, loaded mods) that the host sets. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    /** Set by the host before the mod starts. */
    public Path gameDir = Path.of(".").toAbsolutePath().normalize();
    /** Loaded mods by id, in load order; the host adds them. */
    public final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public Collection<ModContainer> getAllMods() {
        return new ArrayList<>(mods.values());
    }
}
