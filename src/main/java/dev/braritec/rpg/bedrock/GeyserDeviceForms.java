/*
 * Presents electric devices and mill machines to authenticated Bedrock players as Geyser simple
 * forms instead of chest menus. Each form rebuilds a server-side menu for the device and reads its
 * readout slot and the device cells into a text report. Button labels and their actions go into
 * parallel lists, so the clicked button index picks the action. Every form shown is registered
 * with DeviceFormViews, and a response runs only after its view is consumed on the server thread,
 * so stale, expired or changed views are dropped or redrawn. Actions reuse the menu's click and
 * quick-move paths, then redraw the main form.
 */
package dev.braritec.rpg.bedrock;

import dev.braritec.rpg.industry.electric.DeviceFormViews;
import dev.braritec.rpg.industry.electric.ElectricBedrock;
import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.electric.ElectricChain;
import dev.braritec.rpg.industry.electric.ElectricDecision;
import dev.braritec.rpg.industry.electric.ElectricMenu;
import dev.braritec.rpg.industry.electric.ElectricNode;
import dev.braritec.rpg.industry.electric.ElectricStatus;
import dev.braritec.rpg.industry.electric.RedstoneControl;
import dev.braritec.rpg.industry.electric.SkyDetectors;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.mill.MillMenu;
import dev.braritec.rpg.industry.mill.MillRecipes;
import dev.braritec.rpg.industry.mill.MillRuntime;
import dev.braritec.rpg.industry.mill.PressHelp;
import dev.braritec.rpg.industry.textile.TextileHelp;
import dev.braritec.rpg.industry.ui.ProcessPresentation;
import dev.braritec.rpg.official.OfficialSecurityService;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.geyser.api.GeyserApi;

final class GeyserDeviceForms {
    /**
     * One tracker holds every open view; it admits only players that pass eligible, and all
     * opening, consuming, closing and expiry go through it.
     */
    private static final DeviceFormViews VIEWS = new DeviceFormViews(GeyserDeviceForms::eligible);
    private GeyserDeviceForms() { }

    static void install() {
        // The hooks are installed only when the Geyser API is present; VIEWS::viewing is passed
        // for both of the last two hooks.
        if (GeyserApi.api() != null) ElectricBedrock.install(GeyserDeviceForms::open, VIEWS::viewing, VIEWS::viewing);
    }
    static void clear(MinecraftServer server) { VIEWS.clear(server); }
    static void closed(ServerPlayer player) { VIEWS.closed(player); }
    static void expire(MinecraftServer server) { VIEWS.expire(server); }
    /**
     * A null player, one removed from the world, or one not authenticated as Bedrock by
     * OfficialSecurityService is refused.
     */
    private static boolean eligible(ServerPlayer player) {
        return player != null && !player.isRemoved() && OfficialSecurityService.isAuthenticatedBedrock(player);
    }
    private static String plain(ServerPlayer player, Component value) {
        return LibraryDocuments.plain(player, value);
    }
    /**
     * Forms the key by prefixing "form_", so the suffix "storage" looks up "form_storage".
     */
    private static String text(ServerPlayer player, String suffix, Object... values) {
        return plain(player, ElectricMenu.text("form_" + suffix, values));
    }

