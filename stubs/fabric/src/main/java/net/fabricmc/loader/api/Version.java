package net.fabricmc.loader.api;

/** Stand-in for Fabric Loader's Version: the version string as written. */
public record Version(String getFriendlyString) {
    @Override
    public String toString() {
        return getFriendlyString;
    }
}
