/*
 * Installs the platform used by EncounterMaterialization; initialize must run before any encounter
 * is planned or added. Plans come from SpawnDirectorService.profilePlan in STRUCTURE context,
 * spawns are finalized as TRIGGERED with the local difficulty, and added mobs carry their plan as
 * an attachment.
 */
package dev.braritec.rpg.spawn;

import dev.braritec.rpg.balance.BalanceCampaignService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;

final class FabricEncounterPlatform {
    static void initialize() {
        EncounterMaterialization.configure(new EncounterMaterialization.Platform() {
            @Override
            public SpawnDirector.Plan plan(ServerLevel level, BlockPos position, long seed, int rating,
                                           String species) {
                // The argument order differs from the interface: species comes before rating here.
                return SpawnDirectorService.profilePlan(level, position, seed,
                        SpawnDirector.Context.STRUCTURE, species, rating);
            }

            @Override
            public void finalizeSpawn(ServerLevel level, Mob mob) {
                mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()),
                        EntitySpawnReason.TRIGGERED, null);
            }

            @Override
            public boolean add(ServerLevel level, Mob mob, SpawnDirector.Plan plan) {
                // Attaching before addFreshEntity means the plan is already set when the mob
                // enters the level.
                mob.setAttached(SpawnDirectorAttachments.PLAN, plan);
                return level.addFreshEntity(mob);
            }

            @Override
            public void rewardObserved(ServerPlayer player, int amount) {
                // Observed rewards are recorded under the regional_boss_xp key.
                BalanceCampaignService.recordReward(player, "regional_boss_xp", amount);
            }
        });
    }

    private FabricEncounterPlatform() {}
}