    /**
     * Mill machines get a MillMenu and other devices an ElectricMenu, both with container id 0;
     * here the menu is only read for readout slots and used to replay clicks and quick moves.
     */
    private static ChestMenu menu(ServerPlayer player, ElectricBlockEntity device) {
        return MillRecipes.machine(device.kind()) ? new MillMenu(0, player.getInventory(), device) : new ElectricMenu(0, player.getInventory(), device);
    }
    /**
     * The label and its action are added together, so button n always maps to actions.get(n);
     * every button must be added through this helper or indexes drift.
     */
    private static void button(SimpleForm.Builder form, List<Consumer<ServerPlayer>> actions, String label, Consumer<ServerPlayer> action) {
        form.button(label); actions.add(action);
    }
    private static void show(ServerPlayer player, ElectricBlockEntity device, SimpleForm.Builder builder, List<Consumer<ServerPlayer>> actions) {
        // If the tracker will not open a view for this player and device, the expired notice is
        // shown and no form is sent.
        Optional<DeviceFormViews.View> opened = VIEWS.open(player, device);
        if (opened.isEmpty()) { player.sendOverlayMessage(ElectricMenu.text("form_expired")); return; }
        DeviceFormViews.View view = opened.get();
        SimpleForm form = builder
            .validResultHandler(response -> view.server().execute(() -> {
                // The view is consumed before any action runs, so each shown form can act at most
                // once.
                DeviceFormViews.Result accepted = VIEWS.consume(view);
                if (accepted == DeviceFormViews.Result.STALE) return;
                if (accepted == DeviceFormViews.Result.EXPIRED) { player.sendOverlayMessage(ElectricMenu.text("form_expired")); return; }
                // When the tracker reports the device changed since the form was built, the main
                // form is redrawn with a notice instead of running an action chosen against old
                // contents.
                if (accepted == DeviceFormViews.Result.CHANGED) { main(player, device, text(player, "changed")); return; }
                int id = response.clickedButtonId();
                // Ids outside the action list are ignored rather than failing.
                if (id >= 0 && id < actions.size()) actions.get(id).accept(player);
            }))
            .closedOrInvalidResultHandler(ignored -> view.server().execute(() -> VIEWS.closed(view)))
            .build();
        try {
            GeyserApi api = GeyserApi.api();
            // If the API is gone, Geyser does not see the player as Bedrock, or the transport
            // reports failure, the view is released and the unavailable notice is shown.
            if (api == null || !api.isBedrockPlayer(player.getUUID()) || !GeyserFormTransport.device(api, player, form)) {
                closed(player);
                player.sendOverlayMessage(ElectricMenu.text("form_unavailable"));
            }
        } catch (RuntimeException | LinkageError unavailable) {
            closed(player);
            player.sendOverlayMessage(ElectricMenu.text("form_unavailable"));
        }
    }

