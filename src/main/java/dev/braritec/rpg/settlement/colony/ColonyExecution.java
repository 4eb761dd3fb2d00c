/*
 * Moves colony villagers through work jobs. claim gives a queued job to the best-fitting idle
 * resident, reserves its materials and tool from the town's stores, and records every store it
 * changed as a pickup stop. step then drives that job one call at a time through COLLECT, TRAVEL,
 * WORK and RETURN, hands WORK to a performer for the job type, and unloads cargo into the nearest
 * store that fits. release and block give jobs back; a job still holding cargo or a tool becomes a
 * logistics_return job, so its items are not lost. recover matches jobs against residents and runs
 * capped offline crafting, and planProcessing queues furnace, retort and replant jobs. Shared
 * state lives in the town's string and number maps under key prefixes such as pickups/,
 * station_tier/ and path_fail/, and every change marks ColonyState dirty.
 */
package dev.braritec.rpg.settlement.colony;

import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.ailment.AilmentConfig;
import dev.braritec.rpg.industry.linked.LinkedMachineEntity;
import dev.braritec.rpg.industry.linked.LinkedPlantBlock;
import dev.braritec.rpg.industry.linked.LinkedRetortRecipes;
import dev.braritec.rpg.industry.mill.MillCatalog;
import dev.braritec.rpg.industry.siege.ram.RamHelpers;
import dev.braritec.rpg.nutrition.Freshness;
import dev.braritec.rpg.profession.ProfessionServices;
import dev.braritec.rpg.settlement.CivicRuntime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.BlastFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.SmokerBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Holds no state of its own besides the tag name. Every job record, counter and marker is read
 * from and written to the ColonyTown passed in, and ColonyState is marked dirty so the changes
 * persist.
 */
public final class ColonyExecution {

    /**
     * Entity tag set by step when it puts a job's tool into a villager's main hand. clearVisual,
     * claim and step use it to tell a lent tool from an item the villager was already holding.
     */
    private static final String VISUAL = "forest.colony.visual_tool";

    private ColonyExecution() {
    }

    /**
     * Gives true while the villager's UUID text is the worker of any live job in the town.
     */
    public static boolean working(ColonyTown town, Villager villager) {
        return job(town, villager.getUUID().toString()) != null;
    }

    /**
     * Scans the town's live jobs in order and returns the first one whose worker string equals the
     * given text, or null. Workers are stored as UUID text, so callers always pass
     * getUUID().toString().
     */
    private static ColonyWork job(ColonyTown town, String worker) {
        return town.live().stream().filter(w -> w.worker().equals(worker)).findFirst().orElse(null);
    }

    /**
     * Runs three passes in a fixed order. First it releases jobs whose worker is no longer among
     * the residents. Next it strips stale tool visuals, then it releases jobs from residents who
     * can no longer work. Last comes the offline crafting catch-up, and only after that is
     * last_active moved to now.
     */
    public static void recover(ServerLevel level, ColonyTown town, ColonyConfig config) {
        List<Villager> residents = ColonyRuntime.residents(level, town);
        Set<String> observed = residents.stream().map(v -> v.getUUID().toString()).collect(Collectors.toSet());
        // Loops over a copy because release replaces entries in town.work. A worker missing from
        // the residents but still alive somewhere is released where it stands. Otherwise the job
        // is released at the last position step stored, if that chunk is loaded. If neither holds,
        // the job is left for a later call.
        for (ColonyWork work : List.copyOf(town.work.values()))
            if (work.live() && !work.worker().isEmpty() && !observed.contains(work.worker())) {
                // An empty value means step never recorded a position for this worker, and that
                // skips the second release branch.
                String last = town.string("worker_position/" + work.worker());
                // The lookup covers the whole level, so a villager that walked outside the town's
                // resident scope is still found and released at its real position.
                Entity outside = level.getEntity(UUID.fromString(work.worker()));
                if (outside instanceof Villager villager && villager.isAlive())
                    release(level, town, work.worker(), villager.blockPosition(), "worker_outside_scope");
                else if (!last.isEmpty() && level.hasChunkAt(BlockPos.of(Long.parseLong(last))))
                    release(level, town, work.worker(), BlockPos.of(Long.parseLong(last)), "worker_unavailable");
            }
        // Clears tool visuals before the job checks below, so a villager whose job already ended
        // does not keep holding a lent tool.
        for (Villager villager : residents)
            validateVisual(villager, level, town);
        // Releases a resident's job in several cases: a master job that is not yet returning and
        // has a positive master_cancel count; a villager asleep, below 35% health, poisoned or
        // trading; or a patrol job whose worker is no longer a defender. The 35% threshold is the
        // same one claim uses, so a released villager is not handed a new job at once. For
        // example, with max health 20, any health below 7 triggers the release.
        for (Villager villager : residents) {
            ColonyWork current = job(town, villager.getUUID().toString());
            // The release reason tells these cases apart: master_refund for a cancelled master
            // job, worker_resting for a sleeping villager, worker_recovering for the other health
            // and busy cases, and role_changed for a patrol.
            if (current != null && MasterWork.handles(current) && !MasterWork.returning(current)
                    && town.number("master_cancel/" + current.id()) > 0)
                release(level, town, villager.getUUID().toString(), villager.blockPosition(), "master_refund");
            else if (current != null && (villager.isSleeping() || villager.getHealth() < villager.getMaxHealth() * 0.35f
                    || villager.hasEffect(MobEffects.POISON) || villager.getTradingPlayer() != null))
                release(level, town, villager.getUUID().toString(), villager.blockPosition(),
                        villager.isSleeping() ? "worker_resting" : "worker_recovering");
            else if (current != null && current.type().equals("patrol")
                    && !CivicRuntime.identity(villager).role().defender())
                release(level, town, villager.getUUID().toString(), villager.blockPosition(), "role_changed");
        }
        // offline is the number of ticks since last_active, clamped between zero and
        // abstractCatchupTicks. For example, with a catch-up of 6000, last_active 1000 and now
        // 20000, offline is 6000 rather than 19000. A clock that went backwards gives zero.
        long offline = Math.min(config.abstractCatchupTicks(),
                Math.max(0, ColonyRuntime.now(level) - town.number("last_active")));
        // Catch-up runs only after a gap of more than three planning intervals. With planningTicks
        // at 100, the gap must exceed 300 ticks.
        if (offline > config.planningTicks() * 3L) {
            // Caps how many crafting batches one recover call can finish, however long the gap
            // was.
            int budget = config.abstractBatches();
            // A job qualifies only if it sits in WORK as crafting or cooking and carries cargo.
            // Its station must also be loaded, authorized, still a table and still at least the
            // tier recorded at claim time. The offline ticks plus the progress already made must
            // also reach taskTicks. craft is last in the && chain, so it runs only when every
            // cheaper check and the remaining budget pass.
            for (ColonyWork work : List.copyOf(town.work.values()))
                if (budget > 0 && work.phase().equals("WORK")
                        && Set.of("crafting", "cooking").contains(work.type()) && !work.cargo().isEmpty()
                        && level.hasChunkAt(work.target()) && authorizedStation(town, work.target())
                        && IndustryCatalog.isTable(level.getBlockState(work.target()))
                        && IndustryCatalog.tier(level.getBlockState(work.target())) >= town.number("station_tier/" + work.id())
                        && offline + work.progress() >= config.taskTicks() && craft(level, town, work)) {
                    // Each successful catch-up batch uses one unit of budget and is counted in the
                    // town's abstract_batches total.
                    budget--;
                    town.numbers.merge("abstract_batches", 1L, Long::sum);
                }
        }
        // Set on every call, so the next offline gap is measured from this call and not from an
        // earlier one.
        town.numbers.put("last_active", ColonyRuntime.now(level));
    }

    /**
     * Gives a worker's job back, in order. A missing job is ignored. MasterWork.release gets the
     * first chance to handle it. A job with neither cargo nor tool becomes its returned() form.
     * Anything else becomes a queued logistics_return job, so whatever the worker carried is
     * brought back to a store by whoever claims it next.
     */
    public static void release(ServerLevel level, ColonyTown town, String worker, BlockPos supported, String reason) {
        ColonyWork work = job(town, worker);
        if (work == null)
            return;
        // A repair batch marker belongs only to the job's current run, so it is dropped on every
        // release path, including the MasterWork one.
        town.strings.remove("repair_batch/" + work.id());
        // When MasterWork takes the release, the normal conversion below is skipped entirely and
        // only the tool visual is cleared.
        if (MasterWork.release(level, town, work, supported, reason)) {
            Entity erased = level.getEntity(UUID.fromString(worker));
            if (erased instanceof Villager villager)
                clearVisual(villager);
            ColonyState.get(level.getServer()).setDirty();
            return;
        }
        // Nothing to bring back, so the job goes straight to its returned form without any
        // logistics step.
        if (work.cargo().isEmpty() && work.tool().isEmpty()) {
            town.work.put(work.id(), work.returned());
            Entity erased = level.getEntity(UUID.fromString(worker));
            if (erased instanceof Villager villager)
                clearVisual(villager);
            ColonyState.get(level.getServer()).setDirty();
            return;
        }
        // The return job has no worker. Its source is the release position and its target is the
        // town depot. It starts QUEUED with progress 0 and keeps the attempt count, the cargo, the
        // tool and the source key. It cannot be claimed for 40 ticks, and the release reason
        // becomes its status. Priority 0 sorts it ahead of the 1 to 3 used by planProcessing.
        ColonyWork returning = new ColonyWork(work.id(), "logistics_return", "", supported.immutable(),
                ColonyRuntime.depot(town), work.recipe(), "QUEUED", 0, work.attempts(),
                ColonyRuntime.now(level) + 40L, reason, work.cargo(), work.tool(), work.sourceKey(), 0, work.created());
        // Old pickup stops point at stores already emptied when the job was first claimed. Without
        // them pickupSources falls back to the source, which here is the release position where
        // the worker stood.
        town.strings.remove("pickups/" + work.id());
        town.work.put(work.id(), returning);
        Entity entity = level.getEntity(UUID.fromString(worker));
        if (entity instanceof Villager villager)
            clearVisual(villager);
        ColonyState.get(level.getServer()).setDirty();
    }

