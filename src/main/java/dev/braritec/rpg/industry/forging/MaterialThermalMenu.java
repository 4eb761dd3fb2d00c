/*
 * The menu of a material station furnace, smoker or blast furnace. It has the furnace's three slots
 * (0 input, 1 fuel, 2 output) followed by the player's inventory (3 to 29) and hotbar (30 to 38),
 * shares the furnace's own four data values, and adds the station's 17 status readings as data
 * slots so the client screen can show state, recipe, progress, time and rates. Each station family
 * gets its own menu type, registered as "material_<family>", so the client opens the thermal
 * screen. On the server the readings come live from the furnace (ThermalRemainders); the client
 * copy starts empty and is filled by the data sync.
 */
package dev.braritec.rpg.industry.forging;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.FurnaceResultSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;

public class MaterialThermalMenu extends AbstractContainerMenu {
	private static final Map<MaterialStations.Family, MenuType<MaterialThermalMenu>> TYPES = new EnumMap<>(MaterialStations.Family.class);
	private static final int INPUT = 0, FUEL = 1, RESULT = 2, INVENTORY = 3, HOTBAR = 30, END = 39;

	public final MaterialStations.Family family;
	private final Container furnace;
	private final Player player;
	private final ContainerData readings;

	/**
	 * Builds and remembers the menu type of one family; the anvil family has none.
	 */
	public static MenuType<MaterialThermalMenu> create(MaterialStations.Family family) {
		if (family == MaterialStations.Family.ANVIL) throw new IllegalArgumentException("Anvils have no thermal menu");
		synchronized (TYPES) {
			return TYPES.computeIfAbsent(family, f -> new MenuType<>((id, inventory) -> new MaterialThermalMenu(id, inventory, f),
					FeatureFlags.VANILLA_SET));
		}
	}

	public static MenuType<MaterialThermalMenu> type(MaterialStations.Family family) {
		synchronized (TYPES) {
			MenuType<MaterialThermalMenu> type = TYPES.get(family);
			if (type == null) throw new IllegalStateException("Thermal menu not registered: " + family.id);
			return type;
		}
	}

	/** Client side: empty slots and data that the server fills in. */
	public MaterialThermalMenu(int id, Inventory inventory, MaterialStations.Family family) {
		this(id, inventory, family, new SimpleContainer(3), new SimpleContainerData(4), new SimpleContainerData(ThermalRemainders.READINGS));
	}

	/** Server side: the furnace itself, its own data and its live readings. */
	public MaterialThermalMenu(int id, Inventory inventory, MaterialStations.Family family, AbstractFurnaceBlockEntity furnace,
			ContainerData furnaceData) {
		this(id, inventory, family, furnace, furnaceData, live(furnace));
	}

	private MaterialThermalMenu(int id, Inventory inventory, MaterialStations.Family family, Container furnace, ContainerData furnaceData,
			ContainerData readings) {
		super(type(family), id);
		checkContainerSize(furnace, 3);
		checkContainerDataCount(furnaceData, 4);
		checkContainerDataCount(readings, ThermalRemainders.READINGS);
		this.family = family;
		this.furnace = furnace;
		this.player = inventory.player;
		this.readings = readings;
		// Positions follow the vanilla furnace; the thermal screen moves every slot to its own
		// layout.
		addSlot(new Slot(furnace, INPUT, 56, 17));
		addSlot(new Slot(furnace, FUEL, 56, 53) {
			@Override
			public boolean mayPlace(ItemStack stack) {
				return fuel(stack) || stack.is(Items.BUCKET);
			}

			@Override
			public int getMaxStackSize(ItemStack stack) {
				return stack.is(Items.BUCKET) ? 1 : super.getMaxStackSize(stack);
			}
		});
		addSlot(new FurnaceResultSlot(player, furnace, RESULT, 116, 35));
		addStandardInventorySlots(inventory, 8, 84);
		addDataSlots(furnaceData);
		addDataSlots(readings);
	}

	/**
	 * Reads the furnace's snapshot on demand; the furnace caches it for the tick, so the 17 reads
	 * of one sync pass cost one computation.
	 */
	private static ContainerData live(AbstractFurnaceBlockEntity furnace) {
		ThermalRemainders station = (ThermalRemainders) furnace;
		return new ContainerData() {
			@Override
			public int get(int index) {
				return station.forest$reading(index);
			}

			@Override
			public void set(int index, int value) {
			}

			@Override
			public int getCount() {
				return ThermalRemainders.READINGS;
			}
		};
	}

	/**
	 * One status reading. Data slots travel as 16-bit values, so the low halves of the paired
	 * readings (10, 12 and 15) are read back unsigned; every other reading fits a signed short
	 * (reading 4 is -1 while the fire is out).
	 */
	public int presentationReading(int index) {
		if (index < 0 || index >= ThermalRemainders.READINGS) return 0;
		int value = readings.get(index);
		return index == 10 || index == 12 || index == 15 ? value & 0xFFFF : value;
	}

	private boolean fuel(ItemStack stack) {
		return player.level().fuelValues().isFuel(stack);
	}

	@Override
	public boolean stillValid(Player player) {
		return furnace.stillValid(player);
	}

	/**
	 * Shift-click as in the vanilla furnace: the output goes to the inventory (hotbar last), fuel
	 * goes to the fuel slot and anything else to the input, and stacks otherwise move between the
	 * main inventory and the hotbar.
	 */
	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
		Slot slot = slots.get(index);
		if (!slot.hasItem()) return ItemStack.EMPTY;
		ItemStack stack = slot.getItem();
		ItemStack original = stack.copy();
		if (index == RESULT) {
			if (!moveItemStackTo(stack, INVENTORY, END, true)) return ItemStack.EMPTY;
			slot.onQuickCraft(stack, original);
		} else if (index == INPUT || index == FUEL) {
			if (!moveItemStackTo(stack, INVENTORY, END, false)) return ItemStack.EMPTY;
		} else if (fuel(stack) && moveItemStackTo(stack, FUEL, FUEL + 1, false)) {
			// Moved into the fuel slot.
		} else if (moveItemStackTo(stack, INPUT, INPUT + 1, false)) {
			// Moved into the input slot.
		} else if (index < HOTBAR) {
			if (!moveItemStackTo(stack, HOTBAR, END, false)) return ItemStack.EMPTY;
		} else if (!moveItemStackTo(stack, INVENTORY, HOTBAR, false)) {
			return ItemStack.EMPTY;
		}
		if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
		else slot.setChanged();
		if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
		slot.onTake(player, stack);
		return original;
	}
}
