/*
 * Serves the bridged ballista form. open sends a player either to the vanilla menu or to the
 * installed provider; view issues a ticket that records the block's revision and its first nine
 * items; consume later confirms that nothing has changed. Tickets sit in a static map keyed by
 * player UUID, one per player, and tick and clear prune them per server. snapshot builds the
 * status tag players see. transferSlot and transferFirst move items between the player's 36 main
 * slots and the block's nine ammunition slots by editing copies and passing them to
 * TurretInventoryJournal.
 */
package dev.braritec.rpg.industry.siege;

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

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Server-side ballista forms: view tickets, status snapshots and item transfers. */
public final class BallistaForms {
	public record View(UUID ticket, ServerPlayer player, ElectricBlockEntity block,
				UUID binding, long expires, long revision, List<ItemStack> items) { }
	private static final Map<UUID, View> VIEWS = new HashMap<>();
	private static BiConsumer<ServerPlayer, ElectricBlockEntity> provider;

	public static void install(BiConsumer<ServerPlayer, ElectricBlockEntity> value) {
		provider = Objects.requireNonNull(value); }

	public static void open(ServerPlayer p, ElectricBlockEntity be) {
		if (!BallistaAuthority.view(p, be)) return;
		if (!FunctionMenus.bridged(p)) { p.openMenu(be); return; }
		p.closeContainer();
		if (provider == null) { p.sendOverlayMessage(
			BallistaRuntime.text("form_unavailable")); return; }
		provider.accept(p, be); }

	public static View view(ServerPlayer p, ElectricBlockEntity be) {
		// Views are issued only on the server thread, only while no container is open, and to at
		// most 128 players at once; a player who already holds one may replace it.
		if (!p.level().getServer().isSameThread() || !BallistaAuthority.access(p, be)
			|| p.containerMenu != p.inventoryMenu || (VIEWS.size() >= 128
			&& !VIEWS.containsKey(p.getUUID()))) return null;
		// The ticket expires 600 game ticks after it is issued and is bound to the block's
		// electricId, so valid fails once the block is replaced.
		View v = new View(UUID.randomUUID(), p, be, be.electricId(),
			p.level().getGameTime() + 600L, be.node().number("siege_revision"), be.node().snapshot());
		VIEWS.put(p.getUUID(), v); return v; }

	public static boolean valid(View v) { return v != null && VIEWS.get(v.player().getUUID()) == v
		&& v.expires() >= v.player().level().getGameTime() && v.block().getLevel() == v.player().level()
		&& v.binding().equals(v.block().electricId()) && v.player().containerMenu == v.player().inventoryMenu
		&& BallistaAuthority.access(v.player(), v.block()); }

	public static void close(View v) { if (v != null) VIEWS.remove(v.player().getUUID(), v); }
	public static boolean inUse(ElectricBlockEntity be) { return VIEWS.values().stream()
		.anyMatch(v -> v.block() == be && valid(v)); }

	public static boolean consume(View v) {
		if (v == null || !v.player().level().getServer().isSameThread() || !valid(v)) return false;
		// The ticket is removed before the comparison, so each view can be consumed only once,
		// even when a changed revision or any of the nine stacks makes this return false.
		VIEWS.remove(v.player().getUUID(), v); ElectricNode n = v.block().node();
		if (n.number("siege_revision") != v.revision()) return false;
		for (int i = 0; i < 9; i++) if (!ItemStack.matches(n.items.get(i), v.items().get(i))) return false;
		return true; }

	public static void clear(MinecraftServer s) { VIEWS.entrySet().removeIf(e -> e.getValue().player()
		.level().getServer() == s); }
	public static void tick(MinecraftServer s) { VIEWS.entrySet().removeIf(e ->
		e.getValue().player().level().getServer() == s && !valid(e.getValue())); }

