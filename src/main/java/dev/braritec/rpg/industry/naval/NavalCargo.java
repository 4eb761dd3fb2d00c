/*
 * Detects items a player takes out of a salvage chest during a chest interaction. before snapshots
 * chest and inventory, and after compares fresh copies and reports the gain to
 * NavalService.recovered; both resolve the chest again through container, so nothing is reported
 * unless the same checks pass at both points.
 */
package dev.braritec.rpg.industry.naval;

import dev.braritec.rpg.industry.pets.PetService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class NavalCargo {
    private NavalCargo() {
    }

    public record Before(List<ItemStack> chest, List<ItemStack> inventory) {
    }

    /**
     * Yields the chest only when the log is active, its salvage count is zero, the menu is a
     * still-valid ChestMenu but not a NavalMenu, the chest shares the player's dimension,
     * PetService.access allows it and its center lies within 8 blocks. For a double chest the
     * matching half is returned, not the pair, so only that half is compared.
     */
    private static Container container(ServerPlayer p, AbstractContainerMenu menu) {
        NavalState.Log log = NavalService.log(p);
        if (!log.active() || log.salvage().isEmpty() || log.salvage().get().count() > 0 || !(menu instanceof ChestMenu chest) || menu instanceof NavalMenu || !menu.stillValid(p))
            return null;
        GlobalPos q = log.salvage().get().chest();
        if (!q.dimension().equals(p.level().dimension()) || !PetService.access(p, q.pos()) || q.pos().distToCenterSqr(p.position()) > 64)
            return null;
        BlockEntity target = p.level().getBlockEntity(q.pos());
        Container c = chest.getContainer();
        if (!(target instanceof Container part)) return null;
        return c == part || c instanceof CompoundContainer pair && pair.contains(part) ? part : null;
    }

    private static List<ItemStack> copy(Container c) {
        var stacks = new ArrayList<ItemStack>();
        for (int i = 0; i < c.getContainerSize(); i++) stacks.add(c.getItem(i).copy());
        return stacks;
    }

    /**
     * Null means no salvage chest applies, and after then does nothing.
     */
    public static Before before(ServerPlayer p, AbstractContainerMenu menu) {
        Container c = container(p, menu);
        return c == null ? null : new Before(copy(c), inventory(p, menu));
    }

    /** Copies the player's inventory, including the cursor stack, without changing it. */
    private static List<ItemStack> inventory(ServerPlayer p, AbstractContainerMenu menu) {
        List<ItemStack> list = copy(p.getInventory());
        // The cursor stack is included so an item picked up but not yet placed still counts as
        // received.
        list.add(menu.getCarried().copy());
        return list;
    }

    private static int count(List<ItemStack> list, ItemStack wanted) {
        return list.stream().filter(s -> ItemStack.isSameItemSameComponents(s, wanted)).mapToInt(ItemStack::getCount).sum();
    }

    /**
     * removed is the chest's drop for an item type and received the inventory's gain; both must be
     * positive and the smaller is reported. For example, planks falling from 10 to 4 while the
     * inventory gains 5 reports 5. Only the first qualifying type is reported per call.
     */
    public static void after(ServerPlayer p, AbstractContainerMenu menu, Before before) {
        if (before == null) return;
        Container c = container(p, menu);
        if (c == null) return;
        List<ItemStack> after = copy(c), inventory = inventory(p, menu);
        for (ItemStack s : before.chest()) {
            if (s.isEmpty()) continue;
            int removed = count(before.chest(), s) - count(after, s);
            int received = count(inventory, s) - count(before.inventory(), s);
            if (removed > 0 && received > 0) {
                NavalService.recovered(p, s, Math.min(removed, received));
                return;
            }
        }
    }
}
