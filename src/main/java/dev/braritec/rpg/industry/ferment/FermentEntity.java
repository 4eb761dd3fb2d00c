/*
 * Block entity behind both ferment blocks. It holds a nine-slot container plus owner, binding id,
 * recipe, receipt, progress, duration, and enabled and recovery flags, all saved under
 * forest_maturation keys. operationAllowed is the single gate for automation and item placement,
 * and stillValid adds per-player checks on top for menu use; both fail while recovery is set.
 * Loading treats an unknown schema, an unparsable UUID or out-of-range values as corrupt and sets
 * recovery.
 */
package dev.braritec.rpg.industry.ferment;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.permissions.BaseAccess;
import dev.braritec.rpg.permissions.BasePlatform;
import dev.braritec.rpg.settlement.colony.ColonyCommit;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.tutorial.TutorialService;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class FermentEntity extends BaseContainerBlockEntity implements WorldlyContainer {
    /**
     * Slots 0..2 take input through non-bottom faces and slots 4..8 are extracted from below; slot
     * 3 is not exposed to any face.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(9, ItemStack.EMPTY);
    public UUID owner;
    /**
     * Each new entity gets a fresh random id, and loading replaces it only when both saved UUIDs
     * parse.
     */
    public UUID binding = UUID.randomUUID();
    public String recipe = "";
    public String receipt = "";
    public int progress;
    public int duration;
    public boolean enabled = true;
    public boolean recovery;

    public FermentEntity(BlockPos pos, BlockState state) {
        super(FermentCatalog.type(), pos, state);
    }

    @Override
    public int getContainerSize() {
        return 9;
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> value) {
        // Any list that is not exactly nine long is rejected, so the fixed slot indices used
        // elsewhere stay in bounds.
        if (value.size() != 9) throw new IllegalArgumentException("Maturation inventory bounds");
        items = value;
    }

    @Override
    protected Component getDefaultName() {
        return getBlockState().getBlock().getName();
    }

    @Override
    protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        return new FermentMenu(id, inventory, this);
    }

    public boolean transferring() {
        return level instanceof ServerLevel server && ColonyCommit.blocks(server, worldPosition);
    }

    public boolean operationAllowed() {
        // Owner is null-checked before it reaches the access services. Recovery, a missing owner,
        // a non-server level or a colony transfer covering this position each refuse.
        return !recovery && owner != null && level instanceof ServerLevel server
                && !transferring()
                && ElectricService.access(server, worldPosition, owner)
                && BaseAccess.storage(server, worldPosition, owner);
    }

    @Override
    public boolean stillValid(Player player) {
        // operationAllowed runs first, so owner is non-null when it is compared. The last clause
        // groups as owner match OR (container use allowed AND a base platform exists here),
        // because && binds tighter than ||.
        return operationAllowed() && super.stillValid(player)
                && player instanceof ServerPlayer serverPlayer
                && ArtifactRuntime.context(serverPlayer)
                && !AccountRuntime.blocked(serverPlayer)
                && !TutorialService.borrowed(serverPlayer)
                && !EconomyJournal.locked(serverPlayer)
                && LivingTools.access(serverPlayer, worldPosition, false)
                && (owner.equals(player.getUUID()) || BaseAccess.mayUseContainer(serverPlayer.level(), worldPosition,
                serverPlayer.getUUID()) && BasePlatform.at(serverPlayer.level(), worldPosition, false) != null);
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Only input slots 0..2 accept items, and only stacks that FermentRecipes.input approves
        // for this entity.
        return operationAllowed() && slot >= 0 && slot < 3 && FermentRecipes.input(this, stack);
    }

    @Override
    public int[] getSlotsForFace(Direction face) {
        // The empty array hides every slot from hoppers and other automation while operations are
        // refused.
        if (!operationAllowed()) return new int[0];
        return face == Direction.DOWN ? new int[] {4, 5, 6, 7, 8} : new int[] {0, 1, 2};
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction face) {
        return face != Direction.DOWN && canPlaceItem(slot, stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction face) {
        return operationAllowed() && face == Direction.DOWN && slot >= 4 && slot < 9;
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        ContainerHelper.saveAllItems(out, items);
        out.putInt("forest_maturation_schema", 1);
        // A null owner is not written at all. On reload the empty default fails to parse, so the
        // jar comes back in recovery.
        if (owner != null) out.putString("forest_maturation_owner", owner.toString());
        out.putString("forest_maturation_binding", binding.toString());
        out.putString("forest_maturation_recipe", recipe);
        out.putString("forest_maturation_receipt", receipt);
        out.putInt("forest_maturation_progress", progress);
        out.putInt("forest_maturation_duration", duration);
        out.putBoolean("forest_maturation_enabled", enabled);
        out.putBoolean("forest_maturation_recovery", recovery);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        items = NonNullList.withSize(9, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(in, items);
        // A missing schema reads as 0, so saved data without it always loads in recovery.
        recovery = in.getBooleanOr("forest_maturation_recovery", false)
                || in.getIntOr("forest_maturation_schema", 0) != 1;
        try {
            // A missing owner or binding reads as an empty string, which UUID.fromString rejects.
            // That clears owner and forces recovery, and binding then keeps the value it had
            // before loading.
            owner = UUID.fromString(in.getStringOr("forest_maturation_owner", ""));
            binding = UUID.fromString(in.getStringOr("forest_maturation_binding", ""));
        } catch (IllegalArgumentException invalid) {
            owner = null;
            recovery = true;
        }
        // The fields are assigned before the range check below and keep their loaded values. For
        // example, progress 3000 with duration 2400 fails progress > duration, so only recovery
        // changes.
        recipe = in.getStringOr("forest_maturation_recipe", "");
        receipt = in.getStringOr("forest_maturation_receipt", "");
        progress = in.getIntOr("forest_maturation_progress", 0);
        duration = in.getIntOr("forest_maturation_duration", 0);
        enabled = in.getBooleanOr("forest_maturation_enabled", true);
        // Out-of-range saved state puts the jar into recovery instead of trusting it.
        if (recipe.length() > 64 || receipt.length() > 200 || progress < 0 || progress > 24000
                || duration < 0 || duration > 24000 || progress > duration) recovery = true;
    }
}