    private static void open(ServerPlayer player, ElectricBlockEntity device) { main(player, device, ""); }
    private static void main(ServerPlayer player, ElectricBlockEntity device, String notice) {
        // A device with no node, or one no longer valid for this player, releases the view instead
        // of drawing a form.
        if (device.node() == null || !device.stillValid(player)) { closed(player); return; }
        ChestMenu current = menu(player, device);
        // Slot 9 of the menu carries the device readout as custom data.
        CompoundTag layout = current.getSlot(9).getItem().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        boolean mill = MillRecipes.machine(device.kind());
        ElectricNode node = device.node();
        plain(player, mill ? MillRuntime.text(layout.getStringOr("state", "ingredients")) : ElectricMenu.text(layout.getStringOr("state", "waiting")));
        // A non-empty notice heads the report, separated from it by a blank line.
        StringBuilder report = new StringBuilder(notice.isEmpty() ? "" : notice + "\n\n");
        report.append(mill
            ? plain(player, ProcessPresentation.manual(layout.getStringOr("state", "ingredients"), layout.getIntOr("effort", 2)))
            : plain(player, ElectricStatus.document((ServerLevel) device.getLevel(), node)));
        // For mills, an empty slot 10 shows the recipe named in the readout (default "flour");
        // otherwise slots 10 and 11 give a batch preview with counts and names. Then come the
        // remaining batch time and the drive state.
        if (mill) report.append('\n').append(plain(player, current.getSlot(10).getItem().isEmpty() ? MillRuntime.text("recipe." + layout.getStringOr("recipe", "flour"))
            : MillRuntime.text("batch_preview", current.getSlot(10).getItem().getCount(), current.getSlot(10).getItem().getHoverName(), current.getSlot(11).getItem().getCount(), current.getSlot(11).getItem().getHoverName())))
            .append('\n').append(plain(player, ProcessPresentation.remainingBatch(layout.getIntOr("steps", 3), (int) layout.getLongOr("progress", 0L),
                layout.getIntOr("step_ticks", 20), layout.getIntOr("effort", 2), player.isCreative())))
            .append('\n').append(plain(player, ProcessPresentation.automatic(layout.getStringOr("drive_state", "unobserved"),
                layout.getLongOr("reserve", 0L))));
        else if (device.kind().startsWith("battery_")) {
            // Batteries show stored, capacity, input, output and efficiency from the readout.
            long stored = layout.getLongOr("stored", 0L);
            long load = layout.getLongOr("network_load", 0L);
            report.append('\n').append(text(player, "storage", stored, layout.getLongOr("capacity", 0L),
                layout.getIntOr("input", 0), layout.getIntOr("output", 0), layout.getIntOr("efficiency", 0)));
            // The load line appears only when the readout is observed; for example, stored 1200
            // with load 40 shows 30 seconds, and a load of zero shows idle, so there is no
            // division by zero.
            if (layout.getBooleanOr("observed", false)) report.append('\n').append(text(player, "load", load,
                load > 0L ? text(player, "seconds", stored / load) : text(player, "idle")));
        }
        else if (SkyDetectors.sensor(device.kind())) report.append('\n').append(plain(player, ElectricMenu.text("sensor.output", layout.getIntOr("sensor_signal", 0))))
            .append('\n').append(plain(player, ElectricMenu.text("sensor.cost", layout.getIntOr("sensor_power", 1))))
            .append('\n').append(plain(player, device.kind().equals("lunar_detector")
                ? Component.translatable("sky.braritec_rpg.moon." + layout.getIntOr("sensor_phase", 0))
                : ElectricMenu.text("sensor.local")));
        else if (layout.getBooleanOr("observed", false)) report.append('\n').append(text(player, "network",
            layout.getLongOr("network_stored", 0L), layout.getLongOr("network_load", 0L), layout.getLongOr("network_output", 0L)));
        if (mill && !current.getSlot(12).getItem().isEmpty()) report.append('\n').append(plain(player, MillRuntime.text("second_input",
            current.getSlot(12).getItem().getCount(), current.getSlot(12).getItem().getHoverName())));
        // Device cells 0 to 8 are listed with a role. In mills, cell 0 is the ingredient, cell 1
        // an ingredient for the screw press and liquid otherwise, cell 4 the product and cell 5
        // the container. A thermal generator's cell 0 is fuel, and everything else is stored.
        for (int index = 0; index < 9; index++) if (!device.getItem(index).isEmpty()) {
            String role = mill ? switch (index) {
                case 0 -> "ingredient"; case 1 -> device.kind().equals("screw_press") ? "ingredient" : "liquid";
                case 4 -> "product"; case 5 -> "container"; default -> "stored";
            } : device.kind().equals("thermal_generator") && index == 0 ? "fuel" : "stored";
            report.append('\n').append(text(player, "cell", text(player, role), plain(player, device.getItem(index).getHoverName()), device.getItem(index).getCount()));
        }

        SimpleForm.Builder form = SimpleForm.builder().title(plain(player, device.getBlockState().getBlock().getName())).content(report.toString());
        List<Consumer<ServerPlayer>> actions = new ArrayList<>();
        // Insert is offered only to mills and the thermal generator.
        if (mill || device.kind().equals("thermal_generator"))
            button(form, actions, text(player, "insert"), actor -> insert(actor, device));
        // Collect appears only while the node holds at least one non-empty stack.
        if (node.items.stream().anyMatch(stack -> !stack.isEmpty()))
            button(form, actions, text(player, "collect"), actor -> collect(actor, device));
        boolean pending = layout.getBooleanOr("own_batch", false);
        // With own_batch set, the mill button cancels by sending button 1 on slot 18; otherwise it
        // starts work with button 0.
        if (mill) button(form, actions, plain(player, MillRuntime.text(pending ? "cancel_batch" : "work")), actor -> act(actor, device, 18, pending ? 1 : 0));
        // A disabled value of 0 means running, so the button offers pause with target 1. Mills
        // send the target on slot 19, while other devices click slot 18 with button 0.
        int target = node.number("disabled") == 0L ? 1 : 0;
        button(form, actions, text(player, target == 1 ? "pause" : "resume"), actor -> act(actor, device, mill ? 19 : 18, mill ? target : 0));
        if (SkyDetectors.sensor(device.kind()) && SkyDetectors.modes(device.kind()) > 1)
            button(form, actions, plain(player, ElectricMenu.text("sensor.mode." + device.kind() + "." + SkyDetectors.mode(node))), actor -> act(actor, device, 25));
        // Distributor buttons map to slots 19, 21, 22, 23 and 24, and the timer and reset buttons
        // appear only in their matching control mode.
        if (device.kind().equals("distributor")) {
            button(form, actions, plain(player, ElectricMenu.text("priority." + node.priority())), actor -> act(actor, device, 19));
            button(form, actions, plain(player, ElectricMenu.text("readout." + node.number("readout"))), actor -> act(actor, device, 21));
            button(form, actions, plain(player, ElectricMenu.text("control.mode." + RedstoneControl.mode(node).ordinal())), actor -> act(actor, device, 22));
            // The delay is shown by integer division by 20, so 110 displays as 5.
            if (RedstoneControl.mode(node) == RedstoneControl.Mode.TIMER) button(form, actions, plain(player, ElectricMenu.text("control.delay", RedstoneControl.delay(node) / 20)), actor -> act(actor, device, 23));
            if (RedstoneControl.mode(node) == RedstoneControl.Mode.MEMORY) button(form, actions, plain(player, ElectricMenu.text("control.reset")), actor -> act(actor, device, 24));
            report.append('\n').append(plain(player, ElectricMenu.text("control.inputs", plain(player, ElectricMenu.text(node.number("control_a") == 1L ? "control.on" : "control.off")),
                plain(player, ElectricMenu.text(node.number("control_b") == 1L ? "control.on" : "control.off")))));
            form.content(report.toString());
        }
        // The chain view is captured when clicked, not when this form is built, and its back
        // button redraws the main form.
        if (!mill) button(form, actions, plain(player, ElectricChain.text("title")), actor -> {
            var snapshot = ElectricChain.capture(actor, device.getBlockPos());
            SimpleForm.Builder chain = SimpleForm.builder().title(plain(actor, ElectricChain.text("title"))).content(plain(actor, ElectricChain.document(snapshot)));
            List<Consumer<ServerPlayer>> chainActions = new ArrayList<>();
            button(chain, chainActions, text(actor, "back"), back -> main(back, device, ""));
            show(actor, device, chain, chainActions);
        });
        // This line must be appended before the content is set just below, or it would not reach
        // the form.
        if (!mill && ElectricDecision.pending(player, node) >= 0) report.append('\n').append(plain(player,
            ElectricChain.text("confirm", ElectricChain.text("action." + ElectricDecision.pending(player, node)))));
        form.content(report.toString());
        button(form, actions, text(player, "refresh"), actor -> main(actor, device, ""));
        button(form, actions, text(player, "help"), actor -> {
            // Help picks the press or textile document for those mills, the general mill guide for
            // other mills, and the sensor, control or general electric guide for everything else.
            Component guide = mill ? device.kind().equals("screw_press") ? PressHelp.document(actor)
                : device.kind().equals("spinning_wheel") ? TextileHelp.document(actor) : MillRuntime.text("guide")
                : ElectricMenu.text(SkyDetectors.sensor(device.kind()) ? "sensor.guide"
                    : device.kind().equals("distributor") ? "control.guide" : "guide");
            SimpleForm.Builder help = SimpleForm.builder().title(text(actor, "help")).content(plain(actor, guide));
            List<Consumer<ServerPlayer>> helpActions = new ArrayList<>();
            button(help, helpActions, text(actor, "back"), back -> main(back, device, ""));
            show(actor, device, help, helpActions);
        });
        // Close releases the view through closed.
        button(form, actions, text(player, "close"), GeyserDeviceForms::closed);
        show(player, device, form, actions);
    }
    private static void act(ServerPlayer player, ElectricBlockEntity device, int slot) { act(player, device, slot, 0); }
    /**
     * Validity is checked again at click time, since the player may have moved away after the form
     * was shown.
     */
    private static void act(ServerPlayer player, ElectricBlockEntity device, int slot, int button) {
        if (!device.stillValid(player)) { closed(player); return; }
        ChestMenu current = menu(player, device);
        // Mill slots 18 and 19 go through the menu's ticketed action. Slot 19 maps button 1 to 2
        // and any other value to 3. Every other slot replays a normal pickup click.
        if (current instanceof MillMenu mill && (slot == 18 || slot == 19))
            mill.action(player, mill.ticket(), slot == 18 ? button : button == 1 ? 2 : 3);
        else current.clicked(slot, button, ContainerInput.PICKUP, player);
        main(player, device, "");
    }
    private static void insert(ServerPlayer player, ElectricBlockEntity device) {
        SimpleForm.Builder form = SimpleForm.builder().title(text(player, "insert")).content(text(player, "whole_stack"));
        List<Consumer<ServerPlayer>> actions = new ArrayList<>();
        // Only the 36 main inventory slots are offered. A stack must be accessible, accepted by
        // device cell 0 or 1, and carry no component changes when the device is a mill.
        for (int index = 0; index < 36; index++) {
            final int slot = index;
            ItemStack stack = player.getInventory().getItem(index);
            if (!stack.isEmpty() && LivingTools.inventoryAccess(player, index) && (device.canPlaceItem(0, stack) || device.canPlaceItem(1, stack))
                && (!MillRecipes.machine(device.kind()) || stack.getComponentsPatch().isEmpty())) {
                // A copy of the stack taken when the form is built lets the click detect that the
                // slot changed meanwhile and redraw with a notice instead.
                ItemStack expected = stack.copy();
                button(form, actions, text(player, "add_stack", plain(player, stack.getHoverName()), stack.getCount(), index + 1), actor -> {
                    if (!ItemStack.matches(actor.getInventory().getItem(slot), expected)) { main(actor, device, text(actor, "changed")); return; }
                    ChestMenu target = menu(actor, device);
                    int source = -1;
                    // Menu slots from 27 upward are searched for the one backed by this inventory
                    // slot; if none matches, nothing moves and the occupied notice is shown.
                    for (int menuSlot = 27; menuSlot < target.slots.size(); menuSlot++)
                        if (target.getSlot(menuSlot).getContainerSlot() == slot) { source = menuSlot; break; }
                    ItemStack moved = source < 0 ? ItemStack.EMPTY : target.quickMoveStack(actor, source);
                    // The player's own inventory menu is broadcast so the client sees the moved
                    // stack.
                    actor.inventoryMenu.broadcastChanges();
                    main(actor, device, moved.isEmpty() ? text(actor, "input_occupied") : "");
                });
            }
        }
        // With no insertable stack, the content is replaced, leaving only the back button.
        if (actions.isEmpty()) form.content(text(player, "no_ingredient"));
        button(form, actions, text(player, "back"), actor -> main(actor, device, ""));
        show(player, device, form, actions);
    }
    private static void collect(ServerPlayer player, ElectricBlockEntity device) {
        SimpleForm.Builder form = SimpleForm.builder().title(text(player, "collect")).content(text(player, "keep_components"));
        List<Consumer<ServerPlayer>> actions = new ArrayList<>();
        // Each device cell index is passed straight to quickMoveStack as the menu slot.
        for (int index = 0; index < 9; index++) if (!device.getItem(index).isEmpty()) {
            final int slot = index;
            ItemStack preview = device.getItem(index);
            button(form, actions, text(player, "stack", plain(player, preview.getHoverName()), preview.getCount()), actor -> {
                ItemStack moved = menu(actor, device).quickMoveStack(actor, slot);
                actor.inventoryMenu.broadcastChanges();
                // An empty result means nothing moved, which is reported as a full inventory.
                main(actor, device, moved.isEmpty() ? text(actor, "inventory_full") : "");
            });
        }
        button(form, actions, text(player, "back"), actor -> main(actor, device, ""));
        show(player, device, form, actions);
    }
}
