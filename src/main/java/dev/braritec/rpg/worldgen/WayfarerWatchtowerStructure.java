/*
 * Chooses where the watchtower goes for a chunk: it samples surface heights at nine points across
 * the 25 by 21 footprint and asks the placement rule whether that spread fits. If it does, the
 * piece is seated one block below the highest sample, so the floor meets the tallest ground and
 * the foundation fills beneath.
 */
package dev.braritec.rpg.worldgen;

import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public final class WayfarerWatchtowerStructure extends Structure {
    public static final MapCodec<WayfarerWatchtowerStructure> CODEC = simpleCodec(WayfarerWatchtowerStructure::new);
    public static final StructureType<WayfarerWatchtowerStructure> TYPE = () -> CODEC;

    public WayfarerWatchtowerStructure(StructureSettings settings) { super(settings); }

    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        // Offsets the footprint from the chunk corner; a chunk starting at block (32, 48) gives a
        // footprint from x 28 to 52 and z 46 to 66.
        int x = context.chunkPos().getMinBlockX() - 4;
        int z = context.chunkPos().getMinBlockZ() - 2;
        int lowest = Integer.MAX_VALUE, highest = Integer.MIN_VALUE;
        for (int dx : new int[]{0, 12, 24}) for (int dz : new int[]{0, 10, 20}) {
            int y = context.chunkGenerator().getBaseHeight(x + dx, z + dz, Heightmap.Types.WORLD_SURFACE_WG,
                                                           context.heightAccessor(), context.randomState());
            lowest = Math.min(lowest, y); highest = Math.max(highest, y);
        }
        if (!suitableTerrain(lowest, highest)) return Optional.empty();
        int floorY = highest - 1;
        // Centre of the footprint, one block above the floor.
        return Optional.of(new GenerationStub(new BlockPos(x + 12, floorY + 1, z + 10),
                                              builder -> builder.addPiece(new WayfarerWatchtowerPiece(x, floorY, z))));
    }

    public static boolean suitableTerrain(int lowest, int highest) {
        return ForestStructurePlacementRules.watchtowerFits(lowest, highest);
    }

    @Override
    public StructureType<?> type() { return TYPE; }
}
