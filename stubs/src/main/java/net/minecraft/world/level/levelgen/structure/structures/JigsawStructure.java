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
     * Starts at the middle of the chunk on its ground. Where the data packs ship templates for the start pool, the pieces are
     * those templates: three by three rooms (where the structure reaches far enough, else one) side by side, each a piece of an
     * element picked from the pool by weight, its template's blocks as they are. Otherwise the start keeps one piece, its start
     * pool's, reaching as far as the pieces may lie from the start (max_distance_from_center); placed, it builds a plain shell of
     * rooms around the start. The stand-in saves no structure pieces, so the pieces have no type to reload them by.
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
        int rooms = reach >= 10 ? 3 : 1;
        Optional<net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool> pool = context.registryAccess() == null ? Optional.empty()
                : context.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.TEMPLATE_POOL).getOptional(startPool)
                        .filter(found -> !found.elements().isEmpty());
        // A room is wide enough for the largest template its pool ships.
        int room = PoolElementStructurePiece.ROOM;
        boolean shipped = false;
        for (var entry : pool.map(net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool::elements).orElse(java.util.List.of())) {
            var template = context.structureTemplateManager().get(entry.location());
            shipped |= template.isPresent();
            var size = template.map(found -> found.getSize()).orElse(net.minecraft.core.Vec3i.ZERO);
            room = Math.max(room, Math.max(size.getX(), size.getZ()));
        }
        int width = room;
        boolean templates = shipped;
        return Optional.of(new GenerationStub(start, builder -> {
            if (!templates) builder.addPiece(new PoolElementStructurePiece(null, new SinglePoolElement(startPool), start, Rotation.NONE, box, rooms, width));
            if (pool.isEmpty()) return;
            BlockPos corner = PoolElementStructurePiece.shellCorner(start, rooms, width);
            // Template rooms lie side by side; shell rooms share their walls.
            int pitch = templates ? width : width - 1;
            for (int rx = 0; rx < rooms; rx++) {
                for (int rz = 0; rz < rooms; rz++) {
                    BlockPos at = corner.offset(rx * pitch, 0, rz * pitch);
                    builder.addPiece(new PoolElementStructurePiece(null, pool.get().getRandomTemplate(context.random()), at, Rotation.NONE,
                            new BoundingBox(at.getX(), at.getY(), at.getZ(), at.getX() + width - 1, at.getY() + PoolElementStructurePiece.ROOM_HEIGHT - 1, at.getZ() + width - 1)));
                }
            }
        }));
    }

    @Override
    public StructureType<?> type() {
        return TYPE;
    }
}
