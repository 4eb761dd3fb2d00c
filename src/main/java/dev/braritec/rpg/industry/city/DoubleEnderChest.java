/*
 * Pairs two adjacent ender chests into one 54-slot personal vault backed by the player's own ender
 * inventory. partner finds the linked chest, type reports which half a chest is, and open checks
 * protection and blocked lids before it shows a 27- or 54-slot view of that inventory. The view
 * reads and writes the same slots that a single ender chest shows, so the first 27 slots are
 * shared between both layouts.
 */
package dev.braritec.rpg.industry.city;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.entity.EnderChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

public final class DoubleEnderChest {
    private DoubleEnderChest() {}

    /**
     * A partner must be an ender chest with the same facing directly to one side. Returns null if
     * both sides qualify or a third chest continues the row, so only a run of exactly two pairs
     * up. For chests at x -12 and -11 facing south, -12 looks west and east, finds -11, sees no
     * chest at -10 and returns -11.
     */
    public static BlockPos partner(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!state.is(Blocks.ENDER_CHEST)) return null;
        var facing = state.getValue(EnderChestBlock.FACING);
        BlockPos found = null;
        for (var direction : new Direction[] {facing.getClockWise(), facing.getCounterClockWise()}) {
            var candidate = pos.relative(direction);
            if (!level.getBlockState(candidate).is(Blocks.ENDER_CHEST) || level.getBlockState(candidate).getValue(EnderChestBlock.FACING) != facing) continue;
            var beyond = level.getBlockState(candidate.relative(direction));
            if (found != null || beyond.is(Blocks.ENDER_CHEST) && beyond.getValue(EnderChestBlock.FACING) == facing) return null;
            found = candidate;
        }
        return found;
    }

    public static ChestType type(BlockGetter level, BlockPos pos) {
        var partner = partner(level, pos);
        if (partner == null) return ChestType.SINGLE;
        var facing = level.getBlockState(pos).getValue(EnderChestBlock.FACING);
        // A partner on the clockwise side gives LEFT. With the south-facing pair, -11 sees its
        // partner to the west and is LEFT, and -12 is RIGHT.
        return partner.equals(pos.relative(facing.getClockWise())) ? ChestType.LEFT : ChestType.RIGHT;
    }

    public static InteractionResult open(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.level();
        // Returns null, not a result, when the block is not an ender chest.
        if (!level.getBlockState(pos).is(Blocks.ENDER_CHEST)) return null;
        var partner = partner(level, pos);
        if (!CityProtection.access(player, pos) || partner != null && !CityProtection.access(player, partner)) return InteractionResult.FAIL;
        // Like a vanilla chest, a solid block above either half keeps the vault shut.
        if (level.getBlockState(pos.above()).isRedstoneConductor(level, pos.above()) || partner != null && level.getBlockState(partner.above()).isRedstoneConductor(level, partner.above())) return InteractionResult.FAIL;
        if (!(level.getBlockEntity(pos) instanceof EnderChestBlockEntity first)) return InteractionResult.FAIL;
        // A partner without an ender chest block entity falls back to the single 27-slot view.
        var second = partner == null ? null : level.getBlockEntity(partner) instanceof EnderChestBlockEntity chest ? chest : null;
        PlayerEnderChestContainer store = player.getEnderChestInventory();
        // Setting the active chest ties the store's open and close events to this block.
        store.setActiveChest(first);
        int size = second == null ? 27 : 54;
        Container view = new Container() {
            public int getContainerSize() { return size; }
            public boolean isEmpty() { for (int i = 0; i < size; i++) if (!store.getItem(i).isEmpty()) return false; return true; }
            // Slot indices outside the current size read as empty, and writes to them are dropped.
            public ItemStack getItem(int i) { return i >= 0 && i < size ? store.getItem(i) : ItemStack.EMPTY; }
            public ItemStack removeItem(int i, int n) { return i >= 0 && i < size ? store.removeItem(i, n) : ItemStack.EMPTY; }
            public ItemStack removeItemNoUpdate(int i) { return i >= 0 && i < size ? store.removeItemNoUpdate(i) : ItemStack.EMPTY; }
            public void setItem(int i, ItemStack stack) { if (i >= 0 && i < size) store.setItem(i, stack); }
            public void setChanged() { store.setChanged(); }
            public void clearContent() { for (int i = 0; i < size; i++) store.setItem(i, ItemStack.EMPTY); }
            public boolean stillValid(Player who) {
                // Checked again while the menu is open, so breaking or moving the partner, or
                // losing access to either half, closes the view.
                return who == player && first.stillValid(who) && CityProtection.access(player, pos) && (second == null || second.stillValid(who) && partner.equals(DoubleEnderChest.partner(level, pos)) && CityProtection.access(player, partner));
            }
            // The store forwards the event to its active chest, and the second half is told
            // directly so that both halves count the viewer.
            public void startOpen(ContainerUser user) { store.startOpen(user); if (second != null) second.startOpen(user); }
            public void stopOpen(ContainerUser user) { store.stopOpen(user); if (second != null) second.stopOpen(user); }
        };
        player.openMenu(new SimpleMenuProvider((id, inventory, who) -> size == 54
                ? ChestMenu.sixRows(id, inventory, view) : ChestMenu.threeRows(id, inventory, view),
                Component.translatable(size == 54 ? "container.braritec_rpg.double_ender" : "container.enderchest")));
        return InteractionResult.SUCCESS;
    }
}
