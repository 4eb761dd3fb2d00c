/*
 * Places at most one structure template per chosen chunk during world generation, picking the
 * template from the linked biome found at the chunk's centre column. A hash from
 * LinkedTerrain.cell plus the chunk coordinates picks about one chunk in 48. The column is scanned
 * upward for a standing spot, and the template is placed only if its whole box is open ground in
 * chunks not yet finished. Machine block entities inside a placed template are then marked
 * natural, and affinity switches are given a channel and filter.
 */
package dev.braritec.rpg.industry.linked;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;

/** Generación deterministica de construcciones creadas a partir de las características reales de cada región. */
public final class LinkedSites {
    public static void generate(WorldGenRegion r, ChunkAccess c) {
        if (LinkedTerrain.hasStructures(c)) return;
        var cp = c.getPos();
        long hash = LinkedTerrain.cell(r.getSeed() ^ 0x379L, cp.getMinBlockX(), cp.getMinBlockZ());
        // cell is shared across a 256-block region, so chunk coordinates spread the pick inside
        // it: if hash mod 48 is 0, chunk (0,0) passes while (1,0) gives 31 and is skipped.
        if (Math.floorMod(cp.x() * 31L + cp.z() * 17 + hash, 48) != 0) return;
        int bx = cp.getMinBlockX() + 8, bz = cp.getMinBlockZ() + 8;
        // Scans upward from 8 above the floor to 25 below the ceiling; a spot needs a solid block
        // below and a replaceable block at the base.
        for (int y = r.getMinY() + 8; y < r.getMaxY() - 24; y++) {
            BlockPos base = new BlockPos(bx, y, bz);
            if (!r.getBlockState(base.below()).isSolidRender() || !r.getBlockState(base).canBeReplaced()) continue;
            String biome = LinkedTerrain.name(c, base);
            String site = switch (biome) {
                case "cinnabar_galleries", "slag_canyons" -> "mineral_workshop";
                case "deep_root_gardens" -> "root_greenhouse";
                case "spore_groves" -> "spore_kitchen";
                case "geode_cathedrals", "glass_wastes" -> "geode_signal_station";
                case "firmament_lagoons" -> "firmament_homestead";
                default -> null;
            };
            // A non-linked biome at this height only moves the scan upward; a higher spot may
            // still fall in a linked biome.
            if (site == null) continue;
            var template = r.getLevel().getStructureTemplateManager().get(LinkedCatalog.id(site)).orElse(null);
            // A missing template ends the whole chunk, not just this height. The template is
            // centred on the base in X and Z.
            if (template == null) return; Vec3i size = template.getSize();
            BlockPos origin = base.offset(-size.getX() / 2, 0, -size.getZ() / 2);
            boolean clear = true; // La generación tardía jamás sustituye terreno o block entities existentes.
            for (BlockPos q : BlockPos.betweenClosed(origin, origin.offset(size.getX() - 1, size.getY() - 1, size.getZ() - 1))) {
                // Every block of the box must lie in the region, in a chunk not yet FULL, be
                // replaceable and hold no block entity; otherwise the next height is tried.
                if (!r.hasChunkAt(q) || r.getChunk(q.getX() >> 4, q.getZ() >> 4).getPersistedStatus().isOrAfter(ChunkStatus.FULL)
                        || !r.getBlockState(q).canBeReplaced() || r.getBlockEntity(q) != null) { clear = false; break; }
            }
            if (!clear) continue;
            if (template.placeInWorld(r, origin, origin, new StructurePlaceSettings().setIgnoreEntities(true), r.getRandom(), 2)) {
                for (BlockPos q : BlockPos.betweenClosed(origin, origin.offset(size.getX() - 1, size.getY() - 1, size.getZ() - 1))) {
                    if (!(r.getBlockEntity(q) instanceof LinkedMachineEntity be)) continue;
                    be.natural = true;
                    // Switches in the root greenhouse get channel 3 and filter 3; all other sites
                    // get channel 4 and filter 5.
                    if (be.kind().equals("affinity_switch")) {
                        boolean forest = site.equals("root_greenhouse");
                        be.channel = forest ? 3 : 4;
                        r.setBlock(q, r.getBlockState(q).setValue(LinkedMachineBlock.FILTER, forest ? 3 : 5), Block.UPDATE_CLIENTS);
                    }
                    be.setChanged();
                }
            }
            // Returns after the first placement attempt even if placeInWorld reported failure, so
            // a chunk never tries a second spot.
            return;
        }
    }

    private LinkedSites() {}
}
