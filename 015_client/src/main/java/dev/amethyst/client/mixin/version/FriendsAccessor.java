/*
 * Mixin supplies both method bodies at load time, so any code holding the Minecraft instance can
 * cast it to this interface to use them.
 */
package dev.amethyst.client.mixin.version;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.social.RemoteFriendListUpdateHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

// Exposes Minecraft.remoteFriendListUpdateHandler for reading and replacing
@Mixin(Minecraft.class)
public interface FriendsAccessor {

    /**
     * Returns the handler currently stored in the field.
     */
    @Accessor("remoteFriendListUpdateHandler")
    RemoteFriendListUpdateHandler amethyst$getFriendListHandler();

    @Mutable
    @Accessor("remoteFriendListUpdateHandler")
    void amethyst$setFriendListHandler(RemoteFriendListUpdateHandler handler);
}