    /**
     * Clears the lent-tool visual when the villager has no job or the job has no tool. It is also
     * cleared when the town's charter or the colony config is disabled. Villagers without the tag
     * are never touched.
     */
    public static void validateVisual(Villager villager, ServerLevel level, ColonyTown town) {
        if (!villager.entityTags().contains(VISUAL))
            return;
        ColonyWork work = job(town, villager.getUUID().toString());
        // The config is read from the server on every call, so disabling colonies takes effect on
        // the next validation.
        if (work == null || work.tool().isEmpty() || !town.charter.enabled() || !ColonyConfig.get(level.getServer()).enabled())
            clearVisual(villager);
    }

    /**
     * The cargo visual is always cleared. The main hand is emptied only when the tag was actually
     * present, so an item the villager held on its own is not removed.
     */
    static void clearVisual(Villager villager) {
        ColonyCargoVisual.set(villager, ItemStack.EMPTY);
        // A lent tool is given a drop chance of 0 in step, so it does not drop on death. Here the
        // 0.085 default for a mob's equipment slot is restored when the tool is taken back.
        if (villager.removeTag(VISUAL)) {
            villager.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            villager.setDropChance(EquipmentSlot.MAINHAND, 0.085f);
        }
    }

    /**
     * Called when a villager turns into another mob. Its job is released at its position, so cargo
     * and tool go to a logistics return rather than vanishing with the old entity.
     */
    public static void converted(Villager villager, Mob replacement) {
        // Read before release, because release calls clearVisual, which removes the tag.
        boolean marked = villager.entityTags().contains(VISUAL);
        if (villager.level() instanceof ServerLevel level) {
            ColonyTown town = ColonyRuntime.town(villager);
            if (town != null)
                release(level, town, villager.getUUID().toString(), villager.blockPosition(), "worker_converted");
        }
        // When the villager held a lent tool, the replacement mob is stripped of the same hand
        // item, tag and cargo visual, and given the default drop chance, so the tool does not live
        // on in the new mob.
        if (!marked)
            return;
        replacement.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        replacement.removeTag(VISUAL);
        replacement.setDropChance(EquipmentSlot.MAINHAND, 0.085f);
        ColonyCargoVisual.set(replacement, ItemStack.EMPTY);
    }

    /**
     * Advances one villager's job by one stage per call. Phases run COLLECT, then TRAVEL, then
     * WORK, then RETURN; logistics and master returns skip from COLLECT straight to RETURN. Each
     * branch writes the updated job back into town.work and returns, so at most one phase change
     * happens per call.
     */
    public static void step(ServerLevel level, ColonyTown town, Villager villager, ColonyConfig config) {
        // A non-defender holding an untagged item moves it into its inventory when there is room,
        // and any remainder goes back to the hand. claim rejects villagers with an untagged item
        // in hand, so without this the villager could never take a job.
        if (!CivicRuntime.identity(villager).role().defender() && !villager.getMainHandItem().isEmpty()
                && !villager.entityTags().contains(VISUAL) && villager.getInventory().canAddItem(villager.getMainHandItem())) {
            ItemStack remainder = villager.getInventory().addItem(villager.getMainHandItem().copy());
            villager.setItemSlot(EquipmentSlot.MAINHAND, remainder);
        }
        String worker = villager.getUUID().toString();
        ColonyWork work = job(town, worker);
        // A villager with no job tries to claim one. If none is available it stops walking, so it
        // does not keep heading toward an old route.
        if (work == null) {
            work = claim(level, town, villager, config);
            if (work == null) {
                villager.getNavigation().stop();
                return;
            }
        }
        // Medicine jobs are refreshed before every use, so the rest of this step sees the current
        // record from ColonyMedicine.
        if (work.type().equals("medicine"))
            work = ColonyMedicine.refresh(level, town, work);
        // Stored as a packed long. recover uses it to release the job at this spot if the villager
        // later vanishes from the residents.
        town.strings.put("worker_position/" + worker, Long.toString(villager.blockPosition().asLong()));
        // Shows only the first cargo stack, and only outside COLLECT and WORK, where the cargo is
        // still being gathered or used up.
        ItemStack visible = !work.phase().equals("COLLECT") && !work.phase().equals("WORK") && !work.cargo().isEmpty()
                ? work.cargo().getFirst() : ItemStack.EMPTY;
        ColonyCargoVisual.set(villager, visible);
        // The job's tool is copied into an empty hand only. Its drop chance is set to zero and it
        // is tagged, so clearVisual and claim treat it as lent.
        if (!work.tool().isEmpty() && villager.getMainHandItem().isEmpty()) {
            villager.setItemSlot(EquipmentSlot.MAINHAND, work.tool().copy());
            villager.setDropChance(EquipmentSlot.MAINHAND, 0f);
            villager.addTag(VISUAL);
        }

        // In COLLECT, progress is the index of the pickup stop being visited. For example, with
        // three stops and progress 1, the villager walks to stop 1. On arrival progress becomes 2,
        // and arriving at stop 2 ends the phase.
        if (work.phase().equals("COLLECT")) {
            List<BlockPos> sources = pickupSources(town, work);
            // Clamped to the last stop, in case the stop list got shorter since progress was
            // written.
            int index = Math.min(work.progress(), sources.size() - 1);
            if (!at(level, town, villager, work, sources.get(index)))
                return;
            // After the last stop, return jobs go straight to RETURN, because the depot is their
            // destination; every other job travels to its target with progress reset.
            town.work.put(work.id(), index + 1 < sources.size() ? work.state("COLLECT", index + 1)
                    : work.state((work.type().equals("logistics_return") || MasterWork.returning(work)) ? "RETURN" : "TRAVEL", 0));
            return;
        }

        // Permission for the target is checked on every TRAVEL call, so a target that stops being
        // permitted blocks the job before the villager walks on.
        if (work.phase().equals("TRAVEL")) {
            // block either requeues an empty-handed job or releases it, so any cargo and tool go
            // back through a logistics return.
            if (!ColonyRuntime.permitted(level, town, work.target(), false))
                block(level, town, villager, work, "not_authorized", config);
            else if (!at(level, town, villager, work, work.target()))
                return;
            else
                town.work.put(work.id(), work.state("WORK", 0));
            return;
        }

        // The villager stands still and faces the center of the target block for the whole WORK
        // phase.
        if (work.phase().equals("WORK")) {
            villager.getNavigation().stop();
            villager.getLookControl().setLookAt(work.target().getX() + 0.5, work.target().getY() + 0.5, work.target().getZ() + 0.5);
            // Recomputed on every call, because it depends on the live block state and on the tool
            // the job carries.
            int duration = duration(level, town, work, config);
            if (work.type().equals("mastery"))
                MasterWork.animate(level, villager, work);
            // Progress grows by 10 per call until it reaches the duration. With a duration of 200,
            // the job performs on the call after twenty increments.
            if (work.progress() < duration) {
                town.work.put(work.id(), work.state("WORK", work.progress() + 10));
                // work still holds the old progress, so the swing and particle fire when the old
                // value is a multiple of 20, which is every other call.
                if (work.progress() % 20 == 0) {
                    villager.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT);
                    level.sendParticles(ParticleTypes.HAPPY_VILLAGER, villager.getX(), villager.getY() + 1.1, villager.getZ(),
                            1, 0.1, 0.1, 0.1, 0);
                }
                return;
            }
            // Runs the performer for the job's type. Each performer is expected to move the job on
            // itself, for example into RETURN. An unknown type gives false.
            boolean success = switch (work.type()) {
                case "crafting", "cooking" -> craft(level, town, work);
                case "agriculture", "gathering", "woodworking", "quarrying" -> harvest(level, town, villager, work);
                case "replant" -> replant(level, town, work);
                case "processing", "alchemy", "supply_machine" -> process(level, town, villager, work);
                case "building", "repair" -> ColonyConstruction.perform(level, town, villager, work, config);
                case "mastery" -> MasterWork.perform(level, town, villager, work);
                case "research" -> ColonyResearch.perform(level, town, villager, work);
                case "path" -> ColonyPaths.perform(level, town, work);
                case "plant_field" -> ColonyAgriculture.plant(level, town, villager, work);
                case "compost" -> ColonyAgriculture.compost(level, town, work);
                case "husbandry", "fishing" -> ColonyFieldwork.perform(level, town, villager, work);
                case "repair_tool" -> repairTool(level, town, work);
                case "medicine" -> ColonyMedicine.perform(level, town, villager, work);
                default -> false;
            };
            // Any failed performer blocks the job as changed_or_occupied, which requeues it or
            // releases its cargo and tool.
            if (!success)
                block(level, town, villager, work, "changed_or_occupied", config);
            return;
        }

