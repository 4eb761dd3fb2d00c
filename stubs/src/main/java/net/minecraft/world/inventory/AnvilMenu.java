// Stand-in for Minecraft's net.minecraft.world.inventory.AnvilMenu: the anvil menu: repair, combining and renaming with their level cost.
package net.minecraft.world.inventory;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public class AnvilMenu extends ItemCombinerMenu {
    private final DataSlot cost = DataSlot.standalone();
    private int repairItemCountCost;
    private String itemName;

    public AnvilMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    public AnvilMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.ANVIL, containerId, inventory, access, new ItemCombinerMenuSlotDefinition(2));
        addDataSlot(cost);
    }

    @Override
    protected boolean mayPickup(Player player, boolean hasStack) {
        return hasStack && (player.hasInfiniteMaterials() || player.experienceLevel >= cost.get()) && cost.get() > 0;
    }

    @Override
    protected void onTake(Player player, ItemStack stack) {
        if (!player.hasInfiniteMaterials()) player.giveExperienceLevels(-cost.get());
        // Emptying the first slot works the result out again, so the units the repair took are read first.
        int used = repairItemCountCost;
        inputSlots.setItem(0, ItemStack.EMPTY);
        ItemStack material = inputSlots.getItem(1);
        if (used > 0 && material.getCount() > used) {
            material.shrink(used);
            inputSlots.setItem(1, material);
        } else {
            inputSlots.setItem(1, ItemStack.EMPTY);
        }
        cost.set(0);
        // A 0.12 roll here removes the anvil block outright; Minecraft's anvil first becomes
        // chipped, then damaged, and breaks only from the damaged state, playing its use or break
        // sound.
        access.execute((level, pos) -> {
            if (!player.hasInfiniteMaterials() && level.getRandom().nextFloat() < 0.12F) level.removeBlock(pos, false);
        });
    }

    /**
     * The game's anvil rules: the first item repaired by units of its repair material (a quarter of its durability and a
     * level each), or combined with a second of the same item (their durability plus 12% and 2 levels) or a book, taking
     * the second's enchantments (equal levels go one up, to the enchantment's maximum; each costs its anvil cost times its
     * level, halved from a book; an incompatible one a level), renamed for a level; the two inputs' prior work is added.
     * Forty levels or more is too expensive, except with infinite materials.
     */
    @Override
    public void createResult() {
        ItemStack first = inputSlots.getItem(0);
        ItemStack second = inputSlots.getItem(1);
        repairItemCountCost = 0;
        cost.set(1);
        if (first.isEmpty()) {
            resultSlots.setItem(0, ItemStack.EMPTY);
            cost.set(0);
            return;
        }
        ItemStack result = first.copy();
        DataComponentType<ItemEnchantments> kept = result.has(DataComponents.STORED_ENCHANTMENTS) ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS;
        ItemEnchantments.Mutable enchantments = new ItemEnchantments.Mutable(result.getOrDefault(kept, ItemEnchantments.EMPTY));
        int price = 0;
        int rename = 0;
        long base = (long) first.getOrDefault(DataComponents.REPAIR_COST, 0) + second.getOrDefault(DataComponents.REPAIR_COST, 0);
        if (!second.isEmpty()) {
            boolean book = second.has(DataComponents.STORED_ENCHANTMENTS);
            if (result.isDamageableItem() && result.isValidRepairItem(second)) {
                int step = Math.min(result.getDamageValue(), result.getMaxDamage() / 4);
                if (step <= 0) {
                    resultSlots.setItem(0, ItemStack.EMPTY);
                    cost.set(0);
                    return;
                }
                int used = 0;
                for (; step > 0 && used < second.getCount(); used++) {
                    result.setDamageValue(result.getDamageValue() - step);
                    price++;
                    step = Math.min(result.getDamageValue(), result.getMaxDamage() / 4);
                }
                repairItemCountCost = used;
            } else {
                if (!book && (!result.is(second.getItem()) || !result.isDamageableItem())) {
                    resultSlots.setItem(0, ItemStack.EMPTY);
                    cost.set(0);
                    return;
                }
                if (result.isDamageableItem() && !book) {
                    int left = first.getMaxDamage() - first.getDamageValue();
                    int right = second.getMaxDamage() - second.getDamageValue();
                    int damage = Math.max(result.getMaxDamage() - (left + right + result.getMaxDamage() * 12 / 100), 0);
                    if (damage < result.getDamageValue()) {
                        result.setDamageValue(damage);
                        price += 2;
                    }
                }
                ItemEnchantments added = second.getOrDefault(book ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
                boolean taken = false;
                boolean refused = false;
                for (var entry : added.entrySet()) {
                    Holder<Enchantment> enchantment = entry.getKey();
                    int current = enchantments.getLevel(enchantment);
                    int level = current == entry.getIntValue() ? current + 1 : Math.max(entry.getIntValue(), current);
                    // Only enchantments the first item takes, or any onto an item holding stored
                    // enchantments, fit here; Minecraft also lets a player with infinite materials
                    // put any enchantment on any item.
                    boolean fits = enchantment.value().canEnchant(first) || kept == DataComponents.STORED_ENCHANTMENTS;
                    for (Holder<Enchantment> other : enchantments.keySet()) {
                        if (!other.equals(enchantment) && !Enchantment.areCompatible(enchantment, other)) {
                            fits = false;
                            price++;
                        }
                    }
                    if (!fits) {
                        refused = true;
                        continue;
                    }
                    taken = true;
                    level = Math.min(level, enchantment.value().getMaxLevel());
                    enchantments.set(enchantment, level);
                    int each = book ? Math.max(1, enchantment.value().getAnvilCost() / 2) : enchantment.value().getAnvilCost();
                    price += each * level;
                    if (first.getCount() > 1) price = 40;
                }
                if (refused && !taken) {
                    resultSlots.setItem(0, ItemStack.EMPTY);
                    cost.set(0);
                    return;
                }
            }
        }
        if (itemName == null || itemName.isBlank()) {
            if (first.has(DataComponents.CUSTOM_NAME)) {
                rename = 1;
                price += rename;
                result.remove(DataComponents.CUSTOM_NAME);
            }
        } else if (!itemName.equals(first.getHoverName().getString())) {
            rename = 1;
            price += rename;
            result.set(DataComponents.CUSTOM_NAME, Component.literal(itemName));
        }
        cost.set((int) Math.min(base + price, Integer.MAX_VALUE));
        if (price <= 0) result = ItemStack.EMPTY;
        if (rename == price && rename > 0 && cost.get() >= 40) cost.set(39);
        if (cost.get() >= 40 && !player.hasInfiniteMaterials()) result = ItemStack.EMPTY;
        if (!result.isEmpty()) {
            int work = Math.max(result.getOrDefault(DataComponents.REPAIR_COST, 0), second.getOrDefault(DataComponents.REPAIR_COST, 0));
            if (rename != price || rename == 0) work = work * 2 + 1;
            result.set(DataComponents.REPAIR_COST, work);
            result.set(kept, enchantments.toImmutable());
        }
        resultSlots.setItem(0, result);
        broadcastChanges();
    }

    public boolean setItemName(String name) {
        // Any name is kept and true always returned here; Minecraft filters disallowed characters
        // and returns false for a name over 50 characters or one equal to the current name.
        this.itemName = name;
        createResult();
        return true;
    }

    public String getItemName() {
        return itemName;
    }

    public int getCost() {
        return cost.get();
    }

    public void setMaximumCost(int value) {
        cost.set(value);
    }

    public int getRepairItemCountCost() {
        return repairItemCountCost;
    }
}
