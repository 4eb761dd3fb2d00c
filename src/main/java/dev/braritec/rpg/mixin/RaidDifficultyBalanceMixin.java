/*
 * After Raid.spawnGroup finishes spawning a wave, asks DifficultyBalanceRules whether this wave
 * gets an extra evoker, judged from the shadowed numGroups and groupsSpawned counters. If so, it
 * creates one and enrolls it through the shadowed joinRaid at the same spawn position.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.balance.DifficultyBalanceRules;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.entity.raid.Raider;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Raid.class)
abstract class RaidDifficultyBalanceMixin {
    @Shadow @Final private int numGroups;
    @Shadow private int groupsSpawned;

    @Shadow
    public abstract void joinRaid(
            ServerLevel level,
            int wave,
            Raider raider,
            BlockPos position,
            boolean newSpawn
    );

    @Inject(method = "spawnGroup", at = @At("TAIL"))
    private void braritec$addEasyFinalWaveEvoker(
            ServerLevel level,
            BlockPos spawnPos,
            CallbackInfo callback
    ) {
        // Runs at TAIL, so both counters are the values left after the wave's own spawning has
        // completed.
        if (!DifficultyBalanceRules.addsEasyFinalWaveEvoker(numGroups, groupsSpawned)) {
            return;
        }
        // The loop runs exactly once; its bound sets how many evokers are added per qualifying
        // wave.
        for (int index = 0; index < 1; index++) {
            Raider evoker = (Raider) (Object) EntityTypes.EVOKER.create(
                    level,
                    EntitySpawnReason.EVENT
            );
            // A null result from create is skipped, so in that case no extra raider joins the
            // raid.
            if (evoker != null) {
                joinRaid(level, groupsSpawned, evoker, spawnPos, false);
            }
        }
    }
}
