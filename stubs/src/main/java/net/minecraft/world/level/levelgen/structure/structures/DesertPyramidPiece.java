// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.structures.DesertPyramidPiece: the vanilla temple piece.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.levelgen.structure.ScatteredFeaturePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

public class DesertPyramidPiece extends ScatteredFeaturePiece {
    public DesertPyramidPiece(CompoundTag tag) {
        super(StructurePieceType.DESERT_PYRAMID_PIECE, tag);
    }
}
