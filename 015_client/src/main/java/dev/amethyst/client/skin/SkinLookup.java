package dev.amethyst.client.skin;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1068;
import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_8685;

public final class SkinLookup {

    /**
     * Both collections are read on the caller's thread and written from async callbacks, so they
     * are concurrent.
     */
    private static final Map<UUID, class_8685> skins = new ConcurrentHashMap<>();
    private static final Set<UUID> pending = ConcurrentHashMap.newKeySet();

    private SkinLookup() {
    }

    public static class_8685 lookup(UUID uuid) {
        class_8685 cached = skins.get(uuid);
        if (cached != null) return cached;

        // Fetch each profile once in the background; the default skin is used until it arrives.
        if (pending.add(uuid)) {
            // Captured here so the later stage can use the client as its executor.
            class_310 client = class_310.method_1551();
            CompletableFuture.supplyAsync(
                            () -> client.method_73361().comp_837().fetchProfile(uuid, false),
                            class_156.method_55473()
                    )
                    .thenComposeAsync(
                            result -> (result == null)
                                    ? CompletableFuture.completedFuture((class_8685) null)
                                    : client.method_1582().method_52863(result.profile())
                                    .thenApply(o -> o.orElse(null)),
                            client
                    )
                    .whenComplete((skin, e) -> {
                        // A null skin is not cached, and because the uuid stays in pending it is
                        // never fetched again.
                        if (skin != null) {
                            skins.put(uuid, skin);
                        }
                    });
        }

        return class_1068.method_4648(uuid);
    }
}
