/*
 * Turns woven fabric, spindle yarn and leather from a colony's stores into tunics or trousers at
 * looms the colony may use. plan queues at most one garment job per idle loom. reserve then takes
 * that garment's cost out of the stores as cargo. perform checks that the carried cargo equals the
 * cost exactly and commits a copy of the town whose job returns the garment. target raises the
 * fabric and yarn stock targets while a garment is short, and every step falls back or does
 * nothing when TextileConfig is absent or disabled.
 */
package dev.braritec.rpg.settlement.colony;

import dev.braritec.rpg.industry.mill.MillCatalog;
import dev.braritec.rpg.industry.textile.TextileConfig;
import dev.braritec.rpg.industry.textile.TextileService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

/** Colony garment work at looms: stock targets, planning, reservation and completion. */
public final class ColonyTextiles {
    /**
     * Only these two recipe names are routed here; pattern maps the tunic name to 0 and any other
     * string to 1, so it is only meaningful after handles has returned true.
     */
    public static boolean handles(String recipe) {
        return recipe.equals("tailor_woven_tunic") || recipe.equals("tailor_woven_trousers");
    }

    private static int pattern(String recipe) {
        return recipe.equals("tailor_woven_tunic") ? 0 : 1;
    }

    /**
     * plan uses this one cost map to check stock, reserve uses it to take items, and perform
     * compares cargo against it, so all three agree. Fabric and yarn amounts depend on the
     * pattern, while leather is the same for both garments.
     */
    private static Map<Item, Integer> cost(TextileConfig cfg, int pattern) {
        return Map.of(
                MillCatalog.item("woven_fabric"),
                pattern == 0 ? cfg.tunicFabric() : cfg.trousersFabric(),
                MillCatalog.item("spindle_yarn"),
                pattern == 0 ? cfg.tunicYarn() : cfg.trousersYarn(),
                Items.LEATHER,
                cfg.leather());
    }

    /**
     * hasChunkAt is tested first, so the short-circuit keeps getBlockState from being reached for
     * a position in an unloaded chunk.
     */
    private static boolean allowed(ServerLevel level, ColonyTown town, BlockPos pos) {
        return level.hasChunkAt(pos) && town.charter.activities().contains("crafting")
                && town.charter.activities().contains("logistics")
                && ColonyExecution.authorizedStation(town, pos)
                && ColonyRuntime.permitted(level, town, pos, false)
                && level.getBlockState(pos).is(Blocks.LOOM);
    }

    /**
     * A loom counts as occupied when any colony in this dimension has a live job whose source key
     * is that position's machine key, which is the key plan enqueues with.
     */
    public static boolean occupied(ServerLevel level, BlockPos at) {
        return ColonyState.get(level.getServer()).towns.values().stream().anyMatch(town ->
                town.charter.dimension().equals(level.dimension().identifier().toString())
                        && town.busy("machine/" + at.asLong()));
    }

    /**
     * Without config the stored target or 6 is returned. With config, each garment below its own
     * target (default 1) raises the fabric and yarn figures to that garment's needs. For example,
     * with a fabric target of 6, tunicFabric 8 and no tunic in stock, fabric becomes max(6, 8) =
     * 8.
     */
    static int target(ServerLevel level, ColonyTown town, Item item) {
        TextileConfig cfg = TextileConfig.get(level.getServer()).filter(TextileConfig::enabled).orElse(null);
        int target = town.targets.getOrDefault(ColonyRecipes.id(item), 6);
        if (cfg == null) return target;
        int fabric = town.targets.getOrDefault(ColonyRecipes.id(MillCatalog.item("woven_fabric")), 6);
        int yarn = 0;
        for (int pattern = 0; pattern < 2; pattern++) {
            Item garment = MillCatalog.item(TextileService.garment(pattern));
            if (town.count(garment) < town.targets.getOrDefault(ColonyRecipes.id(garment), 1)) {
                fabric = Math.max(fabric, pattern == 0 ? cfg.tunicFabric() : cfg.trousersFabric());
                yarn = Math.max(yarn, pattern == 0 ? cfg.tunicYarn() : cfg.trousersYarn());
            }
        }
        if (item == MillCatalog.item("woven_fabric")) return Math.max(target, fabric);
        // Yarn also covers weaving: while fabric stock is below the fabric figure, at least
        // fabricYarn is kept, so yarn is asked for before fabric runs short.
        if (item == MillCatalog.item("spindle_yarn")) return Math.max(target,
                Math.max(yarn, town.count(MillCatalog.item("woven_fabric")) < fabric ? cfg.fabricYarn() : 0));
        return target;
    }

