/*
 * Runs a colony's "mastery" crafting jobs from planning to delivery. plan picks an adult
 * non-defender resident and a service at or below their level whose outputs fall short of town
 * targets and whose full cost the town holds, then queues a job from the depot to a free matching
 * station. reserve pulls that cost from town stock. perform checks that the carried cargo exactly
 * covers cost plus fee, builds the outputs, wears the tool and flips the job to RETURN. release
 * and delivered requeue or finish the job. Progress flags are kept in the town's strings and
 * numbers maps, keyed by work id.
 */
package dev.braritec.rpg.settlement.colony;

import dev.braritec.rpg.enchanting.RunicGrades;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.mastery.MasterRules;
import dev.braritec.rpg.industry.music.BardScore;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionMenu;
import dev.braritec.rpg.profession.ProfessionQuality;
import dev.braritec.rpg.profession.ProfessionServices;
import dev.braritec.rpg.settlement.CivicRuntime;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.Filterable;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EnchantingTableBlock;
import net.minecraft.world.level.block.entity.ChiseledBookShelfBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class MasterWork {
    private MasterWork() {
    }

    /**
     * True for both the outbound job type and its return leg, so release and delivered accept
     * either.
     */
    public static boolean handles(ColonyWork work) {
        return work.type().equals("mastery") || returning(work);
    }

    public static boolean returning(ColonyWork work) {
        return work.type().equals("mastery_return");
    }

    public static boolean personal(ProfessionServices.Service service) {
        return service.id().equals("resonance_artifice_30") || service.id().equals("enchanting_50");
    }

    /**
     * Looks up the first profession service with this id and falls back to MasterArtillery.
     * Callers treat a null result as an unknown recipe.
     */
    public static ProfessionServices.Service service(String id) {
        return ProfessionServices.all().stream().filter(s -> s.id().equals(id)).findFirst()
                .orElseGet(() -> MasterArtillery.service(id));
    }

    /**
     * Gives AIR for professions without a tool.
     */
    public static Item tool(Profession p) {
        return switch (p) {
            case MINING, CONSTRUCTION, ENGINEERING -> Items.STONE_PICKAXE;
            case WOODWORKING -> Items.STONE_AXE;
            case AGRICULTURE, BOTANY -> Items.STONE_HOE;
            case FISHING -> Items.FISHING_ROD;
            case ARCHAEOLOGY, POTTERY -> Items.BRUSH;
            case TAILORING, HUSBANDRY -> Items.SHEARS;
            default -> Items.AIR;
        };
    }

    /**
     * Gives null for every unlisted profession, including fishing, archaeology, pottery, tailoring
     * and husbandry, which tool() does give an item for. Callers must check for null.
     */
    public static TagKey<Item> toolTag(Profession p) {
        return switch (p) {
            case MINING, CONSTRUCTION, ENGINEERING -> ItemTags.PICKAXES;
            case WOODWORKING -> ItemTags.AXES;
            case AGRICULTURE, BOTANY -> ItemTags.HOES;
            default -> null;
        };
    }

    /**
     * Merges inputs whose ids resolve to the same item. The returned copy cannot be changed and
     * does not keep insertion order.
     */
    public static Map<Item, Integer> cost(ProfessionServices.Service service) {
        var cost = new LinkedHashMap<Item, Integer>();
        service.inputs().forEach((id, qty) -> cost.merge(ProfessionServices.item(id), qty, Integer::sum));
        // Smelting-type contexts get implicit fuel of one coal per eight output items, rounded up
        // and at least one, unless coal is already an input. For example, 20 outputs give (20+7)/8
        // = 3 coal, and 0 outputs still give 1.
        if (Set.of("furnace", "blast_furnace", "smoker").contains(service.context()) && !cost.containsKey(Items.COAL)) {
            int items = Math.max(1, service.outputs().values().stream().mapToInt(Integer::intValue).sum());
            cost.put(Items.COAL, (items + 7) / 8);
        }
        return Map.copyOf(cost);
    }

    /**
     * A block counts as a station if it is a chiseled bookshelf, has the vanilla id of any service
     * context, or is a catalog table.
     */
    public static boolean stationState(BlockState state) {
        String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        return state.is(Blocks.CHISELED_BOOKSHELF)
                || ProfessionServices.all().stream().anyMatch(s -> id.equals("minecraft:" + s.context()))
                || IndustryCatalog.isTable(state);
    }

    public static boolean matches(ServerLevel level, ColonyTown town, BlockPos at, ProfessionServices.Service service) {
        // The chunk check comes first, so an unloaded position is rejected before any later check
        // or block read.
        if (!level.hasChunkAt(at) || !ColonyExecution.authorizedStation(town, at)
                || !ColonyRuntime.permitted(level, town, at, false) || ColonyConstruction.unfinishedStation(town, at)
                || !MasterArtillery.matches(level, service)) {
            return false;
        }
        BlockState state = level.getBlockState(at);
        // crafting_table services may also run on a catalog table, but only if that table's tier
        // is at least the service tier. Every other service needs the exact vanilla block id
        // "minecraft:" + context.
        boolean runic = service.context().equals("crafting_table") && IndustryCatalog.isTable(state);
        if (!runic && !BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString().equals("minecraft:" + service.context())) {
            return false;
        }
        if (runic && IndustryCatalog.tier(state) < service.tier()) {
            return false;
        }
        // A station with a container block entity qualifies only while that container is empty.
        return !(level.getBlockEntity(at) instanceof Container c) || c.isEmpty();
    }

    public static BlockPos station(ServerLevel level, ColonyTown town, ProfessionServices.Service service) {
        // Keys look like "station/<packed long>", and the 8-character prefix is cut off before
        // parsing. Matching stations not marked busy are sorted by packed position, so the choice
        // is deterministic. Gives null if none qualify.
        return town.strings.keySet().stream().filter(k -> k.startsWith("station/")).map(k -> BlockPos.of(Long.parseLong(k.substring(8))))
                .filter(at -> matches(level, town, at, service))
                .filter(at -> !town.busy("master_station/" + at.asLong())).sorted(Comparator.comparingLong(BlockPos::asLong))
                .findFirst().orElse(null);
    }

    /**
     * Smelters take 200 per output item. Smokers take 100 per item, at least 400. Everything else
     * takes 400 + level×10 + total inputs×4, so level 30 with 12 inputs gives 748. An unknown
     * service gives 400, and every result is clamped to 400..24000.
     */
    public static int duration(ColonyWork work) {
        ProfessionServices.Service service = service(work.recipe());
        if (service == null) {
            return 400;
        }
        int items = service.outputs().values().stream().mapToInt(Integer::intValue).sum();
        long value = service.context().equals("furnace") || service.context().equals("blast_furnace") ? items * 200L
                : service.context().equals("smoker") ? Math.max(400, items * 100L)
                : 400L + service.level() * 10L + service.inputs().values().stream().mapToInt(Integer::intValue).sum() * 4L;
        return Math.clamp(value, 400, 24_000);
    }

    public static List<ItemStack> reserve(ServerLevel level, ColonyTown town, ColonyWork work) {
        ProfessionServices.Service service = service(work.recipe());
        // Gives null when the service is unknown or the target station no longer matches;
        // otherwise whatever town.take returns for the full cost.
        return service == null || !matches(level, town, work.target(), service) ? null : town.take(cost(service));
    }

    /**
     * Scans the enchanting-table bookshelf offsets in order, using only loaded, permitted,
     * authorized, valid chiseled bookshelves. The first vanilla non-curse enchantment found on a
     * stored book becomes a fresh single-enchantment book, and the shelf's book is only read.
     * Gives EMPTY when nothing qualifies.
     */
    private static ItemStack reference(ServerLevel level, ColonyTown town, BlockPos table) {
        for (var offset : EnchantingTableBlock.BOOKSHELF_OFFSETS) {
            BlockPos at = table.offset(offset);
            if (level.hasChunkAt(at) && ColonyRuntime.permitted(level, town, at, false)
                    && ColonyExecution.authorizedStation(town, at)
                    && EnchantingTableBlock.isValidBookShelf(level, table, offset)
                    && level.getBlockEntity(at) instanceof ChiseledBookShelfBlockEntity shelf) {
                for (int i = 0; i < shelf.getContainerSize(); i++) {
                    ItemStack book = shelf.getItem(i);
                    if (!book.is(Items.ENCHANTED_BOOK)) continue;
                    var stored = book.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY);
                    for (var enchantment : stored.keySet()) {
                        if (!RunicGrades.vanilla(enchantment) || enchantment.is(EnchantmentTags.CURSE)) continue;
                        ItemStack result = new ItemStack(Items.ENCHANTED_BOOK);
                        var mutable = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
                        // Capped at the enchantment's maximum, so an over-level source book is
                        // copied at the normal maximum.
                        mutable.set(enchantment, Math.min(stored.getLevel(enchantment), enchantment.value().getMaxLevel()));
                        result.set(DataComponents.STORED_ENCHANTMENTS, mutable.toImmutable());
                        return result;
                    }
                }
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Builds a signed two-page book. The first page names the resident, profession, work count and
     * dimension plus position. The second page describes the service. Custom data records the
     * service id and author UUID, and music services also get the resident's score written in.
     */
    private static ItemStack report(ServerLevel level, ColonyTown town, Villager resident,
                                    ProfessionServices.Service service, BlockPos station) {
        Component first = MasterVocations.text("report_header",
                CivicRuntime.identity(resident).fullName(),
                Component.translatable(service.profession().translationKey()),
                workCount(town, resident, service),
                workPosition(level, station));
        var pages = List.<Filterable<Component>>of(Filterable.passThrough(first),
                Filterable.passThrough(ProfessionMenu.text("service." + service.id()).copy()
                        .append("\n\n").append(MasterVocations.text("report_scope"))));
        ItemStack book = LibraryDocuments.book("Forest", CivicRuntime.identity(resident).fullName(), pages, 0);
        book.set(DataComponents.CUSTOM_NAME, MasterVocations.text("report_title"));
        CustomData.update(DataComponents.CUSTOM_DATA, book, tag -> {
            tag.putString("forest_master_report", service.id());
            tag.putString("forest_master_author", resident.getUUID().toString());
        });
        if (service.profession() == Profession.MUSIC) {
            score(resident).write(book);
        }
        return book;
    }

    private static BardScore score(Villager resident) {
        BardScore score = BardScore.empty(BardScore.instrument("harp"));
        // floorMod keeps the root in 0..4 even for a negative hash, so each resident gets a fixed
        // transposition of the 16-note motif. Root 2, for example, turns the first note 1 into 3.
        int root = Math.floorMod(resident.getUUID().hashCode(), 5);
        int[] motif = {1, 5, 8, 5, 3, 5, 10, 8, 1, 5, 8, 13, 10, 8, 5, 1};
        for (int i = 0; i < motif.length; i++) score = score.note(i, motif[i] + root);
        return score;
    }

    public static void animate(ServerLevel level, Villager resident, ColonyWork work) {
        ProfessionServices.Service service = service(work.recipe());
        // One note plays every 20 progress units for the first 320, so progress/20 stays within
        // the 16 motif positions.
        if (service == null || service.profession() != Profession.MUSIC || work.progress() % 20 != 0
                || work.progress() >= 320) return;
        BardScore score = score(resident);
        int note = score.notes().get(work.progress() / 20) - 1;
        // Pitch is 2^((note−12)/12), so a note of 12 plays at 1.0 and 24 at 2.0.
        level.playSound(null, resident.blockPosition(), BardScore.instrument("harp").getSoundEvent().value(),
                SoundSource.NEUTRAL, 0.25F, (float) Math.pow(2.0D, (note - 12) / 12.0D));
    }

    private static long workCount(ColonyTown town, Villager resident, ProfessionServices.Service service) {
        return MasterVocations.work(town, resident, service.profession());
    }

    private static String workPosition(ServerLevel level, BlockPos at) {
        return level.dimension().identifier() + " " + at.toShortString();
    }

    /**
     * Gives null when no reference book is available for an enchanted-book output, or when the
     * result falls outside 1..15 stacks before remainders or exceeds 16 after them. An
     * enchanted-book output yields one copy of the reference book per count.
     */
    public static List<ItemStack> output(ServerLevel level, ColonyTown town, Villager resident,
                                         ProfessionServices.Service service, BlockPos station) {
        var output = new ArrayList<ItemStack>();
        for (var entry : service.outputs().entrySet()) {
            Item item = ProfessionServices.item(entry.getKey());
            int left = entry.getValue();
            if (item == Items.ENCHANTED_BOOK) {
                ItemStack one = reference(level, town, station);
                if (one.isEmpty()) return null;
                for (int i = 0; i < left; i++) output.add(one.copy());
                continue;
            }
            while (left > 0) {
                // Splits each count into full stacks, so 100 of a 64-stack item becomes 64 then
                // 36.
                ItemStack stack = new ItemStack(item, Math.min(left, new ItemStack(item).getMaxStackSize()));
                if (item == Items.FIREWORK_ROCKET) {
                    // Rockets get flight duration 1, and only the service named "spectacle" adds
                    // an explosion.
                    stack.set(DataComponents.FIREWORKS, new Fireworks(1, service.name().equals("spectacle")
                            ? List.of(new FireworkExplosion(FireworkExplosion.Shape.SMALL_BALL,
                            IntList.of(0xB3312C), IntList.of(), false, false))
                            : List.of()));
                }
                left -= stack.getCount();
                output.add(stack);
            }
        }
        if (!service.document().isEmpty()) {
            output.add(report(level, town, resident, service, station));
        }
        // Crafting remainders of the inputs are handed back unless the outputs already cover them.
        if (output.isEmpty() || output.size() > 15) return null;
        for (var used : cost(service).entrySet()) {
            var remainder = new ItemStack(used.getKey()).getCraftingRemainder();
            if (remainder == null) continue;
            // Remainders the outputs already return are not added twice. With 3 water buckets in
            // the cost and none among the outputs, extra is 3; if 1 bucket is already in the
            // output, 2 more are added.
            int extra = Math.max(0, used.getValue()
                    - service.outputs().getOrDefault(ColonyRecipes.id(used.getKey()), 0));
            ItemStack one = remainder.create();
            int present = output.stream().filter(s -> s.is(one.getItem())).mapToInt(ItemStack::getCount).sum();
            int left = Math.max(0, extra - present);
            while (left > 0) {
                ItemStack stack = one.copyWithCount(Math.min(left, one.getMaxStackSize()));
                output.add(stack);
                left -= stack.getCount();
            }
        }
        return output.size() > 16 ? null : List.copyOf(output);
    }

    /**
     * Works on copies of the cargo, so an early false return leaves the job unchanged. Every cost
     * entry, then the emerald fee, must be drawn in full, and any leftover cargo fails the whole
     * step.
     */
    public static boolean perform(ServerLevel level, ColonyTown town, Villager resident, ColonyWork work) {
        ProfessionServices.Service service = service(work.recipe());
        if (service == null || !matches(level, town, work.target(), service)
                || !MasterVocations.eligible(town, resident, work)) return false;
        var inputs = work.cargo().stream().map(ItemStack::copy).collect(Collectors.toCollection(ArrayList::new));
        for (var missing : cost(service).entrySet()) {
            if (!take(inputs, missing.getKey(), missing.getValue())) return false;
        }
        // The fee is stored per job as a town number and cast to int.
        int fee = (int) town.number("master_fee/" + work.id());
        if (fee > 0 && !take(inputs, Items.EMERALD, fee)) return false;
        if (inputs.stream().anyMatch(s -> !s.isEmpty())) return false;
        List<ItemStack> result = output(level, town, resident, service, work.target());
        if (result == null) return false;
        // The fee emeralds go to town stock before any job state is written.
        if (fee > 0 && !town.putAll(List.of(new ItemStack(Items.EMERALD, fee)))) return false;
        ItemStack tool = work.tool().copy();
        if (!tool.isEmpty()) {
            // Wear is 1 plus total cost items / 16, so a 40-item cost adds 3 damage. A tool that
            // reaches its maximum damage is dropped.
            tool.setDamageValue(tool.getDamageValue() + 1 + cost(service).values().stream().mapToInt(Integer::intValue).sum() / 16);
            if (tool.getDamageValue() >= tool.getMaxDamage()) tool = ItemStack.EMPTY;
        }
        // release reads the produced flag, and delivered credits the producer.
        town.strings.put("master_producer/" + work.id(), resident.getUUID().toString());
        town.numbers.put("master_produced/" + work.id(), 1L);
        town.work.put(work.id(), work.cargo(result, tool).state("RETURN", 0));
        return true;
    }

    /**
     * Drains matching stacks in list order by shrinking them in place. It succeeds only when the
     * full quantity was found, and a quantity of 0 succeeds at once.
     */
    private static boolean take(List<ItemStack> cargo, Item item, int quantity) {
        for (ItemStack stack : cargo) {
            if (quantity <= 0 || !ProfessionQuality.ordinaryCommissionItem(stack, item)) continue;
            int used = Math.min(quantity, stack.getCount());
            stack.shrink(used);
            quantity -= used;
        }
        return quantity == 0;
    }

    public static boolean release(ServerLevel level, ColonyTown town, ColonyWork work,
                                  BlockPos position, String reason) {
        if (!handles(work)) return false;
        // Once production happened, the job was already returning, or a cancel flag is set, the
        // goods go back to the depot as a return job. Otherwise the original job is requeued
        // toward its station.
        boolean produced = town.number("master_produced/" + work.id()) > 0 || returning(work)
                || town.number("master_cancel/" + work.id()) > 0;
        town.strings.put("pickups/" + work.id(), Long.toString(position.asLong()));
        // The requeued job starts at the release position and waits 40 units from now. It keeps
        // attempts, cargo, tool, source key, priority and creation time, and stores the reason.
        town.work.put(work.id(), new ColonyWork(work.id(), produced ? "mastery_return"
                : "mastery", "", position.immutable(), produced ? ColonyRuntime.depot(town) : work.target(),
                work.recipe(), "QUEUED", 0, work.attempts(), ColonyRuntime.now(level) + 40L, reason,
                work.cargo(), work.tool(), work.sourceKey(), work.priority(), work.created()));
        return true;
    }

    public static boolean delivered(ServerLevel level, ColonyTown town, Villager courier,
                                    ColonyWork work, ColonyStore destination) {
        // Needs a recorded customer for this job.
        if (!handles(work) || town.string("master_customer/" + work.id()).isEmpty()) return false;
        // If the tool cannot be placed at the destination, the call still reports true but leaves
        // the job untouched.
        if (!work.tool().isEmpty() && !town.putAt(destination, List.of(work.tool()))) return true;
        // The job becomes READY at the destination with no tool and source key
        // "master_ready/<id>".
        town.work.put(work.id(), new ColonyWork(work.id(), work.type(), "", destination.pos, destination.pos,
                work.recipe(), "READY", 0, work.attempts(), 0L, "master_collect", work.cargo(),
                ItemStack.EMPTY, "master_ready/" + work.id(), work.priority(), work.created()));
        ProfessionServices.Service service = service(work.recipe());
        String producer = town.string("master_producer/" + work.id());
        // The master_recorded flag makes sure the producer's per-trade work count rises only once
        // per job.
        if (service != null && !producer.isEmpty() && town.number("master_recorded/" + work.id()) == 0) {
            town.numbers.merge("master_work/" + producer + "/" + service.trade(), 1L, Long::sum);
            town.numbers.put("master_recorded/" + work.id(), 1L);
        }
        // The town-wide delivered counter rises on every call that gets past the tool placement.
        town.numbers.merge("delivered", 1L, Long::sum);
        ColonyState.get(level.getServer()).setDirty();
        return true;
    }

    public static void plan(ServerLevel level, ColonyTown town, ColonyConfig config, long now) {
        // Planning stops when crafting is not chartered or live jobs have reached the per-colony
        // cap.
        if (!town.charter.activities().contains("crafting") || town.live().size() >= config.jobsPerColony()) return;
        for (Villager resident : ColonyRuntime.residents(level, town)) {
            if (resident.isBaby() || CivicRuntime.identity(resident).role().defender()) continue;
            var trade = MasterVocations.vocation(resident, town);
            for (ProfessionServices.Service service : ProfessionServices.forTrade(trade)) {
                // The allowed level is the larger of the apprentice level and the resident's own,
                // so even a fresh resident can take apprentice services. Services without outputs
                // are skipped.
                if (service.level() > Math.max(MasterRules.get().apprenticeServiceLevel(),
                        MasterVocations.level(town, resident, trade)) || service.outputs().isEmpty()) continue;
                // Needed when any output's target exceeds the current count, such as a target of
                // 32 with 20 held.
                boolean needed = service.outputs().entrySet().stream()
                        .anyMatch(e -> town.targets.getOrDefault(e.getKey(), 0) > town.count(ProfessionServices.item(e.getKey())));
                if (!needed || cost(service).entrySet().stream().anyMatch(r -> town.count(r.getKey()) < r.getValue())) continue;
                var station = station(level, town, service);
                // The first successful enqueue ends planning, so each call queues at most one job.
                if (station != null && ColonyPlanner.enqueue(town, "mastery",
                        ColonyRuntime.depot(town), station, service.id(),
                        "master_station/" + station.asLong(), 6, now, config) != null) return;
            }
        }
    }
}
