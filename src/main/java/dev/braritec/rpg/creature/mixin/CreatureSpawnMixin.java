package dev.braritec.rpg.creature.mixin;

import dev.braritec.rpg.creature.CreatureSpawns;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets CreatureSpawns edit the spawn candidates vanilla returns. */
@Mixin(NaturalSpawner.class)
abstract class CreatureSpawnMixin {
    @Inject(method = "mobsAt", at = @At("RETURN"), cancellable = true)
    private static void forest$pool(ServerLevel level, StructureManager structures, ChunkGenerator generator,
            MobCategory category, BlockPos pos,
            CallbackInfoReturnable<WeightedList<MobSpawnSettings.SpawnerData>> cir) {
        // Runs at every return of mobsAt, so pool always receives vanilla's list for this category
        // and position. Pool's result replaces that list wholesale, which means handing the input
        // back unchanged keeps vanilla spawning.
        cir.setReturnValue(CreatureSpawns.pool(level, category, pos, cir.getReturnValue()));
    }
}
