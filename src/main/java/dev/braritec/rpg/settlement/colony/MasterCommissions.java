package dev.braritec.rpg.settlement.colony;

import dev.braritec.rpg.industry.mastery.MasterRules;
import dev.braritec.rpg.industry.music.BardScore;
import dev.braritec.rpg.profession.ProfessionDocuments;
import dev.braritec.rpg.profession.ProfessionQuality;
import dev.braritec.rpg.profession.ProfessionServices;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.settlement.CivicInventory;
import dev.braritec.rpg.settlement.CivicRuntime;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;

public final class MasterCommissions {
    /**
     * nonce lets a quote be confirmed at most once; until is an absolute game time (now plus
     * quoteTicks), and fee is an emerald count from MasterRules.fee for the service level.
     */
    public record Quote(UUID nonce, UUID customer, UUID teacher, String town, String service, BlockPos station, int fee, long until) {}
    /**
     * The checks run in a fixed order, so the first one that fails picks the message; if all of
     * them pass, only the generic "special_requirements" text is returned, because quote also
     * tests distance, sight and order caps that are not checked here.
     */
    public static Component explain(ServerPlayer player, Villager teacher, ProfessionServices.Service service) {
        ColonyTown town = ColonyRuntime.town(teacher);
        if (town == null || !town.charter.enabled()) return MasterVocations.text("needs_authorization");
        if (!town.charter.activities().contains("crafting")) return MasterVocations.text("crafting_paused");
        int available = MasterVocations.level(town, teacher, service.profession());
        // A teacher may serve up to the larger of the apprentice service level and its own level:
        // with an apprentice level of 10 and a teacher level of 5, a level 8 service is allowed
        // and a level 12 one is refused.
        if (service.level() > Math.max(MasterRules.get().apprenticeServiceLevel(), available)) return MasterVocations.text("teacher_level", available, service.level());
        if (orders(player, town).size() >= MasterRules.get().maximumPlayerOrders()) return MasterVocations.text("collect_first");
        // Services of level 30 or higher need a known trial for that profession and level, except
        // ids beginning "artiller_".
        if (service.level() >= 30 && !service.id().startsWith("artiller_") && !MasterTrials.known(player, service.profession(), service.level()))
            return MasterVocations.text("needs_mastery", service.level());
        if (MasterWork.station(player.level(), town, service) == null)
            return MasterVocations.text("needs_station", Component.translatable("block.minecraft." + service.context()), service.tier());
        return MasterVocations.text("special_requirements");
    }
    /**
     * Returns null when any guard fails. A squared distance of 64 keeps the player within 8 blocks
     * of the teacher; the community cap counts live work that has any customer, and the player cap
     * counts only work whose customer is this player's UUID.
     */
    public static Quote quote(ServerPlayer player, Villager teacher, ProfessionServices.Service service) {
        ColonyTown town = ColonyRuntime.town(teacher);
        if (!MasterSessions.active(player) || town == null || service == null || teacher.isBaby() || !teacher.isAlive() || teacher.level() != player.level()
                || !town.charter.enabled() || !town.charter.activities().contains("crafting")
                || player.distanceToSqr(teacher) > 64 || !player.hasLineOfSight(teacher)
                || !CivicRuntime.allowed(player, teacher.blockPosition(), false)
                || (service.level() >= 30 && !service.id().startsWith("artiller_") && !MasterTrials.known(player, service.profession(), service.level()))
                || MasterVocations.vocation(teacher, town) != service.profession() || service.level() > Math.max(MasterRules.get().apprenticeServiceLevel(), MasterVocations.level(town, teacher, service.profession()))
                || town.live().stream().filter(w -> !town.string("master_customer/" + w.id()).isEmpty()).count() >= MasterRules.get().maximumCommunityOrders()
                || town.live().stream().filter(w -> town.string("master_customer/" + w.id()).equals(player.getUUID().toString())).count() >= MasterRules.get().maximumPlayerOrders()) return null;
        BlockPos station = MasterWork.station(player.level(), town, service);
        // The station must exist and MasterWork.output must also give a non-null result for it, or
        // no quote is made.
        if (station == null || MasterWork.output(player.level(), town, teacher, service, station) == null) return null;
        return new Quote(UUID.randomUUID(), player.getUUID(), teacher.getUUID(), town.charter.town(), service.id(), station, MasterRules.get().fee(service.level()), ColonyRuntime.now(player.level()) + MasterRules.get().quoteTicks());
    }
    /**
     * The outer checks run before ColonyCommerce.service, and the inner call to quote re-runs
     * every guard at confirm time. A nonce that already has a "master_quote/" entry is refused, so
     * the same Quote cannot enqueue two orders.
     */
    public static boolean confirm(ServerPlayer player, Quote quote) {
        if (!MasterSessions.active(player) || !ProfessionWork.safe(player) || quote == null || !quote.customer().equals(player.getUUID())
                || quote.until() < ColonyRuntime.now(player.level()) || player.containerMenu != player.inventoryMenu) return false;
        return ColonyCommerce.service(player, quote.town(), () -> {
        ColonyTown town = ColonyState.get(player.level().getServer()).town(quote.town());
            Entity entity = player.level().getEntity(quote.teacher());
            ProfessionServices.Service service = MasterWork.service(quote.service());
            if (!(entity instanceof Villager teacher) || town == null || !town.string("master_quote/" + quote.nonce()).isEmpty()
                || quote(player, teacher, service) == null
                || !MasterWork.matches(player.level(), town, quote.station(), service)
                || town.busy("master_station/" + quote.station().asLong())) return false;
        // Items are taken from this snapshot, and restore writes it back only after cargo, planner
        // and bookkeeping have all succeeded, so any earlier return false leaves the player's
        // items as they were.
        List<ItemStack> inventory = CivicInventory.snapshot(player);
        List<ItemStack> cargo = new ArrayList<>();
        Map<Item, Integer> cost = new LinkedHashMap<>(MasterWork.cost(service));
        // The fee is merged into any emerald cost of the recipe: a cost of 3 emeralds plus a fee
        // of 5 needs 8 emeralds.
        cost.merge(Items.EMERALD, quote.fee(), Integer::sum);
        for (Map.Entry<Item, Integer> entry : cost.entrySet()) {
            int left = entry.getValue();
            // Scans the 36 main inventory slots, skipping locked ones, and takes from each
            // ordinary matching stack until the needed count reaches zero; if an item is still
            // short after the last slot, the whole confirmation fails.
            for (int slot = 0; slot < 36 && left > 0; slot++) if (CivicRuntime.platform().unlocked(player, slot)) {
                ItemStack stack = inventory.get(slot);
                if (ProfessionQuality.ordinaryCommissionItem(stack, entry.getKey())) {
                    int n = Math.min(left, stack.getCount());
                    cargo.add(stack.copyWithCount(n));
                    stack.shrink(n);
                    left -= n;
                }
            }
            if (left > 0) return false;
        }
        // Merges cargo pieces with the same item and components while the sum fits one stack: 40
        // planks then 30 planks with a maximum of 64 stay as two entries, because 70 exceeds 64.
        List<ItemStack> compact = new ArrayList<>();
        for (ItemStack stack : cargo) {
            Optional<ItemStack> same = compact.stream()
                    .filter(s -> ItemStack.isSameItemSameComponents(s, stack) && s.getCount() + stack.getCount() <= s.getMaxStackSize())
                    .findFirst();
            if (same.isPresent()) same.get().grow(stack.getCount()); else compact.add(stack.copy());
        }
            // More than 16 merged cargo stacks rejects the order.
            if (compact.size() > 16) return false;
        BlockPos depot = ColonyRuntime.depot(town);
        // The busy key "master_station/" plus the station's packed position is the one confirm
        // tests above, so a second order cannot claim a busy station; a null result means the
        // planner refused the work.
        ColonyWork work = ColonyPlanner.enqueue(town, "mastery", depot, quote.station(), service.id(),
                "master_station/" + quote.station().asLong(), 5, ColonyRuntime.now(player.level()), ColonyConfig.get(player.level().getServer()));
        if (work == null) return false;
        // The cargo is kept on the work item, and the customer, nonce-to-work-id link and fee are
        // stored under keys that compact and cancel read back by work id.
        town.work.put(work.id(), work.cargo(List.copyOf(compact), ItemStack.EMPTY));
        town.strings.put("master_customer/" + work.id(), player.getUUID().toString());
            town.strings.put("master_quote/" + quote.nonce(), Long.toString(work.id()));
        town.numbers.put("master_fee/" + work.id(), (long) quote.fee());
        CivicInventory.restore(player, inventory);
        ColonyState.get(player.level().getServer()).setDirty();
        return true;
        });
    }
    /**
     * Sorting by ascending id makes collect's findFirst choose this player's oldest eligible
     * order.
     */
    public static List<ColonyWork> orders(ServerPlayer player, ColonyTown town) {
        return town.work.values().stream().filter(w -> w.live() && town.string("master_customer/" + w.id()).equals(player.getUUID().toString()))
                .sorted(Comparator.comparingLong(ColonyWork::id)).toList();
    }
    /**
     * Quote entries store the work id as their value, so they are tested by value; every other
     * prefix has the id after the slash. Entries whose id does not parse as a number are kept.
     */
    public static void compact(ColonyTown town) {
        List<String> prefixes = List.of("master_customer/", "master_producer/", "master_fee/", "master_produced/", "master_recorded/", "master_cancel/");
        town.strings.entrySet().removeIf(e -> {
            if (e.getKey().startsWith("master_quote/")) {
                try { return !town.work.containsKey(Long.parseLong(e.getValue())); }
                catch (NumberFormatException invalid) { return false; }
            }
            return prefixes.stream().anyMatch(e.getKey()::startsWith) && missing(town, e.getKey());
        });
        town.numbers.entrySet().removeIf(e -> prefixes.stream().anyMatch(e.getKey()::startsWith) && missing(town, e.getKey()));
    }
    /**
     * Parses the text after the first slash as a work id; a key that does not parse counts as not
     * missing.
     */
    private static boolean missing(ColonyTown town, String key) {
        try { return !town.work.containsKey(Long.parseLong(key.substring(key.indexOf('/') + 1))); }
        catch (NumberFormatException invalid) { return false; }
    }
    /**
     * key names the town. Only a READY order whose source chunk is loaded, whose source centre is
     * within 8 blocks of the player and which passes both permission checks is collected.
     */
    public static boolean collect(ServerPlayer player, String key) {
        if (!MasterSessions.active(player) || !ProfessionWork.safe(player) || player.containerMenu != player.inventoryMenu) return false;
        return ColonyCommerce.service(player, key, () -> {
        ColonyTown town = ColonyState.get(player.level().getServer()).town(key);
        if (town == null) return false;
        ColonyWork ready = orders(player, town).stream().filter(w -> w.phase().equals("READY") && player.level().hasChunkAt(w.source())
                && player.distanceToSqr(Vec3.atCenterOf(w.source())) <= 64
                && ColonyRuntime.permitted(player.level(), town, w.source(), false)
                && CivicRuntime.allowed(player, w.source(), false)).findFirst().orElse(null);
        if (ready == null) return false;
        List<ItemStack> inventory = CivicInventory.snapshot(player);
        for (ItemStack stack : ready.cargo()) {
            ItemStack result = stack;
            // A stack is swapped for a fresh document only when something was produced and its
            // "forest_master_report" tag equals the order's recipe; the bard score and author tag
            // are copied over, and any other stack, such as refunded material, is given as is.
            if (town.number("master_produced/" + ready.id()) > 0
                    && stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getStringOr("forest_master_report", "").equals(ready.recipe())) {
                ProfessionServices.Service service = MasterWork.service(ready.recipe());
                if (service == null) return false;
                result = ProfessionDocuments.create(player, service);
                var score = BardScore.read(stack);
                if (score != null) score.write(result);
                String author = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getStringOr("forest_master_author", "");
                CustomData.update(DataComponents.CUSTOM_DATA, result, tag -> tag.putString("forest_master_author", author));
            }
            // Each item goes into the snapshot; a failure returns before restore, so nothing is
            // handed over and the order stays READY.
            if (!ProfessionTransaction.give(player, inventory, result)) return false;
        }
        // The order is marked returned only after every cargo stack has been placed.
        town.work.put(ready.id(), ready.returned());
        CivicInventory.restore(player, inventory);
        ColonyState.get(player.level().getServer()).setDirty();
        return true;
        });
    }
    /**
     * Only an order that is not READY and has produced nothing can be cancelled, and the player
     * must be within 64 blocks of the town centre, since 4096 is 64 squared. The cancel flag is
     * always set; the release runs at the worker's position if its entity is loaded, at the work
     * source if there is no worker, and not at all if a worker is set but not loaded.
     */
    public static boolean cancel(ServerPlayer player, String key, long id) {
        if (!MasterSessions.active(player) || !ProfessionWork.safe(player) || player.containerMenu != player.inventoryMenu) return false;
        return ColonyCommerce.service(player, key, () -> {
        ColonyTown town = ColonyState.get(player.level().getServer()).town(key);
        if (town == null) return false;
        ColonyWork work = town.work.get(id);
        if (work == null || !work.live() || work.phase().equals("READY")
                || !town.string("master_customer/" + id).equals(player.getUUID().toString())
                || town.number("master_produced/" + id) > 0 || !CivicRuntime.allowed(player, town.charter.center(), false)
            || player.distanceToSqr(Vec3.atCenterOf(town.charter.center())) > 4096.0) return false;
        net.minecraft.world.entity.Entity entity = work.worker().isEmpty() ? null : player.level().getEntity(UUID.fromString(work.worker()));
        town.numbers.put("master_cancel/" + id, 1L);
        if (entity != null) ColonyExecution.release(player.level(), town, work.worker(), entity.blockPosition(), "master_refund");
        else if (work.worker().isEmpty()) MasterWork.release(player.level(), town, work, work.source(), "master_refund");
        ColonyState.get(player.level().getServer()).setDirty();
        return true;
        });
    }
    private MasterCommissions() {}
}
