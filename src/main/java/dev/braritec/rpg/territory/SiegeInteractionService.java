/*
 * Registers a use-block hook that lets a player wear down a claimed structure with flint and
 * steel. It resolves the hit structure, finds claims the player is not authorized for, and passes
 * when there are none. City raid denial and the structure and tag checks can cancel the use.
 * Otherwise one half-unit is applied through SiegeDamageState, sessions and visuals are updated,
 * the tool is worn, and a broken structure is destroyed at once.
 */
package dev.braritec.rpg.territory;

import dev.braritec.rpg.industry.city.CityRaidRules;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class SiegeInteractionService {
    /**
     * Blocks in this tag are the only ones flint and steel can damage, via woodenTarget.
     */
    static final Identifier FLINT_TARGETS_ID = Identifier.fromNamespaceAndPath(
            "braritec_rpg",
            "siege_flint_targets"
    );
    private static final TagKey<Block> FLINT_TARGETS = TagKey.create(
            Registries.BLOCK,
            FLINT_TARGETS_ID
    );

    /**
     * Guards against registering the handler twice when initialize is called again.
     */
    private static boolean initialized;

    private SiegeInteractionService() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // Non-server players and other held items pass through untouched so normal use
            // continues.
            if (!(player instanceof ServerPlayer serverPlayer)
                    || !serverPlayer.getItemInHand(hand).is(Items.FLINT_AND_STEEL)) {
                return InteractionResult.PASS;
            }
            BlockPos pos = hit.getBlockPos();
            BlockState hitState = serverPlayer.level().getBlockState(pos);
            SiegeStructureResolver.ResolvedStructure structure =
                    SiegeStructureResolver.resolve(
                            serverPlayer.level(),
                            pos,
                            hitState
                    );
            List<BeaconClaim> claims = SiegeExplosionService.unauthorizedClaims(
                    SiegeExplosionService.protectedClaims(
                            serverPlayer.level(),
                            structure.descriptor().members()
                    ),
                    serverPlayer.getUUID()
            );
            // PASS here leaves unclaimed or authorized structures to ordinary flint and steel
            // behavior.
            if (claims.isEmpty()) {
                return InteractionResult.PASS;
            }
            if (CityRaidRules.denied(serverPlayer, pos)) {
                CityRaidRules.explain(serverPlayer);
                return InteractionResult.FAIL;
            }
            // FAIL cancels the use, so a claimed structure that cannot be damaged this way is not
            // ignited either.
            if (!structure.complete() || !woodenTarget(hitState)) {
                return InteractionResult.FAIL;
            }
            BlockState state = structure.canonicalState();
            String blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
            SiegeDamageState damage = SiegeDamageState.get(
                    serverPlayer.level().getServer()
            );
            long now = System.currentTimeMillis();
            int required = SiegeTierRules.tier(state).requiredHalfUnits();
            SiegeDamageState.DamageView before = damage.view(
                    serverPlayer.level().dimension().identifier().toString(),
                    structure.descriptor().canonicalPos(),
                    blockId,
                    now
            );
            // Each use applies exactly one half-unit with a fresh event id.
            SiegeDamageState.Impact impact = damage.apply(
                    serverPlayer.level().dimension().identifier().toString(),
                    structure.descriptor().canonicalPos(),
                    blockId,
                    1,
                    required,
                    now,
                    UUID.randomUUID()
            );
            if (impact.accepted()) {
                for (BeaconClaim claim : claims) {
                    SiegeSessionService.recordAcceptedImpact(
                            serverPlayer.level(),
                            claim,
                            serverPlayer,
                            structure.descriptor().canonicalPos(),
                            now,
                            before.accumulatedHalfUnits(),
                            impact.accumulatedHalfUnits(),
                            required,
                            impact.destroyed(),
                            "flint_and_steel"
                    );
                }
                SiegeDamageVisualService.publish(
                        serverPlayer.level(),
                        serverPlayer.level().dimension().identifier().toString(),
                        structure.descriptor().canonicalPos(),
                        impact.destroyed()
                                ? 0
                                : impact.accumulatedHalfUnits(),
                        SiegeTierRules.tier(state).requiredHalfUnits()
                );
            }
            // Durability is charged whenever the use gets this far, even if the damage was not
            // accepted.
            serverPlayer.getItemInHand(hand).hurtAndBreak(
                    1,
                    serverPlayer,
                    hand
            );
            // Unlike the explosion path, destruction happens immediately, with the player as the
            // breaking entity.
            if (impact.destroyed()) {
                SiegeExplosionService.destroyStructure(
                        serverPlayer.level(),
                        structure,
                        serverPlayer
                );
            }
            return InteractionResult.SUCCESS;
        });
    }

    static boolean woodenTarget(BlockState state) {
        return state.is(FLINT_TARGETS);
    }
}
