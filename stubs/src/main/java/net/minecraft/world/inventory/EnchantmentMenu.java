// Stand-in for Minecraft's net.minecraft.world.inventory.EnchantmentMenu: the enchanting table menu with its offered costs and clues.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.enchantment.Enchantable;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.EnchantingTableBlock;

public class EnchantmentMenu extends AbstractContainerMenu {
    private final Container enchantSlots = new SimpleContainer(2) {
        @Override
        public void setChanged() {
            super.setChanged();
            slotsChanged(this);
        }
    };
    private final ContainerLevelAccess access;
    public final int[] costs = new int[3];
    public final int[] enchantClue = {-1, -1, -1};
    public final int[] levelClue = {-1, -1, -1};
    private final DataSlot enchantmentSeed = DataSlot.standalone();

    public EnchantmentMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    public EnchantmentMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.ENCHANTMENT, containerId);
        this.access = access;
        enchantmentSeed.set(inventory.player.getRandom().nextInt());
        // Plain slots: any item and count go in either slot here, while Minecraft's table holds
        // one item in the first slot and only lapis lazuli in the second.
        addSlot(new Slot(enchantSlots, 0, 15, 47));
        addSlot(new Slot(enchantSlots, 1, 35, 47));
        addStandardInventorySlots(inventory, 8, 84);
        addDataSlot(enchantmentSeed);
        for (int i = 0; i < 3; i++) {
            addDataSlot(DataSlot.shared(costs, i));
            addDataSlot(DataSlot.shared(enchantClue, i));
            addDataSlot(DataSlot.shared(levelClue, i));
        }
    }

    /**
     * The table's offers: with an enchantable item in, the bookshelves around it (at most 15) set three level costs, each
     * drawn from the player's enchantment seed, and each offer's clue is an enchantment the item takes at that cost.
     */
    @Override
    public void slotsChanged(Container container) {
        if (container == enchantSlots) {
            ItemStack item = enchantSlots.getItem(0);
            for (int i = 0; i < 3; i++) {
                costs[i] = 0;
                enchantClue[i] = -1;
                levelClue[i] = -1;
            }
            if (!item.isEmpty() && item.isEnchantable()) {
                access.execute((level, pos) -> {
                    int shelves = 0;
                    for (BlockPos offset : EnchantingTableBlock.BOOKSHELF_OFFSETS)
                        if (EnchantingTableBlock.isValidBookShelf(level, pos, offset)) shelves++;
                    shelves = Math.min(shelves, 15);
                    RandomSource random = RandomSource.create(enchantmentSeed.get());
                    int value = item.getOrDefault(DataComponents.ENCHANTABLE, new Enchantable(0)).value();
                    for (int i = 0; i < 3; i++) {
                        int draw = random.nextInt(8) + 1 + (shelves >> 1) + random.nextInt(shelves + 1);
                        costs[i] = value <= 0 ? 0 : i == 0 ? Math.max(draw / 3, 1) : i == 1 ? draw * 2 / 3 + 1 : Math.max(draw, shelves * 2);
                        if (costs[i] < i + 1) costs[i] = 0;
                    }
                    var registry = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
                    for (int i = 0; i < 3; i++) {
                        if (costs[i] <= 0) continue;
                        random = RandomSource.create(enchantmentSeed.get() + i);
                        int power = costs[i] + 1 + random.nextInt(value / 4 + 1) + random.nextInt(value / 4 + 1);
                        power = Math.max(1, Math.round(power * (1.0F + (random.nextFloat() + random.nextFloat() - 1.0F) * 0.15F)));
                        List<int[]> fits = new ArrayList<>();
                        // Each registered enchantment the item takes counts once, at the highest
                        // level the power reaches, and one is drawn uniformly; Minecraft draws
                        // from the enchanting-table set only, weighted by each enchantment's
                        // weight, and may pick several.
                        for (Holder<Enchantment> enchantment : registry.asHolderIdMap()) {
                            if (!enchantment.value().canEnchant(item)) continue;
                            for (int l = enchantment.value().getMaxLevel(); l >= enchantment.value().getMinLevel(); l--) {
                                if (power >= enchantment.value().getMinCost(l) && power <= enchantment.value().getMaxCost(l)) {
                                    fits.add(new int[] {registry.asHolderIdMap().getId(enchantment), l});
                                    break;
                                }
                            }
                        }
                        if (fits.isEmpty()) continue;
                        int[] clue = fits.get(random.nextInt(fits.size()));
                        enchantClue[i] = clue[0];
                        levelClue[i] = clue[1];
                    }
                });
            }
            broadcastChanges();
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
            // Only the clue's enchantment is applied and a book stays a book here, whereas
            // Minecraft applies the whole drawn set and turns a book into an enchanted book.
            item.enchant(enchantment, levelClue[id]);
            enchantmentSeed.set(player.getRandom().nextInt());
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
