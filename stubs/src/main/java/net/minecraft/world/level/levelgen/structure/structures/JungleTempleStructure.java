// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.structures.JungleTempleStructure: the jungle temple, one JungleTemplePiece (type minecraft:jungle_temple).
package net.minecraft.world.level.levelgen.structure.structures;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.levelgen.structure.SinglePieceStructure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public class JungleTempleStructure extends SinglePieceStructure {
    public static final MapCodec<JungleTempleStructure> CODEC = simpleCodec(JungleTempleStructure::new);
    /**
     * A type made in this class, not the game's registered StructureType.JUNGLE_TEMPLE entry.
     */
    public static final StructureType<JungleTempleStructure> TYPE = () -> CODEC;

    public JungleTempleStructure(StructureSettings settings) {
        super(JungleTemplePiece::new, 12, 15, settings);
    }

    @Override
    public StructureType<?> type() {
        return TYPE;
    }
}
