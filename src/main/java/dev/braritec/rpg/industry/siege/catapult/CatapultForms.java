/*
 * Serves catapults to players through either the chest menu or an installed form provider, and
 * moves ammunition between a player's 36 main inventory slots and the block's nine-slot store. A
 * form takes a View with view: a ticket that records the block's electric id, its siege_revision
 * and a copy of its items, kept one per player in VIEWS. valid and consume let a later submission
 * prove that the same player, block and stock are still in place. Transfers never edit live
 * stacks; they build before and after copies and hand them to TurretInventoryJournal. view and
 * consume refuse to run off the server thread.
 */
package dev.braritec.rpg.industry.siege.catapult;

import dev.braritec.rpg.industry.electric.ElectricBlock;
import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.electric.ElectricNode;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.turret.TurretInventoryJournal;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.IntPredicate;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Form views of catapults and their ammunition exchange. */
public final class CatapultForms {
	/**
	 * binding is the block's electric id when the view was taken, expires is 600 ticks later, and
	 * revision and items let consume detect changes made since.
	 */
	public record View(UUID ticket, ServerPlayer player, ElectricBlockEntity block, UUID binding, long expires,
			long revision, List<ItemStack> items) {}
	/**
	 * Keyed by player UUID, so a new view for a player replaces the previous one.
	 */
	private static final Map<UUID, View> VIEWS = new HashMap<>();
	/**
	 * Stays null until install is called; open then shows form_unavailable instead.
	 */
	private static BiConsumer<ServerPlayer, ElectricBlockEntity> provider;

	public static void install(BiConsumer<ServerPlayer, ElectricBlockEntity> value) { provider = Objects.requireNonNull(value); }

	public static void open(ServerPlayer player, ElectricBlockEntity block) {
		if (!CatapultAuthority.view(player, block)) return;
		// Players without a bridged form get the vanilla chest menu.
		if (!FunctionMenus.bridged(player)) { player.openMenu(block); return; }
		// The open container is closed first because view and valid require the player's inventory
		// menu to be the current one.
		player.closeContainer();
		if (provider == null) player.sendOverlayMessage(CatapultRuntime.text("form_unavailable"));
		else provider.accept(player, block);
	}

	public static View view(ServerPlayer player, ElectricBlockEntity block) {
		// Refuses off the server thread, without access, with another menu open, or when 128 views
		// exist and this player holds none; replacing a player's own view is still allowed at the
		// cap.
		if (!player.level().getServer().isSameThread() || !CatapultAuthority.access(player, block)
				|| player.containerMenu != player.inventoryMenu
				|| VIEWS.size() >= 128 && !VIEWS.containsKey(player.getUUID())) return null;
		View view = new View(UUID.randomUUID(), player, block, block.electricId(),
				player.level().getGameTime() + 600, block.node().number("siege_revision"), block.node().snapshot());
		VIEWS.put(player.getUUID(), view);
		return view;
	}

	public static boolean valid(View view) {
		// The identity check against VIEWS makes a replaced or closed view invalid even if all its
		// other fields still match.
		return view != null && VIEWS.get(view.player().getUUID()) == view
				&& view.expires() >= view.player().level().getGameTime()
				&& view.block().getLevel() == view.player().level()
				&& view.binding().equals(view.block().electricId())
				&& view.player().containerMenu == view.player().inventoryMenu
				&& CatapultAuthority.access(view.player(), view.block());
	}

	/**
	 * Two-argument remove drops the entry only if it is still this view, so closing a stale view
	 * leaves a newer one in place.
	 */
	public static void close(View view) { if (view != null) VIEWS.remove(view.player().getUUID(), view); }
	public static boolean inUse(ElectricBlockEntity block) { return VIEWS.values().stream().anyMatch(view -> view.block() == block && valid(view)); }

	/** Removes a valid view and reports whether the block is unchanged since it was taken. */
	public static boolean consume(View view) {
		if (view == null || !view.player().level().getServer().isSameThread() || !valid(view)) return false;
		// The view is removed before the comparison, so it can be used once only, even when the
		// block has changed.
		VIEWS.remove(view.player().getUUID(), view);
		ElectricNode node = view.block().node();
		if (node.number("siege_revision") != view.revision()) return false;
		// Only the first nine store slots are compared against the snapshot.
		for (int i = 0; i < 9; i++) if (!ItemStack.matches(node.items.get(i), view.items().get(i))) return false;
		return true;
	}

	public static void clear(MinecraftServer server) { VIEWS.entrySet().removeIf(e -> e.getValue().player().level().getServer() == server); }
	/**
	 * Drops only expired or otherwise invalid views, and only those of this server.
	 */
	public static void tick(MinecraftServer server) { VIEWS.entrySet().removeIf(e -> e.getValue().player().level().getServer() == server && !valid(e.getValue())); }

