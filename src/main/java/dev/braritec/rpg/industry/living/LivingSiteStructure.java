/*
 * Defines a structure type configured by a site id, which must exist in LivingSiteCatalog.
 * findGenerationPoint reads terrain from the chunk generator without placing anything and picks a
 * floor height for the site's footprint, or declines the chunk. Encounter sites use rules that
 * depend on the dimension and pick a random template variant. Built-in sites use rules specific to
 * each site. An accepted position yields a stub that adds one LivingSitePiece.
 */
package dev.braritec.rpg.industry.living;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public final class LivingSiteStructure extends Structure {
    /**
     * Besides the standard structure settings, the codec reads a single "site" string.
     */
    public static final MapCodec<LivingSiteStructure> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
        settingsCodec(instance),
        Codec.STRING.fieldOf("site").forGetter(structure -> structure.site)
    ).apply(instance, LivingSiteStructure::new));
    public static final StructureType<LivingSiteStructure> TYPE = () -> CODEC;
    public final String site;

    public LivingSiteStructure(Structure.StructureSettings settings, String site) {
        super(settings);
        // The result is discarded; the call only makes an unknown site id throw while the
        // structure is being decoded.
        LivingSiteCatalog.get(site);
        this.site = site;
    }

    private int height(Structure.GenerationContext context, int blockX, int blockZ) {
        // Gives the world-generation surface height of a column from the noise generator.
        return context.chunkGenerator().getBaseHeight(blockX, blockZ, Heightmap.Types.WORLD_SURFACE_WG,
            context.heightAccessor(), context.randomState());
    }

    @Override
    protected Optional<Structure.GenerationStub> findGenerationPoint(Structure.GenerationContext context) {
        LivingSiteCatalog.Site definition = LivingSiteCatalog.get(site);
        // The footprint is shifted back by half its size. For example, caravanserai (x = 43) in a
        // chunk starting at block x 160 gets blockX = 160 - 21 = 139.
        int blockX = context.chunkPos().getMinBlockX() - definition.x() / 2;
        int blockZ = context.chunkPos().getMinBlockZ() - definition.z() / 2;
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        // Samples a 3 by 3 grid of corners, edge midpoints and centre, for example dx 0, 21 and 42
        // for width 43, and keeps the lowest and highest surface.
        for (int dx : new int[]{0, definition.x() / 2, definition.x() - 1}) {
            for (int dz : new int[]{0, definition.z() / 2, definition.z() - 1}) {
                int height = height(context, blockX + dx, blockZ + dz);
                min = Math.min(min, height);
                max = Math.max(max, height);
            }
        }
        LivingEncounterCatalog.Entry living = LivingEncounterCatalog.get(site);
        if (living != null) {
            // floor stays -1 unless a rule below finds one. Outside the nether, the ground must
            // vary by at most 1 block (2 in the end) and lie between 55 and 160; floor is then max
            // - 1, so min 64 and max 65 give 64.
            int floor = -1;
            if (living.dimension().equals("the_nether")) {
                // The nether scan runs from y 90 down to 34 and takes the first level where at
                // least 7 of 9 sampled columns are solid at y and all nine have 7 blocks of air
                // above.
                for (int y = 90; y >= 34; y--) {
                    int support = 0;
                    boolean clear = true;
                    for (int dx : new int[]{2, 12, 22}) {
                        for (int dz : new int[]{2, 12, 22}) {
                            var column = context.chunkGenerator().getBaseColumn(blockX + dx, blockZ + dz,
                                context.heightAccessor(), context.randomState());
                            if (column.getBlock(y).isSolidRender()) support++;
                            for (int dy = 1; dy <= 7; dy++) {
                                if (!column.getBlock(y + dy).isAir()) {
                                    clear = false;
                                    // This break leaves only the dy loop; clear stays false, so
                                    // this level fails.
                                    break;
                                }
                            }
                        }
                    }
                    if (clear && support >= 7) {
                        floor = y;
                        break;
                    }
                }
            } else if (max - min <= (living.dimension().equals("the_end") ? 2 : 1)
                && min >= 55 && max <= 160) {
                floor = max - 1;
            }
            // An encounter needs 10 blocks of headroom below the world's top, matching its catalog
            // height of 10.
            if (floor < 0 || floor + 10 >= context.heightAccessor().getMaxY()) {
                return Optional.empty();
            }
            // Identity encounters also need every column of the full footprint to pass
            // identityFootprint.
            if (IdentityEncounterCatalog.situation(living.kind()) != null
                && !identityFootprint(context, blockX, floor, blockZ, definition.x(), definition.z())) {
                return Optional.empty();
            }
            BlockPos origin = new BlockPos(blockX, floor, blockZ);
            // The random suffix _v0, _v1 or _v2 chooses a template variant, and
            // LivingSitePiece.kind() removes it again.
            String template = site + "_v" + context.random().nextInt(3);
            // The stub sits 12 blocks in on x and z, the centre of the 25-wide encounter
            // footprint, one block above the floor.
            return Optional.of(new Structure.GenerationStub(origin.offset(12, 1, 12),
                builder -> builder.addPiece(new LivingSitePiece(context.structureTemplateManager(), template, origin))));
        }
        int floor;
        // The foundry checks only the centre column, from y 80 down to 33, for solid ground with
        // air one block and seven blocks above it.
        if (site.equals("basalt_foundry")) {
            var column = context.chunkGenerator().getBaseColumn(blockX + definition.x() / 2,
                blockZ + definition.z() / 2, context.heightAccessor(), context.randomState());
            floor = -1;
            for (int y = 80; y >= 33; y--) {
                if (column.getBlock(y).isSolidRender()
                    && column.getBlock(y + 1).isAir()
                    && column.getBlock(y + 7).isAir()) {
                    floor = y;
                    break;
                }
            }
            if (floor < 0) {
                return Optional.empty();
            }
        } else if (site.equals("railway_junction")) {
            // The junction needs all samples at 85 or higher. Then min - 35 is at least 50, so the
            // floor always ends up at 48.
            if (min < 85) {
                return Optional.empty();
            }
            floor = Math.min(48, min - 35);
        } else if (max - min > 12 || min < 57 || max > 130) {
            return Optional.empty();
        } else {
            // The shipyard sinks 3 below the lowest sample but not below 58, while the rest sit at
            // max - 1 but not below 62. With min 70 and max 75, that gives 67 and 74.
            floor = site.equals("stranded_shipyard") ? Math.max(58, min - 3) : Math.max(62, max - 1);
        }
        // The whole site height must fit below the world's top, or the chunk is declined.
        if (floor + definition.y() >= context.heightAccessor().getMaxY()) {
            return Optional.empty();
        }
        BlockPos at = new BlockPos(blockX, floor, blockZ);
        // The stub is at the footprint's centre, 2 blocks above the floor.
        return Optional.of(new Structure.GenerationStub(at.offset(definition.x() / 2, 2, definition.z() / 2),
            builder -> builder.addPiece(new LivingSitePiece(context.structureTemplateManager(), site, at))));
    }

    @Override
    public StructureType<?> type() {
        return TYPE;
    }

    /**
     * Returns false as soon as one column fails, and otherwise checks width times depth columns,
     * 625 for a 25 by 25 footprint.
     */
    private boolean identityFootprint(Structure.GenerationContext context, int x, int y, int z,
                                      int width, int depth) {
        for (int dx = 0; dx < width; dx++) {
            for (int dz = 0; dz < depth; dz++) {
                var column = context.chunkGenerator().getBaseColumn(x + dx, z + dz,
                    context.heightAccessor(), context.randomState());
                // There must be a solid block at y or at y - 1 under every column.
                if (!column.getBlock(y).isSolidRender() && !column.getBlock(y - 1).isSolidRender()) {
                    return false;
                }
                for (int dy = 0; dy <= 4; dy++) {
                    var state = column.getBlock(y + dy);
                    // No fluid is allowed from y to y + 4, and y + 1 to y + 4 must be air; y
                    // itself only needs to be free of fluid.
                    if (!state.getFluidState().isEmpty() || dy > 0 && !state.isAir()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
