/*
 * Registers the mixed slab block under the braritec_rpg namespace and installs the server-side
 * rule that MixedSlabRuntime checks before a player may merge or break half of a mixed slab. It
 * must run before anything calls MixedSlabRuntime.block().
 */
package dev.braritec.rpg.mixedslab;

import dev.braritec.rpg.official.OfficialLobbyService;
import dev.braritec.rpg.official.OfficialSecurityService;
import dev.braritec.rpg.territory.BeaconClaimService;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;

public final class FabricMixedSlabs {
    private FabricMixedSlabs() {
    }

    public static void initialize() {
        Identifier id = Identifier.fromNamespaceAndPath("braritec_rpg", "mixed_slab");
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, id);
        Registry.register(BuiltInRegistries.BLOCK, key, new MixedSlabBlock(MixedSlabBlock.properties(key)));
        // The rule requires authorization, excludes lobby and arena players, and defers to beacon
        // claims at the position.
        MixedSlabRuntime.configure((player, pos) -> OfficialSecurityService.isAuthorized(player)
                && !OfficialLobbyService.isLobbyPlayer(player)
                && !OfficialLobbyService.isArenaPlayer(player)
                && BeaconClaimService.allowsBuild(player, pos));
    }
}