	public static CompoundTag snapshot(ServerPlayer player, ElectricBlockEntity block) {
		CompoundTag data = new CompoundTag();
		ElectricNode node = block.node();
		// Without a node the snapshot carries only the state, so readers must fall back to
		// defaults for every other key.
		if (node == null) {
			data.putString("state", "authority");
			return data;
		}
		CatapultConfig config = CatapultRuntime.config(player.level());
		data.putString("state", CatapultRuntime.status(player.level(), block));
		data.putBoolean("operate", CatapultAuthority.operate(player, block));
		data.putLong("revision", node.number("siege_revision"));
		data.putInt("ammunition", CatapultRuntime.count(node));
		data.putInt("wind", (int) node.number("siege_wind"));
		// A paused config (null) yields 3 steps and zeros for range, minimum range and drive cost.
		data.putInt("steps", config == null ? 3 : config.windingSteps());
		data.putInt("range", config == null ? 0 : config.range());
		data.putInt("minimum_range", config == null ? 0 : config.minimumRange());
		data.putInt("drive_cost", config == null ? 0 : config.driveCost());
		data.putBoolean("drive", node.number("siege_drive") == 1);
		data.putInt("yaw", (int) node.number("siege_yaw"));
		// Shows 45 until an aim has been set; after that the stored siege_pitch is shown negated.
		data.putInt("pitch", (int) (node.number("cat_aim_set") == 0 ? 45 : -node.number("siege_pitch")));
		data.putString("facing", block.getBlockState().getValue(ElectricBlock.FACING).getSerializedName());
		data.putString("colony_payload", CatapultPayload.selected(node).id());
		// Remaining wait in whole seconds rounded up: 25 ticks left gives (25 + 19) / 20 = 1; a
		// wait already past clamps to 0.
		data.putLong("recovery", Math.max(0, (node.number("siege_wait") - player.level().getGameTime() + 19) / 20));
		return data;
	}

	/**
	 * Fills matching stacks first, then empty allowed slots, shrinking moving as it goes and
	 * returning the count placed. For example, moving 10 with one matching stack at 60 of 64 puts
	 * 4 there and the remaining 6 in the first empty allowed slot.
	 */
	private static int put(List<ItemStack> destination, ItemStack moving, IntPredicate allowed) {
		int start = moving.getCount();
		for (int i = 0; i < destination.size() && !moving.isEmpty(); i++) if (allowed.test(i) && ItemStack.isSameItemSameComponents(destination.get(i), moving)) {
			ItemStack stack = destination.get(i);
			int n = Math.min(moving.getCount(), Math.max(0, stack.getMaxStackSize() - stack.getCount()));
			stack.grow(n); moving.shrink(n);
		}
		for (int i = 0; i < destination.size() && !moving.isEmpty(); i++) if (allowed.test(i) && destination.get(i).isEmpty()) {
			int n = Math.min(moving.getCount(), moving.getMaxStackSize());
			destination.set(i, moving.copyWithCount(n)); moving.shrink(n);
		}
		return start - moving.getCount();
	}

	public static String transferSlot(ServerPlayer player, ElectricBlockEntity block, int slot, boolean withdraw, boolean one) {
		if (!CatapultAuthority.access(player, block)) return "checkpoint";
		// Store slots run 0..8 and inventory slots 0..35; the cursor must be empty in both the
		// open menu and the inventory menu.
		if (slot < 0 || slot >= (withdraw ? 9 : 36) || !player.containerMenu.getCarried().isEmpty()
				|| !player.inventoryMenu.getCarried().isEmpty()) return "empty_cursor";
		if (!withdraw && !LivingTools.inventoryAccess(player, slot)) return "locked_slot";
		// before and stock stay unchanged as the journal's record of the starting state, while
		// inventory and after hold the planned result.
		List<ItemStack> before = new ArrayList<>();
		for (int i = 0; i < 36; i++) before.add(player.getInventory().getItem(i).copy());
		List<ItemStack> inventory = new ArrayList<>(); before.forEach(s -> inventory.add(s.copy()));
		List<ItemStack> stock = block.node().snapshot();
		List<ItemStack> after = new ArrayList<>(); stock.forEach(s -> after.add(s.copy()));
		// source is an element of a copied list, so shrinking it below updates the planned state,
		// not the live items.
		ItemStack source = (withdraw ? after : inventory).get(slot);
		if (source.isEmpty()) return "unchanged";
		if (!withdraw && !CatapultAmmunition.accepts(source)) return "compatible_only";
		ItemStack moving = source.copyWithCount(one ? 1 : source.getCount());
		// Withdrawals may land only in inventory slots the player may access; deposits may use any
		// slot of the copied store.
		int moved = put(withdraw ? inventory : after, moving, i -> !withdraw || LivingTools.inventoryAccess(player, i));
		// Nothing fits, so the copies are dropped and no journal entry is made.
		if (moved == 0) return "output_space";
		source.shrink(moved);
		// The result depends on the journal accepting the change; both stores stay as they were
		// unless it does.
		return TurretInventoryJournal.transfer(player, block, before, inventory, stock, after)
				? "transfer_pending" : "transfer_blocked";
	}

	/** Moves the whole stack from the first eligible slot. */
	public static String transferFirst(ServerPlayer player, ElectricBlockEntity block, boolean withdraw) {
		// Picks the first non-empty store slot when withdrawing, or the first accessible slot
		// holding accepted ammunition when depositing.
		int size = withdraw ? 9 : 36;
		for (int slot = 0; slot < size; slot++) {
			ItemStack stack = withdraw ? block.getItem(slot) : player.getInventory().getItem(slot);
			if (!stack.isEmpty() && (withdraw || CatapultAmmunition.accepts(stack) && LivingTools.inventoryAccess(player, slot)))
				return transferSlot(player, block, slot, withdraw, false);
		}
		// Also returned when withdrawing from an empty store.
		return "compatible_only";
	}

	private CatapultForms() {}
}
