/*
 * Plans a colony's work on each pass. It first requeues blocked jobs whose retry time has passed,
 * cancels unclaimed jobs that are no longer needed and compacts the town's records. It stops there
 * if the town already has as many live jobs as the config allows. Otherwise it scans the survey,
 * salvages retired stores, gathers raw resources when stocks run low, and queues crafting for
 * designs below target whose output fits a forecast of store space. It then hands off to the other
 * planners. Every job created here goes through enqueue, which enforces the job cap and one live
 * job per key.
 */
package dev.braritec.rpg.settlement.colony;

import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.ailment.Ailments;
import dev.braritec.rpg.industry.linked.LinkedPlantBlock;
import dev.braritec.rpg.industry.mill.MillCatalog;
import dev.braritec.rpg.industry.siege.ram.RamHeads;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class ColonyPlanner {
    private ColonyPlanner() {}

    public static void plan(ServerLevel level, ColonyTown town, ColonyConfig config) {
        // Time comes from the overworld's game time, so retry and avoid timestamps are compared on
        // one clock whatever dimension the colony is in.
        long now = level.getServer().overworld().getGameTime();
        boolean retryChanged = false;
        // Iterates a copy because entries of town.work are replaced inside the loop.
        for (ColonyWork work : List.copyOf(town.work.values()))
            if (work.phase().equals("BLOCKED") && work.retry() <= now) {
                retryChanged = true;
                // A blocked job that holds neither cargo nor a tool simply goes back to QUEUED.
                if (MasterWork.handles(work)) MasterWork.release(level, town, work, work.source(), work.reason());
                else if (work.cargo().isEmpty() && work.tool().isEmpty()) town.work.put(work.id(), work.state("QUEUED", 0));
                else {
                    // A blocked job holding cargo or a tool becomes a logistics_return to the
                    // depot that keeps its id, attempts, cargo and tool, so those items are
                    // carried back rather than left with a stuck job. The job's old pickup record
                    // is removed first.
                    town.strings.remove("pickups/" + work.id());
                    town.work.put(work.id(), new ColonyWork(work.id(), "logistics_return", "", work.source(), ColonyRuntime.depot(town), work.recipe(),
                            "QUEUED", 0, work.attempts(), now, work.reason(), work.cargo(), work.tool(), work.sourceKey(), 0, work.created()));
                }
            }
        // Saved here because the job-cap check below can return before the final setDirty.
        if (retryChanged) ColonyState.get(level.getServer()).setDirty();
        cancelObsolete(level, town);
        town.compact();
        MasterCommissions.compact(town);
        MasterArtillery.compact(town, ColonyRuntime.now(level));
        // Once live jobs reach jobsPerColony nothing new can be queued, so the survey scan and all
        // later planning are skipped.
        if (town.live().size() >= config.jobsPerColony()) return;
        ColonySurvey survey = ColonySurvey.get(level, town);
        survey.scan(level, town, config.scanCells());

        for (ColonyStore store : town.stores.values()) {
            // Only retired stores in loaded, permitted chunks are salvaged, and the salvage key
            // allows at most one live salvage job per store.
            if (!store.retired || !level.hasChunkAt(store.pos) || !ColonyRuntime.permitted(level, town, store.pos, false) || town.busy("salvage/" + store.id)) continue;
            var cargo = new ArrayList<ItemStack>();
            var slots = new ArrayList<Integer>();
            // Takes at most 16 non-empty stacks from the 27 slots per job; a retired store with 20
            // filled slots is emptied over two salvage jobs.
            for (int slot = 0; slot < 27 && cargo.size() < 16; slot++) if (!store.items.get(slot).isEmpty()) {
                cargo.add(store.items.get(slot).copy());
                slots.add(slot);
            }
            if (cargo.isEmpty()) continue;
            ColonyWork recover = enqueue(town, "logistics_return", store.pos, ColonyRuntime.depot(town), "", "salvage/" + store.id, 0, now, config);
            if (recover == null) continue;
            // Slots are cleared only after enqueue succeeded, so a refused job leaves the items in
            // the store; the copies travel as the new job's cargo.
            slots.forEach(slot -> store.items.set(slot, ItemStack.EMPTY));
            town.work.put(recover.id(), recover.cargo(List.copyOf(cargo), ItemStack.EMPTY));
        }

        // Flatbread counts as a third of a food item, with integer division: 7 flatbread add 2.
        int food = town.count(Items.BREAD) + town.count(Items.COOKED_COD) + town.count(Items.COOKED_SALMON) + town.count(MillCatalog.item("hearth_flatbread")) / 3;
        // Bread target is three per resident, clamped to 8..96: 5 residents give 15, 1 gives 8, 40
        // give 96. It is overwritten on every pass.
        town.targets.put("minecraft:bread", Math.min(96, Math.max(8, ColonyRuntime.residents(level, town).size() * 3)));
        boolean hungry = food < town.targets.get("minecraft:bread");
        // Each resource call queues at most one job, and none if the activity is not chartered or
        // two jobs of that kind are already live.
        if (hungry || town.count(Items.WHEAT) < 32 || town.count(Items.WHEAT_SEEDS) < 8) resource(level, town, "agriculture", 0, survey, now, config);
        if (town.count(Items.WHEAT_SEEDS) < 8 || town.count(Items.SUGAR_CANE) < 12) resource(level, town, "gathering", 2, survey, now, config);
        if (ColonyRecipes.countTag(town, ItemTags.LOGS) < 12 || ColonyRecipes.countTag(town, ItemTags.PLANKS) < 32) resource(level, town, "woodworking", 1, survey, now, config);
        // Only one leaves job is allowed at a time. Leaf sites that are unloaded or no longer
        // leaves are dropped from the survey as they are met.
        if (town.charter.activities().contains("woodworking") && ColonyRecipes.countTag(town, ItemTags.SAPLINGS) < 8 && town.live().stream().noneMatch(job -> job.recipe().equals("leaves"))) {
            for (BlockPos pos : survey.sites("leaves")) {
                if (!level.hasChunkAt(pos) || !level.getBlockState(pos).is(BlockTags.LEAVES)) {
                    survey.forget("leaves", pos);
                    continue;
                }
                if (ColonyRuntime.permitted(level, town, pos, true) && !ColonyRuntime.structural(town, pos)) {
                    // The depot is the source and the leaf block the target; the first permitted,
                    // non-structural site is queued and the loop ends.
                    enqueue(town, "woodworking", ColonyRuntime.depot(town), pos, "leaves", "leaves/" + pos.asLong(), 2, now, config);
                    break;
                }
            }
        }
        if (town.count(Items.COBBLESTONE) < 48 || town.count(Items.RAW_IRON) < 8 || town.count(Items.COAL) + town.count(Items.CHARCOAL) < 8) resource(level, town, "quarrying", 3, survey, now, config);

        // A forecast of store space that already holds the expected output of live jobs. Each
        // queued design's products are placed into it, so later designs in this pass see the space
        // taken by earlier ones.
        ColonyTown capacity = outputCapacity(town);
        for (ColonyRecipes.Design design : ColonyRecipes.ALL) {
            // Wooden categories are counted by tag, damageable results by usable count, everything
            // else by exact item count.
            int have = stock(town, design);
            // A town target overrides the design's default stock, and ram heads and mooring bolts
            // raise it to current demand. For example "ram_head_iron".substring(9) gives "iron",
            // which becomes "IRON" for RamHeads.valueOf.
            int target = town.targets.getOrDefault(ColonyRecipes.id(design.result()), design.stock());
            if (design.id().startsWith("ram_head_")) target = Math.max(target, ColonyRams.demand(level, town, RamHeads.valueOf(design.id().substring(9).toUpperCase(Locale.ROOT))));
            if (design.id().equals("mooring_bolt")) target = Math.max(target, ColonyBallistas.demand(level, town));
            if (have >= target || town.busy("craft/" + design.id()) || !town.charter.activities().contains(design.activity())) continue;

            BlockPos bench = ColonyRuntime.station(level, town, design.activity());
            if (bench == null) continue;
            // The bench block's tier determines which quote, if any, can be made.
            int tier = IndustryCatalog.tier(level.getBlockState(bench));
            ColonyRecipes.Quote quote = ColonyRecipes.quote(level, town, design.id(), tier);
            // With no quote, every input the town holds too little of has its target raised to at
            // least the required amount, so later passes plan for that input.
            if (quote == null) for (var need : ColonyRecipes.requirements(town, design.id()).entrySet())
                if (town.count(need.getKey()) < need.getValue()) town.targets.merge(ColonyRecipes.id(need.getKey()), need.getValue(), Math::max);
            if (quote == null) continue;
            var products = new ArrayList<ItemStack>();
            products.add(quote.output());
            products.addAll(quote.remainders());
            // Since && binds before ||, a depot is queued without a space check while the town has
            // fewer than 8 stores; any other design is queued only if putAll accepts its products.
            // Bread gets priority 0 and everything else 2.
            if (design.id().equals("depot") && town.stores.size() < 8 || capacity.putAll(products)) enqueue(town, design.activity(), bench, bench, design.id(), "craft/" + design.id(), design.id().equals("bread") ? 0 : 2, now, config);
            else town.strings.put("production_blocked", "output_space_reserved");
        }

        // These planners run after resource and crafting planning on every pass that gets past the
        // job cap, all with the same now.
        ColonyExecution.planProcessing(level, town, config, now);
        ColonyAgriculture.compostPlan(level, town, config, now);
        ColonyAgriculture.plan(level, town, config, now);
        ColonyPaths.plan(level, town, config, now);
        ColonyForestry.plan(level, town, config, now);
        ColonyDoors.closeIdle(level, town);
        ColonyConstruction.plan(level, town, config, now);
        ColonyDefense.plan(level, town, config, now);
        ColonyResearch.plan(level, town, config, now);
        ColonyMedicine.plan(level, town, config, now);
        MasterWork.plan(level, town, config, now);
        // Records when this pass ran.
        town.numbers.put("last_plan", now);
        ColonyState.get(level.getServer()).setDirty();
    }

    /**
     * Builds a throwaway town with the same charter whose stores are copies of the non-retired
     * real stores. It then adds what live jobs are expected to deliver: their tool, return cargo,
     * and one result per crafting or cooking job. When putAll reports that a delivery does not
     * fit, every empty slot is filled with a barrier, so later putAll calls fail and no more
     * output is planned.
     */
    /**
     * What the town holds of a design's result: wooden categories counted by tag, damageable
     * results by usable count, everything else by exact item count.
     */
    private static int stock(ColonyTown town, ColonyRecipes.Design design) {
        return switch (design.id()) {
            case "planks" -> ColonyRecipes.countTag(town, ItemTags.PLANKS);
            case "door" -> ColonyRecipes.countTag(town, ItemTags.WOODEN_DOORS);
            case "fence" -> ColonyRecipes.countTag(town, ItemTags.WOODEN_FENCES);
            case "bed" -> ColonyRecipes.countTag(town, ItemTags.BEDS);
            default -> new ItemStack(design.result()).isDamageableItem() ? town.usable(design.result()) : town.count(design.result());
        };
    }

    private static ColonyTown outputCapacity(ColonyTown town) {
        ColonyTown forecast = new ColonyTown(town.charter);
        for (ColonyStore actual : town.stores.values()) {
            if (actual.retired) continue;
            ColonyStore physical = new ColonyStore(actual.id, actual.pos);
            // Copies each stack so that filling the forecast never changes the real stores.
            for (int slot = 0; slot < 27; slot++) physical.items.set(slot, actual.items.get(slot).copy());
            forecast.stores.put(physical.id, physical);
        }
        for (ColonyWork work : town.live()) {
            var future = new ArrayList<ItemStack>();
            if (!work.tool().isEmpty()) future.add(work.tool());
            if (work.phase().equals("RETURN") || work.type().equals("logistics_return")) future.addAll(work.cargo());
            else if (work.type().equals("crafting") || work.type().equals("cooking")) {
                ColonyRecipes.Design design = ColonyRecipes.design(work.recipe());
                if (design != null) future.add(new ItemStack(design.result()));
            }
            if (forecast.putAll(future)) continue;
            // Pending output no longer fits: treat every remaining slot as taken
            for (ColonyStore store : forecast.stores.values())
                for (int slot = 0; slot < 27; slot++) if (store.items.get(slot).isEmpty()) store.items.set(slot, new ItemStack(Items.BARRIER));
            break;
        }
        return forecast;
    }

    /**
     * Considers only live jobs with no worker, cargo or tool, so nothing claimed or in transit is
     * cancelled. Such a job is cancelled when its quarry target has left the quarry, its patient
     * is cured, its crafting target is met, or pressed briquettes have reached
     * ColonyPressing.target.
     */
    private static void cancelObsolete(ServerLevel level, ColonyTown town) {
        for (ColonyWork work : List.copyOf(town.work.values()))
            if (work.live() && work.worker().isEmpty() && work.cargo().isEmpty() && work.tool().isEmpty()) {
                boolean obsolete = work.type().equals("quarrying") && !ColonySurvey.inQuarry(town, work.target());
                if (work.type().equals("medicine")) try {
                    // The patient UUID is the part of the recipe before the first "/". A malformed
                    // UUID throws and cancels the job; an entity that is not loaded or not a
                    // villager leaves the job queued.
                    String[] patient = work.recipe().split("/", 2);
                    if (level.getEntity(UUID.fromString(patient[0])) instanceof Villager v && !Ailments.affected(v)) obsolete = true;
                } catch (IllegalArgumentException invalid) {
                    obsolete = true;
                }
                if (work.type().equals("crafting") || work.type().equals("cooking")) {
                    ColonyRecipes.Design design = ColonyRecipes.design(work.recipe());
                    if (design != null) {
                        // Uses the same target calculation as plan, so a craft queued there is
                        // cancelled once its stock is reached.
                        int target = town.targets.getOrDefault(ColonyRecipes.id(design.result()), design.stock());
                        if (design.id().startsWith("ram_head_"))
                            target = Math.max(target, ColonyRams.demand(level, town, RamHeads.valueOf(design.id().substring(9).toUpperCase(Locale.ROOT))));
                        if (design.id().equals("mooring_bolt")) target = Math.max(target, ColonyBallistas.demand(level, town));
                        int have = stock(town, design);
                        if (have >= target) obsolete = true;
                    }
                }
                if (work.recipe().startsWith("press_briquette_") && town.count(MillCatalog.item("pressed_briquette")) >= ColonyPressing.target(level, town)) obsolete = true;
                if (obsolete) town.work.put(work.id(), work.state("CANCELLED", 0));
            }
    }

    /**
     * Checks survey sites of one kind against their current block state, forgets sites that no
     * longer qualify, and queues a single job at the first acceptable site.
     */
    private static void resource(ServerLevel level, ColonyTown town, String kind, int priority, ColonySurvey survey, long now, ColonyConfig config) {
        if (!town.charter.activities().contains(kind) || town.live().stream().filter(w -> w.type().equals(kind)).count() >= 2) return;
        List<BlockPos> candidates = kind.equals("quarrying")
                ? survey.sites(kind).stream().sorted(Comparator.comparingInt(BlockPos::getY).reversed().thenComparingLong(BlockPos::asLong)).toList()
                : survey.sites(kind);
        for (BlockPos pos : candidates) {
            if (!level.hasChunkAt(pos)) continue;
            BlockState state = level.getBlockState(pos);
            boolean valid = switch (kind) {
                // Accepts fully grown crops, or linked plants at age 3 whose kind does not end in
                // "sapling".
                case "agriculture" -> (state.getBlock() instanceof CropBlock crop && crop.isMaxAge(state))
                        || (state.getBlock() instanceof LinkedPlantBlock plant
                        && !plant.kind.endsWith("sapling") && state.getValue(LinkedPlantBlock.AGE) == 3);
                case "woodworking" -> state.is(BlockTags.LOGS);
                case "quarrying" -> ColonySurvey.quarryMaterial(state);
                // Because && binds before ||, grass always qualifies, while sugar cane qualifies
                // only above another cane block and berry bushes only at age 2 or more.
                case "gathering" -> state.is(Blocks.SHORT_GRASS) || state.is(Blocks.TALL_GRASS)
                        || state.is(Blocks.SUGAR_CANE) && level.getBlockState(pos.below()).is(Blocks.SUGAR_CANE)
                        || state.is(Blocks.SWEET_BERRY_BUSH) && state.getValue(SweetBerryBushBlock.AGE) >= 2;
                default -> false;
            };
            if (!valid) {
                survey.forget(kind, pos);
                continue;
            }
            // While sugar cane is below its target, non-cane gathering sites are skipped so cane
            // is harvested first.
            if (kind.equals("gathering") && town.count(Items.SUGAR_CANE) < town.targets.getOrDefault("minecraft:sugar_cane", 0) && !state.is(Blocks.SUGAR_CANE)) continue;
            String key = kind + "/" + pos.asLong();
            // A site is used when its avoid time has passed, its key is free, it is permitted and
            // it is not structural. Natural-origin towns may still farm structural crops. Quarry
            // sites must also not be marked spent and must pass extractableQuarry.
            if (town.number("avoid/" + pos.asLong()) <= now && !town.busy(key) && ColonyRuntime.permitted(level, town, pos, true)
                    && (!ColonyRuntime.structural(town, pos) || (town.charter.origin().equals("natural") && kind.equals("agriculture")))
                    && (!kind.equals("quarrying") || town.number("spent/" + pos.asLong()) <= 0 && ColonySurvey.extractableQuarry(level, town, pos))) {
                enqueue(town, kind, ColonyRuntime.depot(town), pos, "", key, priority, now, config);
                break;
            }
        }
    }

    /**
     * Returns null when the job cap is reached, the key is busy, or a mastery job would share a
     * target with a live job not in RETURN or READY. Otherwise it takes the next sequence id and
     * stores a QUEUED job with immutable copies of both positions.
     */
    public static ColonyWork enqueue(ColonyTown town, String type, BlockPos source, BlockPos target, String recipe, String key, int priority, long now, ColonyConfig config) {
        if (town.live().size() >= config.jobsPerColony() || town.busy(key)) return null;
        if (town.live().stream().anyMatch(w -> w.target().equals(target) && (type.equals("mastery") || w.type().equals("mastery")) && !Set.of("RETURN", "READY").contains(w.phase()))) return null;
        ColonyWork job = new ColonyWork(town.sequence += 1, type, "", source.immutable(), target.immutable(), recipe, "QUEUED",
                0, 0, 0, "", List.of(), ItemStack.EMPTY, key, priority, now);
        town.work.put(job.id(), job);
        return job;
    }
}
