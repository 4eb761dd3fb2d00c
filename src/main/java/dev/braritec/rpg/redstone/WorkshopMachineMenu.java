/*
 * Container menu pairing one machine slot with the player's 27 storage and 9 hotbar slots. On the
 * server it wraps the block entity and reads four live values from it. On the client it starts
 * blank and receives those values through synced data slots. kind() decides what slot 0 accepts
 * and how many, while status() and progress() turn the synced numbers into display values.
 */
package dev.braritec.rpg.redstone;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

public final class WorkshopMachineMenu extends AbstractContainerMenu {
  public static final Identifier ID = Identifier.fromNamespaceAndPath("braritec_rpg", "workshop_machine");

  @SuppressWarnings("unchecked")
  public static MenuType<WorkshopMachineMenu> type() {
    return (MenuType<WorkshopMachineMenu>) BuiltInRegistries.MENU.getValue(ID);
  }

  private final Container container;
  private final ContainerData data;

  public WorkshopMachineMenu(int id, Inventory inventory) {
    this(id, inventory, new SimpleContainer(1), new SimpleContainerData(4));
  }

  public WorkshopMachineMenu(int id, Inventory inventory, WorkshopMachineBlockEntity machine) {
    // Index 0 is the kind, 1 the remaining ticks, 2 the total ticks and 3 the status; writes are
    // ignored because every read goes straight to the machine.
    this(id, inventory, machine, new ContainerData() {
      @Override
      public int get(int index) {
        return switch (index) {
          case 0 -> machine.kind().ordinal();
          case 1 -> machine.remainingTicks();
          case 2 -> machine.totalTicks();
          default -> machine.status();
        };
      }

      @Override
      public void set(int index, int value) {
      }

      @Override
      public int getCount() {
        return 4;
      }
    });
  }

  private WorkshopMachineMenu(int id, Inventory inventory, Container container, ContainerData data) {
    super(type(), id);
    this.container = container;
    this.data = data;
    checkContainerSize(container, 1);
    checkContainerDataCount(data, 4);
    // Registering the data slots is what carries these four values to the client menu.
    addDataSlots(data);
    addSlot(new Slot(container, 0, 80, 30) {
      @Override
      public boolean mayPlace(ItemStack stack) {
        return accepts(stack);
      }

      @Override
      public int getMaxStackSize() {
        // Breaker mode holds a single tool; placer mode takes full stacks.
        return kind() == WorkshopMachineKind.BREAKER ? 1 : 64;
      }
    });
    for (int row = 0; row < 3; row++) {
      for (int column = 0; column < 9; column++) {
        // Menu slots 1–27 map to inventory indices 9–35, the main storage rows.
        addSlot(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
      }
    }
    for (int column = 0; column < 9; column++) {
      // Menu slots 28–36 map to hotbar indices 0–8.
      addSlot(new Slot(inventory, column, 8 + column * 18, 142));
    }
  }

  public WorkshopMachineKind kind() {
    // Only 1 reads as breaker; any other value, including the 0 held before the first sync, is
    // placer.
    return data.get(0) == 1 ? WorkshopMachineKind.BREAKER : WorkshopMachineKind.PLACER;
  }

  private boolean accepts(ItemStack stack) {
    return kind() == WorkshopMachineKind.PLACER
        ? stack.getItem() instanceof BlockItem
        : stack.has(DataComponents.TOOL) && stack.isDamageableItem();
  }

  public int status() {
    // Clamped to the ten codes 0–9 that WorkshopPresentation names.
    return Math.clamp(data.get(3), 0, 9);
  }

  public int progress(int width) {
    // Elapsed ticks over total, scaled to width: width 24, total 40 and remaining 10 give 24 * 30
    // / 40 = 18. A total of 0 or less returns 0 instead of dividing, and the clamp keeps the
    // result within 0..width.
    return data.get(2) <= 0 ? 0 : Math.clamp(width * (data.get(2) - data.get(1)) / data.get(2), 0, width);
  }

  @Override
  public boolean stillValid(Player player) {
    if (!container.stillValid(player)) {
      return false;
    }
    // Only a server-side menu backed by the block entity also asks WorkshopMachineAccess about
    // this player's UUID at the machine's position; everywhere else the container check alone
    // decides.
    return !(container instanceof WorkshopMachineBlockEntity machine)
        || !(player.level() instanceof ServerLevel level) || WorkshopMachineAccess.allows(level, machine.getBlockPos(), player.getUUID());
  }

  @Override
  public ItemStack quickMoveStack(Player player, int index) {
    if (index < 0 || index >= slots.size()) {
      return ItemStack.EMPTY;
    }
    Slot slot = slots.get(index);
    if (!slot.hasItem()) {
      return ItemStack.EMPTY;
    }

    ItemStack source = slot.getItem();
    ItemStack before = source.copy();
    // Searching slots 1–36 from the end fills the hotbar before the storage rows.
    if (index == 0) {
      if (!moveItemStackTo(source, 1, 37, true)) {
        return ItemStack.EMPTY;
      }
    } else if (!accepts(source) || !moveItemStackTo(source, 0, 1, false)) {
      return ItemStack.EMPTY;
    }

    if (source.isEmpty()) {
      slot.setByPlayer(ItemStack.EMPTY);
    } else {
      slot.setChanged();
    }
    slot.onTake(player, source);
    // Returning the pre-move copy reports a transfer; the EMPTY returns above report that nothing
    // moved.
    return before;
  }
}
