/*
 * Server-side device screen for an ElectricBlockEntity, laid out as a three-row chest. Slots 0–8
 * are the device's inventory, 9–26 form a private display container whose slot 9 holds a redstone
 * item carrying the readout as custom data, the other display slots act as buttons, and player
 * slots start at 27. refresh rebuilds the readout on open, on every tenth broadcastChanges call
 * and after every button action.
 */
package dev.braritec.rpg.industry.electric;

import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.ui.ActionStatus;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.tutorial.TutorialService;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

public final class ElectricMenu extends ChestMenu {
    /**
     * chain holds the last capture from the chain button and stays empty until then; viewer is
     * null for a non-server player.
     */
    private final ElectricBlockEntity device; private final ServerPlayer viewer; private int ticks; private CompoundTag chain = new CompoundTag();
    /**
     * Each slot made by ChestMenu is replaced in place, and its index is set by hand because
     * slots.set does not assign it the way addSlot does. Device slots defer to
     * device.canPlaceItem; display slots refuse both placing and taking.
     */
    public ElectricMenu(int id, Inventory inventory, ElectricBlockEntity device) { super(FunctionMenus.forPlayer("redstone_device", inventory.player), id, inventory, new SimpleContainer(27), 3); this.device = device; viewer = inventory.player instanceof ServerPlayer p ? p : null; for (int n = 0; n < 27; n++) { int index = n; Slot slot = n < 9 ? new Slot(device, n, 0, 0) { public boolean mayPlace(ItemStack stack) { return device.canPlaceItem(this.index, stack); } } : new Slot(getContainer(), n, 0, 0) { public boolean mayPlace(ItemStack slot) { return false; } public boolean mayPickup(Player player) { return false; } }; slots.set(n, slot); slot.index = n; } refresh(); }
    /**
     * For example, text("adopted", 3) resolves the key redstone.braritec_rpg.adopted with the
     * argument 3.
     */
    public static MutableComponent text(String key, Object... values) { return Component.translatable("redstone.braritec_rpg." + key, values); }
    /**
     * Without a node, slot 9 is left unchanged. State precedence is settings_paused when the
     * service is not operational; then, for a disabled node, signal_paused if signal_blocked is
     * positive, otherwise off; then the node's own state, shown as waiting when empty. Sensors
     * overwrite this using sensor_status and have no signal_paused case.
     */
    private void refresh() { ElectricNode n = device.node(); if (n == null) return; ItemStack reading = new ItemStack(Items.REDSTONE); CompoundTag tag = new CompoundTag(); tag.putLong("mechanical", ElectricService.mechanicalLoad((ServerLevel) device.getLevel(), n)); tag.putString("kind", device.kind()); tag.putString("state", !ElectricService.operational() ? "settings_paused" : !n.enabled() ? n.number("signal_blocked") > 0 ? "signal_paused" : "off" : n.string("state").isEmpty() ? "waiting" : n.string("state")); tag.putBoolean("enabled", n.enabled()); tag.putBoolean("manual_enabled", n.number("disabled") == 0); tag.putInt("priority", n.priority()); tag.putInt("readout", (int) n.number("readout")); if (SkyDetectors.sensor(device.kind())) { tag.putInt("sensor_mode", SkyDetectors.mode(n)); tag.putInt("sensor_signal", SkyDetectors.signal(device.getLevel(), device.getBlockPos())); tag.putInt("sensor_phase", (int) n.number("sensor_phase")); tag.putInt("sensor_power", ElectricService.config().sensorPower()); tag.putString("state", !ElectricService.operational() ? "settings_paused" : !n.enabled() ? "off" : n.string("sensor_status").isEmpty() ? "sensor_waiting" : n.string("sensor_status")); }
    // control_delay is converted from ticks to whole seconds, so 50 ticks becomes 2.
    if (device.kind().equals("distributor")) { tag.putInt("control_mode", RedstoneControl.mode(n).ordinal()); tag.putInt("control_delay", RedstoneControl.delay(n) / 20); tag.putBoolean("control_a", n.number("control_a") == 1); tag.putBoolean("control_b", n.number("control_b") == 1); tag.putBoolean("control_memory", n.number("control_memory") == 1); tag.putInt("control_ticks", (int) n.number("control_ticks")); }
    // observed requires a current status whose category is not UNKNOWN, and pending_action is -1
    // without a server viewer. The battery tier name is the kind minus its eight-character
    // battery_ prefix, so battery_x gives x.
    for (String key : List.of("stored", "reserve", "network_load", "network_generation", "burn_seconds", "requested_power", "network_stored", "network_output")) tag.putLong(key, n.number(key)); ServerLevel level = (ServerLevel) device.getLevel(); ActionStatus status = ElectricStatus.status(level, n); tag.putLong("observation_age", ElectricStatus.age(level, n)); tag.putLong("continuous_request", ElectricStatus.continuous(level, n)); tag.putLong("reserve_request", ElectricStatus.reserveDemand(level, n)); tag.putBoolean("signal_blocked", n.number("signal_blocked") != 0); tag.putBoolean("observed", ElectricStatus.current(level, n) && status.category() != ActionStatus.Category.UNKNOWN); tag.putString("status_category", status.category().name().toLowerCase(Locale.ROOT)); tag.putString("status_code", status.code()); tag.putLong("network_requested", ElectricStatus.requested(level, n)); tag.putInt("pending_action", viewer == null ? -1 : ElectricDecision.pending(viewer, n)); if (device.kind().startsWith("battery_")) { ElectricConfig.Tier tier = ElectricService.config().tier(device.kind().substring(8)); tag.putLong("capacity", tier.capacity()); tag.putInt("input", tier.input()); tag.putInt("output", tier.output()); tag.putInt("efficiency", tier.efficiency()); } if (!chain.isEmpty()) tag.put("chain", chain.copy()); reading.set(DataComponents.CUSTOM_DATA, CustomData.of(tag)); getContainer().setItem(9, reading); }
    /**
     * Player slots follow LivingTools' access rule, except for a thermal generator that is the
     * player's tutorial example station while that example is active and contained.
     */
    private boolean inventoryAccess(ServerPlayer p, int slot) { return LivingTools.inventoryAccess(p, slot) || device.kind().equals("thermal_generator") && TutorialService.signalExample(p) && TutorialService.contained(p) && TutorialService.exampleStation(p, device.getBlockPos()); }
    public boolean stillValid(Player player) { return device.stillValid(player); }
    /**
     * The counter limits the readout rebuild to every tenth broadcast instead of every one.
     */
    public void broadcastChanges() { if (++ticks % 10 == 0) refresh(); super.broadcastChanges(); }
    public void clicked(int index, int button, ContainerInput clickType, Player player) {
        // Any click on slots 9–26 stops in this block and never reaches super.clicked, so display
        // items cannot be moved.
        if (!stillValid(player)) return; if (index >= 9 && index < 27) {
            // Only left PICKUP clicks act. Slots 18, 19 and 21–25 need confirmation, and a refusal
            // resends the full state to undo what the client predicted. Slot 18 toggles the
            // disabled flag, updates the control signal and notifies neighbours. A distributor's
            // priority wraps at 0–3 and its readout at 0–2, so readout 2 becomes 0. Slot 20
            // captures the chain without confirmation, and slot 26 closes the screen without a
            // refresh.
            if (clickType == ContainerInput.PICKUP && button == 0) { ElectricNode n = device.node(); if (n == null) return; if (Set.of(18,19,21,22,23,24,25).contains(index) && player instanceof ServerPlayer actor && !ElectricDecision.confirm(actor, n, index)) { refresh(); broadcastFullState(); return; } if (index == 18) { n.number("disabled", n.number("disabled") == 0 ? 1 : 0); ElectricService.controlSignal((ServerLevel) device.getLevel(), device.getBlockPos()); ElectricService.invalidate((ServerLevel) device.getLevel(), device.getBlockPos()); device.getLevel().updateNeighbourForOutputSignal(device.getBlockPos(), device.getBlockState().getBlock()); }
                else if (index == 19 && device.kind().equals("distributor")) n.number("priority", (n.priority() + 1) % 4); else if (index == 21 && device.kind().equals("distributor")) { n.number("readout", (n.number("readout") + 1) % 3); device.getLevel().updateNeighbourForOutputSignal(device.getBlockPos(), device.getBlockState().getBlock()); } else if (index >= 22 && index <= 24 && device.kind().equals("distributor")) RedstoneControl.configure(device, index); else if (index == 25 && SkyDetectors.sensor(device.kind())) SkyDetectors.configure(device); else if (index == 20) { if (player instanceof ServerPlayer sp) chain = ElectricChain.capture(sp, device.getBlockPos()); } else if (index == 26) { if (player instanceof ServerPlayer sp) sp.closeContainer(); return; } if (index == 18 && SkyDetectors.sensor(device.kind())) SkyDetectors.tick((ServerLevel) device.getLevel(), device); device.setChanged(); refresh(); broadcastFullState(); } return; }
        // Player slots are blocked when inventoryAccess denies that slot's index in the player's
        // container.
        if (index >= 27 && index < slots.size() && player instanceof ServerPlayer sp && !inventoryAccess(sp, slots.get(index).getContainerSlot())) return; super.clicked(index, button, clickType, player);
    }
    /**
     * Shift-clicks on display slots do nothing. Device items move to player slots 27–62 starting
     * from the end; player items go only to device slot 0 and only if it accepts them. onTake gets
     * the moved amount, so moving 40 of 64 reports 40.
     */
    public ItemStack quickMoveStack(Player player, int index) { if (!stillValid(player) || index < 0 || index >= slots.size() || index >= 9 && index < 27) return ItemStack.EMPTY; Slot slot = slots.get(index); if (!slot.hasItem() || index >= 27 && player instanceof ServerPlayer sp && !inventoryAccess(sp, slot.getContainerSlot())) return ItemStack.EMPTY; ItemStack stack = slot.getItem(); ItemStack original = stack.copy(); if (index < 9) { if (!moveItemStackTo(stack, 27, 63, true)) return ItemStack.EMPTY; } else if (!device.canPlaceItem(0, stack) || !moveItemStackTo(stack, 0, 1, false)) return ItemStack.EMPTY; if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged(); slot.onTake(player, original.copyWithCount(original.getCount() - stack.getCount())); return original; }
}
