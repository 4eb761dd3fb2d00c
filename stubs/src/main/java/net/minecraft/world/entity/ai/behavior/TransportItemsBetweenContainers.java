// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.TransportItemsBetweenContainers: the behaviour that moves items between containers.
package net.minecraft.world.entity.ai.behavior;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class TransportItemsBetweenContainers {
    private final Predicate<BlockState> sourceBlocks;
    private final Predicate<BlockState> destinationBlocks;
    private final int horizontalSearchDistance;
    private final int verticalSearchDistance;
    private TransportItemTarget target;

    public TransportItemsBetweenContainers(Predicate<BlockState> sourceBlocks, Predicate<BlockState> destinationBlocks, int horizontalSearchDistance, int verticalSearchDistance) {
        this.sourceBlocks = sourceBlocks;
        this.destinationBlocks = destinationBlocks;
        this.horizontalSearchDistance = horizontalSearchDistance;
        this.verticalSearchDistance = verticalSearchDistance;
    }

    /**
     * One run of the behaviour: an empty-handed mob takes items from the nearest source container that has some, a
     * carrying mob puts them down in the nearest destination container that takes them. The stand-in walks no path:
     * the mob works the container from where it stands, a copper golem opening it (setOpenedChestPos).
     */
    public void tick(ServerLevel level, PathfinderMob mob, long gameTime) {
        boolean carrying = !mob.getMainHandItem().isEmpty();
        BlockPos at = mob.blockPosition();
        TransportItemTarget nearest = null;
        for (BlockPos pos : BlockPos.betweenClosed(at.offset(-horizontalSearchDistance, -verticalSearchDistance, -horizontalSearchDistance),
                at.offset(horizontalSearchDistance, verticalSearchDistance, horizontalSearchDistance))) {
            BlockState state = level.getBlockState(pos);
            if (!(carrying ? destinationBlocks : sourceBlocks).test(state) || !(state.getBlock() instanceof ChestBlock chest)) continue;
            Container container = ChestBlock.getContainer(chest, state, level, pos, false);
            if (container == null || !(carrying ? matchesLeavingItemsRequirement(mob, container) : matchesGettingItemsRequirement(container))) continue;
            if (nearest == null || pos.distSqr(at) < nearest.pos().distSqr(at)) nearest = new TransportItemTarget(pos.immutable(), container, level.getBlockEntity(pos), state);
        }
        if (nearest == null) return;
        target = nearest;
        if (mob instanceof net.minecraft.world.entity.animal.golem.CopperGolem golem) golem.setOpenedChestPos(target.pos());
        if (carrying) putDownItem(mob, target.container());
        else pickUpItems(mob, target.container());
        // The target is cleared in the same tick it is chosen, so no run carries one over, unlike
        // Minecraft, where the behaviour keeps its target across ticks while the mob travels to
        // the container and works it.
        target = null;
    }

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
