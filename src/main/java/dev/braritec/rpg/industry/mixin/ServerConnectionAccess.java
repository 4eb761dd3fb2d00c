/*
 * Mixin accessor that reads the private connection field of a server packet listener, exposing the
 * network Connection behind it.
 */
package dev.braritec.rpg.industry.mixin;

import net.minecraft.network.Connection;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the listener's network connection. */
@Mixin(ServerCommonPacketListenerImpl.class)
public interface ServerConnectionAccess {
    @Accessor("connection") Connection forest$connection();
}
