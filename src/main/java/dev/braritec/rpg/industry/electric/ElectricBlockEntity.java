/*
 * Binds one electric device block to its entry in the shared electric ledger and holds only a
 * UUID, so the device's inventory and identity live in the ledger. Almost every operation goes
 * through node(), which accepts the ledger entry at this position only if it is not retired, its
 * id equals the binding and its kind equals the block's registry key. Placement must call
 * initializePlacement to set the binding and register the node. Removal runs through
 * preRemoveSideEffects. The device kind picks the menu, the slot rules and the hopper faces.
 */
package dev.braritec.rpg.industry.electric;

import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.mill.MillMenu;
import dev.braritec.rpg.industry.mill.MillRecipes;
import dev.braritec.rpg.industry.mill.PressCatalog;
import dev.braritec.rpg.industry.siege.BallistaAmmunition;
import dev.braritec.rpg.industry.siege.BallistaMenu;
import dev.braritec.rpg.industry.siege.catapult.CatapultAmmunition;
import dev.braritec.rpg.industry.siege.catapult.CatapultMenu;
import dev.braritec.rpg.industry.siege.catapult.CatapultStructure;
import dev.braritec.rpg.industry.siege.ram.RamHeads;
import dev.braritec.rpg.industry.siege.ram.RamMenu;
import dev.braritec.rpg.industry.siege.ram.RamRuntime;
import dev.braritec.rpg.industry.turret.TurretAmmunition;
import dev.braritec.rpg.industry.turret.TurretMenu;
import dev.braritec.rpg.industry.turret.TurretRune;
import dev.braritec.rpg.permissions.BaseAccess;
import dev.braritec.rpg.settlement.colony.ColonyCommit;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class ElectricBlockEntity extends BaseContainerBlockEntity implements WorldlyContainer, ElectricBinding {
	/**
	 * A fresh entity gets a random id, so it matches no existing ledger node until
	 * initializePlacement or loaded data sets the binding.
	 */
	private UUID binding = UUID.randomUUID();
	/**
	 * Set once preRemoveSideEffects has run while removable, so dropsAuthorized stays true after
	 * the ledger node is gone.
	 */
	private boolean removalAuthorized;
	/**
	 * Nine empty slots returned by getItems when no valid node is bound, so container reads see an
	 * empty inventory instead of failing.
	 */
	private final NonNullList<ItemStack> absent = NonNullList.withSize(9, ItemStack.EMPTY);

	public ElectricBlockEntity(BlockPos pos, BlockState state) {
		super(ElectricCatalog.type(), pos, state);
	}

	public UUID electricId() {
		return binding;
	}

	/**
	 * Fails on the client, on null arguments or without a ledger. An existing node here must carry
	 * both the expected id and the owner, so placement cannot rebind another device's entry. The
	 * result is whether ElectricService.placed returned a node.
	 */
	public boolean initializePlacement(UUID expected, UUID owner) {
		if (!(level instanceof ServerLevel l) || expected == null || owner == null
				|| ElectricService.ledger() == null) {
			return false;
		}
		ElectricNode previous = ElectricService.ledger().at(l, worldPosition);
		if (previous != null && (!previous.id.equals(expected) || !previous.owner.equals(owner))) {
			return false;
		}
		binding = expected;
		setChanged();
		return ElectricService.placed(l, worldPosition, owner, expected) != null;
	}

	public ElectricNode node() {
		if (!(level instanceof ServerLevel l) || ElectricService.ledger() == null) {
			return null;
		}
		ElectricNode n = ElectricService.ledger().at(l, worldPosition);
		// Returns null on the client as well. A block whose registry key differs from the node's
		// kind is treated as unbound.
		return n == null || n.retired || !n.id.equals(binding)
				|| !n.kind.equals(BuiltInRegistries.BLOCK.getKey(getBlockState().getBlock()).toString()) ? null : n;
	}

	public String kind() {
		return ((ElectricBlock) getBlockState().getBlock()).kind;
	}

	/**
	 * While ColonyCommit reports this position, removal, menu validity, item insertion and hopper
	 * extraction all refuse.
	 */
	public boolean transferring() {
		return level instanceof ServerLevel l && ColonyCommit.blocks(l, worldPosition);
	}

	public boolean removable() {
		return node() != null && !transferring();
	}

	/**
	 * Either check is enough: a live, untransferred node, or removal already started through
	 * preRemoveSideEffects.
	 */
	public boolean dropsAuthorized() {
		return removable() || removalAuthorized;
	}

	@Override
	public int getContainerSize() {
		return 9;
	}

	@Override
	protected NonNullList<ItemStack> getItems() {
		ElectricNode n = node();
		return n == null ? absent : n.items;
	}

	/**
	 * The slot list is the ledger node's own list, so wholesale replacement is refused.
	 */
	@Override
	protected void setItems(NonNullList<ItemStack> value) {
		throw new UnsupportedOperationException("Inventory belongs to the redstone ledger");
	}

	@Override
	public void setChanged() {
		super.setChanged();
		// Item edits change ledger data, so the ledger is marked dirty too.
		if (ElectricService.ledger() != null)
			ElectricService.ledger().setDirty();
	}

	@Override
	public void setItem(int slot, ItemStack stack) {
		// Writes are silently dropped when no valid node is bound.
		if (node() != null)
			super.setItem(slot, stack);
	}

	@Override
	protected Component getDefaultName() {
		return getBlockState().getBlock().getName();
	}

	@Override
	protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
		// Exact names are checked first for the four siege and turret kinds, then mill machines,
		// and any other kind gets the generic ElectricMenu.
		return kind().equals("support_catapult") ? new CatapultMenu(id, inventory, this)
				: kind().equals("siege_ram") ? new RamMenu(id, inventory, this)
						: kind().equals("mooring_ballista") ? new BallistaMenu(id, inventory, this)
								: kind().equals("rune_turret") ? new TurretMenu(id, inventory, this)
										: MillRecipes.machine(kind()) ? new MillMenu(id, inventory, this)
												: new ElectricMenu(id, inventory, this);
	}

	/**
	 * The owner passes once the base and access checks pass. Anyone else needs LivingTools.access,
	 * called with false for the catapult, ram, turret and ballista kinds, and those kinds also
	 * need BaseAccess.mayUseContainer.
	 */
	public boolean viewValid(Player p) {
		ElectricNode n = node();
		if (n == null || !(level instanceof ServerLevel l) || !(p instanceof ServerPlayer sp)
				|| !super.stillValid(p) || !ElectricService.access(l, worldPosition, p.getUUID()))
			return false;
		if (n.owner.equals(p.getUUID()))
			return true;
		boolean magazine = kind().equals("support_catapult") || kind().equals("siege_ram")
				|| kind().equals("rune_turret") || kind().equals("mooring_ballista");
		return LivingTools.access(sp, worldPosition, !magazine)
				&& (!magazine || BaseAccess.mayUseContainer(l, worldPosition, p.getUUID()));
	}

	@Override
	public boolean stillValid(Player p) {
		// Same as viewValid plus the transfer lock.
		return !transferring() && viewValid(p);
	}

	@Override
	protected void saveAdditional(ValueOutput out) {
		super.saveAdditional(out);
		out.putString("redstone_binding", binding.toString());
	}

	@Override
	protected void loadAdditional(ValueInput in) {
		super.loadAdditional(in);
		try {
			// A stored value that does not parse falls back to a fixed zero UUID, so the load goes
			// on.
			binding = UUID.fromString(in.getStringOr("redstone_binding", ""));
		} catch (IllegalArgumentException e) {
			binding = new UUID(0, 0);
		}
	}

	@Override
	public void preRemoveSideEffects(BlockPos pos, BlockState state) {
		// Does nothing unless removable, so no drops and no ledger notice happen for an unbound or
		// transferring device. The base call runs before ElectricService.removed, while node()
		// still resolves for getItems.
		if (!(level instanceof ServerLevel l) || !removable())
			return;
		removalAuthorized = true;
		if (kind().equals("support_catapult"))
			CatapultStructure.remove(l, pos, state.getValue(ElectricBlock.FACING));
		super.preRemoveSideEffects(pos, state);
		ElectricService.removed(l, pos);
	}

	@Override
	public boolean canPlaceItem(int slot, ItemStack stack) {
		// Siege ram: only slot 0, and only while RamRuntime is not using it. Rune turret: a rune
		// in slot 0 and ammunition in slots 1 to 8. Thermal generator: ordinary fuel in slot 0.
		// Kinds not listed accept nothing.
		return node() != null && !transferring() && (kind().equals("support_catapult") ? CatapultAmmunition.accepts(stack)
				: kind().equals("siege_ram") ? slot == 0 && RamHeads.of(stack) != null && !RamRuntime.using(this)
						: kind().equals("mooring_ballista") ? BallistaAmmunition.accepts(stack)
								: kind().equals("rune_turret")
										? slot == 0 ? TurretRune.of(stack) != null
												: slot >= 1 && slot < 9 && TurretAmmunition.accepts(stack)
										: MillRecipes.machine(kind()) ? MillRecipes.accepts(kind(), slot, stack)
												: kind().equals("thermal_generator") && slot == 0
														&& PressCatalog.ordinaryFuel(stack));
	}

	@Override
	public int[] getSlotsForFace(Direction direction) {
		// Mills expose input slots 0 and 1 on the top and sides and output slots 4 and 5 from
		// below. Other kinds outside the siege and turret group expose slot 0 except from below.
		// Siege and turret kinds expose no slots.
		return !kind().equals("support_catapult") && !kind().equals("siege_ram")
				&& !kind().equals("mooring_ballista") && !kind().equals("rune_turret")
						? MillRecipes.machine(kind())
								? direction == Direction.DOWN ? new int[] { 4, 5 } : new int[] { 0, 1 }
								: direction == Direction.DOWN ? new int[0] : new int[] { 0 }
						: new int[0];
	}

	@Override
	public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction direction) {
		// Insertion from below is always refused, even for slots that canPlaceItem would take.
		return direction != Direction.DOWN && canPlaceItem(slot, stack);
	}

	@Override
	public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction direction) {
		// Only mills give items to automation, and only output slots 4 and 5 from below.
		return node() != null && !transferring() && MillRecipes.machine(kind()) && direction == Direction.DOWN
				&& (slot == 4 || slot == 5);
	}
}
