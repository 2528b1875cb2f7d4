package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

/** Stand-in for Fabric Loader's ModMetadata: id, type and version as read from fabric.mod.json. */
public record ModMetadata(String getId, String getType, Version getVersion) {
}
