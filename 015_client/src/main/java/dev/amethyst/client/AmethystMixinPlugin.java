package dev.amethyst.client;

import dev.amethyst.client.launcher.LauncherLink;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Mixin config plugin of amethyst.mixins.json: the mixins apply only when the Amethyst launcher
 * started the game.
 */
public final class AmethystMixinPlugin implements IMixinConfigPlugin {

    /**
     * True when the launcher started the game, that is when it handed over its IPC pipe and secret
     * (AMETHYST_IPC_PIPE and AMETHYST_IPC_SECRET, both non-blank).
     */
    public static boolean fromLauncher() {
        return LauncherLink.isAvailable();
    }

    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        return fromLauncher();
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
