/*
 * Builds a six-row chest menu for one player's stable: the first 18 slots list the group's animal
 * cards page by page, and the lower rows show caravan status, the selected animal's details and
 * command buttons. refresh clears every icon and redraws it from StableService state; it runs
 * after each accepted click and at most once per 20 ticks from broadcastChanges. Clicks never move
 * items: they select a card, turn the page, forget an animal, or send an ACTIONS command string to
 * StableService.command for the selected animal. Only the owner may click, and the menu stays open
 * only while StableService.access allows the owner's position.
 */
package dev.braritec.rpg.industry.stables;

import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

/** Paged chest menu whose slots only display icons for the owner's stable. */
public final class StableMenu extends ChestMenu {

    /**
     * The only player allowed to click or keep the menu; clicked and stillValid compare against it
     * by identity.
     */
    private final ServerPlayer owner;
    /**
     * Stored as a UUID rather than an entity, so the selection survives the animal unloading; it
     * is resolved again on every refresh.
     */
    private UUID selected;
    /**
     * Zero-based page of 18 cards, clamped in refresh.
     */
    private int page;
    /**
     * Game time at which broadcastChanges next redraws.
     */
    private long nextRefresh;
    /**
     * Cards from the last refresh; clicked indexes into this list, so a selection matches what was
     * displayed.
     */
    private List<StableState.Card> cards = List.of();
    /**
     * Maps slot number to command string; each string also builds the button and hint text keys
     * and chooses the icon item.
     */
    private static final Map<Integer, String> ACTIONS = Map.ofEntries(
            Map.entry(28, "wait"), Map.entry(29, "post"), Map.entry(30, "join"), Map.entry(31, "leave"),
            Map.entry(32, "leader"), Map.entry(33, "march"), Map.entry(34, "stop"), Map.entry(35, "route"),
            Map.entry(37, "assign"), Map.entry(38, "sample"), Map.entry(39, "quota"), Map.entry(40, "load"),
            Map.entry(41, "unload"), Map.entry(42, "relay"), Map.entry(43, "inventory"), Map.entry(44, "none"),
            Map.entry(45, "reverse"), Map.entry(46, "book"), Map.entry(50, "clear_route"));

    public StableMenu(int id, Inventory inventory, ServerPlayer owner, AbstractHorse selected) {
        super(FunctionMenus.forPlayer("stable", inventory.player), id,
                inventory, new SimpleContainer(54), 6);
        this.owner = owner;
        this.selected = selected == null ? null : selected.getUUID();
        refresh();
    }

