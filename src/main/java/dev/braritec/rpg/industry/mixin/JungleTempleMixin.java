/*
 * Replaces jungle temple interiors with TempleLayouts generation. A piece built fresh is marked,
 * and so is a piece loaded with ForestTempleVersion 1. For a marked piece, the vanilla chests and
 * traps are suppressed. A layout variant from 0 to 2 is chosen once, and each chunk is generated
 * once at most. The variant and the set of packed chunk keys are saved with the piece. Pieces
 * loaded without the version stay fully vanilla.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.temple.TempleLayouts;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.ScatteredFeaturePiece;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.structures.JungleTemplePiece;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(JungleTemplePiece.class)
abstract class JungleTempleMixin extends ScatteredFeaturePiece {
    /**
     * Present only so the class compiles against the superclass constructor. Mixin does not merge
     * constructors of a mixin class into the target.
     */
    private JungleTempleMixin(CompoundTag tag) { super(StructurePieceType.JUNGLE_PYRAMID_PIECE, tag); }

    @Shadow private boolean placedMainChest;
    @Shadow private boolean placedHiddenChest;
    @Shadow private boolean placedTrap1;
    @Shadow private boolean placedTrap2;
    @Unique private boolean forest$temple;
    /**
     * -1 means not chosen yet. The variant is picked on the first chunk that actually generates.
     */
    @Unique private int forest$variant = -1;
    /**
     * The keys come from ChunkPos.pack. A chunk in this set is skipped entirely on any later
     * postProcess call.
     */
    @Unique private Set<Long> forest$chunks = new HashSet<>();

    @Inject(method = "<init>(Lnet/minecraft/util/RandomSource;II)V", at = @At("RETURN"))
    private void forest$new(RandomSource random, int x, int z, CallbackInfo ci) { forest$temple = true; }

    @Inject(method = "<init>(Lnet/minecraft/nbt/CompoundTag;)V", at = @At("RETURN"))
    private void forest$load(CompoundTag tag, CallbackInfo ci) {
        // Older saves lack the key and read 0, so they keep vanilla generation.
        forest$temple = tag.getIntOr("ForestTempleVersion", 0) == 1;
        forest$variant = tag.getIntOr("ForestTempleVariant", -1);
        // Values outside 0 to 2 are reset to -1, so a fresh variant is chosen rather than an
        // invalid one being used.
        if (forest$variant < 0 || forest$variant > 2) forest$variant = -1;
        // A missing array gives an empty set, so every chunk is still eligible.
        for (long c : tag.getLongArray("ForestTempleChunks").orElse(new long[0])) forest$chunks.add(c);
    }

    @Inject(method = "addAdditionalSaveData", at = @At("RETURN"))
    private void forest$save(StructurePieceSerializationContext context, CompoundTag tag, CallbackInfo ci) {
        if (forest$temple) {
            tag.putInt("ForestTempleVersion", 1);
            tag.putInt("ForestTempleVariant", forest$variant);
            // Sorted so the saved array does not depend on HashSet iteration order.
            tag.putLongArray("ForestTempleChunks", forest$chunks.stream().mapToLong(Long::longValue).sorted().toArray());
        }
    }

    @Inject(method = "postProcess", at = @At("HEAD"), cancellable = true)
    private void forest$before(WorldGenLevel level, StructureManager manager, ChunkGenerator generator, RandomSource random,
                               BoundingBox clip, ChunkPos chunk, BlockPos reference, CallbackInfo ci) {
        if (!forest$temple) return;
        // A chunk that already has the layout is cancelled before vanilla touches it, so vanilla
        // blocks cannot overwrite it.
        if (forest$chunks.contains(chunk.pack())) { ci.cancel(); return; }
        // Setting the flags to true makes vanilla postProcess believe its chests and traps are
        // already placed, so it places none.
        placedMainChest = true; placedHiddenChest = true; placedTrap1 = true; placedTrap2 = true;
    }

    @Inject(method = "postProcess", at = @At("RETURN"))
    private void forest$after(WorldGenLevel level, StructureManager manager, ChunkGenerator generator, RandomSource random,
                              BoundingBox clip, ChunkPos chunk, BlockPos reference, CallbackInfo ci) {
        // Generation waits until heightPosition is non-negative. A chunk processed before then is
        // not recorded, so it gets another try on a later call.
        if (forest$temple && heightPosition >= 0 && !forest$chunks.contains(chunk.pack())) {
            StructurePiece piece = (StructurePiece) (Object) this;
            // The variant is chosen once, then kept and saved, so every later chunk and every
            // reload uses the same layout.
            if (forest$variant < 0) forest$variant = TempleLayouts.choose(level.getSeed(), piece, false);
            TempleLayouts.generate(piece, level, clip, false, forest$variant);
            // The chunk is recorded only after generate has run, so an exception inside generate
            // leaves it unrecorded.
            forest$chunks.add(chunk.pack());
        }
    }
}
