// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.TransportItemsBetweenContainers: the behaviour that moves items between containers.
package net.minecraft.world.entity.ai.behavior;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class TransportItemsBetweenContainers {
    private TransportItemTarget target;

    public record TransportItemTarget(BlockPos pos, Container container, BlockEntity blockEntity, BlockState state) {
    }

    private void pickUpItems(PathfinderMob mob, Container container) {
        mob.setItemSlot(EquipmentSlot.MAINHAND, pickupItemFromContainer(container));
    }

    private void putDownItem(PathfinderMob mob, Container container) {
        mob.setItemSlot(EquipmentSlot.MAINHAND, addItemsToContainer(mob, container));
    }

    private static boolean matchesGettingItemsRequirement(Container container) {
        return !container.isEmpty();
    }

    private static boolean matchesLeavingItemsRequirement(PathfinderMob mob, Container container) {
        ItemStack held = mob.getMainHandItem();
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (stack.isEmpty() || ItemStack.isSameItemSameComponents(stack, held) && stack.getCount() < container.getMaxStackSize(stack)) return true;
        }
        return false;
    }

    private static ItemStack pickupItemFromContainer(Container container) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            if (!container.getItem(slot).isEmpty()) return container.removeItem(slot, 16);
        }
        return ItemStack.EMPTY;
    }

    private static ItemStack addItemsToContainer(PathfinderMob mob, Container container) {
        ItemStack rest = mob.getMainHandItem().copy();
        for (int slot = 0; slot < container.getContainerSize() && !rest.isEmpty(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (stack.isEmpty()) {
                container.setItem(slot, rest.split(container.getMaxStackSize(rest)));
            } else if (ItemStack.isSameItemSameComponents(stack, rest)) {
                int moved = Math.min(rest.getCount(), container.getMaxStackSize(stack) - stack.getCount());
                if (moved > 0) {
                    stack.grow(moved);
                    rest.shrink(moved);
                }
            }
        }
        container.setChanged();
        return rest;
    }

    private void setVisitedBlockPos(PathfinderMob mob, Level level, BlockPos pos) {
        Set<GlobalPos> visited = new HashSet<>(mob.getBrain().getMemory(MemoryModuleType.VISITED_BLOCK_POSITIONS).orElse(Set.of()));
        if (visited.size() < 10) visited.add(GlobalPos.of(level.dimension(), pos));
        mob.getBrain().setMemory(MemoryModuleType.VISITED_BLOCK_POSITIONS, visited);
    }
}
