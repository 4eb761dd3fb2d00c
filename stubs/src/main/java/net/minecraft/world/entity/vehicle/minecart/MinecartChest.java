// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.minecart.MinecartChest: a minecart with a chest of 27 slots.
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.ContainerEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootTable;

public class MinecartChest extends AbstractMinecart implements ContainerEntity, Container {
    private SimpleContainer items = new SimpleContainer(27);
    private ResourceKey<LootTable> lootTable;

    public MinecartChest(EntityType<? extends MinecartChest> type, Level level) {
        super(type, level);
    }

    public int getContainerSize() {
        return items.getContainerSize();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public ItemStack getItem(int slot) {
        // Unlike Minecraft, which fills the chest from its loot table on first access, this stub
        // returns the slot as stored.
        return items.getItem(slot);
    }

    public void setItem(int slot, ItemStack stack) {
        items.setItem(slot, stack);
    }

    public ItemStack removeItem(int slot, int count) {
        return items.removeItem(slot, count);
    }

    public ItemStack removeItemNoUpdate(int slot) {
        return items.removeItemNoUpdate(slot);
    }

    public void clearContent() {
        items.clearContent();
    }

    public ResourceKey<LootTable> getContainerLootTable() {
        return lootTable;
    }
}