	public static CompoundTag snapshot(ServerPlayer p, ElectricBlockEntity be) {
		CompoundTag d = new CompoundTag(); ElectricNode n = be.node();
		if (n == null) { d.putString("state", "authority"); return d; }
		BallistaConfig cfg = BallistaRuntime.config(p.level());
		d.putString("state", BallistaRuntime.status(p.level(), be));
		d.putBoolean("operate", BallistaAuthority.operate(p, be));
		d.putLong("revision", n.number("siege_revision")); d.putInt("ammunition", BallistaRuntime.count(n));
		d.putInt("wind", (int) n.number("siege_wind"));
		// With the settings paused, the tag still carries fallback numbers: three steps, and zero
		// for range, minimum range and drive cost.
		d.putInt("steps", cfg == null ? 3 : cfg.windingSteps());
		d.putInt("range", cfg == null ? 0 : cfg.range());
		d.putInt("minimum_range", cfg == null ? 0 : cfg.minimumRange());
		d.putInt("drive_cost", cfg == null ? 0 : cfg.driveCost());
		d.putBoolean("drive", n.number("siege_drive") == 1L);
		d.putInt("yaw", (int) n.number("siege_yaw")); d.putInt("pitch", (int) -n.number("siege_pitch"));
		d.putString("facing", be.getBlockState().getValue(ElectricBlock.FACING).getSerializedName());
		// Remaining wait in whole seconds, rounded up: 21 ticks left gives (21 + 19) / 20 = 2, 20
		// ticks gives 1, and a deadline already passed is clamped to 0.
		d.putLong("recovery", Math.max(0L, (n.number("siege_wait") - p.level().getGameTime() + 19L) / 20L));
		return d; }

	private static int put(List<ItemStack> destination, ItemStack moving, IntPredicate allowed) {
		// Tops up matching stacks first, then fills empty allowed slots, and returns how many
		// items left moving. Example: 20 items arriving at a stack of 60 with limit 64 merge 4,
		// then 16 go into the first empty slot.
		int start = moving.getCount(); for (int i = 0; i < destination.size() && !moving.isEmpty(); i++)
			if (allowed.test(i) && ItemStack.isSameItemSameComponents(destination.get(i), moving)) {
				ItemStack stack = destination.get(i);
				int n = Math.min(moving.getCount(), Math.max(0, stack.getMaxStackSize()
					- stack.getCount())); stack.grow(n); moving.shrink(n); }
		for (int i = 0; i < destination.size() && !moving.isEmpty(); i++) if (allowed.test(i)
			&& destination.get(i).isEmpty()) { int n = Math.min(moving.getCount(), moving.getMaxStackSize());
				destination.set(i, moving.copyWithCount(n)); moving.shrink(n); }
		return start - moving.getCount(); }

	public static String transferSlot(ServerPlayer p, ElectricBlockEntity be, int slot,
					boolean withdraw, boolean one) {
		if (!BallistaAuthority.access(p, be)) return "checkpoint";
		// Withdrawals address block slots 0 to 8 and deposits address player slots 0 to 35; the
		// cursors of both menus must be empty.
		if (slot < 0 || slot >= (withdraw ? 9 : 36) || !p.containerMenu.getCarried().isEmpty()
			|| !p.inventoryMenu.getCarried().isEmpty()) return "empty_cursor";
		if (!withdraw && !LivingTools.inventoryAccess(p, slot)) return "locked_slot";
		// Only copies are edited here: before and stock stay as snapshots, player and after
		// receive the move, and all four go to the journal.
		ArrayList<ItemStack> before = new ArrayList<>(); for (int i = 0; i < 36; i++)
			before.add(p.getInventory().getItem(i).copy());
		ArrayList<ItemStack> player = new ArrayList<>(); before.forEach(s -> player.add(s.copy()));
		List<ItemStack> stock = be.node().snapshot(); ArrayList<ItemStack> after = new ArrayList<>();
		stock.forEach(s -> after.add(s.copy())); ItemStack source = (withdraw ? after : player).get(slot);
		if (source.isEmpty()) return "unchanged";
		if (!withdraw && !BallistaAmmunition.accepts(source)) return "compatible_only";
		ItemStack moving = source.copyWithCount(one ? 1 : source.getCount());
		// Withdrawn items may land only in player slots that LivingTools allows.
		int moved = put(withdraw ? player : after, moving,
			i -> !withdraw || LivingTools.inventoryAccess(p, i));
		if (moved == 0) return "output_space"; source.shrink(moved);
		return TurretInventoryJournal.transfer(p, be, before, player, stock, after)
			? "transfer_pending" : "transfer_blocked"; }

	public static String transferFirst(ServerPlayer p, ElectricBlockEntity be, boolean withdraw) {
		int size = withdraw ? 9 : 36;
		// The condition reads withdraw || (accepted and accessible): any nonempty block slot
		// qualifies, but a player slot must hold ammunition and be accessible. The whole stack is
		// sent.
		for (int i = 0; i < size; i++) { ItemStack stack = withdraw ? be.getItem(i)
			: p.getInventory().getItem(i); if (!stack.isEmpty() && (withdraw || BallistaAmmunition.accepts(stack)
			&& LivingTools.inventoryAccess(p, i)))
			return transferSlot(p, be, i, withdraw, false); }
		return "compatible_only"; }

	private BallistaForms() { }
}