        // The tool travels back with the cargo, so fitting and storing always consider both
        // together.
        if (work.phase().equals("RETURN")) {
            List<ItemStack> cargo = new ArrayList<>(work.cargo());
            if (!work.tool().isEmpty())
                cargo.add(work.tool());
            // Picks the nearest store by squared distance that is not retired, sits in a loaded
            // chunk, is permitted, and can take the whole cargo at once.
            Optional<ColonyStore> depot = town.stores.values().stream()
                    .filter(store -> !store.retired && level.hasChunkAt(store.pos)
                            && ColonyRuntime.permitted(level, town, store.pos, false) && town.fitsAt(store, cargo))
                    .min(Comparator.comparingDouble(store -> villager.blockPosition().distSqr(store.pos)));
            // When no store fits, the job stays in RETURN with progress 0. Its status becomes
            // store_full and its retry time is 40 ticks ahead; every other field is copied
            // unchanged.
            if (depot.isEmpty()) {
                town.work.put(work.id(), new ColonyWork(work.id(), work.type(), work.worker(), work.source(),
                        work.target(), work.recipe(), "RETURN", 0, work.attempts(), ColonyRuntime.now(level) + 40L,
                        "store_full", work.cargo(), work.tool(), work.sourceKey(), work.priority(), work.created()));
                return;
            }
            if (!at(level, town, villager, work, depot.get().pos))
                return;
            // MasterWork gets the first chance to deliver master jobs. When it does, the normal
            // store and completion accounting below is skipped.
            if (MasterWork.delivered(level, town, villager, work, depot.get())) {
                clearVisual(villager);
                return;
            }
            // If the chosen store refuses the cargo, the job stays in RETURN and tries again on a
            // later call.
            if (!town.putAt(depot.get(), cargo))
                return;
            town.work.put(work.id(), work.returned());
            clearVisual(villager);
            // The per-worker, per-profession completion count feeds fitness, so villagers who
            // finish a kind of work are preferred for it later, up to a cap.
            town.numbers.merge("completed/" + worker + "/" + profession(work), 1L, Long::sum);
            town.numbers.merge("delivered", 1L, Long::sum);
            ColonyState.get(level.getServer()).setDirty();
        }
    }

    /**
     * Gives the WORK length in ticks. Master jobs use MasterWork's value. Medicine uses the
     * ailment care time, and everything else uses taskTicks. Tree felling, tool repair and block
     * hardness can then raise that base.
     */
    private static int duration(ServerLevel level, ColonyTown town, ColonyWork work, ColonyConfig config) {
        if (work.type().equals("mastery"))
            return MasterWork.duration(work);
        int base = work.type().equals("medicine")
                ? AilmentConfig.get(level.getServer()).orElse(AilmentConfig.DEFAULT).careTicks()
                : config.taskTicks();
        // A rooted tree scales the base by its trunk size, capped at 600. For example, a base of
        // 100 and a trunk of 8 gives min(600, 800) = 600.
        if (work.type().equals("woodworking") && !work.recipe().equals("leaves")
                && ColonyForestry.rooted(level, work.target()))
            base = Math.min(600, base * Math.max(1, ColonyForestry.trunk(level, town, work.target())));
        // Repair time multiplies by the number of batches. multiplyExact throws instead of
        // wrapping if that product overflows an int.
        if (work.type().equals("repair_tool"))
            base = Math.multiplyExact(base, ColonyToolRepair.batches(work));
        // Harvesting blocks takes at least hardness × 30 / tool speed, rounded up and capped at
        // 600. A tool speed below 1, or no tool, counts as 1. For example, hardness 1.5 with tool
        // speed 2 gives ceil(22.5) = 23, and that replaces the base only if it is larger. Negative
        // hardness counts as 0.
        if (Set.of("woodworking", "quarrying").contains(work.type())) {
            BlockState state = level.getBlockState(work.target());
            float speed = work.tool().isEmpty() ? 1f : work.tool().getDestroySpeed(state);
            base = Math.max(base, Math.min(600, (int) Math.ceil(Math.max(0f, state.getDestroySpeed(level, work.target()))
                    * 30f / Math.max(1f, speed))));
        }
        return base;
    }

    /**
     * Returns the job this villager takes, or null. The villager must not be reserved for a ram or
     * be a defender. The count of assigned non-patrol jobs plus active rams must stay under
     * workersPerColony; with a cap of 6, four workers and two rams already block a claim. The
     * villager's hand must be empty or hold a lent tool.
     */
    private static ColonyWork claim(ServerLevel level, ColonyTown town, Villager villager, ColonyConfig config) {
        if (RamHelpers.reserved(villager) || CivicRuntime.identity(villager).role().defender()
                || town.live().stream().filter(w -> !w.worker().isEmpty()
                && !w.type().equals("patrol")).count() + RamHelpers.activeCount(level, town)
                >= config.workersPerColony()
                || !villager.getMainHandItem().isEmpty() && !villager.entityTags().contains(VISUAL))
            return null;

        // Looks only at unassigned QUEUED jobs whose retry time has passed, taking the lowest
        // priority number first and breaking ties by job id, so the order is the same on every
        // call.
        for (ColonyWork work : town.live().stream()
                .filter(w -> w.worker().isEmpty() && w.phase().equals("QUEUED") && w.retry() <= ColonyRuntime.now(level))
                .sorted(Comparator.comparingInt(ColonyWork::priority).thenComparingLong(ColonyWork::id)).toList()) {
            // Ranks every eligible resident for this job by fitness, highest first, with ties
            // broken by UUID text. The claim goes through only when this villager is first. A
            // lower-ranked villager skips to the next job, so each job ends up with the
            // best-fitting idle resident.
            List<Villager> candidates = ColonyRuntime.residents(level, town).stream()
                    .filter(candidate -> !RamHelpers.reserved(candidate) && !candidate.isBaby()
                            && candidate.getHealth() >= candidate.getMaxHealth() * 0.35f
                            && !candidate.hasEffect(MobEffects.POISON)
                            && !CivicRuntime.identity(candidate).role().defender() && !candidate.isSleeping()
                            && candidate.getTradingPlayer() == null && job(town, candidate.getUUID().toString()) == null
                            && MasterVocations.eligible(town, candidate, work)
                            && (candidate.getMainHandItem().isEmpty() || candidate.entityTags().contains(VISUAL)))
                    .sorted(Comparator.comparingInt((Villager candidate) -> fitness(candidate, town, work)).reversed()
                            .thenComparing(candidate -> candidate.getUUID().toString())).toList();
            // Candidate is compared by identity, because the list holds the same entity objects
            // from the residents lookup.
            if (candidates.isEmpty() || candidates.getFirst() != villager)
                continue;
            // Both ends must be loaded. Otherwise the job is blocked with a retry delay so it is
            // not checked again every call.
            if (!level.hasChunkAt(work.source()) || !level.hasChunkAt(work.target())) {
                town.work.put(work.id(), work.block(ColonyRuntime.now(level) + config.blockedRetryTicks(), "unobserved"));
                continue;
            }
            if (!ColonyRuntime.permitted(level, town, work.source(), false)
                    || !ColonyRuntime.permitted(level, town, work.target(), false)) {
                town.work.put(work.id(), work.block(ColonyRuntime.now(level) + config.blockedRetryTicks(), "not_authorized"));
                continue;
            }
            // Snapshots each active store before reserving. The reservation branches below may
            // take from any of them, and the snapshots are compared afterwards to find the stores
            // the worker must visit.
            Map<ColonyStore, List<ItemStack>> before = new LinkedHashMap<>();
            for (ColonyStore store : town.stores.values())
                if (!store.retired)
                    before.put(store, store.snapshot());

            List<ItemStack> cargo = new ArrayList<>(work.cargo());
            ItemStack tool = work.tool();
            // Each branch reserves what its job type needs. On failure it puts back any tool it
            // took and moves to the next job, sometimes first blocking the job with a reason. The
            // stores changed by a successful reservation become the pickup stops.
            if (MasterWork.handles(work)) {
                if (!MasterWork.returning(work)) {
                    ProfessionServices.Service service = MasterWork.service(work.recipe());
                    if (service == null)
                        continue;
                    Item masterTool = MasterWork.tool(service.profession());
                    // A master tool of AIR means the trade needs no tool. A tool the job already
                    // carries is kept as it is.
                    if (tool.isEmpty() && masterTool != Items.AIR) {
                        tool = takeTool(town, MasterWork.toolTag(service.profession()), masterTool);
                        if (tool.isEmpty()) {
                            town.work.put(work.id(), work.block(ColonyRuntime.now(level) + config.blockedRetryTicks(),
                                    "need_tool"));
                            continue;
                        }
                    }
                    // Only jobs without cargo reserve materials. A job that already carries cargo,
                    // such as one brought back after a release, keeps what it holds.
                    if (cargo.isEmpty()) {
                        List<ItemStack> reserved = MasterWork.reserve(level, town, work);
                        if (reserved == null) {
                            // The tool goes back to the stores only when it was taken during this
                            // claim. A tool the job already carried stays with the job.
                            if (work.tool().isEmpty() && !tool.isEmpty())
                                town.putAll(List.of(tool));
                            continue;
                        }
                        cargo.addAll(reserved);
                    }
                }
            } else if (work.type().equals("crafting") || work.type().equals("cooking")) {
                // The quote uses the tier of the block at the target. If materials are short, the
                // job is blocked naming the first missing item in registry-key order, so the
                // reason is the same from call to call.
                int tier = IndustryCatalog.tier(level.getBlockState(work.target()));
                ColonyRecipes.Quote quote = ColonyRecipes.quote(level, town, work.recipe(), tier);
                if (quote == null)
                    continue;
                List<ItemStack> materials = town.take(quote.cost());
                if (materials == null) {
                    Optional<Map.Entry<Item, Integer>> missing = quote.cost().entrySet().stream()
                            .filter(entry -> town.count(entry.getKey()) < entry.getValue())
                            .sorted(Comparator.comparing(entry -> BuiltInRegistries.ITEM.getKey(entry.getKey()).toString()))
                            .findFirst();
                    missing.ifPresent(entry -> town.work.put(work.id(), work.block(
                            ColonyRuntime.now(level) + config.blockedRetryTicks(),
                            "material/" + BuiltInRegistries.ITEM.getKey(entry.getKey()))));
                    continue;
                }
                cargo.addAll(materials);
                // Records the tier the cost was quoted at. craft and recover then refuse to finish
                // if the station has since become a lower tier.
                town.numbers.put("station_tier/" + work.id(), (long) tier);
            } else if (work.type().equals("replant")) {
                // One seed of the resolved item is taken. A replant job normally has no tool, so
                // the put-back only matters for a job that already carried one.
                Item seed = ColonyRecipes.resolve(work.recipe());
                List<ItemStack> materials = town.take(Map.of(seed, 1));
                if (materials == null) {
                    if (!tool.isEmpty())
                        town.putAll(List.of(tool));
                    continue;
                }
                cargo.addAll(materials);
            } else if (work.type().equals("plant_field")) {
                // Field planting needs a hoe from the stores, or exactly a wooden hoe if the tag
                // finds nothing, plus one seed. The hoe is returned when the seed is missing.
                tool = takeTool(town, ItemTags.HOES, Items.WOODEN_HOE);
                if (tool.isEmpty())
                    continue;
                Item seed = ColonyRecipes.resolve(work.recipe());
                List<ItemStack> materials = town.take(Map.of(seed, 1));
                if (materials == null) {
                    town.putAll(List.of(tool));
                    continue;
                }
                cargo.addAll(materials);
            } else if (work.type().equals("research")) {
                // Research costs one book and two paper, taken together or not at all.
                List<ItemStack> materials = town.take(Map.of(Items.BOOK, 1, Items.PAPER, 2));
                if (materials == null)
                    continue;
                cargo.addAll(materials);
            } else if (work.type().equals("path")) {
                tool = takeTool(town, ItemTags.SHOVELS, Items.WOODEN_SHOVEL);
                if (tool.isEmpty())
                    continue;
            } else if (work.type().equals("compost") && work.recipe().equals("seed")) {
                // Only compost jobs whose recipe is seed consume anything, namely one wheat seed.
                // Other compost jobs claim with empty cargo.
                List<ItemStack> materials = town.take(Map.of(Items.WHEAT_SEEDS, 1));
                if (materials == null)
                    continue;
                cargo.addAll(materials);
            } else if (work.type().equals("medicine")) {
                // Medicine replaces the cargo with what ColonyMedicine reserves. Null blocks the
                // job as medicine_missing.
                cargo = ColonyMedicine.reserve(level, town, work);
                if (cargo == null) {
                    town.work.put(work.id(), work.block(ColonyRuntime.now(level) + config.blockedRetryTicks(),
                            "medicine_missing"));
                    continue;
                }
            } else if (work.type().equals("building") || work.type().equals("repair")) {
                // Construction replaces the cargo with its own reservation. Null skips the job
                // without blocking it.
                cargo = ColonyConstruction.reserve(level, town, work);
                if (cargo == null)
                    continue;
            } else if (work.type().equals("processing") || work.type().equals("alchemy")
                    || work.type().equals("supply_machine") || work.type().equals("repair_tool")) {
                // All machine-style work reserves through reserveProcessing. An empty list, as for
                // collect_ recipes, still lets the claim go through.
                List<ItemStack> reserved = reserveProcessing(level, town, work);
                if (reserved == null)
                    continue;
                cargo = reserved;
            } else if (Set.of("agriculture", "woodworking", "quarrying", "husbandry", "fishing")
                    .contains(work.type()) && !work.recipe().equals("leaves") && tool.isEmpty()) {
                // Gathering jobs that still lack a tool take one by tag, chosen in toolTag. For a
                // null tag they take an exact fallback item: a fishing rod for fishing, otherwise
                // shears. For quarrying the target state is passed, so the tool must be able to
                // drop that block. Leaves jobs never take a tool.
                tool = takeTool(town, toolTag(level, work),
                        work.type().equals("fishing") ? Items.FISHING_ROD : Items.SHEARS,
                        work.type().equals("quarrying") ? level.getBlockState(work.target()) : null);
                if (tool.isEmpty()) {
                    town.work.put(work.id(), work.block(ColonyRuntime.now(level) + config.blockedRetryTicks(),
                            "need_tool"));
                    continue;
                }
            }
            // Stores whose contents changed while reserving become pickup stops
            List<BlockPos> origins = new ArrayList<>();
            // Compares all 27 slots of each snapshot with the live store. Any difference makes
            // that store a stop, whether the reservation took items from it or put a tool back
            // into it.
            for (Map.Entry<ColonyStore, List<ItemStack>> entry : before.entrySet()) {
                boolean changed = false;
                for (int slot = 0; slot < 27; slot++)
                    if (!ItemStack.matches(entry.getValue().get(slot), entry.getKey().items.get(slot)))
                        changed = true;
                if (changed)
                    origins.add(entry.getKey().pos);
            }
            // Stops are saved as comma-separated packed positions in the same key pickupSources
            // reads.
            if (!origins.isEmpty())
                town.strings.put("pickups/" + work.id(), origins.stream().map(pos -> Long.toString(pos.asLong()))
                        .collect(Collectors.joining(",")));
            // The cargo is frozen as an immutable copy, so later edits to the local list cannot
            // change the stored job.
            ColonyWork claimed = work.assign(villager.getUUID().toString(), tool, List.copyOf(cargo));
            town.work.put(work.id(), claimed);
            ColonyState.get(level.getServer()).setDirty();
            return claimed;
        }
        return null;
    }

    /**
     * Scores a candidate for a job. The score is its talent, plus its past completions in the
     * job's profession capped at 12, plus 20 for each matching profession bonus. For example, a
     * farmer with talent 5 and 30 agriculture completions scores 5 + 12 + 20 = 37.
     */
    private static int fitness(Villager villager, ColonyTown town, ColonyWork work) {
        Holder<VillagerProfession> profession = villager.getVillagerData().profession();
        int score = CivicRuntime.identity(villager).talent()
                + (int) Math.min(12L, town.number("completed/" + villager.getUUID() + "/" + profession(work)));
        if (work.type().equals("medicine")) {
            if (profession.is(VillagerProfession.CLERIC))
                score += 20;
            // A medicine recipe that starts with the candidate's own UUID pushes its score down by
            // 100, so other residents almost always rank ahead of it.
            if (work.recipe().startsWith(villager.getUUID() + "/"))
                score -= 100;
        }
        if ((work.recipe().startsWith("spin_") || ColonyTextiles.handles(work.recipe()))
                && profession.is(VillagerProfession.SHEPHERD))
            score += 20;
        if (work.type().equals("agriculture") && profession.is(VillagerProfession.FARMER)
                || work.type().equals("fishing") && profession.is(VillagerProfession.FISHERMAN)
                || work.type().equals("crafting") && profession.is(VillagerProfession.TOOLSMITH)
                || work.type().equals("building") && profession.is(VillagerProfession.MASON)
                || work.type().equals("alchemy") && profession.is(VillagerProfession.CLERIC))
            score += 20;
        return score;
    }

    /**
     * Gives the profession key used for completion counts and fitness. The first matching check
     * wins. For example, a ram_head_ recipe handled by ColonyRams counts as logistics, not
     * engineering, and a press_ recipe counts as engineering.
     */
    private static String profession(ColonyWork work) {
        if (MasterWork.handles(work) && MasterWork.service(work.recipe()) != null)
            return MasterWork.service(work.recipe()).trade();
        if (ColonyMaturation.tailoring(work.recipe()))
            return "tailoring";
        if (ColonyLapidary.handles(work.recipe()))
            return "engineering";
        if (work.recipe().equals("support_catapult") || work.recipe().equals("siege_ram")
                || work.recipe().startsWith("ram_head_") && !ColonyRams.handles(work.recipe())
                || work.recipe().equals("mooring_bolt") || work.recipe().startsWith("press_"))
            return "engineering";
        if (work.recipe().startsWith("spin_") || ColonyTextiles.handles(work.recipe()))
            return "tailoring";
        if (ColonyCatapults.handles(work.recipe()) || ColonyRail.handles(work.recipe())
                || ColonyBallistas.handles(work.recipe()) || ColonyRams.handles(work.recipe())
                || ColonyTurrets.handles(work.recipe()))
            return "logistics";
        if (ColonyBrewing.handles(work.recipe()))
            return "alchemy";
        if (ColonyMilling.handles(work.recipe()) || ColonyMaturation.handles(work.recipe()))
            return "cooking";
        return profession(work.type());
    }

    /**
     * Fallback by job type. Types not listed, such as crafting, cooking, agriculture or fishing,
     * use the type name itself.
     */
    private static String profession(String type) {
        return switch (type) {
            case "woodworking" -> "woodworking";
            case "quarrying" -> "mining";
            case "building", "repair", "path" -> "construction";
            case "compost" -> "agriculture";
            case "gathering", "replant" -> "botany";
            case "processing", "supply_machine" -> "engineering";
            case "repair_tool" -> "smithing";
            case "research" -> "scribing";
            case "logistics_return" -> "logistics";
            default -> type;
        };
    }

    /**
     * Reads the stops stored by claim and keeps at most eight. With no stored stops, or with text
     * that does not parse, the job's source is the single stop.
     */
    private static List<BlockPos> pickupSources(ColonyTown town, ColonyWork work) {
        String stored = town.string("pickups/" + work.id());
        if (stored.isEmpty())
            return List.of(work.source());
        try {
            return Arrays.stream(stored.split(",")).limit(8).map(text -> BlockPos.of(Long.parseLong(text))).toList();
        } catch (NumberFormatException ignored) {
            return List.of(work.source());
        }
    }

    /**
     * Quarrying picks shovels for shovel-mineable blocks and pickaxes otherwise. Null tells
     * takeTool to match the fallback item exactly.
     */
    private static TagKey<Item> toolTag(ServerLevel level, ColonyWork work) {
        return switch (work.type()) {
            case "woodworking" -> ItemTags.AXES;
            case "quarrying" -> level.getBlockState(work.target()).is(BlockTags.MINEABLE_WITH_SHOVEL)
                    ? ItemTags.SHOVELS : ItemTags.PICKAXES;
            case "agriculture" -> ItemTags.HOES;
            default -> null;
        };
    }

    /**
     * No target state means any tool that matches is accepted.
     */
    private static ItemStack takeTool(ColonyTown town, TagKey<Item> tag, Item fallback) {
        return takeTool(town, tag, fallback, null);
    }

    /**
     * Scans active stores in map order and takes the first stack that matches: a single, unbroken
     * tool matching the tag, or the exact fallback item when the tag is null. If the target block
     * needs the right tool to drop, the tool must also be right for it. The stack is copied and
     * its store count set to zero, which removes it from that store.
     */
    private static ItemStack takeTool(ColonyTown town, TagKey<Item> tag, Item fallback, BlockState target) {
        for (ColonyStore candidate : town.stores.values()) {
            if (candidate.retired)
                continue;
            for (ItemStack stack : candidate.items) {
                if (!stack.isEmpty() && (tag == null ? stack.is(fallback) : stack.is(tag))
                        && stack.getCount() == 1 && stack.getDamageValue() < stack.getMaxDamage()
                        && (target == null || !target.requiresCorrectToolForDrops() || stack.isCorrectToolForDrops(target))) {
                    ItemStack tool = stack.copy();
                    stack.setCount(0);
                    return tool;
                }
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * no_walkable_entry also writes an avoid/ time 1200 ticks ahead for the target position. An
     * empty-handed job is requeued with a retry delay and its visuals cleared. A job holding cargo
     * or a tool is released instead, so those items get a logistics return.
     */
    private static void block(ServerLevel level, ColonyTown town, Villager villager, ColonyWork work, String reason,
                              ColonyConfig config) {
        if (reason.equals("no_walkable_entry"))
            town.numbers.put("avoid/" + work.target().asLong(), ColonyRuntime.now(level) + 1200L);
        if (work.cargo().isEmpty() && work.tool().isEmpty()) {
            town.work.put(work.id(), work.block(ColonyRuntime.now(level) + config.blockedRetryTicks(), reason));
            clearVisual(villager);
        } else {
            release(level, town, work.worker(), villager.blockPosition(), reason);
        }
        ColonyState.get(level.getServer()).setDirty();
    }

    /**
     * Lists up to eight standing spots near the target, nearest to the villager first. Spots range
     * from three blocks below to two above, or five below for construction, and zero to two blocks
     * out on each horizontal side. Each spot must be permitted, dry and clear for two blocks of
     * height, stand on a sturdy floor, and give a line of sight to the work from standing eye
     * height. The LinkedHashSet removes the copies that distance 0 makes for all four sides.
     */
    private static List<BlockPos> stands(ServerLevel level, ColonyTown town, Villager villager,
                                         BlockPos target, double reach, boolean construction) {
        LinkedHashSet<BlockPos> values = new LinkedHashSet<>();
        for (int down = construction ? -5 : -3; down <= 2; down++)
            for (int distance = 0; distance <= 2; distance++)
                for (Direction side : Direction.Plane.HORIZONTAL) {
                    BlockPos stand = target.relative(side, distance).offset(0, down, 0);
                    if (ColonyRuntime.permitted(level, town, stand, false) && level.hasChunkAt(stand.above())
                            && level.getBlockState(stand).getFluidState().isEmpty()
                            && level.getBlockState(stand).getCollisionShape(level, stand).isEmpty()
                            && level.getBlockState(stand.above()).getCollisionShape(level, stand.above()).isEmpty()
                            && level.getBlockState(stand.below()).isFaceSturdy(level, stand.below(), Direction.UP)) {
                        Vec3 eyes = new Vec3(stand.getX() + 0.5, stand.getY() + villager.getEyeHeight(), stand.getZ() + 0.5);
                        if (visibleWork(level, villager, eyes, target, reach, construction))
                            values.add(stand);
                    }
                }
        return values.stream().sorted(Comparator.comparingDouble(stand -> villager.blockPosition().distSqr(stand)))
                .limit(8).toList();
    }

    /**
     * Gives true once the villager can see and reach the position from where it stands; otherwise
     * it starts navigation and gives false. Navigation is tried at most once every 40 ticks per
     * villager. Three calls in a row that find no usable stand block the job as no_walkable_entry,
     * and any accepted path resets that count.
     */
    private static boolean at(ServerLevel level, ColonyTown town, Villager villager, ColonyWork work, BlockPos pos) {
        // Records the villager's position on every attempt under route_observed for this job.
        town.strings.put("route_observed/" + work.id(), Long.toString(villager.blockPosition().asLong()));
        if (!level.hasChunkAt(pos)) {
            block(level, town, villager, work, "chunk_unloaded", ColonyConfig.get(level.getServer()));
            return false;
        }
        // Reach is a squared distance: 20.25 is 4.5 blocks, for felling, quarrying and
        // construction, and 6.25 is 2.5 blocks for everything else.
        double reach = Set.of("woodworking", "quarrying", "building", "repair").contains(work.type()) ? 20.25 : 6.25;
        boolean construction = Set.of("building", "repair").contains(work.type());
        if (visibleWork(level, villager, villager.getEyePosition(), pos, reach, construction))
            return true;
        long current = ColonyRuntime.now(level);
        String stamp = "navigate_at/" + villager.getUUID();
        // Throttle: within 40 ticks of the last try this only reports not there yet, without
        // asking for a new path.
        if (current - town.number(stamp) < 40L)
            return false;
        town.numbers.put(stamp, current);
        boolean accepted = false;
        for (BlockPos stand : stands(level, town, villager, pos, reach, construction))
            if (ColonyRuntime.navigate(villager, stand)) {
                accepted = true;
                break;
            }
        if (!accepted) {
            int failures = (int) town.number("path_fail/" + work.id()) + 1;
            town.numbers.put("path_fail/" + work.id(), (long) failures);
            if (failures >= 3)
                block(level, town, villager, work, "no_walkable_entry", ColonyConfig.get(level.getServer()));
        } else
            town.numbers.remove("path_fail/" + work.id());
        return false;
    }

    /**
     * Counts the work as visible when a collider ray from the eyes reaches a test point within the
     * squared reach, either missing everything or first hitting the target block. Construction
     * adds points just inside each of the six faces, so a block boxed in on some sides can still
     * be worked from an open face.
     */
    static boolean visibleWork(ServerLevel level, Villager villager, Vec3 eyes, BlockPos target,
                               double reach, boolean construction) {
        Vec3 center = Vec3.atCenterOf(target);
        List<Vec3> points = new ArrayList<>();
        points.add(center);
        if (construction)
            for (Direction side : Direction.values())
                points.add(center.add(side.getStepX() * 0.49, side.getStepY() * 0.49, side.getStepZ() * 0.49));
        for (Vec3 point : points) {
            if (eyes.distanceToSqr(point) > reach)
                continue;
            BlockHitResult hit = level.clip(new ClipContext(
                    eyes, point, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, villager));
            if (hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(target))
                return true;
        }
        return false;
    }

    // Throwaway town whose only store holds the worker's cargo
    private static ColonyTown escrow(ColonyTown town, ColonyWork work) {
        // A new town with the same charter and one store at the job's source, filled with copies
        // of the cargo. Only the first 27 stacks fit, and stacks beyond that are left out. The
        // real town's stores are never touched through it.
        ColonyTown copy = new ColonyTown(town.charter);
        ColonyStore store = new ColonyStore("escrow", work.source());
        int slot = 0;
        for (ItemStack stack : work.cargo())
            if (slot < 27)
                store.items.set(slot++, stack.copy());
        copy.stores.put(store.id, store);
        return copy;
    }

    /**
     * Finishes a crafting or cooking batch using only the job's cargo. It re-checks that the
     * station is loaded, authorized, permitted, still a table and at least the recorded tier. It
     * then quotes the recipe against an escrow at that tier and pays the cost from a second
     * escrow. The prepared output, any remainders and the unused cargo become the results.
     */
    private static boolean craft(ServerLevel level, ColonyTown town, ColonyWork work) {
        if (!level.hasChunkAt(work.target()) || !authorizedStation(town, work.target())
                || !ColonyRuntime.permitted(level, town, work.target(), false)
                || !IndustryCatalog.isTable(level.getBlockState(work.target()))
                || IndustryCatalog.tier(level.getBlockState(work.target())) < town.number("station_tier/" + work.id()))
            return false;
        int tier = (int) town.number("station_tier/" + work.id());
        ColonyRecipes.Quote quote = ColonyRecipes.quote(level, escrow(town, work), work.recipe(), tier);
        if (quote == null)
            return false;
        ColonyTown proposal = escrow(town, work);
        if (proposal.take(quote.cost()) == null)
            return false;

        List<ItemStack> results = new ArrayList<>();
        ItemStack output = quote.output().copy();
        results.add(Freshness.prepared(level.getServer(), output));
        results.addAll(quote.remainders());
        for (ColonyStore store : proposal.stores.values())
            for (ItemStack stack : store.items)
                if (!stack.isEmpty())
                    results.add(stack.copy());
        // deployDepot may use the results directly. When it does not, the results become the cargo
        // and the job returns them to a store. Either way the batch counts as a success.
        if (!ColonyConstruction.deployDepot(level, town, work, results)) {
            ColonyWork returning = work.cargo(List.copyOf(results), work.tool()).state("RETURN", 0);
            town.work.put(work.id(), returning);
        }
        ColonyState.get(level.getServer()).setDirty();
        return true;
    }

    /**
     * Harvests the target block. The block must be permitted. Blocks marked structural are
     * refused, except agriculture in a town of natural origin. Rooted trees are handed to
     * ColonyForestry to fell. Everything else is checked and priced into a proposal town, and the
     * block change is applied through ColonyCommit together with that proposal.
     */
    private static boolean harvest(ServerLevel level, ColonyTown town, Villager villager, ColonyWork work) {
        BlockPos target = work.target();
        if (!ColonyRuntime.permitted(level, town, target, true)
                || ColonyRuntime.structural(town, target)
                && !(town.charter.origin().equals("natural") && work.type().equals("agriculture")))
            return false;
        BlockState state = level.getBlockState(target);
        if (work.type().equals("woodworking") && !work.recipe().equals("leaves")
                && ColonyForestry.rooted(level, target))
            return ColonyForestry.fell(level, town, villager, work);
        // Air and blocks with a block entity are never harvested here, so container contents are
        // not lost through drops.
        if (state.isAir() || state.hasBlockEntity())
            return false;
        // A linked plant counts as ripe at age 3 unless its kind ends in sapling. It then yields
        // its own block item and is reset to age 0 rather than broken.
        boolean linkedRipe = state.getBlock() instanceof LinkedPlantBlock plant
                && !plant.kind.endsWith("sapling") && state.getValue(LinkedPlantBlock.AGE) == 3;
        if (work.type().equals("agriculture") && !linkedRipe
                && !(state.getBlock() instanceof CropBlock crop && crop.isMaxAge(state)))
            return false;
        if (work.type().equals("woodworking") && (work.recipe().equals("leaves")
                ? !state.is(BlockTags.LEAVES) : !state.is(BlockTags.LOGS)))
            return false;
        if (work.type().equals("quarrying") && !ColonySurvey.quarryMaterial(state))
            return false;
        if (work.type().equals("quarrying")
                && (!ColonySurvey.extractableQuarry(level, town, target)
                || !level.getEntitiesOfClass(LivingEntity.class, new AABB(target.above()).inflate(0.1),
                Entity::isAlive).isEmpty()))
            return false;
        // A block that needs the right tool to drop is refused without one, so the harvest never
        // destroys it for nothing.
        if (state.requiresCorrectToolForDrops() && (work.tool().isEmpty()
                || !work.tool().isCorrectToolForDrops(state)))
            return false;

        List<ItemStack> drops = linkedRipe
                ? new ArrayList<>(List.of(new ItemStack(state.getBlock().asItem())))
                : new ArrayList<>(Block.getDrops(state, level, target, null, villager, work.tool()));
        // More than 12 drop stacks is refused, which keeps the job's cargo small.
        if (drops.size() > 12)
            return false;
        Item requiredSeed = null;
        BlockState desired = Blocks.AIR.defaultBlockState();
        ColonyTown proposal = ColonyCommit.copy(level, town);
        if (linkedRipe) {
            desired = state.setValue(LinkedPlantBlock.AGE, 0);
        } else if (work.type().equals("agriculture")) {
            // Only wheat, carrots, potatoes and beetroots can be replanted. One seed is taken out
            // of the drops and the crop is reset to its default, unripe state. A crop whose drops
            // contain no seed is not harvested at all.
            requiredSeed = state.is(Blocks.WHEAT) ? Items.WHEAT_SEEDS
                    : state.is(Blocks.CARROTS) ? Items.CARROT : state.is(Blocks.POTATOES) ? Items.POTATO
                    : state.is(Blocks.BEETROOTS) ? Items.BEETROOT_SEEDS : null;
            if (requiredSeed == null)
                return false;
            boolean replant = false;
            for (ItemStack stack : drops)
                if (stack.is(requiredSeed) && stack.getCount() > 0) {
                    stack.shrink(1);
                    replant = true;
                    break;
                }
            if (!replant)
                return false;
            desired = state.getBlock().defaultBlockState();
        } else if (work.type().equals("gathering") && state.is(Blocks.SWEET_BERRY_BUSH)) {
            // Berry bushes at age 2 or more give exactly 2 berries and drop back to age 1 instead
            // of being broken.
            if (state.getValue(SweetBerryBushBlock.AGE) < 2)
                return false;
            drops = new ArrayList<>(List.of(new ItemStack(Items.SWEET_BERRIES, 2)));
            desired = state.setValue(SweetBerryBushBlock.AGE, 1);
        } else if (work.type().equals("gathering") && state.is(Blocks.SUGAR_CANE)) {
            // Sugar cane is cut only when more cane is below it, so the bottom stalk stays and
            // keeps growing.
            if (!level.getBlockState(target.below()).is(Blocks.SUGAR_CANE))
                return false;
        } else if (work.type().equals("quarrying")) {
            // Marks the quarried position as spent by this job id. replant clears the marker again
            // when something is planted there.
            proposal.numbers.put("spent/" + target.asLong(), work.id());
        }
        // One point of wear per harvest. A tool worn out by it comes back empty and is not
        // returned.
        ItemStack nextTool = wear(work.tool());
        drops.removeIf(ItemStack::isEmpty);
        ColonyWork returning = work.cargo(List.copyOf(drops), nextTool).state("RETURN", 0);
        proposal.work.put(work.id(), returning);
        if (work.type().equals("woodworking") && !work.recipe().equals("leaves")) {
            // After a log is cut, a replant marker is left for the matching sapling, but only when
            // no log is below the cut and the sapling could survive there. planProcessing later
            // turns such markers into replant jobs.
            Item seedItem = ColonyRecipes.resolve(sapling(state));
            if (!level.getBlockState(target.below()).is(BlockTags.LOGS) && seedItem instanceof BlockItem seed
                    && seed.getBlock().defaultBlockState().canSurvive(level, target))
                proposal.strings.put("replant/" + target.asLong(), sapling(state));
        }
        // The town and the block change are handed to ColonyCommit together. Its result becomes
        // the harvest's success.
        return ColonyCommit.begin(level, town, proposal,
                List.of(new ColonyCommit.Change(target, state, desired)));
    }

    /**
     * Public view of the sapling lookup, so other classes can find the replant item for a felled
     * block.
     */
    public static String seedFor(BlockState state) {
        return sapling(state);
    }

    /**
     * Picks the item id by substring tests on the block's registry path, first match wins. For
     * example, birch_log gives the birch sapling, and anything that matches no test gives the oak
     * sapling.
     */
    private static String sapling(BlockState state) {
        String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        return path.contains("chorus") ? "braritec_rpg:linked_chorus_sapling"
                : path.contains("ash") ? "braritec_rpg:linked_ash_sapling"
                : path.contains("crimson") ? "minecraft:crimson_fungus" : path.contains("warped") ? "minecraft:warped_fungus"
                : path.contains("birch") ? "minecraft:birch_sapling" : path.contains("spruce") ? "minecraft:spruce_sapling"
                : path.contains("jungle") ? "minecraft:jungle_sapling" : path.contains("acacia") ? "minecraft:acacia_sapling"
                : path.contains("dark_oak") ? "minecraft:dark_oak_sapling" : path.contains("cherry") ? "minecraft:cherry_sapling"
                : path.contains("pale_oak") ? "minecraft:pale_oak_sapling" : path.contains("mangrove")
                ? "minecraft:mangrove_propagule" : "minecraft:oak_sapling";
    }

    /**
     * Plants the job's one seed at an empty, permitted target if the seed's block can survive
     * there. It also clears the position's replant and spent markers, and sends the job to RETURN
     * with empty cargo, so only the tool goes back.
     */
    private static boolean replant(ServerLevel level, ColonyTown town, ColonyWork work) {
        if (work.cargo().size() != 1 || !(work.cargo().getFirst().getItem() instanceof BlockItem seed)
                || !ColonyRuntime.permitted(level, town, work.target(), true)
                || !level.getBlockState(work.target()).isAir())
            return false;
        BlockState desired = seed.getBlock().defaultBlockState();
        if (!desired.canSurvive(level, work.target()))
            return false;
        ColonyTown proposal = ColonyCommit.copy(level, town);
        proposal.strings.remove("replant/" + work.target().asLong());
        proposal.numbers.remove("spent/" + work.target().asLong());
        proposal.work.put(work.id(), work.cargo(List.of(), work.tool()).state("RETURN", 0));
        return ColonyCommit.begin(level, town, proposal,
                List.of(new ColonyCommit.Change(work.target(), level.getBlockState(work.target()), desired)));
    }

    /**
     * Gives a worn copy of a damageable tool and leaves other stacks as they are. A tool that
     * reaches its max damage comes back empty. For example, a tool with max damage 59 at damage 58
     * comes back empty.
     */
    public static ItemStack wear(ItemStack tool) {
        if (tool.isEmpty() || !tool.isDamageableItem())
            return tool;
        ItemStack next = tool.copy();
        int damage = next.getDamageValue() + 1;
        if (damage >= next.getMaxDamage())
            return ItemStack.EMPTY;
        next.setDamageValue(damage);
        return next;
    }

    /**
     * Queues background work for this planning pass. The subsystem planners run first. Next come
     * replant markers that the town can supply a seed for, then fieldwork, then furnaces and then
     * copper retorts. Every machine job uses a machine/ source key for its block.
     */
    public static void planProcessing(ServerLevel level, ColonyTown town, ColonyConfig config, long now) {
        ColonyLapidary.plan(level, town, config, now);
        ColonyRedstone.plan(level, town, config, now);
        ColonyMilling.plan(level, town, config, now);
        ColonyTextiles.plan(level, town, config, now);
        ColonyMaturation.plan(level, town, config, now);
        ColonyRail.plan(level, town, config, now);
        ColonyTurrets.plan(level, town, config, now);
        ColonyBallistas.plan(level, town, config, now);
        ColonyCatapults.plan(level, town, config, now);
        ColonyRams.plan(level, town, config, now);
        ColonyBrewing.plan(level, town, config, now);
        // Only a loaded, empty target is queued, at priority 1, with its replant key as the source
        // key. A marker whose seed is not in stock waits for a later pass.
        for (Map.Entry<String, String> entry : List.copyOf(town.strings.entrySet())) {
            if (!entry.getKey().startsWith("replant/") || town.count(ColonyRecipes.resolve(entry.getValue())) <= 0)
                continue;
            BlockPos target = BlockPos.of(Long.parseLong(entry.getKey().substring("replant/".length())));
            if (level.hasChunkAt(target) && level.getBlockState(target).isAir())
                ColonyPlanner.enqueue(town, "replant", ColonyRuntime.depot(town), target, entry.getValue(),
                        entry.getKey(), 1, now, config);
        }
        ColonyFieldwork.plan(level, town, config, now);
        // Only furnaces that are permitted and registered as stations are considered. A full
        // output slot queues a collection. A furnace with empty input and fuel slots and no busy
        // machine job gets the first recipe whose condition holds.
        for (BlockPos furnace : ColonySurvey.get(level, town).sites("furnace")) {
            if (!ColonyRuntime.permitted(level, town, furnace, false) || !authorizedStation(town, furnace)
                    || !(level.getBlockEntity(furnace) instanceof AbstractFurnaceBlockEntity blast))
                continue;
            if (!blast.getItem(2).isEmpty()) {
                ColonyPlanner.enqueue(town, "supply_machine", furnace, furnace, "collect_furnace",
                        "machine/" + furnace.asLong(), 1, now, config);
            } else if (blast.getItem(0).isEmpty() && blast.getItem(1).isEmpty()
                    && !town.busy("machine/" + furnace.asLong())) {
                boolean smoker = level.getBlockState(furnace).getBlock() instanceof SmokerBlock;
                boolean blastOnly = level.getBlockState(furnace).getBlock() instanceof BlastFurnaceBlock;
                // Smokers can only take food recipes and blast furnaces only ore recipes. For
                // example, a plain furnace with 3 iron ingots and 5 raw iron in stock queues
                // smelt_iron, because fewer than 8 ingots are stored.
                String recipe = !smoker && town.count(Items.IRON_INGOT) < 8 && town.count(Items.RAW_IRON) > 0 ? "smelt_iron"
                        : !smoker && town.count(Items.COPPER_INGOT) < Math.max(8,
                        town.targets.getOrDefault("minecraft:copper_ingot", 0))
                        && town.count(Items.RAW_COPPER) > 0 ? "smelt_copper"
                        : !smoker && !blastOnly && town.count(Items.STONE) < town.targets.getOrDefault("minecraft:stone", 0)
                        && town.count(Items.COBBLESTONE) > 8 ? "make_stone"
                        : !smoker && !blastOnly && town.count(Items.GLASS)
                        < town.targets.getOrDefault("minecraft:glass", 0)
                        && town.count(Items.SAND) > 0 ? "glass"
                        : !smoker && !blastOnly && town.count(Items.CHARCOAL) < 8
                        && ColonyRecipes.countTag(town, ItemTags.LOGS) > 4 ? "charcoal"
                        : !blastOnly && town.count(MillCatalog.item("dough")) > 0 && town.count(
                        MillCatalog.item("hearth_flatbread"))
                        < town.targets.getOrDefault("braritec_rpg:hearth_flatbread", 8) ? "bake_flatbread"
                        : !blastOnly && town.count(Items.POTATO) > 4 && town.count(Items.BAKED_POTATO) < 8 ? "bake_potato"
                        : !blastOnly && town.count(Items.EGG) > 0 && town.count(
                        ColonyRecipes.resolve("braritec_rpg:baked_egg"))
                        < town.targets.getOrDefault("braritec_rpg:baked_egg", 0) ? "bake_egg"
                        : !blastOnly && town.count(Items.COD) > 0 ? "cook_cod"
                        : !blastOnly && town.count(Items.SALMON) > 0 ? "cook_salmon" : "";
                // An empty recipe means nothing is worth making right now, so this furnace gets no
                // job this pass.
                if (!recipe.isEmpty())
                    ColonyPlanner.enqueue(town, "processing", ColonyRuntime.depot(town), furnace, recipe,
                            "machine/" + furnace.asLong(), 1, now, config);
            }
        }
        // A copper retort with anything in slots 4 to 8 queues a collection at priority 2 and
        // skips planning. If its slots 0 to 3 are all empty, it gets the first recipe the town
        // holds fewer than 3 of and can pay for, queued at priority 3.
        for (BlockPos retort : ColonySurvey.get(level, town).sites("alchemy")) {
            if (authorizedStation(town, retort) && ColonyRuntime.permitted(level, town, retort, false)
                    && level.getBlockEntity(retort) instanceof LinkedMachineEntity machine
                    && machine.kind().equals("copper_retort")) {
                if (IntStream.range(4, 9).anyMatch(slot -> !machine.getItem(slot).isEmpty())) {
                    ColonyPlanner.enqueue(town, "supply_machine", retort, retort, "collect_retort",
                            "machine/" + retort.asLong(), 2, now, config);
                    continue;
                }
                if (IntStream.range(0, 4).allMatch(slot -> machine.getItem(slot).isEmpty()))
                    for (LinkedRetortRecipes.Recipe recipe : LinkedRetortRecipes.all())
                        if (town.count(recipe.output()) < 3 && retortCost(town, recipe) != null) {
                            ColonyPlanner.enqueue(town, "alchemy", ColonyRuntime.depot(town), retort, recipe.id(),
                                    "machine/" + retort.asLong(), 3, now, config);
                            break;
                        }
            }
        }
    }

    /**
     * A station is authorized only when its packed position has an entry under station/ in the
     * town's strings.
     */
    public static boolean authorizedStation(ColonyTown town, BlockPos position) {
        return town.strings.containsKey("station/" + position.asLong());
    }

    /**
     * Reserves a processing job's inputs and gives the taken stacks, or null so claim skips the
     * job. Recipes owned by a subsystem are routed to it. collect_ recipes reserve nothing. Tool
     * repair reserves through ColonyToolRepair. Alchemy and furnace recipes are priced here.
     */
    private static ArrayList<ItemStack> reserveProcessing(ServerLevel level, ColonyTown town, ColonyWork work) {
        if (ColonyLapidary.handles(work.recipe()))
            return ColonyLapidary.reserve(level, town, work);
        if (work.recipe().equals("redstone_fuel"))
            return ColonyRedstone.reserve(level, town, work);
        if (ColonyTextiles.handles(work.recipe()))
            return ColonyTextiles.reserve(level, town, work);
        if (ColonyMilling.handles(work.recipe()))
            return ColonyMilling.reserve(level, town, work);
        if (ColonyMaturation.handles(work.recipe()))
            return ColonyMaturation.reserve(level, town, work);
        if (ColonyRail.handles(work.recipe()))
            return ColonyRail.reserve(level, town, work);
        if (ColonyRams.handles(work.recipe()))
            return ColonyRams.reserve(level, town, work);
        if (ColonyCatapults.handles(work.recipe()))
            return ColonyCatapults.reserve(level, town, work);
        if (ColonyBallistas.handles(work.recipe()))
            return ColonyBallistas.reserve(level, town, work);
        if (ColonyTurrets.handles(work.recipe()))
            return ColonyTurrets.reserve(level, town, work);
        if (ColonyBrewing.handles(work.recipe()))
            return ColonyBrewing.reserve(level, town, work);
        if (work.recipe().startsWith("collect_"))
            return new ArrayList<>();
        if (work.type().equals("repair_tool"))
            return ColonyToolRepair.reserve(town, work);
        LinkedHashMap<Item, Integer> cost = new LinkedHashMap<>();
        // Alchemy takes the recipe's items plus one blaze powder, then its water bottles. If the
        // water cannot be taken, the items are put back and null comes back, so the stores end
        // unchanged.
        if (work.type().equals("alchemy")) {
            LinkedRetortRecipes.Recipe selected = LinkedRetortRecipes.all().stream()
                    .filter(recipe -> recipe.id().equals(work.recipe())).findFirst().orElse(null);
            if (selected == null)
                return null;
            Map<Item, Integer> paid = retortCost(town, selected);
            if (paid == null)
                return null;
            cost.putAll(paid);
            List<ItemStack> reserved = town.take(cost);
            if (reserved == null)
                return null;
            ArrayList<ItemStack> cargo = new ArrayList<>(reserved);
            int water = selected.inputs().stream().filter(LinkedRetortRecipes.Input::water)
                    .mapToInt(LinkedRetortRecipes.Input::count).sum();
            if (water > 0) {
                List<ItemStack> bottles = town.takeWater(water);
                if (bottles == null) {
                    town.putAll(cargo);
                    return null;
                }
                cargo.addAll(bottles);
            }
            return cargo;
        }
        Item input = switch (work.recipe()) {
            case "smelt_iron" -> Items.RAW_IRON;
            case "smelt_copper" -> Items.RAW_COPPER;
            case "glass" -> Items.SAND;
            case "make_stone" -> Items.COBBLESTONE;
            case "charcoal" -> ColonyRecipes.material(town, 'L');
            case "bake_potato" -> Items.POTATO;
            case "bake_egg" -> Items.EGG;
            case "bake_flatbread" -> MillCatalog.item("dough");
            case "cook_cod" -> Items.COD;
            case "cook_salmon" -> Items.SALMON;
            default -> Items.AIR;
        };
        if (input == Items.AIR)
            return null;
        // One furnace batch of up to eight inputs plus fuel. merge adds the counts together when
        // the fuel is the same item as the input.
        FurnaceBatch batch = furnaceBatch(town, input);
        if (batch == null)
            return null;
        cost.put(input, batch.inputs());
        cost.merge(batch.fuel(), batch.fuelCount(), Integer::sum);
        List<ItemStack> reserved = town.take(cost);
        return reserved == null ? null : new ArrayList<>(reserved);
    }

    /**
     * Carries out a processing job at its machine. Subsystem recipes are passed on to their
     * owners. Otherwise the target must be an authorized, permitted container. The result is a
     * ColonyCommit of the machine's new contents, together with the job moving to RETURN.
     */
    private static boolean process(ServerLevel level, ColonyTown town, Villager villager, ColonyWork work) {
        if (ColonyLapidary.handles(work.recipe()))
            return ColonyLapidary.perform(level, town, work);
        if (work.recipe().equals("redstone_fuel"))
            return ColonyRedstone.deliver(level, town, work);
        if (ColonyTextiles.handles(work.recipe()))
            return ColonyTextiles.perform(level, town, work);
        if (ColonyMilling.handles(work.recipe()))
            return ColonyMilling.perform(level, town, work);
        if (ColonyMaturation.handles(work.recipe()))
            return ColonyMaturation.perform(level, town, work);
        if (ColonyRail.handles(work.recipe()))
            return ColonyRail.deliver(level, town, work);
        if (ColonyRams.handles(work.recipe()))
            return ColonyRams.perform(level, town, work);
        if (ColonyCatapults.handles(work.recipe()))
            return ColonyCatapults.perform(level, town, work);
        if (ColonyBallistas.handles(work.recipe()))
            return ColonyBallistas.perform(level, town, work);
        if (ColonyTurrets.handles(work.recipe()))
            return ColonyTurrets.perform(level, town, work);
        if (ColonyBrewing.handles(work.recipe()))
            return ColonyBrewing.perform(level, town, work);
        if (!authorizedStation(town, work.target()) || !ColonyRuntime.permitted(level, town, work.target(), false)
                || !(level.getBlockEntity(work.target()) instanceof Container inventory))
            return false;
        // Collection moves furnace slot 2, or retort slots 4 up to 9 (or the container size if
        // smaller), into the job's cargo and empties those slots in the proposed contents. Nothing
        // to collect counts as failure.
        if (work.recipe().startsWith("collect_")) {
            int start = work.recipe().equals("collect_furnace") ? 2 : 4;
            int end = work.recipe().equals("collect_furnace") ? 3 : Math.min(9, inventory.getContainerSize());
            ArrayList<ItemStack> output = new ArrayList<>();
            for (int slot = start; slot < end; slot++)
                if (!inventory.getItem(slot).isEmpty())
                    output.add(inventory.getItem(slot).copy());
            if (output.isEmpty())
                return false;
            List<ItemStack> before = ColonyCommit.contents(inventory);
            ArrayList<ItemStack> after = new ArrayList<>(before);
            for (int slot = start; slot < end; slot++)
                after.set(slot, ItemStack.EMPTY);
            ColonyTown proposal = ColonyCommit.copy(level, town);
            proposal.work.put(work.id(), work.cargo(List.copyOf(output), work.tool()).state("RETURN", 0));
            return ColonyCommit.begin(level, town, proposal, List.of(),
                    List.of(new ColonyCommit.InventoryChange(work.target(), level.getBlockState(work.target()),
                            before, List.copyOf(after))), List.of());
        }

        // Inputs are taken from an escrow built from the job's cargo, so the machine only ever
        // gets what the worker actually carries.
        ColonyTown reservation = escrow(town, work);
        ArrayList<ItemStack> inserted = new ArrayList<>();
        List<ItemStack> before = ColonyCommit.contents(inventory);
        List<ItemStack> after = new ArrayList<>();
        for (ItemStack slot : before)
            after.add(slot.copy());
        if (work.type().equals("alchemy")) {
            // Only a linked retort with empty reagent slots 0 to 3 and at most three inputs can be
            // filled.
            if (!(inventory instanceof LinkedMachineEntity machine)
                    || IntStream.range(0, 4).anyMatch(slot -> !machine.getItem(slot).isEmpty()))
                return false;
            LinkedRetortRecipes.Recipe selected = LinkedRetortRecipes.all().stream()
                    .filter(recipe -> recipe.id().equals(work.recipe())).findFirst().orElse(null);
            if (selected == null || selected.inputs().size() > 3)
                return false;
            for (LinkedRetortRecipes.Input input : selected.inputs()) {
                List<ItemStack> batch = input.water() ? reservation.takeWater(input.count())
                        : reservation.take(Map.of(input.item(), input.count()));
                if (batch == null || batch.isEmpty())
                    return false;
                // Each input is placed as one stack of exactly its count, built from the first
                // stack taken.
                inserted.add(batch.getFirst().copyWithCount(input.count()));
            }
            if (reservation.take(Map.of(Items.BLAZE_POWDER, 1)) == null)
                return false;
            inserted.add(new ItemStack(Items.BLAZE_POWDER));
            // Reagents fill the first slots in order; the blaze powder always goes into slot 3
            for (int index = 0; index < inserted.size(); index++)
                after.set(index == inserted.size() - 1 ? 3 : index, inserted.get(index));
        } else {
            // Only a three-slot furnace with empty input and fuel slots is filled. The batch is
            // recomputed from the escrow, so it is limited by the cargo actually carried.
            if (inventory.getContainerSize() != 3 || !inventory.getItem(0).isEmpty()
                    || !inventory.getItem(1).isEmpty())
                return false;
            Item input = switch (work.recipe()) {
                case "smelt_iron" -> Items.RAW_IRON;
                case "smelt_copper" -> Items.RAW_COPPER;
                case "glass" -> Items.SAND;
                case "make_stone" -> Items.COBBLESTONE;
                case "charcoal" -> ColonyRecipes.material(reservation, 'L');
                case "bake_potato" -> Items.POTATO;
                case "bake_egg" -> Items.EGG;
                case "bake_flatbread" -> MillCatalog.item("dough");
                case "cook_cod" -> Items.COD;
                case "cook_salmon" -> Items.SALMON;
                default -> Items.AIR;
            };
            if (input == Items.AIR)
                return false;
            FurnaceBatch batch = furnaceBatch(reservation, input);
            if (batch == null || reservation.take(Map.of(input, batch.inputs())) == null)
                return false;
            ItemStack fuelStack = new ItemStack(batch.fuel(), batch.fuelCount());
            // The fuel must be accepted by the furnace's fuel slot. The input and fuel then go
            // into slots 0 and 1 of the proposed contents.
            if (!inventory.canPlaceItem(1, fuelStack)
                    || reservation.take(Map.of(batch.fuel(), batch.fuelCount())) == null)
                return false;
            after.set(0, new ItemStack(input, batch.inputs()));
            after.set(1, fuelStack);
        }
        // Whatever the escrow still holds becomes the returned cargo, so unused materials go back
        // to a store.
        List<ItemStack> surplus = reservation.stores.values().stream()
                .flatMap(store -> store.items.stream()).filter(stack -> !stack.isEmpty()).map(ItemStack::copy).toList();
        ColonyTown proposal = ColonyCommit.copy(level, town);
        proposal.work.put(work.id(), work.cargo(surplus, work.tool()).state("RETURN", 0));
        return ColonyCommit.begin(level, town, proposal, List.of(),
                List.of(new ColonyCommit.InventoryChange(work.target(), level.getBlockState(work.target()),
                        before, List.copyOf(after))), List.of());
    }

    /**
     * One furnace load: the fuel item, how many inputs to smelt, and how many fuel items that
     * takes.
     */
    private record FurnaceBatch(Item fuel, int inputs, int fuelCount) {
    }

    /**
     * Chooses fuel in this order: coal, charcoal, pressed briquettes, then the town's 'P'
     * material. Each batch holds at most 8 inputs. Coal or charcoal costs 1, each briquette covers
     * 4 inputs, and any other fuel costs 6. For example, 5 raw iron with 1 briquette gives 4
     * inputs for 1 briquette. With no input in stock there is no batch.
     */
    private static FurnaceBatch furnaceBatch(ColonyTown stock, Item input) {
        Item briquette = MillCatalog.item("pressed_briquette");
        Item fuel = stock.count(Items.COAL) > 0 ? Items.COAL
                : stock.count(Items.CHARCOAL) > 0 ? Items.CHARCOAL
                : stock.count(briquette) > 0 ? briquette : ColonyRecipes.material(stock, 'P');
        // Only briquette stock limits the batch here. Other fuels are assumed to cover 8, and the
        // later take fails if they fall short.
        int availableFuel = fuel == briquette
                ? Math.min(8, stock.count(briquette) * 4) : 8;
        int count = Math.min(Math.min(8, stock.count(input)), availableFuel);
        if (count < 1)
            return null;
        return new FurnaceBatch(fuel, count, fuel == briquette ? (count + 3) / 4
                : fuel == Items.COAL || fuel == Items.CHARCOAL ? 1 : 6);
    }

    /**
     * Totals a retort recipe's item inputs plus one blaze powder into a cost map. The map is
     * returned only when the town holds every item and enough water; water is checked but kept out
     * of the map, because it is taken separately.
     */
    private static Map<Item, Integer> retortCost(ColonyTown stock, LinkedRetortRecipes.Recipe recipe) {
        LinkedHashMap<Item, Integer> cost = new LinkedHashMap<>();
        int water = 0;
        for (LinkedRetortRecipes.Input input : recipe.inputs())
            if (input.water())
                water += input.count();
            else
                cost.merge(input.item(), input.count(), Integer::sum);
        cost.merge(Items.BLAZE_POWDER, 1, Integer::sum);
        return stock.countWater() >= water && cost.entrySet().stream().noneMatch(entry ->
                stock.count(entry.getKey()) < entry.getValue()) ? cost : null;
    }

    /**
     * Passes straight to ColonyToolRepair. Its result decides whether step blocks the job.
     */
    private static boolean repairTool(ServerLevel level, ColonyTown town, ColonyWork work) {
        return ColonyToolRepair.perform(level, town, work);
    }
}
