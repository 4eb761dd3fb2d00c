// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.structures.JungleTemplePiece: the vanilla temple piece.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.levelgen.structure.ScatteredFeaturePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

public class JungleTemplePiece extends ScatteredFeaturePiece {
    public JungleTemplePiece(CompoundTag tag) {
        super(StructurePieceType.JUNGLE_PYRAMID_PIECE, tag);
    }
}
