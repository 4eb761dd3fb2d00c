/*
 * Holds a colony's charter, up to 8 stores of 27 slots, a work ledger keyed by job id, free-form
 * number and string maps, and stock targets, all persisted through CODEC. count and take use only
 * ordinary stacks from non-retired stores. putAll and putAt place cargo all-or-nothing by
 * restoring snapshots when a stack finds no room. busy and live read the ledger so other colony
 * code can claim stations, and compact prunes finished jobs, empty retired stores and stale avoid
 * entries.
 */
package dev.braritec.rpg.settlement.colony;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.nutrition.Freshness;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;

/** Mutable inventory and work ledger of a colony. */
public final class ColonyTown {
    /**
     * Decoding rejects more than 8 stores or 128 jobs. The getters hand the encoder immutable
     * copies of the live maps, and the constructor adds the remaining size bounds.
     */
    public static final Codec<ColonyTown> CODEC = RecordCodecBuilder.create(i -> i.group(
            ColonyCharter.CODEC.fieldOf("charter").forGetter(t -> t.charter),
            ColonyStore.CODEC.listOf(0, 8).optionalFieldOf("stores", List.of()).forGetter(t -> List.copyOf(t.stores.values())),
            ColonyWork.CODEC.listOf(0, 128).optionalFieldOf("work", List.of()).forGetter(t -> List.copyOf(t.work.values())),
            Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("numbers", Map.of()).forGetter(t -> Map.copyOf(t.numbers)),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("strings", Map.of()).forGetter(t -> Map.copyOf(t.strings)),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("stock_targets", Map.of()).forGetter(t -> Map.copyOf(t.targets)),
            Codec.LONG.optionalFieldOf("sequence", 0L).forGetter(t -> t.sequence),
            Codec.unboundedMap(Codec.STRING, ColonyResidentTransfer.CODEC).optionalFieldOf("resident_transfers", Map.of()).forGetter(t -> Map.copyOf(t.transfers))
    ).apply(i, ColonyTown::new));

    public ColonyCharter charter;
    /**
     * Insertion order matters: take, takeWater and putAll walk stores in this order, so earlier
     * stores are drained or filled first.
     */
    public final Map<String, ColonyStore> stores = new LinkedHashMap<>();
    public final Map<Long, ColonyWork> work = new LinkedHashMap<>();
    public final Map<String, Long> numbers = new LinkedHashMap<>();
    public final Map<String, String> strings = new LinkedHashMap<>();
    public final Map<String, Integer> targets = new LinkedHashMap<>();
    /**
     * compact compares job ids against this value to decide which finished jobs are old enough to
     * drop.
     */
    public long sequence;
    public final Map<String, ColonyResidentTransfer> transfers = new LinkedHashMap<>();

    public ColonyTown(ColonyCharter charter) {
        this(charter, List.of(), List.of(), Map.of(), Map.of(), Map.of(), 0L, Map.of());
    }

    private ColonyTown(ColonyCharter charter, List<ColonyStore> stores, List<ColonyWork> work,
            Map<String, Long> numbers, Map<String, String> strings, Map<String, Integer> targets,
            long sequence, Map<String, ColonyResidentTransfer> transfers) {
        this.charter = charter;
        stores.forEach(s -> this.stores.put(s.id, s));
        work.forEach(w -> this.work.put(w.id(), w));
        this.numbers.putAll(numbers);
        this.strings.putAll(strings);
        this.targets.putAll(targets);
        // A negative decoded sequence is clamped to 0.
        this.sequence = Math.max(0, sequence);
        if (numbers.size() > 16_384 || strings.size() > 8_192 || targets.size() > 128) {
            throw new IllegalArgumentException("Colony ledger exceeds bounds");
        }
        if (transfers.size() > 128) throw new IllegalArgumentException("Too many resident transfers");
        this.transfers.putAll(transfers);
    }

    public long number(String key) { return numbers.getOrDefault(key, 0L); }
    public String string(String key) { return strings.getOrDefault(key, ""); }

    /**
     * Only ordinary stacks count, so a stack whose only component is the freshness mark is
     * included, and any other component excludes it.
     */
    public int count(Item item) {
        int n = 0;
        for (ColonyStore store : stores.values()) if (!store.retired)
            for (ItemStack stack : store.items) if (stack.is(item) && ordinary(stack)) n += stack.getCount();
        return n;
    }

    /** Counts non-broken stacks of the item in active stores, plus tools and cargo of live work. */
    public int usable(Item item) {
        // Unlike count, components are ignored here, fully broken stacks are excluded, and tools
        // and cargo of live jobs are added.
        int total = 0;
        for (ColonyStore store : stores.values()) if (!store.retired)
            for (ItemStack stack : store.items) if (stack.is(item) && !stack.isEmpty()
                    && (!stack.isDamageableItem() || stack.getDamageValue() < stack.getMaxDamage()))
                total += stack.getCount();
        for (ColonyWork job : live()) {
            if (job.tool().is(item)) total += job.tool().getCount();
            for (ItemStack stack : job.cargo()) if (stack.is(item)
                    && (!stack.isDamageableItem() || stack.getDamageValue() < stack.getMaxDamage())) total += stack.getCount();
        }
        return total;
    }

    public static boolean ordinary(ItemStack stack) {
        // The mark is stripped from a copy, so the caller's stack is never altered. A stack is
        // ordinary when nothing is left after the freshness mark is removed.
        if (stack.getComponentsPatch().isEmpty()) return true;
        if (!Freshness.marked(stack)) return false;
        ItemStack c = stack.copy(); Freshness.strip(c);
        return c.getComponentsPatch().isEmpty();
    }

