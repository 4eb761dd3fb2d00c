/*
 * Scans a town's area a slice at a time and remembers candidate work sites per kind, such as
 * agriculture, woodworking, quarrying or water. There is one instance per level and town id, held
 * in a weak cache. Each scan call visits budget columns in ring order outward from the charter
 * center, and its wrapping cursor lets repeated calls cover the whole square. When quarrying is
 * enabled, it also steps through the quarry pit eight cells per call, keeping that cursor in the
 * town's numbers. Callers read positions with sites and remove used ones with forget; the static
 * helpers test quarry membership and workability.
 */
package dev.braritec.rpg.settlement.colony;

import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.linked.LinkedMachineBlock;
import dev.braritec.rpg.industry.linked.LinkedPlantBlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public final class ColonySurvey {
    /**
     * Weak level keys let a discarded level's surveys be collected, and clear drops every level of
     * a stopping server. The inner key is the town id, and the radius is read only when a town's
     * survey is first created.
     */
    private static final Map<ServerLevel, Map<String, ColonySurvey>> CACHE = new WeakHashMap<>();
    private final Map<String, LinkedHashSet<BlockPos>> positions = new HashMap<>();
    private int cursor;
    private final List<BlockPos> offsets = new ArrayList<>();

    /**
     * Offsets run ring by ring at Chebyshev distance r, center first: radius 1 gives 1 + 8 = 9
     * offsets, radius r gives (2r+1)^2.
     */
    private ColonySurvey(int radius) {
        for (int r = 0; r <= radius; r++) for (int x = -r; x <= r; x++)
            for (int z = -r; z <= r; z++) if (Math.max(Math.abs(x), Math.abs(z)) == r)
                offsets.add(new BlockPos(x, 0, z));
    }

    public static ColonySurvey get(ServerLevel level, ColonyTown town) {
        return CACHE.computeIfAbsent(level, ignored -> new HashMap<>())
                .computeIfAbsent(town.charter.town(), ignored -> new ColonySurvey(town.charter.radius()));
    }

    public static void clear(MinecraftServer server) {
        CACHE.keySet().removeIf(level -> level.getServer() == server);
    }

    /**
     * Each kind holds at most 128 positions. Once full, new finds are dropped until forget frees
     * room, and duplicates are ignored by the set.
     */
    private void remember(String kind, BlockPos pos) {
        var set = positions.computeIfAbsent(kind, ignored -> new LinkedHashSet<>());
        if (set.size() < 128) set.add(pos.immutable());
    }

    /**
     * Returns a copy, so callers can forget positions while iterating the result.
     */
    public List<BlockPos> sites(String kind) {
        return List.copyOf(positions.getOrDefault(kind, new LinkedHashSet<>()));
    }

    public void forget(String kind, BlockPos pos) {
        var set = positions.get(kind);
        if (set != null) set.remove(pos);
    }

    public void scan(ServerLevel level, ColonyTown town, int budget) {
        for (int n = 0; n < budget; n++) {
            // Offsets have y 0, so base sits at the center's height until the surface is looked
            // up.
            BlockPos base = town.charter.center().offset(offsets.get(Math.floorMod(cursor++, offsets.size())));
            if (!level.hasChunkAt(base)) continue;
            // A surface more than 20 blocks from the center height is replaced by the center
            // height, which keeps cliffs and pits from skewing the scan.
            int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, base.getX(), base.getZ());
            if (Math.abs(surface - town.charter.center().getY()) > 20) surface = town.charter.center().getY();
            if (surface < town.charter.center().getY() - 24 || surface > town.charter.center().getY() + 24) continue;
            // Only three layers per column are checked: just below, at, and just above the surface
            // height.
            for (int y = surface - 1; y <= surface + 1; y++) {
                BlockPos pos = new BlockPos(base.getX(), y, base.getZ());
                if (!town.charter.contains(pos)) continue;
                var state = level.getBlockState(pos);
                if (state.getBlock() instanceof CropBlock crop && crop.isMaxAge(state)) remember("agriculture", pos);
                if (state.getBlock() instanceof LinkedPlantBlock plant && !plant.kind.endsWith("sapling")
                        && state.getValue(LinkedPlantBlock.AGE) == 3) remember("agriculture", pos);
                // Walks down up to 12 logs to find the trunk base. Unless the base is excluded, it
                // records up to 12 logs upward from there as one tree.
                if (state.is(BlockTags.LOGS)) {
                    BlockPos bottom = pos;
                    int down = 0;
                    while (down++ < 12 && level.getBlockState(bottom.below()).is(BlockTags.LOGS))
                        bottom = bottom.below();
                    if (!town.charter.excluded().contains(bottom))
                        for (int up = 0; up < 12 && level.getBlockState(bottom.above(up)).is(BlockTags.LOGS); up++)
                            remember("woodworking", bottom.above(up));
                }
                if (state.is(BlockTags.LEAVES)) remember("leaves", pos);
                // Sugar cane counts only when cane lies below it, which leaves the bottom block
                // standing. Berry bushes count from age 2.
                if (state.is(Blocks.SHORT_GRASS) || state.is(Blocks.TALL_GRASS)
                        || (state.is(Blocks.SUGAR_CANE) && level.getBlockState(pos.below()).is(Blocks.SUGAR_CANE))
                        || (state.is(Blocks.SWEET_BERRY_BUSH) && state.getValue(SweetBerryBushBlock.AGE) >= 2))
                    remember("gathering", pos);
                if (state.is(Blocks.CRAFTING_TABLE) || IndustryCatalog.isTable(state)) remember("crafting", pos);
                if (state.getBlock() instanceof AbstractFurnaceBlock) remember("furnace", pos);
                if (state.is(Blocks.BREWING_STAND) || state.getBlock() instanceof LinkedMachineBlock)
                    remember("alchemy", pos);
                if (state.getFluidState().is(FluidTags.WATER)) remember("water", pos);
                if (state.is(Blocks.COMPOSTER)) remember("compost", pos);
            }
        }
        BlockPos quarry = town.charter.quarry();
        // BlockPos.ZERO marks a town without a quarry.
        if (!quarry.equals(BlockPos.ZERO) && town.charter.activities().contains("quarrying")) {
            // The 144 cells form a 4x4 footprint over 9 layers: x = index % 4, z = (index / 4) %
            // 4, depth = index / 16. Index 21 gives x 1, z 1, one layer down.
            int offset = (int) (town.number("quarry_cursor") % 144);
            for (int n = 0; n < Math.min(8, budget); n++) {
                int index = (offset + n) % 144;
                BlockPos pos = quarry.offset(index % 4, -(index / 16), (index / 4) % 4);
                if (level.hasChunkAt(pos) && town.charter.contains(pos)
                        && quarryMaterial(level.getBlockState(pos))) remember("quarrying", pos);
            }
            // The cursor always advances by 8, even when budget is below 8.
            town.numbers.put("quarry_cursor", (long) ((offset + 8) % 144));
        }
    }

    /**
     * Matches the 144 scanned cells: x and z within 0..3 of the origin, y from the origin down to
     * 8 below it.
     */
    public static boolean inQuarry(ColonyTown town, BlockPos pos) {
        BlockPos origin = town.charter.quarry();
        return !origin.equals(BlockPos.ZERO) && pos.getX() >= origin.getX() && pos.getX() < origin.getX() + 4
                && pos.getZ() >= origin.getZ() && pos.getZ() < origin.getZ() + 4
                && pos.getY() <= origin.getY() && pos.getY() > origin.getY() - 9;
    }

    /** A quarry cell is workable when the space above is open and the floor below is solid and dry;
     *  edge cells must also lie above the ramp that descends from the recorded surface. */
    public static boolean extractableQuarry(ServerLevel level, ColonyTown town, BlockPos point) {
        if (!inQuarry(town, point) || !level.hasChunkAt(point.above())
                || !level.getBlockState(point.above()).getCollisionShape(level, point.above()).isEmpty()
                || !level.getBlockState(point.below()).isFaceSturdy(level, point.below(), Direction.UP)
                || !level.getBlockState(point.below()).getFluidState().isEmpty()) return false;
        BlockPos origin = town.charter.quarry();
        String key = "quarry_surface/" + origin.asLong();
        // The surface is recorded once per quarry origin, as the lower of the origin y and the
        // heightmap top minus one.
        if (!town.numbers.containsKey(key)) town.numbers.put(key, (long) Math.min(origin.getY(),
                level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, origin.getX(), origin.getZ()) - 1));
        int x = point.getX() - origin.getX();
        int z = point.getZ() - origin.getZ();
        // Numbers the 12 edge cells around the rim: z 0 gives 0..3 by x, x 3 gives 4..6, z 3 gives
        // 7..9 as x falls, x 0 gives 10..11. Interior cells keep -1 and are always workable.
        int step = -1;
        if (z == 0) step = x; else if (x == 3) step = 3 + z;
        else if (z == 3) step = 9 - x; else if (x == 0) step = 12 - z;
        // An edge cell must lie above surface minus step: with surface 64, step 5 allows y 60 or
        // higher, so the rim descends as a ramp.
        return step < 0 || point.getY() > town.number(key) - step;
    }

    /**
     * Only these natural stone, soil, sand and ore blocks are recorded as quarry sites.
     */
    public static boolean quarryMaterial(BlockState state) {
        return state.is(Blocks.SAND) || state.is(Blocks.GRAVEL) || state.is(Blocks.END_STONE)
                || state.is(Blocks.BLACKSTONE) || state.is(Blocks.NETHERRACK) || state.is(Blocks.STONE)
                || state.is(Blocks.DEEPSLATE) || state.is(Blocks.GRANITE) || state.is(Blocks.ANDESITE)
                || state.is(Blocks.DIORITE) || state.is(Blocks.IRON_ORE)
                || state.is(Blocks.DEEPSLATE_IRON_ORE) || state.is(Blocks.COAL_ORE)
                || state.is(Blocks.DEEPSLATE_COAL_ORE) || state.is(Blocks.COPPER_ORE)
                || state.is(Blocks.DEEPSLATE_COPPER_ORE) || state.is(Blocks.DIRT)
                || state.is(Blocks.GRASS_BLOCK);
    }
}
