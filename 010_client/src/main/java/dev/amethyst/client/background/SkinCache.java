/*
 * Resolves player skins by UUID off the render thread and remembers them for later calls. getSkin
 * answers from the shared map when it can; otherwise it starts at most one load per UUID, guarded
 * by the pending set, and returns the default skin for that UUID meanwhile. The profile is fetched
 * on the non-critical I/O pool, then handed to the skin manager on the client executor.
 */
package dev.amethyst.client.background;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.util.Util;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * Player skins fetched asynchronously and cached by UUID.
 */
public final class SkinCache {

    private static final Map<UUID, PlayerSkin> skinCache = new ConcurrentHashMap<>();
    /**
     * A UUID is added here once and never removed, so an empty or failed fetch is not retried and
     * later calls keep getting the default skin.
     */
    private static final Set<UUID> pendingLoads = ConcurrentHashMap.newKeySet();

    private SkinCache() {
    }

    /** The skin for {@code uuid}, kicking off a one-time async load. The vanilla
     * default skin is returned until the real one arrives. */
    public static PlayerSkin getSkin(UUID uuid) {
        PlayerSkin cached = skinCache.get(uuid);
        if (cached != null) {
            return cached;
        }
        if (pendingLoads.add(uuid)) {
            Minecraft minecraft = Minecraft.getInstance();
            CompletableFuture.supplyAsync(
                    () -> minecraft.services().sessionService()
                            .fetchProfile(uuid, false),
                    Util.nonCriticalIoPool()
            ).thenComposeAsync(profile -> profile == null
                            ? CompletableFuture.completedFuture(Optional.empty())
                            : minecraft.getSkinManager().get(profile.profile()),
                    minecraft
            ).whenComplete((skin, failure) -> {
                // A failed stage leaves skin null, so nothing is stored.
                if (skin != null) {
                    skin.ifPresent(resolved -> skinCache.put(uuid, resolved));
                }
            });
        }
        return DefaultPlayerSkin.get(uuid);
    }
}
