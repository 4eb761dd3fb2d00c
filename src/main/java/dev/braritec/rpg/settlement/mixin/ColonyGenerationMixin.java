/*
 * Runs after each structure piece is placed into a chunk during world generation. It picks out
 * vanilla villages, scans that chunk's surface for bells and bed heads, and reports them to
 * ColonyRuntime. generatedChunk receives the beds for every village chunk, and generated fires
 * only in the chunk that contains a bell.
 */
package dev.braritec.rpg.settlement.mixin;

import dev.braritec.rpg.settlement.colony.ColonyRuntime;

import java.util.HashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.AbstractBedBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(StructureStart.class)
abstract class ColonyGenerationMixin {
    @Inject(method = "placeInChunk", at = @At("TAIL"))
    private void newVillage(WorldGenLevel level, StructureManager manager, ChunkGenerator generator, RandomSource random, BoundingBox box, ChunkPos chunk, CallbackInfo ci) {
        StructureStart start = (StructureStart)(Object)this;
        Identifier id = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getKey(start.getStructure());
        // Only structures in the minecraft namespace whose path begins with "village_" are
        // handled. A missing registry key also exits early.
        if (id == null || !id.getNamespace().equals("minecraft") || !id.getPath().startsWith("village_")) return;
        BoundingBox b = start.getBoundingBox();
        BlockPos min = new BlockPos(b.minX(), b.minY(), b.minZ());
        // min and max span the whole village's bounding box, not just this chunk. min serves as
        // the village's identifying corner for both ColonyRuntime calls.
        BlockPos max = new BlockPos(b.maxX(), b.maxY(), b.maxZ());
        HashSet<BlockPos> beds = new HashSet<>(); BlockPos bell = null;
        // Visits all 16×16 columns of the chunk being placed.
        for (int x = chunk.getMinBlockX(); x <= chunk.getMaxBlockX(); x++) for (int z = chunk.getMinBlockZ(); z <= chunk.getMaxBlockZ(); z++) {
            int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // Checks the heightmap value and the 6 blocks below it, 7 positions per column. For a
            // surface value of 70 that is y 70 down to 64, so deeper blocks are not found.
            for (int dy = 0; dy <= 6; dy++) {
                BlockPos p = new BlockPos(x, surface - dy, z);
                // box is the area this placement call may write, so blocks outside it are not yet
                // generated and are skipped.
                if (!box.isInside(p)) continue;
                if (level.getBlockState(p).is(Blocks.BELL)) bell = p;
                else if (level.getBlockState(p).getBlock() instanceof BedBlock && level.getBlockState(p).getValue(AbstractBedBlock.PART) == BedPart.HEAD) beds.add(p);
            }
        }
        String dimension = level.getLevel().dimension().identifier().toString();
        // Called even when beds is empty, so every village chunk is reported.
        ColonyRuntime.generatedChunk(dimension, min, chunk, beds);
        if (bell != null) ColonyRuntime.generated(dimension, bell, min, max);
    }
}
