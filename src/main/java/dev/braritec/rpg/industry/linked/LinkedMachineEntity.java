/*
 * Stores each linked machine's nine-slot inventory and its counters, saves and loads them, and
 * decides whether the machine may run. Slots 0..2 are inputs, slot 3 holds blaze powder and slots
 * 4..8 are outputs; the dew filter takes empty bottles in slot 0. The block's operate step calls
 * outputRoom or canBottleWater to test for space, then finish or bottleWater to commit. Each of
 * these copies all nine slots and merges results into the copy with put, and finish and
 * bottleWater write the copy back only when everything fits.
 */
package dev.braritec.rpg.industry.linked;

import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.settlement.colony.ColonyCommit;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class LinkedMachineEntity extends BaseContainerBlockEntity implements WorldlyContainer {
    /**
     * Always nine slots; setItems rejects any other size, so indices 0..8 stay valid everywhere.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(9, ItemStack.EMPTY);
    public UUID owner;
    /**
     * When true, operationAllowed skips the owner check and a switch limits its targets; claiming
     * the machine clears it.
     */
    public boolean natural;
    /**
     * Game time until which operationAllowed fails; 0 means no disruption.
     */
    public long disruptedUntil;
    public int channel;
    public int progress;
    public int water;
    /**
     * Id of the recipe whose progress is stored, or empty when nothing is in progress.
     */
    public String batch = "";
    public boolean enabled = true;

    public LinkedMachineEntity(BlockPos pos, BlockState state) {
        super(type(), pos, state);
        setItems(NonNullList.withSize(9, ItemStack.EMPTY));
    }

    @SuppressWarnings("unchecked")
    public static BlockEntityType<LinkedMachineEntity> type() {
        // Looks the type up in the registry on every call and casts it without a check.
        return (BlockEntityType<LinkedMachineEntity>) BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(LinkedCatalog.id("machine"));
    }

    public int getContainerSize() {
        return 9;
    }

    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    protected void setItems(NonNullList<ItemStack> value) {
        if (value.size() != 9) {
            throw new IllegalArgumentException("Machine inventory size");
        }
        items = value;
    }

    protected Component getDefaultName() {
        return getBlockState().getBlock().getName();
    }

    protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        return new LinkedMachineMenu(id, inventory, this);
    }

    public boolean stillValid(Player player) {
        // Re-checks access each time the open menu is validated, so a player who loses access has
        // the menu closed.
        return super.stillValid(player) && player instanceof ServerPlayer serverPlayer
                && LivingTools.access(serverPlayer, worldPosition, false);
    }

    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        ContainerHelper.saveAllItems(out, items);
        if (owner != null) {
            // Owner is written only when set; on load the missing key gives a default that
            // UUID.fromString rejects, and the catch then sets null.
            out.putString("linked_owner", owner.toString());
        }
        out.putInt("linked_channel", channel);
        out.putBoolean("linked_natural", natural);
        out.putLong("linked_disrupted", disruptedUntil);
        out.putInt("linked_progress", progress);
        out.putInt("linked_water", water);
        out.putString("linked_batch", batch);
        out.putBoolean("linked_enabled", enabled);
    }

    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        items = NonNullList.withSize(9, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(in, items);
        try {
            owner = UUID.fromString(in.getStringOr("linked_owner", ""));
        } catch (IllegalArgumentException e) {
            owner = null;
        }
        // Loaded values are clamped: channel 0..5, progress 0..1200, water 0..8, and a batch over
        // 80 characters is discarded.
        channel = Math.clamp(in.getIntOr("linked_channel", 0), 0, 5);
        natural = in.getBooleanOr("linked_natural", false);
        disruptedUntil = in.getLongOr("linked_disrupted", 0L);
        progress = Math.clamp(in.getIntOr("linked_progress", 0), 0, 1200);
        water = Math.clamp(in.getIntOr("linked_water", 0), 0, 8);
        batch = in.getStringOr("linked_batch", "");
        if (batch.length() > 80) {
            batch = "";
        }
        enabled = in.getBooleanOr("linked_enabled", true);
    }

    public String kind() {
        // Casts the current block, so the entity assumes it sits on a LinkedMachineBlock.
        return ((LinkedMachineBlock) getBlockState().getBlock()).kind;
    }

    public boolean canPlaceItem(int slot, ItemStack stack) {
        // A switch accepts no items in any slot.
        if (kind().equals("affinity_switch")) {
            return false;
        }
        if (kind().equals("dew_filter")) {
            return slot == 0 && stack.is(Items.GLASS_BOTTLE);
        }
        // The crafting machine takes any item in slots 0..2 and only blaze powder in 3; output
        // slots never accept items.
        return (slot >= 0 && slot < 3) || slot == 3 && stack.is(Items.BLAZE_POWDER);
    }

    public int[] getSlotsForFace(Direction direction) {
        // The bottom face exposes outputs, the top face exposes inputs, and the sides expose the
        // fuel slot.
        return direction == Direction.DOWN ? new int[]{4, 5, 6, 7, 8}
                : direction == Direction.UP ? new int[]{0, 1, 2} : new int[]{3};
    }

    public boolean canPlaceItemThroughFace(int index, ItemStack stack, Direction direction) {
        // Nothing can be inserted from below; the other faces defer to canPlaceItem.
        return direction != Direction.DOWN && canPlaceItem(index, stack);
    }

    public boolean canTakeItemThroughFace(int index, ItemStack stack, Direction direction) {
        // Only output slots can be extracted, and only through the bottom face.
        return index >= 4 && direction == Direction.DOWN;
    }

    public boolean operationAllowed() {
        // Runs only on the server. It must not be blocked by ColonyCommit or still disrupted, and
        // it must be natural or have an owner that CreatureAccess allows here.
        return level instanceof ServerLevel serverLevel
                && !ColonyCommit.blocks(serverLevel, worldPosition)
                && disruptedUntil <= serverLevel.getGameTime()
                && (natural || owner != null && CreatureAccess.allows(serverLevel, worldPosition, owner));
    }

    public boolean finish(LinkedRetortRecipes.Recipe recipe) {
        // Re-checks the recipe and fuel because the inventory may have changed since the block
        // matched the recipe.
        if (!recipe.matches(this::getItem) || !getItem(3).is(Items.BLAZE_POWDER) || getItem(3).getCount() < 1) {
            return false;
        }
        List<ItemStack> staged = new ArrayList<>();
        for (int slot = 0; slot < 9; slot++) {
            staged.add(getItem(slot).copy());
        }

        // Output and any remainder must both fit into the staged copy; on failure nothing is
        // written.
        if (!put(staged, new ItemStack(recipe.output(), recipe.count()))
                || recipe.remainder() != Items.AIR && !put(staged, new ItemStack(recipe.remainder()))) {
            return false;
        }
        // Gives how many items to take from each input slot; null aborts the craft before anything
        // changes.
        int[] allocation = recipe.allocation(this::getItem);
        if (allocation == null) {
            return false;
        }
        for (int slot = 0; slot < 3; slot++) {
            staged.get(slot).shrink(allocation[slot]);
        }
        // Each craft uses one blaze powder.
        staged.get(3).shrink(1);
        for (int slot = 0; slot < 9; slot++) {
            setItem(slot, staged.get(slot));
        }
        progress = 0;
        batch = "";
        setChanged();
        return true;
    }

    /**
     * Same fit test as finish, without consuming anything.
     */
    public boolean outputRoom(LinkedRetortRecipes.Recipe recipe) {
        List<ItemStack> staged = new ArrayList<>();
        for (int slot = 0; slot < 9; slot++) {
            staged.add(getItem(slot).copy());
        }
        return put(staged, new ItemStack(recipe.output(), recipe.count()))
                && (recipe.remainder() == Items.AIR || put(staged, new ItemStack(recipe.remainder())));
    }

    /**
     * A dry run of bottleWater that the block uses to decide whether to ask for power.
     */
    public boolean canBottleWater() {
        if (water < 1 || !getItem(0).is(Items.GLASS_BOTTLE)) {
            return false;
        }
        List<ItemStack> staged = new ArrayList<>();
        for (int slot = 0; slot < 9; slot++) {
            staged.add(getItem(slot).copy());
        }
        return put(staged, PotionContents.createItemStack(Items.POTION, Potions.WATER));
    }

    public boolean bottleWater() {
        if (water < 1 || !getItem(0).is(Items.GLASS_BOTTLE)) {
            return false;
        }
        List<ItemStack> staged = new ArrayList<>();
        for (int slot = 0; slot < 9; slot++) {
            staged.add(getItem(slot).copy());
        }
        if (!put(staged, PotionContents.createItemStack(Items.POTION, Potions.WATER))) {
            return false;
        }
        // The bottle and one water unit are used up only after the potion is known to fit.
        staged.get(0).shrink(1);
        water--;
        for (int slot = 0; slot < 9; slot++) {
            setItem(slot, staged.get(slot));
        }
        setChanged();
        return true;
    }

    // Merges a stack into the output slots 4..8 of the staged copy.
    private static boolean put(List<ItemStack> slots, ItemStack stack) {
        // Takes the first empty slot or the first stack that can merge. With a stack limit of 64,
        // 62 plus 2 merges but 63 plus 2 moves on to the next slot.
        for (int slot = 4; slot < 9; slot++) {
            ItemStack existing = slots.get(slot);
            if (existing.isEmpty()) {
                slots.set(slot, stack.copy());
                return true;
            }
            if (ItemStack.isSameItemSameComponents(existing, stack)
                    && existing.getCount() + stack.getCount() <= existing.getMaxStackSize()) {
                existing.grow(stack.getCount());
                return true;
            }
        }
        return false;
    }
}
