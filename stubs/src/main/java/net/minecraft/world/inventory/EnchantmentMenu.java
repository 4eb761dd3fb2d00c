// Stand-in for Minecraft's net.minecraft.world.inventory.EnchantmentMenu: the enchanting table menu with its offered costs and clues.
package net.minecraft.world.inventory;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

public class EnchantmentMenu extends AbstractContainerMenu {
    private final Container enchantSlots = new SimpleContainer(2);
    private final ContainerLevelAccess access;
    public final int[] costs = new int[3];
    public final int[] enchantClue = {-1, -1, -1};
    public final int[] levelClue = {-1, -1, -1};

    public EnchantmentMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    public EnchantmentMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.ENCHANTMENT, containerId);
        this.access = access;
        addSlot(new Slot(enchantSlots, 0, 15, 47));
        addSlot(new Slot(enchantSlots, 1, 35, 47));
        addStandardInventorySlots(inventory, 8, 84);
        for (int i = 0; i < 3; i++) {
            addDataSlot(DataSlot.shared(costs, i));
            addDataSlot(DataSlot.shared(enchantClue, i));
            addDataSlot(DataSlot.shared(levelClue, i));
        }
    }

    @Override
    public void slotsChanged(Container container) {
        if (container == enchantSlots && enchantSlots.getItem(0).isEmpty()) {
            for (int i = 0; i < 3; i++) {
                costs[i] = 0;
                enchantClue[i] = -1;
                levelClue[i] = -1;
            }
        }
        super.slotsChanged(container);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (id < 0 || id >= costs.length) return false;
        ItemStack item = enchantSlots.getItem(0);
        ItemStack lapis = enchantSlots.getItem(1);
        int lapisCost = id + 1;
        if (item.isEmpty() || costs[id] <= 0 || enchantClue[id] < 0) return false;
        if (!player.hasInfiniteMaterials() && (lapis.getCount() < lapisCost || player.experienceLevel < costs[id])) return false;
        return access.evaluate((level, pos) -> {
            Holder<Enchantment> enchantment = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).asHolderIdMap().byId(enchantClue[id]);
            if (enchantment == null) return false;
            player.onEnchantmentPerformed(item, lapisCost);
            item.enchant(enchantment, levelClue[id]);
            if (!player.hasInfiniteMaterials()) lapis.consume(lapisCost, player);
            enchantSlots.setChanged();
            slotsChanged(enchantSlots);
            return true;
        }, false);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        access.execute((level, pos) -> clearContainer(player, enchantSlots));
    }
}
