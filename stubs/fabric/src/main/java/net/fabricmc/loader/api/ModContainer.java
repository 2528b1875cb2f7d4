/*
 * Built by the host here; Fabric Loader's ModContainer is an interface.
 */
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

import java.util.Optional;

/** Stand-in for Fabric Loader's ModContainer: a loaded mod's metadata. */
public final class ModContainer {
    private final ModMetadata metadata;
    private final ModContainer containingMod;

    public ModContainer(ModMetadata metadata, ModContainer containingMod) {
        this.metadata = metadata;
        this.containingMod = containingMod;
    }

    public ModMetadata getMetadata() {
        return metadata;
    }

    public Optional<ModContainer> getContainingMod() {
        return Optional.ofNullable(containingMod);
    }
}