    /**
     * Lore is turned into plain text for the owner, split on newlines and wrapped at 40
     * characters: the break goes at the last space at or before index 40 unless that is below 12,
     * when the line is cut hard at 40. A 50-character paragraph whose last such space is at 35
     * becomes lines of 35 and 14 characters once the leading space is stripped.
     */
    private ItemStack icon(Item item, Component name, Component... lore) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, name);
        List<Component> lines = new ArrayList<>();
        for (Component line : lore) {
            for (String paragraph : LibraryDocuments.plain(owner, line).split("\n")) {
                String remaining = paragraph;
                while (remaining.length() > 40) {
                    int cut = remaining.lastIndexOf(' ', 40);
                    if (cut < 12) cut = 40;
                    lines.add(loreLine(remaining.substring(0, cut)));
                    remaining = remaining.substring(cut).stripLeading();
                }
                if (!remaining.isEmpty()) lines.add(loreLine(remaining));
            }
        }
        stack.set(DataComponents.LORE, new ItemLore(lines));
        return stack;
    }

    private static Component loreLine(String text) {
        // Gray, non-italic style overrides the italic that item lore shows by default.
        return Component.literal(text).withStyle(ChatFormatting.GRAY).withStyle(s -> s.withItalic(false));
    }

    private void refresh() {
        getContainer().clearContent();
        StableState.Entry group = StableService.state(owner).entry(owner.getUUID());
        cards = group.cards();
        // Clamps to the last page that holds cards: with 40 cards the pages run 0 to 2, with none
        // it stays 0; this also bounds the page++ from slot 26.
        page = Math.clamp(page, 0, Math.max(0, (cards.size() - 1) / 18));
        for (int i = 0; i < 18 && i + page * 18 < cards.size(); i++) {
            StableState.Card card = cards.get(i + page * 18);
            AbstractHorse live = StableService.resolve(owner, card.animal());
            boolean controllable = live != null && StableService.controls(owner, live);
            // A blank name falls back to the species translation key, so minecraft:horse becomes
            // entity.minecraft.horse.
            MutableComponent name = card.name().isBlank()
                    ? Component.translatable("entity." + card.species().replace(':', '.'))
                    : Component.literal(card.name());
            // Animals that cannot be resolved or controlled show as paper and unavailable,
            // controllable ones as a name tag; each card also lists where it was last seen and the
            // first eight characters of its UUID.
            getContainer().setItem(i, icon(controllable ? Items.NAME_TAG : Items.PAPER, name,
                    StableService.text(controllable ? "available" : "unavailable"),
                    StableService.place("last_seen", card.seen()),
                    StableService.text("id", card.animal().toString().substring(0, 8))));
        }
        getContainer().setItem(18, icon(Items.ARROW, StableService.text("previous_page")));
        getContainer().setItem(26, icon(Items.ARROW, StableService.text("next_page")));
        // Caravan status.
        getContainer().setItem(20, icon(Items.COMPASS, StableService.text("group", group.caravan().size(), 6),
                StableService.text("route", group.caravan().size(), group.route().size(),
                        StableService.text(group.travelling() ? "moving" : "stopped")),
                group.destination() == null
                        ? StableService.text("route_missing") : StableService.place("post", group.destination())));
        // Selected animal details and action buttons.
        AbstractHorse horse = selected == null ? null : StableService.resolve(owner, selected);
        // Details and all action buttons appear only while the selected animal resolves and the
        // owner controls it; otherwise those slots stay empty after the clear.
        if (horse != null && StableService.controls(owner, horse)) {
            getContainer().setItem(22, icon(Items.BOOK, horse.getDisplayName(), StableService.card(horse)));
            StableData data = StableData.of(horse);
            // Shows the sample item, or a bundle when none is set, with the planned stack count
            // and cargo slots occupied out of total.
            getContainer().setItem(23, icon(data.sample.isEmpty() ? Items.BUNDLE : data.sample.getItem(),
                    StableService.text("plan",
                            data.sample.isEmpty()
                                    ? StableService.text("no_sample") : data.sample.getHoverName(),
                            data.stacks), StableService.text("cargo",
                    StableCargo.occupied(horse), StableCargo.slots(horse))));
            getContainer().setItem(24, icon(Items.OAK_FENCE, StableService.text("button.post"),
                    data.post == null ? StableService.text("post_missing") : StableService.place("post", data.post)));
            // Each entry writes its own slot, so the map's unspecified iteration order does not
            // change the result.
            for (var action : ACTIONS.entrySet()) {
                Item item = switch (action.getValue()) {
                    case "post", "assign" -> Items.OAK_FENCE;
                    case "join", "leave" -> Items.LEAD;
                    case "leader" -> Items.SADDLE;
                    case "march", "route" -> Items.COMPASS;
                    case "wait", "stop" -> Items.OAK_SIGN;
                    case "sample" -> Items.ITEM_FRAME;
                    case "quota" -> Items.PAPER;
                    case "load", "unload" -> Items.BUNDLE;
                    case "relay" -> Items.HAY_BLOCK;
                    case "inventory" -> Items.CHEST;
                    case "none" -> Items.SHEARS;
                    case "reverse" -> Items.ARROW;
                    case "book" -> Items.WRITABLE_BOOK;
                    default -> Items.STICK;
                };
                getContainer().setItem(action.getKey(), icon(item,
                        StableService.text("button." + action.getValue()),
                        StableService.text("hint." + action.getValue())));
            }
        }
        // The forget button appears whenever a UUID is selected, even if the animal cannot be
        // resolved.
        if (selected != null) getContainer().setItem(48,
                icon(Items.FEATHER, StableService.text("forget"), StableService.text("forget_hint")));
        getContainer().setItem(49, icon(Items.WRITABLE_BOOK, StableService.text("help"), StableService.text("controls")));
    }

    @Override
    public void clicked(int slot, int button, ContainerInput input, Player player) {
        // Clicks from anyone but the owner, or after access is lost, are ignored.
        if (player != owner || !stillValid(player)) return;
        if (input != ContainerInput.PICKUP || button != 0) {
            // Any other click type only resyncs the client.
            broadcastFullState();
            return;
        }
        // A card slot selects only when a card exists at that position on the current page.
        if (slot >= 0 && slot < 18 && slot + page * 18 < cards.size()) {
            selected = cards.get(slot + page * 18).animal();
        } else if (slot == 18) page = Math.max(0, page - 1);
        else if (slot == 26) page++;
        else if (slot == 48 && selected != null) {
            // Forgetting first sends the none command when the animal is live, controlled and out
            // of combat, then removes it from the stored group in every case.
            if (StableService.resolve(owner, selected) instanceof AbstractHorse horse && StableService.controls(owner, horse)
                    && StableService.freeOfCombat(horse)) StableService.command(owner, horse, "none");
            StableService.state(owner).forget(owner.getUUID(), selected);
            selected = null;
        } else if (slot == 49) owner.sendSystemMessage(StableService.text("controls"));
        else if (selected != null && ACTIONS.containsKey(slot)) {
            AbstractHorse horse = StableService.resolve(owner, selected);
            // The command string is the one mapped to the clicked slot; an unresolvable animal
            // only produces a message.
            if (horse != null) StableService.command(owner, horse, ACTIONS.get(slot));
            else owner.sendSystemMessage(StableService.text("unavailable"));
        }
        // Redraws only if this menu is still the open one, since a command may have closed or
        // replaced it.
        if (owner.containerMenu == this) { refresh(); broadcastFullState(); }
    }

    @Override
    public void broadcastChanges() {
        // Throttles the full redraw to once every 20 ticks, while the superclass still sends slot
        // changes on every call.
        if (owner != null && owner.level().getGameTime() >= nextRefresh) {
            nextRefresh = owner.level().getGameTime() + 20;
            refresh();
        }
        super.broadcastChanges();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        // Deliberately disabled: the slots only hold display icons.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Closes the menu as soon as the owner stands where StableService.access refuses.
        return player == owner && StableService.access(owner, owner.blockPosition());
    }
}
