package dev.braritec.rpg.industry.botany;

import dev.braritec.rpg.industry.linked.LinkedCatalog;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Pure environmental facts used by the botany modules. */
public final class BotanyEnvironment {
    /**
     * Maps a position to climate index 0 to 3. find and missing use it to match species and soils,
     * and a species' index equals its native climate.
     */
    public static int climate(LevelReader level, BlockPos pos) {
        Holder<Biome> biome = level.getBiome(pos);
        // Jungles, and biomes at 0.7 or warmer whose id path contains "swamp", are climate 1. This
        // test runs first, so a hot jungle is never classed as 0.
        if (biome.is(BiomeTags.IS_JUNGLE) || biome.value().getBaseTemperature() >= .7F && biome.unwrapKey().map(k -> k.identifier().getPath().contains("swamp")).orElse(false)) return 1;
        float temperature = biome.value().getBaseTemperature();
        // Otherwise, 1.0 or warmer gives 0, below 0.5 gives 2, and anything in between gives 3;
        // for example, 0.8 gives 3 and 0.2 gives 2.
        return temperature >= 1F ? 0 : temperature < .5F ? 2 : 3;
    }
    public static AncientBotany.Species find(ServerLevel level, BlockPos ground) {
        // The ground must be loaded and sniffer-diggable before any soil rule applies.
        if (!level.hasChunkAt(ground) || !level.getBlockState(ground).is(BlockTags.SNIFFER_DIGGABLE_BLOCK)) return null;
        BlockState soil = level.getBlockState(ground);
        // Deep root soil always yields species 3, whatever the climate.
        if (soil.is(LinkedCatalog.block("deep_root_soil"))) return AncientBotany.ALL.get(3);
        // Each climate accepts its own soils. Grass block qualifies in climates 0, 2 and 3 but not
        // in 1.
        int climate = climate(level, ground); boolean match = switch(climate){case 0->soil.is(Blocks.DIRT)||soil.is(Blocks.GRASS_BLOCK)||soil.is(Blocks.COARSE_DIRT);
            case 1->soil.is(Blocks.MUD)||soil.is(Blocks.MOSS_BLOCK)||soil.is(Blocks.MUDDY_MANGROVE_ROOTS); case 2->soil.is(Blocks.PODZOL)||soil.is(Blocks.COARSE_DIRT)||soil.is(Blocks.GRASS_BLOCK);
            default->soil.is(Blocks.MOSS_BLOCK)||soil.is(Blocks.ROOTED_DIRT)||soil.is(Blocks.GRASS_BLOCK);};
        return match ? AncientBotany.ALL.get(climate) : null;
    }
    public static boolean watered(LevelReader level, BlockPos plant) {
        // Scans the 9 by 9 square one block below the plant; water at any other height does not
        // count, and unloaded positions are skipped.
        for (BlockPos target : BlockPos.betweenClosed(plant.offset(-4,-1,-4), plant.offset(4,-1,4)))
            if (level.hasChunkAt(target) && level.getFluidState(target).is(FluidTags.WATER)) return true;
        return false;
    }
    public static boolean greenhouse(LevelReader level, BlockPos plant) {
        boolean roof = false;
        // The roof is any impermeable block 2 to 5 above the plant; an unloaded position makes the
        // answer false.
        for (int y=2;y<=5;y++) { BlockPos pos = plant.above(y); if (!level.hasChunkAt(pos)) return false; if (level.getBlockState(pos).is(BlockTags.IMPERMEABLE)) {roof = true; break;} }
        if (!roof) return false; int walls = 0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            boolean wall = false;
            // On each side, a wall is any impermeable block 2 or 3 blocks out, at heights 0 to 2
            // above the plant.
            for (int h=2;h<=3&&!wall;h++) for(int y=0;y<=2;y++) { BlockPos p=plant.relative(d,h).above(y); if(!level.hasChunkAt(p)) return false; if(level.getBlockState(p).is(BlockTags.IMPERMEABLE)) wall=true; }
            if(wall) walls++;
        }
        // Three walled sides are enough, so one side may stay open.
        return walls >= 3;
    }
    public static String missing(LevelReader level, BlockPos plant, AncientBotany.Species species) {
        // Light of at least 9 is checked before water, so a dark, dry plant reports need_light.
        if (level.getRawBrightness(plant, 0) < 9) return "need_light"; if (!watered(level, plant)) return "need_water";
        // Wild species are ready in their native climate. A greenhouse makes any species ready,
        // whatever the climate.
        return (species.wild() && climate(level, plant) == species.index()) || greenhouse(level, plant) ? "ready" : "need_garden";
    }
    private BotanyEnvironment() {}
}
