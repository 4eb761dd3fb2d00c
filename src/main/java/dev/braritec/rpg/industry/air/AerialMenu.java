/*
 * A four-row chest GUI for a voyage plan, led by a captain's UUID. refresh rebuilds all 36 icon
 * slots from AerialService state, while clicked maps left-clicks on slots to AerialService actions
 * and then re-renders. broadcastChanges also re-renders every 20 game ticks, so crew and boarding
 * status stay current while the menu is open. A null captain or a missing plan shows only the
 * voyage tabs, the creation icon and Done. Only the owner can click, and the actions that steer
 * the plan run only when the owner is the captain.
 */
package dev.braritec.rpg.industry.air;

import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.industry.voyage.VoyageService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.animal.happyghast.HappyGhast;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

/**
 * Chest menu for planning an aerial voyage.
 */
public final class AerialMenu extends ChestMenu {
    /**
     * This is the only player whose clicks are handled and for whom the menu stays valid.
     */
    private final ServerPlayer owner;
    /**
     * This key is used to look up the plan on every refresh, click and validity check. It may be
     * null.
     */
    private final UUID captain;
    /**
     * This holds the game time of the next periodic refresh. It starts at 0, so the first
     * broadcastChanges refreshes at once.
     */
    private long refreshAt;

    public AerialMenu(int id, Inventory inventory, ServerPlayer owner, UUID captain) {
        // Four rows match the 36-slot container. Slots 0 to 35 are icons, and slots from 36 up
        // belong to the player inventory.
        super(FunctionMenus.forPlayer("aerial", inventory.player), id, inventory, new SimpleContainer(36), 4);
        this.owner = owner;
        this.captain = captain;
        // Filling the icons here means they are present before the first sync to the client.
        refresh();
    }

