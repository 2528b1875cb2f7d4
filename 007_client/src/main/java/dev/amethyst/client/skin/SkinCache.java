package dev.amethyst.client.skin;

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

public final class SkinCache {
	private static final Map<UUID, PlayerSkin> skins = new ConcurrentHashMap<>();
	private static final Set<UUID> pending = ConcurrentHashMap.newKeySet();

	private SkinCache() {
	}

	// Returns the real skin once it has resolved, or the vanilla default skin while the profile is fetched in the
	// background. Each id is fetched at most once.
	public static PlayerSkin getSkin(UUID id) {
		PlayerSkin skin = skins.get(id);
		if (skin != null) {
			return skin;
		}
		// add is atomic, so concurrent callers start one fetch per id. Ids are never removed from
		// pending, so a failed or empty fetch is never retried.
		if (pending.add(id)) {
			Minecraft mc = Minecraft.getInstance();
			// The profile fetch runs on the IO pool. The skin manager step runs on the client,
			// which serves as the executor.
			CompletableFuture.supplyAsync(() -> mc.services().sessionService().fetchProfile(id, false), Util.nonCriticalIoPool())
				.thenComposeAsync(
					profile -> profile == null
						? CompletableFuture.completedFuture(Optional.<PlayerSkin>empty())
						: mc.getSkinManager().get(profile.profile()),
					mc
				)
				.whenComplete((optional, throwable) -> {
					// optional is null when a stage threw. Failures and missing skins leave the
					// default skin in place.
					if (optional != null) {
						optional.ifPresent(resolved -> skins.put(id, resolved));
					}
				});
		}
		return DefaultPlayerSkin.get(id);
	}
}
