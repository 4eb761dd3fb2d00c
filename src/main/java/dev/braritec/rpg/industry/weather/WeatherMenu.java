/*
 * Shows a 27-slot chest menu holding one book at slot 9, whose custom data is a snapshot of the
 * quoted settings and the player's weather state. broadcastChanges rebuilds the book on every sync
 * so wait time and material status stay current. Clicking slot 18 starts humidity, slot 19 starts
 * frost and slot 26 closes. WeatherService.valid is checked on open, in stillValid and before each
 * click is handled.
 */
package dev.braritec.rpg.industry.weather;

import dev.braritec.rpg.industry.ui.FunctionMenus;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

public final class WeatherMenu extends ChestMenu {
	private final ServerPlayer owner;
	private final WeatherStation station;
	private final WeatherConfig quote;

	private WeatherMenu(int id, Inventory inventory, ServerPlayer player, WeatherStation station, WeatherConfig quote) {
		super(FunctionMenus.forPlayer("local_weather", player), id, inventory, new SimpleContainer(27), 3);
		this.owner = player;
		this.station = station;
		this.quote = quote;
		refresh();
	}

	public static void open(ServerPlayer player, WeatherStation station, WeatherConfig quote) {
		if (!WeatherService.valid(player, station, quote)) return;
		player.openMenu(new SimpleMenuProvider((id, inventory, who) ->
				new WeatherMenu(id, inventory, player, station, quote), WeatherService.text("title")));
	}

	/**
	 * The config values are written first, so they remain in the tag even if the service queries
	 * below throw.
	 */
	public static CompoundTag snapshot(ServerPlayer player, WeatherConfig quote) {
		CompoundTag tag = new CompoundTag();
		tag.putInt("amethyst", quote.amethyst());
		tag.putInt("snowballs", quote.snowballs());
		tag.putInt("effort", quote.effort());
		tag.putInt("draw", quote.drawTicks());
		tag.putInt("duration", quote.durationTicks());
		tag.putInt("cooldown", quote.cooldownTicks());
		tag.putInt("radius", quote.radius());
		tag.putInt("targets", quote.targets());
		tag.putInt("soil", quote.soil());
		try {
			tag.putBoolean("occupied", WeatherService.occupied(player));
			// Rounds up to whole thousands and caps at 120: a remaining value of 1 gives 1, 1000
			// gives 1, 1001 gives 2.
			tag.putInt("wait", (int) Math.min(120, (WeatherService.remaining(player) + 999) / 1_000));
			for (String mode : new String[]{"humidity", "frost"}) {
				tag.putBoolean(mode + "_known", WeatherService.known(player, mode));
				tag.putString(mode + "_materials", WeatherService.materials(player, mode, quote));
			}
		} catch (RuntimeException unavailable) {
			// Marks a partial tag; keys written before the failure stay in it.
			tag.putBoolean("recovery", true);
		}
		return tag;
	}

	private void refresh() {
		ItemStack book = new ItemStack(Items.BOOK);
		book.set(DataComponents.CUSTOM_DATA, CustomData.of(snapshot(owner, quote)));
		getContainer().setItem(9, book);
	}

	@Override
	public void broadcastChanges() {
		if (owner != null) refresh();
		super.broadcastChanges();
	}

	@Override
	public boolean stillValid(Player player) {
		return player == owner && WeatherService.valid(owner, station, quote);
	}

	@Override
	public void clicked(int slot, int button, ContainerInput action, Player player) {
		// A rejected click sends the full menu state again, undoing whatever the client predicted,
		// and changes nothing on the server.
		if (!stillValid(player) || button != 0 || action != ContainerInput.PICKUP) {
			broadcastFullState();
			return;
		}
		if (slot == 26) {
			owner.closeContainer();
			return;
		}
		// All other slots, the book included, ignore clicks.
		if (slot != 18 && slot != 19) return;
		// The menu closes before begin runs, and the same quoted config is passed on.
		owner.closeContainer();
		WeatherService.begin(owner, station, quote, slot == 18 ? "humidity" : "frost");
	}

	@Override
	public ItemStack quickMoveStack(Player player, int slot) {
		return ItemStack.EMPTY;
	}
}