    public boolean putAll(List<ItemStack> supplied) {
        // Only active stores are snapshotted. Each item goes to the first store that accepts it.
        // If none does, every snapshot is written back, undoing items already placed, and false is
        // returned. An empty list returns true.
        LinkedHashMap<ColonyStore, List<ItemStack>> snapshots = new LinkedHashMap<>();
        for (ColonyStore store : stores.values()) if (!store.retired) snapshots.put(store, store.snapshot());
        for (ItemStack item : supplied) {
            if (item.isEmpty()) continue;
            if (snapshots.keySet().stream().noneMatch(s -> s.put(item))) {
                for (var e : snapshots.entrySet()) for (int i = 0; i < 27; i++) e.getKey().items.set(i, e.getValue().get(i));
                return false;
            }
        }
        return true;
    }

    public boolean putAt(ColonyStore destination, List<ItemStack> cargo) {
        // The 27-slot snapshot restores the destination when any stack fails to fit.
        List<ItemStack> before = destination.snapshot();
        for (ItemStack stack : cargo) if (!stack.isEmpty() && !destination.put(stack)) {
            for (int i = 0; i < 27; i++) destination.items.set(i, before.get(i));
            return false;
        }
        return true;
    }

    /** Tries the cargo on a copy of the destination store without changing it. */
    public boolean fitsAt(ColonyStore destination, List<ItemStack> cargo) {
        // The item stacks are copied, so put on the test store cannot change the real one.
        ColonyStore test = new ColonyStore(destination.id, destination.pos);
        for (int i = 0; i < 27; i++) test.items.set(i, destination.items.get(i).copy());
        return cargo.stream().filter(stack -> !stack.isEmpty()).allMatch(test::put);
    }

    /**
     * The first pass rejects negative amounts and any shortfall before anything shrinks, so a
     * failure returns null with the stores unchanged. For a cost of {leather: 3} with stacks of 2
     * and 5, the result holds stacks of 2 and 1.
     */
    public List<ItemStack> take(Map<Item, Integer> cost) {
        for (var e : cost.entrySet()) if (e.getValue() < 0 || count(e.getKey()) < e.getValue()) return null;
        ArrayList<ItemStack> out = new ArrayList<>();
        for (var e : cost.entrySet()) {
            int left = e.getValue();
            for (ColonyStore store : stores.values()) if (!store.retired) for (ItemStack stack : store.items) {
                // This break leaves only the current store's slot loop, and later stores then skip
                // their slots at once.
                if (left <= 0) break;
                if (stack.is(e.getKey()) && ordinary(stack)) {
                    int n = Math.min(left, stack.getCount()); out.add(stack.copyWithCount(n));
                    stack.shrink(n); left -= n;
                }
            }
        }
        return out;
    }

    public static boolean water(ItemStack stack) {
        // Matches item and components against a freshly built water potion.
        return ItemStack.isSameItemSameComponents(stack, PotionContents.createItemStack(Items.POTION, Potions.WATER));
    }

    public int countWater() {
        return stores.values().stream().filter(store -> !store.retired).flatMap(store -> store.items.stream()).filter(ColonyTown::water).mapToInt(ItemStack::getCount).sum();
    }

    public List<ItemStack> takeWater(int quantity) {
        // Only 1 to 3 bottles may be requested, and null is returned when fewer are stored.
        if (quantity < 1 || quantity > 3 || countWater() < quantity) return null;
        ArrayList<ItemStack> out = new ArrayList<>();
        int remaining = quantity;
        for (ColonyStore store : stores.values()) if (!store.retired) for (ItemStack stack : store.items) if (remaining > 0 && water(stack)) {
            int count = Math.min(remaining, stack.getCount()); out.add(stack.copyWithCount(count));
            stack.shrink(count); remaining -= count;
        }
        return out;
    }

    /**
     * Keys compared here are the source keys jobs were enqueued with, such as "machine/<pos>" or
     * "repair_tool".
     */
    public boolean busy(String key) { return work.values().stream().anyMatch(w -> w.live() && w.sourceKey().equals(key)); }
    public List<ColonyWork> live() { return work.values().stream().filter(ColonyWork::live).toList(); }

    public void compact() {
        // A finished job is removed only when its id is more than 32 below sequence, and its
        // per-job string and number entries go with it.
        List<Long> retired = work.entrySet().stream()
                .filter(e -> !e.getValue().live() && e.getKey() < sequence - 32)
                .map(Map.Entry::getKey).toList();
        for (long id : retired) {
            work.remove(id);
            strings.remove("pickups/" + id); strings.remove("repair_batch/" + id);
            strings.remove("needs_cause/" + id); strings.remove("route_observed/" + id);
            numbers.remove("station_tier/" + id); numbers.remove("path_fail/" + id);
        }
        // Retired stores are dropped once empty, and the charter's store positions are rebuilt
        // from the remaining active stores.
        stores.entrySet().removeIf(e -> e.getValue().retired && e.getValue().items.stream().allMatch(ItemStack::isEmpty));
        charter = charter.stores(stores.values().stream().filter(s -> !s.retired).map(s -> s.pos).toList());
        // Entries with an "avoid/" key expire once their value is more than 2,400 below the
        // "last_plan" number.
        numbers.entrySet().removeIf(e -> e.getKey().startsWith("avoid/") && e.getValue() < number("last_plan") - 2_400);
    }
}
