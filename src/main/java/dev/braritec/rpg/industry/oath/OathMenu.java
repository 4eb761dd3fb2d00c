/*
 * Shows a three-row chest menu whose slot 9 holds a book carrying a snapshot of covenant costs,
 * requirements and player progress in its custom data. The snapshot is rebuilt on every
 * broadcastChanges, so the client always reads current values. For the owner's left-click pickup
 * while the altar is valid, slot 26 closes the menu, 18 and 19 learn home or path and reopen it,
 * and 20 and 21 begin them. super.clicked is never called, so no slot contents move; other clicks
 * only resend full state.
 */
package dev.braritec.rpg.industry.oath;

import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.profession.ProfessionTransaction;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

/** Chest menu for learning and beginning covenants at an altar. */
public final class OathMenu extends ChestMenu {
	private final ServerPlayer owner;
	private final OathAltar altar;
	private final OathConfig quote;

	private OathMenu(int id, Inventory inv, ServerPlayer p, OathAltar at, OathConfig config) {
		// 27 slots in 3 rows of 9, so slots 18 to 26 form the bottom row.
		super(FunctionMenus.forPlayer("covenants", p), id, inv, new SimpleContainer(27), 3);
		owner = p;
		altar = at;
		quote = config;
		refresh();
	}

	public static void open(ServerPlayer p, OathAltar at, OathConfig config) {
		// Nothing opens when the altar or config is no longer accepted.
		if (!OathService.valid(p, at, config)) return;
		p.openMenu(new SimpleMenuProvider(
				(id, inv, who) -> new OathMenu(id, inv, p, at, config),
				OathService.text("title")));
	}

	/**
	 * Counts are capped at their requirement, so 5 of 3 bread shows as 3. Walking is capped in
	 * centimetres and then divided by 100: with 37,550 walked against 100,000 needed, walk is 375
	 * and need_walk is 1000.
	 */
	public static CompoundTag snapshot(ServerPlayer p, OathConfig c) {
		CompoundTag tag = new CompoundTag();
		tag.putInt("paper", c.learnPaper());
		tag.putInt("amethyst", c.amethyst());
		tag.putInt("effort", c.effort());
		tag.putInt("draw", c.drawTicks());
		tag.putInt("duration", c.durationTicks());
		tag.putInt("cooldown", c.cooldownTicks());
		tag.putInt("bread", Math.min(OathService.bread(p), c.homeBread()));
		tag.putInt("need_bread", c.homeBread());
		tag.putInt("seeds", Math.min(OathService.seeds(p), c.homeSeeds()));
		tag.putInt("need_seeds", c.homeSeeds());
		tag.putInt("maps", Math.min(OathService.maps(p), c.pathMaps()));
		tag.putInt("need_maps", c.pathMaps());
		tag.putInt("walk", Math.min(OathService.walked(p), c.pathWalkCm()) / 100);
		tag.putInt("need_walk", c.pathWalkCm() / 100);
		try {
			OathProgress.State known = OathService.progress(p);
			tag.putBoolean("home", known.home());
			tag.putBoolean("path", known.path());
			tag.putBoolean("home_criteria", OathService.criteria(p, "home", c));
			tag.putBoolean("path_criteria", OathService.criteria(p, "path", c));
			// Rounds the remaining value up to whole units of 1000 and caps it at 120: 0 gives 0,
			// 1 gives 1, 2001 gives 3, and anything above 119,000 gives 120.
			tag.putInt("wait", (int) Math.min(120L, (OathService.remaining(p) + 999L) / 1000L));
			tag.putBoolean("learn_materials", ProfessionTransaction.take(p,
					ProfessionTransaction.inventory(p), Items.PAPER, c.learnPaper()));
			for (String id : new String[] {"home", "path"}) {
				String missing = OathService.materialReason(p, id, c);
				// An empty reason means the materials are enough, so the boolean is derived from
				// it.
				tag.putString(id + "_material_reason", missing);
				tag.putBoolean(id + "_materials", missing.isEmpty());
			}
			tag.putBoolean("protected", p.hasEffect(MobEffects.ABSORPTION)
					|| p.hasEffect(MobEffects.SLOW_FALLING));
		} catch (RuntimeException unavailable) {
			tag.putBoolean("recovery", true);
		}
		return tag;
	}

	private void refresh() {
		ItemStack descriptor = new ItemStack(Items.BOOK);
		descriptor.set(DataComponents.CUSTOM_DATA, CustomData.of(snapshot(owner, quote)));
		getContainer().setItem(9, descriptor);
	}

	@Override
	public void broadcastChanges() {
		// owner is null until the constructor assigns it, so this guard skips refresh for any call
		// made before then.
		if (owner != null) refresh();
		super.broadcastChanges();
	}

	@Override
	public boolean stillValid(Player p) { return p == owner && OathService.valid(owner, altar, quote); }

	@Override
	public void clicked(int slot, int button, ContainerInput type, Player p) {
		if (stillValid(p) && button == 0 && type == ContainerInput.PICKUP) {
			if (slot == 26) { owner.closeContainer(); return; }
			if (slot >= 18 && slot <= 21) {
				// Slots 18 and 20 map to home, 19 and 21 to path; the slot < 20 test below splits
				// learning from beginning.
				String vow = slot == 18 || slot == 20 ? "home" : "path";
				owner.closeContainer();
				// After learning, the menu is reopened so the new knowledge appears in the
				// descriptor; beginning does not reopen it.
				if (slot < 20) { OathService.learn(owner, altar, quote, vow); open(owner, altar, quote); }
				else OathService.begin(owner, altar, quote, vow);
				return;
			}
			return;
		}
		broadcastFullState();
	}

	@Override
	public ItemStack quickMoveStack(Player p, int slot) { return ItemStack.EMPTY; }
}
