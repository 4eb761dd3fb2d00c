/*
 * Backs a 27-slot chest block whose contents live either in the block itself or, once the block
 * has adopted a colony town, in that town's shared store under this block's binding key. Every
 * container access goes through getItems, which asks store() for the town's ColonyStore and falls
 * back to the local list whenever none resolves or the store is retired. fenced() gates opening,
 * placing and taking while the town is locked or the position fails colony checks. setChanged also
 * marks the colony state dirty, so edits to shared contents persist with the town.
 */
package dev.braritec.rpg.settlement.colony;

import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.settlement.CivicRuntime;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class ColonyDepotEntity extends BaseContainerBlockEntity {
    /**
     * Block-held inventory used before adoption and whenever the shared store is absent or
     * retired; always sized 27 to match getContainerSize.
     */
    private NonNullList<ItemStack> local = NonNullList.withSize(27, ItemStack.EMPTY);
    /**
     * Key of this depot in the town's stores map; a fresh random value for each new entity,
     * replaced from saved data on load when present.
     */
    public String binding = UUID.randomUUID().toString();
    /**
     * Empty means the depot belongs to no town; store(), fenced(), stillValid and setChanged all
     * test this.
     */
    public String town = "";
    public String owner = "";

    public ColonyDepotEntity(BlockPos p, BlockState s) { super(type(), p, s); }

    @SuppressWarnings("unchecked")
    public static BlockEntityType<ColonyDepotEntity> type() {
        return (BlockEntityType<ColonyDepotEntity>) BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(IndustryCatalog.id("community_depot"));
    }

    @SuppressWarnings("unchecked")
    public static BlockEntityType<ColonyDepotEntity> createType() {
        return new BlockEntityType<>(ColonyDepotEntity::new,
                Set.of(BuiltInRegistries.BLOCK.getValue(IndustryCatalog.id("community_depot"))));
    }

    /**
     * Resolves the shared store on the server only: returns null on the client, before adoption,
     * when the town is gone, or when the town has no entry for this binding.
     */
    public ColonyStore store() {
        if (!(level instanceof ServerLevel l) || town.isEmpty()) return null;
        ColonyTown t = ColonyState.get(l.getServer()).town(town);
        return t == null ? null : t.stores.get(binding);
    }

    @Override public int getContainerSize() { return 27; }
    /**
     * A retired store is ignored here, so after the block is removed, reads fall back to the local
     * list rather than the communal items.
     */
    @Override protected NonNullList<ItemStack> getItems() {
        ColonyStore store = store();
        return store == null || store.retired ? local : store.items;
    }
    /**
     * Copies slot by slot into the existing store list rather than replacing it, so the town keeps
     * holding the same list object.
     */
    @Override protected void setItems(NonNullList<ItemStack> value) {
        if (value.size() != 27) throw new IllegalArgumentException("Depot capacity");
        ColonyStore store = store();
        if (store == null) local = value;
        else for (int i = 0; i < 27; i++) store.items.set(i, value.get(i));
    }
    @Override protected Component getDefaultName() { return Component.translatable("block.braritec_rpg.community_depot"); }
    @Override protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        return ChestMenu.threeRows(id, inventory, this);
    }
    /**
     * True when use is blocked: with a town set, when either the commit or commerce lock is held
     * for it or the coherence check on this position fails; and, with or without a town, when
     * ColonyCommit.blocks reports this position. Always false off the server.
     */
    private boolean fenced() {
        return level instanceof ServerLevel l && (!town.isEmpty()
                && (ColonyCommit.locked(l.getServer(), town) || ColonyCommerce.locked(l.getServer(), town)
                        || !ColonyCommit.coherent(l, ColonyState.get(l.getServer()).town(town), List.of(worldPosition)))
                || ColonyCommit.blocks(l, worldPosition));
    }
    /**
     * Opening needs no fence, the inherited validity check, a server player allowed here by
     * CivicRuntime, and either no owner, the owner's own UUID, or manage rights in the town.
     */
    @Override public boolean stillValid(Player p) {
        return !fenced() && super.stillValid(p) && p instanceof ServerPlayer sp
                && CivicRuntime.allowed(sp, worldPosition, false)
                && (owner.isEmpty() || owner.equals(sp.getUUID().toString())
                        || (!town.isEmpty() && ColonyRuntime.mayManage(sp, town)));
    }
    /**
     * Each slot operation re-checks fenced(), so a lock taken while a menu is open stops further
     * moves.
     */
    @Override public boolean canPlaceItem(int slot, ItemStack item) {
        return !fenced() && super.canPlaceItem(slot, item);
    }
    @Override public boolean canTakeItem(Container target, int slot, ItemStack item) { return !fenced(); }
    @Override public ItemStack removeItem(int slot, int count) {
        return fenced() ? ItemStack.EMPTY : super.removeItem(slot, count);
    }

    @Override public void setChanged() {
        super.setChanged();
        // The shared items live in the town data rather than in this block, so the colony state
        // must be marked dirty for them to be saved.
        if (level instanceof ServerLevel l && !town.isEmpty()) ColonyState.get(l.getServer()).setDirty();
    }

    /**
     * For an adopted depot the inherited removal step is skipped and the store is only flagged
     * retired, so its items stay with the town.
     */
    @Override public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        ColonyStore communal = store();
        if (communal == null) {
            super.preRemoveSideEffects(pos, state);
            return;
        }
        communal.retired = true;
        setChanged();
    }

    @Override protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putString("colony_store", binding);
        out.putString("colony_town", town);
        out.putString("colony_owner", owner);
        // Local items are written only while no shared store resolves; otherwise the contents are
        // saved with the colony state.
        if (store() == null) ContainerHelper.saveAllItems(out, local);
    }

    @Override protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        binding = in.getStringOr("colony_store", binding);
        town = in.getStringOr("colony_town", "");
        owner = in.getStringOr("colony_owner", "");
        // Reset before loading so slots absent from the saved data come back empty rather than
        // keeping old stacks.
        local = NonNullList.withSize(27, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(in, local);
    }

    /**
     * Joins town t: refused if already bound to another town, or if this binding is new to t and t
     * already holds 8 stores. A new store receives copies of the local stacks, while an existing
     * entry keeps its contents. Town and owner then come from the charter and local is emptied.
     * Example: a depot holding 5 cobblestone adopting a town with 3 stores creates a fourth store
     * with the 5 cobblestone and leaves local empty.
     */
    public boolean adopt(ColonyTown t) {
        if (!town.isEmpty() && !town.equals(t.charter.town())
                || !t.stores.containsKey(binding) && t.stores.size() >= 8) return false;
        if (!t.stores.containsKey(binding)) {
            ColonyStore depot = new ColonyStore(binding, worldPosition);
            for (int i = 0; i < 27; i++) depot.items.set(i, local.get(i).copy());
            t.stores.put(binding, depot);
        }
        town = t.charter.town();
        owner = t.charter.owner();
        local = NonNullList.withSize(27, ItemStack.EMPTY);
        setChanged();
        return true;
    }
}
