/*
 * Repairs worn tools held in colony stores at the crafting station, in batches of up to MAX_BATCH
 * tools that share one repair material. plan queues a single repair_tool job whose recipe string
 * is "storeId/slot". reserve parses that string, pulls the named tool and other matching tools
 * from the same store, and takes one unit of material per tool. perform checks that the cargo is
 * laid out as tools first and materials after, then restores part of each tool's durability.
 * batches reads the tool count back from that same layout.
 */
package dev.braritec.rpg.settlement.colony;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ColonyToolRepair {
    public static final int MAX_BATCH = 3;

    private ColonyToolRepair() {}

    /** Repair material for the tool, or AIR when the tool cannot be repaired. */
    public static Item material(ItemStack stack, ColonyTown town) {
        // Wooden tools map to whatever ColonyRecipes.material gives for 'P'. perform, however,
        // accepts any item in the planks tag for wooden tools.
        String id = ColonyRecipes.id(stack.getItem());
        if (id.startsWith("minecraft:wooden_")) return ColonyRecipes.material(town, 'P');
        if (id.startsWith("minecraft:stone_")) return Items.COBBLESTONE;
        if (id.startsWith("minecraft:iron_") || stack.is(Items.SHEARS)) return Items.IRON_INGOT;
        if (stack.is(Items.FISHING_ROD)) return Items.STRING;
        return Items.AIR;
    }

    public static void plan(ServerLevel level, ColonyTown town, ColonyConfig cfg, long now) {
        BlockPos table = ColonyRuntime.station(level, town, "crafting");
        // plan enqueues with "repair_tool" as the source key, so this busy check allows only one
        // live repair job per town.
        if (table == null || town.busy("repair_tool")) return;
        for (ColonyStore store : town.stores.values()) for (int slot = 0; slot < 27; slot++) {
            ItemStack stack = store.items.get(slot);
            Item material = material(stack, town);
            // Integer division sets the half-worn threshold: a maxDamage of 59 gives 29, so damage
            // 29 qualifies.
            if (!store.retired && !stack.isEmpty() && stack.isDamageableItem() && stack.getDamageValue() >= stack.getMaxDamage() / 2
                    && material != Items.AIR && town.count(material) > 0) {
                ColonyPlanner.enqueue(town, "repair_tool", ColonyRuntime.depot(town),
                        table, store.id + "/" + slot, "repair_tool", 1, now, cfg);
                return; // only one repair job is planned at a time
            }
        }
    }

    public static ArrayList<ItemStack> reserve(ColonyTown town, ColonyWork job) {
        // lastIndexOf splits at the final slash, so the text before it is the store id and the
        // text after it is the slot.
        int slash = job.recipe().lastIndexOf('/');
        if (slash < 0) return null;
        ColonyStore store = town.stores.get(job.recipe().substring(0, slash));
        int first;
        try {
            first = Integer.parseInt(job.recipe().substring(slash + 1));
        } catch (NumberFormatException invalid) {
            return null;
        }
        if (store == null || store.retired || first < 0 || first >= 27) return null;
        ItemStack original = store.items.get(first);
        Item material = material(original, town);
        // The named slot must still hold a single, damaged, repairable tool with at least one unit
        // of material available, because it may have changed since planning.
        if (original.isEmpty() || original.getCount() != 1
                || !original.isDamaged() || material == Items.AIR
                || town.count(material) < 1) return null;
        ArrayList<Integer> slots = new ArrayList<>();
        slots.add(first);
        // The batch is capped by the material on hand: with 2 iron ingots at most 2 tools are
        // taken, even though MAX_BATCH is 3. Extra tools must be single, at least half worn (and
        // damaged by at least 1), and share the first tool's material.
        int limit = Math.min(MAX_BATCH, town.count(material));
        for (int slot = 0; slot < 27 && slots.size() < limit; slot++) {
            if (slot == first) continue;
            ItemStack candidate = store.items.get(slot);
            if (candidate.getCount() == 1 && candidate.isDamageableItem()
                    && candidate.getDamageValue() >= Math.max(1, candidate.getMaxDamage() / 2)
                    && material(candidate, town) == material) slots.add(slot);
        }
        // Tools are copied and their slots emptied before payment. The cargo order of tools first,
        // then materials, is what batches and perform rely on.
        ArrayList<ItemStack> tools = new ArrayList<>();
        for (int slot : slots) {
            tools.add(store.items.get(slot).copy());
            store.items.set(slot, ItemStack.EMPTY);
        }
        List<ItemStack> paid = town.take(Map.of(material, tools.size()));
        if (paid == null) {
            // If payment fails, each copied tool is written back to its own slot, so the store
            // ends as it began.
            for (int i = 0; i < slots.size(); i++) store.items.set(slots.get(i), tools.get(i));
            return null;
        }
        ArrayList<ItemStack> cargo = new ArrayList<>(tools);
        cargo.addAll(paid);
        return cargo;
    }

    /** The contiguous prefix of damageable items in the cargo is the batch size. */
    public static int batches(ColonyWork work) {
        // The count is clamped, so a cargo with no leading damageable stack still reports 1.
        int tools = 0;
        for (ItemStack stack : work.cargo()) {
            if (!stack.isDamageableItem()) break;
            tools++;
        }
        return Math.clamp(tools, 1, MAX_BATCH);
    }

    public static boolean perform(ServerLevel level, ColonyTown town, ColonyWork job) {
        // The leading damageable stacks are the tools. There must be 1 to MAX_BATCH of them, and
        // at least one material stack must follow.
        int tools = 0;
        while (tools < job.cargo().size() && job.cargo().get(tools).isDamageableItem()) tools++;
        if (tools < 1 || tools > MAX_BATCH || tools == job.cargo().size()) return false;
        int paid = 0;
        for (int slot = tools; slot < job.cargo().size(); slot++) {
            ItemStack ingredient = job.cargo().get(slot);
            if (!ColonyTown.ordinary(ingredient) || ingredient.isEmpty()) return false;
            paid += ingredient.getCount();
            // Every material stack is checked against every tool, so a batch mixing materials
            // fails.
            for (int index = 0; index < tools; index++) {
                ItemStack tool = job.cargo().get(index);
                if (tool.getCount() != 1 || !tool.isDamaged() || (ColonyRecipes.id(tool.getItem()).startsWith("minecraft:wooden_")
                        ? !ingredient.is(ItemTags.PLANKS) : !ingredient.is(material(tool, town)))) return false;
            }
        }
        // Materials correspond one-to-one with the damaged tools.
        if (paid != tools) return false;
        ArrayList<ItemStack> results = new ArrayList<>();
        for (int index = 0; index < tools; index++) {
            ItemStack result = job.cargo().get(index).copy();
            // Each tool regains max(1, maxDamage/4), with damage floored at 0. An iron pickaxe
            // with maxDamage 250 and damage 200 goes to 200 − 62 = 138.
            result.setDamageValue(Math.max(0, result.getDamageValue() - Math.max(1, result.getMaxDamage() / 4)));
            results.add(result);
        }
        // Unlike the textile commit, this edits town directly and marks ColonyState dirty so the
        // change is saved.
        town.work.put(job.id(), job.cargo(results, job.tool()).state("RETURN", 0));
        ColonyState.get(level.getServer()).setDirty();
        return true;
    }
}