    static void plan(ServerLevel level, ColonyTown town, ColonyConfig cfg, long now) {
        TextileConfig textile = TextileConfig.get(level.getServer()).filter(TextileConfig::enabled).orElse(null);
        if (textile == null || !town.charter.activities().contains("crafting")
                || !town.charter.activities().contains("logistics")) return;
        // The 128 limit bounds the work done per call, and substring(8) drops the eight-character
        // "station/" prefix to leave the packed position.
        for (String key : town.strings.keySet().stream().filter(k -> k.startsWith("station/")).limit(128).toList()) {
            BlockPos pos = BlockPos.of(Long.parseLong(key.substring(8)));
            // A loom is skipped if it fails allowed, already has a live machine job, or
            // TextileService.viewing reports it.
            if (!allowed(level, town, pos) || town.busy("machine/" + pos.asLong())
                    || TextileService.viewing(level, pos)) continue;
            for (int pattern = 0; pattern < 2; pattern++) {
                Item item = MillCatalog.item(TextileService.garment(pattern));
                // The tunic is tried before the trousers. The break after enqueue gives each loom
                // at most one job per call.
                if (town.count(item) >= town.targets.getOrDefault(ColonyRecipes.id(item), 1)) continue;
                var cost = cost(textile, pattern);
                if (cost.entrySet().stream().anyMatch(e -> town.count(e.getKey()) < e.getValue())) continue;
                ColonyPlanner.enqueue(town, "processing", ColonyRuntime.depot(town), pos,
                        "tailor_" + TextileService.garment(pattern), "machine/" + pos.asLong(), 4, now, cfg);
                break;
            }
        }
    }

    /**
     * Returns null when config is off, when the loom is no longer allowed, or when take fails
     * because stock fell since planning. take checks every count before removing anything, so a
     * null here leaves the stores untouched.
     */
    static ArrayList<ItemStack> reserve(ServerLevel level, ColonyTown town, ColonyWork job) {
        TextileConfig cfg = TextileConfig.get(level.getServer()).filter(TextileConfig::enabled).orElse(null);
        if (cfg == null || !allowed(level, town, job.target())) return null;
        List<ItemStack> input = town.take(cost(cfg, pattern(job.recipe())));
        return input == null ? null : new ArrayList<>(input);
    }

    static boolean perform(ServerLevel level, ColonyTown town, ColonyWork job) {
        TextileConfig cfg = TextileConfig.get(level.getServer()).filter(TextileConfig::enabled).orElse(null);
        if (cfg == null || !allowed(level, town, job.target())) return false;
        // While the loom is being viewed, the job is put back to WORK with 0 and reported as
        // handled, so it waits instead of failing.
        if (TextileService.viewing(level, job.target())) {
            town.work.put(job.id(), job.state("WORK", 0));
            return true;
        }
        Map<Item, Integer> needed = cost(cfg, pattern(job.recipe()));
        // Stacks are summed per item, so fabric split 3 + 2 matches a cost of 5. Any stack with
        // extra components, any extra item, or any different amount fails the equality.
        HashMap<Item, Integer> held = new HashMap<>();
        for (ItemStack stack : job.cargo()) {
            if (!ColonyTown.ordinary(stack)) return false;
            held.merge(stack.getItem(), stack.getCount(), Integer::sum);
        }
        if (!held.equals(needed)) return false;
        // The change goes into a copy handed to ColonyCommit.begin; the copy's job keeps its tool,
        // carries one garment as cargo and enters RETURN.
        ColonyTown after = ColonyCommit.copy(level, town);
        after.work.put(job.id(), job.cargo(List.of(new ItemStack(
                MillCatalog.item(TextileService.garment(pattern(job.recipe()))))), job.tool()).state("RETURN", 0));
        return ColonyCommit.begin(level, town, after, List.of());
    }

    private ColonyTextiles() {}
}
