/*
 * Turns a six-row chest menu into a control panel for the owner's pets. The first slots list
 * nearby pets, and slot 22 shows the selected pet's mode, activity and home. Fixed slots act as
 * command buttons, and slots 49 and 51 hold help and refuge entries. refresh clears the container
 * and redraws everything from PetService and PetData. broadcastChanges runs it at most once every
 * 20 game ticks, and clicked runs it after each handled click and then sends the full state. Only
 * plain left pickups by the owning player do anything; any other input just resyncs the client.
 */
package dev.braritec.rpg.industry.pets;

import dev.braritec.rpg.industry.TroopOrders;
import dev.braritec.rpg.industry.highlands.HighlandStudy;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

public final class PetMenu extends ChestMenu {
    /**
     * Maps a slot index to the action string sent to PetService.command; slot 43 sends "none".
     * Each entry writes only its own slot, so iteration order does not matter.
     */
    private static final Map<Integer, String> ACTIONS = Map.of(
            28, "follow", 29, "wait", 30, "rest", 31, "routine",
            37, "assign", 38, "clear", 39, "affection", 40, "greeting", 43, "none",
            44, "release_troops");

    private final ServerPlayer owner;
    private TamableAnimal selected;
    /**
     * Pets are drawn into slots 0 to size minus one, and clicked indexes this same list, so it
     * must be the list from the latest refresh.
     */
    private List<TamableAnimal> pets = List.of();
    /**
     * broadcastChanges skips refresh until game time reaches this value; it starts at 0, so the
     * first call always refreshes.
     */
    private long nextRefresh;

    public PetMenu(int id, Inventory inv, ServerPlayer owner, TamableAnimal pet) {
        // 54 slots fill the 6 rows of 9.
        super(FunctionMenus.forPlayer("pet", inv.player), id, inv, new SimpleContainer(54), 6);
        this.owner = owner;
        selected = pet;
        refresh();
    }

    private static ItemStack icon(Item item, Component name, Component... lines) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, name);
        stack.set(DataComponents.LORE, new ItemLore(List.of(lines)));
        return stack;
    }

    private void refresh() {
        // Clearing first removes icons of pets that are no longer nearby and buttons that are no
        // longer allowed.
        getContainer().clearContent();
        pets = PetService.nearby(owner);
        for (int i = 0; i < pets.size(); i++) {
            TamableAnimal pet = pets.get(i);
            getContainer().setItem(i, icon(Items.NAME_TAG, pet.getDisplayName(),
                    PetService.text("select")));
        }
        // The summary and buttons are drawn only while the owner still controls the selected pet;
        // otherwise only the list, help and refuge remain.
        if (selected != null && PetService.controls(owner, selected)) {
            PetData data = PetData.of(selected);
            MutableComponent place = data.home == null ? PetService.text("no_home")
                    : PetService.text("home", data.home.pos().getX(), data.home.pos().getY(), data.home.pos().getZ());
            getContainer().setItem(22, icon(Items.BOOK, selected.getDisplayName(),
                    PetService.text("mode." + (PetService.enabled(selected) ? data.mode : "none")),
                    PetService.text("activity." + data.activity), place));
            for (var entry : ACTIONS.entrySet()) {
                String action = entry.getValue();
                // The release_troops button appears only when TroopOrders holds an order under the
                // selected pet's UUID.
                if (action.equals("release_troops")
                        && TroopOrders.get(owner.level()).order(selected.getUUID()) == null) {
                    continue;
                }
                Item item = switch (action) {
                    case "follow" -> Items.LEAD;
                    case "wait" -> Items.OAK_SIGN;
                    case "rest" -> Items.STRAW_BED;
                    case "routine" -> Items.CLOCK;
                    case "assign" -> Items.BRUSH;
                    case "clear" -> Items.SHEARS;
                    case "affection" -> Items.FEATHER;
                    case "greeting" -> Items.ARMADILLO_SCUTE;
                    case "release_troops" -> Items.BELL;
                    default -> Items.SHIELD;
                };
                getContainer().setItem(entry.getKey(), icon(item,
                        PetService.text("button." + action), PetService.text("hint." + action)));
                // Overwrites the greeting icon set just above with one that puts the current
                // greeting style between the name and the hint.
                if (action.equals("greeting")) {
                    getContainer().setItem(entry.getKey(), icon(item, PetService.text("button.greeting"),
                            HighlandStudy.text("style." + data.greeting),
                            PetService.text("hint.greeting")));
                }
            }
        }
        getContainer().setItem(49, icon(Items.WRITABLE_BOOK, PetService.text("help"),
                PetService.text("separation"),
                PetService.text("help_hint")));
        getContainer().setItem(51, icon(Items.AMETHYST_SHARD, PetService.text("refuge"),
                PetService.text("refuge_hint")));
    }

    @Override public void broadcastChanges() {
        // For example, a refresh at time 100 sets nextRefresh to 120, so calls at 101 to 119 skip
        // it.
        if (owner != null && owner.level().getGameTime() >= nextRefresh) {
            nextRefresh = owner.level().getGameTime() + 20L;
            refresh();
        }
        super.broadcastChanges();
    }

    @Override public void clicked(int index, int button, ContainerInput input, Player player) {
        // Clicks from anyone but the owner, or on a menu that is no longer valid, are ignored.
        if (player != owner || !stillValid(player)) return;
        // Any other click type could move items on the client, so the full server state is sent to
        // overwrite it.
        if (input != ContainerInput.PICKUP || button != 0) {
            broadcastFullState();
            return;
        }
        if (index >= 0 && index < pets.size()) {
            // The selection changes only to a pet the owner controls.
            if (PetService.controls(owner, pets.get(index))) selected = pets.get(index);
        } else if (index == 51) {
            // The refuge menu opens even when no pet is selected; selected may be null here.
            RefugeService.householdMenu(owner, selected);
        } else if (selected != null && ACTIONS.containsKey(index)) {
            PetService.command(owner, selected, ACTIONS.get(index));
        }
        // If the command or refuge call opened another menu, this one is not redrawn.
        if (owner.containerMenu == this) {
            refresh();
            broadcastFullState();
        }
    }

    /**
     * Shift-clicks move nothing.
     */
    @Override public ItemStack quickMoveStack(Player player, int slot) {
        return ItemStack.EMPTY;
    }

    /**
     * Closes the menu once the owner loses access at their position or loses control of the
     * selected pet; having no selection passes.
     */
    @Override public boolean stillValid(Player player) {
        return player == owner && PetService.access(owner, owner.blockPosition())
                && (selected == null || PetService.controls(owner, selected));
    }
}
