// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.SinglePieceStructure: a structure of one piece (a temple) set at its start chunk's corner.
package net.minecraft.world.level.levelgen.structure;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class SinglePieceStructure extends Structure {
    private final PieceConstructor constructor;
    private final int width;
    private final int depth;

    protected SinglePieceStructure(PieceConstructor constructor, int width, int depth, StructureSettings settings) {
        super(settings);
        this.constructor = constructor;
        this.width = width;
        this.depth = depth;
    }

    /** The piece starts at the chunk's corner; its height is found where it is placed, on the ground there. */
    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        int x = context.chunkPos().getMinBlockX();
        int z = context.chunkPos().getMinBlockZ();
        BlockPos middle = new BlockPos(x + width / 2, 0, z + depth / 2);
        int ground = context.chunkGenerator().getBaseHeight(middle.getX(), middle.getZ(), Heightmap.Types.WORLD_SURFACE_WG, context.heightAccessor(), context.randomState());
        return Optional.of(new GenerationStub(middle.atY(ground),
                builder -> builder.addPiece(constructor.construct(context.random(), x, z))));
    }

    @FunctionalInterface
    protected interface PieceConstructor {
        StructurePiece construct(RandomSource random, int x, int z);
    }
}
