// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType: reloads a structure piece from its saved tag.
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

@FunctionalInterface
public interface StructurePieceType {
    /**
     * Unlike Minecraft's, these are not registered under piece ids.
     */
    StructurePieceType DESERT_PYRAMID_PIECE = (context, tag) -> new net.minecraft.world.level.levelgen.structure.structures.DesertPyramidPiece(tag);
    StructurePieceType JUNGLE_PYRAMID_PIECE = (context, tag) -> new net.minecraft.world.level.levelgen.structure.structures.JungleTemplePiece(tag);

    StructurePiece load(StructurePieceSerializationContext context, CompoundTag tag);
}
