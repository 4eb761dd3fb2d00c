// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.structures.JigsawStructure: a structure assembled from template pools, as vanilla data declares one (type minecraft:jigsaw).
package net.minecraft.world.level.levelgen.structure.structures;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;

public class JigsawStructure extends Structure {
    public static final MapCodec<JigsawStructure> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            settingsCodec(instance),
            Identifier.CODEC.fieldOf("start_pool").forGetter(structure -> structure.startPool),
            Codec.INT.fieldOf("max_distance_from_center").forGetter(structure -> structure.maxDistanceFromCenter))
            .apply(instance, JigsawStructure::new));
    public static final StructureType<JigsawStructure> TYPE = () -> CODEC;

    private final Identifier startPool;
    private final int maxDistanceFromCenter;

    public JigsawStructure(StructureSettings settings, Identifier startPool, int maxDistanceFromCenter) {
        super(settings);
        this.startPool = startPool;
        this.maxDistanceFromCenter = maxDistanceFromCenter;
    }

    /**
     * Starts at the middle of the chunk on its ground. The stand-in has no pool templates to assemble, so the start
     * keeps one piece, its start pool's, reaching as far as the pieces may lie from the start (max_distance_from_center).
     * The stand-in saves no structure pieces, so the piece has no type to reload it by.
     */
    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        int x = context.chunkPos().getMinBlockX() + 8;
        int z = context.chunkPos().getMinBlockZ() + 8;
        BlockPos start = new BlockPos(x, context.chunkGenerator().getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
                context.heightAccessor(), context.randomState()), z);
        int reach = maxDistanceFromCenter;
        BoundingBox box = new BoundingBox(start.getX() - reach, start.getY() - reach, start.getZ() - reach,
                start.getX() + reach, start.getY() + reach, start.getZ() + reach);
        return Optional.of(new GenerationStub(start, builder -> builder.addPiece(
                new PoolElementStructurePiece(null, new SinglePoolElement(startPool), start, Rotation.NONE, box))));
    }

    @Override
    public StructureType<?> type() {
        return TYPE;
    }
}