    /**
     * Places an icon with a name and lore lines wrapped at 40 characters.
     */
    private void icon(int slot, Item item, Component name, Component... lines) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, name);
        List<Component> lore = new ArrayList<>();
        for (Component line : lines) {
            // Each line is rendered to plain text for the owner and split on newlines, then each
            // piece is wrapped on its own.
            for (String piece : LibraryDocuments.plain(owner, line).split("\n")) {
                while (piece.length() > 40) {
                    // The search runs backward from index 40. For a 50-character piece whose last
                    // space is at index 30, the first line has 30 characters and the rest
                    // continues without its leading space. If that space is before index 12 or
                    // missing (-1), the piece is cut hard at 40 characters.
                    int cut = piece.lastIndexOf(' ', 40);
                    if (cut < 12) {
                        cut = 40;
                    }
                    lore.add(Component.literal(piece.substring(0, cut))
                            .withStyle(s -> s.withItalic(false).withColor(0xAAAAAA)));
                    piece = piece.substring(cut).stripLeading();
                }
                // Empty pieces, from blank lines or stripped remainders, add no lore line.
                if (!piece.isEmpty()) {
                    lore.add(Component.literal(piece).withStyle(s -> s.withItalic(false).withColor(0xAAAAAA)));
                }
            }
        }
        stack.set(DataComponents.LORE, new ItemLore(lore));
        getContainer().setItem(slot, stack);
    }

    private void refresh() {
        // Clearing first stops icons from an earlier state, such as a crew member who has left or
        // a removed supply, from lingering.
        getContainer().clearContent();
        for (int index = 0; index < 3; index++) {
            icon(index,
                    index == 0 ? Items.CACTUS : index == 1 ? Items.WARPED_FUNGUS_ON_A_STICK : Items.NAUTILUS_SHELL,
                    VoyageService.text("kind." + index));
        }
        icon(3, Items.GHAST_TEAR, AerialService.text("tab"));
        icon(35, Items.BARRIER, Component.translatable("gui.done"));
        AerialState.Plan plan = captain == null ? null : AerialService.state(owner).captain(captain);
        if (plan == null) {
            icon(4, Items.BRUSH, AerialService.text("new"), AerialService.text("create"));
            return;
        }
        icon(4, Items.BOOK, AerialService.text("project." + plan.project()),
                AerialService.text("phase." + plan.phase()), AerialService.text("project_help"), AerialService.text("manual"));
        HappyGhast ghast = AerialService.mount(owner, plan);
        // This counts the crew members riding the mount. The third argument below is the total
        // number of passengers, which can include riders who are not crew.
        long boarded = ghast == null ? 0 : plan.crew().stream().filter(member -> ghast.getPassengers().stream()
                .anyMatch(passenger -> passenger.getUUID().equals(member.id()))).count();
        icon(5, Items.SADDLE, AerialService.text("embark"),
                AerialService.text("boarding", boarded, plan.crew().size(), ghast == null ? 0 : ghast.getPassengers().size()),
                AerialService.text("embark_help"));
        // Stop 0 is the meeting dock and stop 1 the destination. A stop not yet in the list shows
        // the register hint.
        for (int index = 0; index < 2; index++) {
            icon(6 + index, index == 0 ? Items.LODESTONE : Items.COMPASS,
                    AerialService.text(index == 0 ? "meeting" : "destination"),
                    index < plan.stops().size() ? VoyageService.place(plan.stops().get(index))
                            : AerialService.text("register"),
                    AerialService.text("dock_help"));
        }
        // Crew icons start at slot 9. A member is offline when absent from the player list, aboard
        // when riding the mount, and otherwise waiting. An emerald marks a confirmed member.
        for (int index = 0; index < plan.crew().size(); index++) {
            AerialState.Member member = plan.crew().get(index);
            ServerPlayer player = owner.level().getServer().getPlayerList().getPlayer(member.id());
            String status = player == null ? "offline" : ghast != null && player.getVehicle() == ghast ? "aboard" : "waiting";
            icon(9 + index, plan.ready().contains(member.id()) ? Items.EMERALD : Items.PAPER, Component.literal(member.name()),
                    AerialService.text(member.id().equals(captain) ? "captain" : "guest"), AerialService.text(status),
                    AerialService.text(plan.ready().contains(member.id()) ? "confirmed" : "unconfirmed"));
        }
        // Supplies are listed only to plan members, from slot 18 on. clicked treats slots 18 to 23
        // as supply indexes.
        if (plan.member(owner.getUUID())) {
            for (int index = 0; index < plan.supplies().size(); index++) {
                AerialState.Supply supply = plan.supplies().get(index);
                icon(18 + index, AerialService.item(supply), new ItemStack(AerialService.item(supply)).getHoverName(),
                        AerialService.text("supplies", AerialService.carried(owner, plan, supply), supply.count()),
                        AerialService.text("supplies_help"));
            }
        }
        icon(16, Items.CHEST, AerialService.text("manifest"), AerialService.text("manifest_help"));
        icon(25, Items.WRITABLE_BOOK, AerialService.text("export"), AerialService.text("book_cost"));
        icon(26, Items.BRUSH, AerialService.text("dock"), AerialService.text("dock_help"));
        icon(27, Items.OAK_SIGN, AerialService.text("join"), AerialService.text(plan.open() ? "open" : "closed"));
        icon(28, Items.EMERALD, AerialService.text("ready"));
        // The label follows the phase. clicked passes the same phase == 1 test to depart.
        icon(29, Items.ARROW, AerialService.text(plan.phase() == 1 ? "arrive" : "depart"), AerialService.text("flight_help"));
        icon(30, Items.ARROW, AerialService.text("return"));
        icon(31, Items.STICK, AerialService.text("clear_docks"));
        icon(32, Items.OAK_SIGN, AerialService.text("invitations"), AerialService.text(plan.open() ? "open" : "closed"));
        icon(34, Items.BARRIER, AerialService.text(owner.getUUID().equals(captain) ? "cancel" : "leave"), AerialService.text("leave_help"));
    }

    @Override
    public void clicked(int slot, int mouse, ContainerInput input, Player actor) {
        // Validity is recomputed on every click, so losing access or membership silently ignores
        // input.
        if (actor != owner || !stillValid(actor)) {
            return;
        }
        // Only a plain left-click acts. Every other input just resends the full state, which
        // undoes any item move the client predicted.
        if (input == ContainerInput.PICKUP && mouse == 0) {
            // The voyage tabs and Done work even without a plan.
            if (slot >= 0 && slot <= 2) {
                VoyageService.open(owner, slot);
                return;
            }
            if (slot == 35) {
                owner.closeContainer();
                return;
            }
            AerialState.Plan plan = captain == null ? null : AerialService.state(owner).captain(captain);
            if (plan == null) {
                return;
            }
            boolean lead = owner.getUUID().equals(captain);
            // Clicking an inventory item lets the captain add it as a supply. The stack itself is
            // not moved into the menu.
            if (slot >= 36 && slot < slots.size()) {
                if (lead) {
                    AerialService.supply(owner, getSlot(slot).getItem());
                }
            } else if (slot >= 18 && slot <= 23) {
                if (lead) {
                    AerialService.removeSupply(owner, slot - 18);
                }
            } else {
                switch (slot) {
                    case 4 -> {
                        if (lead) {
                            AerialService.project(owner);
                        }
                    }
                    case 25 -> AerialService.export(owner, captain);
                    case 26 -> owner.sendSystemMessage(AerialService.text("dock_help"));
                    case 27 -> AerialService.join(owner, captain);
                    case 28 -> AerialService.ready(owner, captain);
                    case 29 -> {
                        if (lead) {
                            AerialService.depart(owner, plan.phase() == 1);
                        }
                    }
                    case 30 -> {
                        if (lead) {
                            AerialService.route(owner, true);
                        }
                    }
                    case 31 -> {
                        if (lead) {
                            AerialService.route(owner, false);
                        }
                    }
                    case 32 -> {
                        if (lead) {
                            AerialService.invitations(owner);
                        }
                    }
                    // Leaving is open to any member, not just the captain, and it always closes
                    // the menu.
                    case 34 -> {
                        AerialService.leave(owner, captain);
                        owner.closeContainer();
                    }
                    default -> {
                    }
                }
            }
            // This is skipped when the click closed the menu or replaced it with another one, such
            // as a voyage tab.
            if (owner.containerMenu == this) {
                refresh();
                broadcastFullState();
            }
            return;
        }
        broadcastFullState();
    }

    @Override
    public void broadcastChanges() {
        // Rebuilding at most once per 20 ticks keeps live status without recreating every icon on
        // every tick.
        if (owner != null && owner.level().getGameTime() >= refreshAt) {
            refreshAt = owner.level().getGameTime() + 20L;
            refresh();
        }
        super.broadcastChanges();
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu stays valid only while the owner has access at their own position and is either
        // a member or the plan has a mount. Without a plan it stays valid on access alone.
        AerialState.Plan plan = captain == null ? null : AerialService.state(owner).captain(captain);
        return player == owner && PetService.access(owner, owner.blockPosition())
                && (plan == null || plan.member(owner.getUUID()) || AerialService.mount(owner, plan) != null);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-clicking is disabled. Returning EMPTY ends the quick-move loop without moving
        // anything.
        return ItemStack.EMPTY;
    }
}
