/*
 * Exposes chunk packet data internals: an accessor for its block entity list and an invoker for
 * its private constructor, so new packet data can be built from given heightmaps, bytes and block
 * entities.
 */
package dev.braritec.rpg.industry.mixin;

import java.util.List;
import java.util.Map;

import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ClientboundLevelChunkPacketData.class)
public interface AntiXrayPacketDataAccess {
    @Accessor("blockEntitiesData") List<?> forest$blockEntities();

    /** Constructs the packet data from the given heightmaps, buffer and block entities. */
    @Invoker("<init>")
    static ClientboundLevelChunkPacketData forest$detached(Map<Heightmap.Types, long[]> maps, byte[] bytes, List<?> blocks) {
        // Never runs: Mixin replaces the body with the constructor call, so reaching it means the
        // mixin was not applied.
        throw new AssertionError();
    }
}
