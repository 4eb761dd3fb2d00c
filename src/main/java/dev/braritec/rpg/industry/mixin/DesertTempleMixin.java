/*
 * Replaces the desert pyramid's generated contents with a custom layout, done once per chunk.
 * Newly created pieces are marked as custom temples. Loaded pieces count as custom only when their
 * saved version tag is 1, so older saves keep the vanilla behavior. Before the vanilla
 * postProcess, chests are suppressed or the pass is cancelled for chunks already done. After it, a
 * layout variant is chosen once and drawn into the clip box. The variant and the set of finished
 * chunks are written to the piece tag, so reloading never draws a chunk twice or changes the
 * variant.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.temple.TempleLayouts;

import java.util.Arrays;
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
import net.minecraft.world.level.levelgen.structure.structures.DesertPyramidPiece;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(DesertPyramidPiece.class)
abstract class DesertTempleMixin extends ScatteredFeaturePiece {
    @Shadow @Final private boolean[] hasPlacedChest;
    /**
     * Set to true only for freshly generated pieces or for loaded pieces tagged version 1. Every
     * other hook returns early while this is false.
     */
    @Unique private boolean forest$temple;

    /**
     * This constructor exists only so the class compiles against ScatteredFeaturePiece; Mixin does
     * not merge it into the target.
     */
    private DesertTempleMixin(CompoundTag tag) {
        super(StructurePieceType.DESERT_PYRAMID_PIECE, tag);
    }

    /**
     * -1 means that no variant has been chosen yet. Valid values are 0 to 2.
     */
    @Unique private int forest$variant = -1;
    // Packed positions of chunks in which the custom layout was already generated.
    @Unique private Set<Long> forest$chunks = new HashSet<>();

    @Inject(method = "<init>(Lnet/minecraft/util/RandomSource;II)V",
            at = @At("RETURN"))
    private void forest$new(RandomSource random, int x, int z, CallbackInfo ci) {
        forest$temple = true;
    }

    @Inject(method = "<init>(Lnet/minecraft/nbt/CompoundTag;)V",
            at = @At("RETURN"))
    private void forest$load(CompoundTag tag, CallbackInfo ci) {
        forest$temple = tag.getIntOr("ForestTempleVersion", 0) == 1;
        forest$variant = tag.getIntOr("ForestTempleVariant", -1);
        // An out-of-range saved variant is reset to -1, so a new one is chosen on the next
        // postProcess.
        if (forest$variant < 0 || forest$variant > 2) forest$variant = -1;
        // A missing chunk array becomes an empty one, so every chunk counts as not yet generated.
        for (long c : tag.getLongArray("ForestTempleChunks").orElse(new long[0]))
            forest$chunks.add(c);
    }

    @Inject(method = "addAdditionalSaveData", at = @At("RETURN"))
    private void forest$save(StructurePieceSerializationContext context,
            CompoundTag tag, CallbackInfo ci) {
        // Only custom temples write these keys, so a vanilla piece stays vanilla after it is saved
        // and loaded again.
        if (forest$temple) {
            tag.putInt("ForestTempleVersion", 1);
            tag.putInt("ForestTempleVariant", forest$variant);
            // Sorting makes the saved array independent of the HashSet's iteration order.
            tag.putLongArray("ForestTempleChunks", forest$chunks.stream()
                    .mapToLong(Long::longValue).sorted().toArray());
        }
    }

    @Inject(method = "postProcess", at = @At("HEAD"), cancellable = true)
    private void forest$before(WorldGenLevel level, StructureManager manager,
            ChunkGenerator generator, RandomSource random, BoundingBox clip,
            ChunkPos chunk, BlockPos reference, CallbackInfo ci) {
        if (!forest$temple) return;
        // For a chunk that is already done, the whole vanilla pass is skipped. For any other
        // chunk, every chest slot is marked as placed, so the vanilla pass places no chests of its
        // own.
        if (forest$chunks.contains(chunk.pack())) ci.cancel();
        else Arrays.fill(hasPlacedChest, true);
    }

    @Inject(method = "postProcess", at = @At("RETURN"))
    private void forest$after(WorldGenLevel level, StructureManager manager,
            ChunkGenerator generator, RandomSource random, BoundingBox clip,
            ChunkPos chunk, BlockPos reference, CallbackInfo ci) {
        // Generation is skipped while heightPosition is still negative, or when this chunk was
        // already recorded.
        if (!forest$temple || heightPosition < 0
                || forest$chunks.contains(chunk.pack())) return;
        StructurePiece piece = (StructurePiece) (Object) this;
        // The variant is chosen lazily from the world seed and the piece, then kept in the field
        // and the save data, so every chunk of the temple uses the same layout.
        if (forest$variant < 0)
            forest$variant = TempleLayouts.choose(level.getSeed(), piece, true);
        TempleLayouts.generate(piece, level, clip, true, forest$variant);
        // Recording the chunk makes the HEAD hook cancel any later postProcess for it. For
        // example, if a piece spans chunks A and B, each chunk draws its own clipped part once.
        forest$chunks.add(chunk.pack());
    }
}
