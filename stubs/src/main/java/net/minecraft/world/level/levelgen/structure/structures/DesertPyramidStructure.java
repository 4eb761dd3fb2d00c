// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.structures.DesertPyramidStructure: the desert pyramid, one DesertPyramidPiece (type minecraft:desert_pyramid).
package net.minecraft.world.level.levelgen.structure.structures;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.levelgen.structure.SinglePieceStructure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * The game's desert pyramid also has an afterPlace step that turns some of its sand into
 * suspicious sand; this class has none.
 */
public class DesertPyramidStructure extends SinglePieceStructure {
    public static final MapCodec<DesertPyramidStructure> CODEC = simpleCodec(DesertPyramidStructure::new);
    public static final StructureType<DesertPyramidStructure> TYPE = () -> CODEC;

    public DesertPyramidStructure(StructureSettings settings) {
        super(DesertPyramidPiece::new, 21, 21, settings);
    }

    @Override
    public StructureType<?> type() {
        return TYPE;
    }
}
