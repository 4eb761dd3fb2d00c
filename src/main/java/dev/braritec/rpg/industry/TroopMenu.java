/*
 * Provides a six-row chest screen for a player's troops. Slots 0..26 show one page of roster mobs,
 * slot 27 plus each command ordinal holds that command's button, 45 and 53 are page arrows, and 48
 * and 49 show a summary and help. The items only display state: refresh rebuilds every slot after
 * each handled click and, through broadcastChanges, at most once per 20 game ticks. Only the owner
 * can act, and only while stillValid holds.
 */
package dev.braritec.rpg.industry;

import dev.braritec.rpg.creature.bestiary.BestiaryConstruct;
import dev.braritec.rpg.industry.city.GolemCatalog;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

public final class TroopMenu extends ChestMenu {
    private final ServerPlayer owner;
    private List<PathfinderMob> roster = List.of();
    /**
     * Zero-based page index, with 27 mobs per page.
     */
    private int page;
    /**
     * Game time of the last rebuild, which broadcastChanges uses to throttle refreshes.
     */
    private long refreshedAt;

    public TroopMenu(int id, Inventory inv, ServerPlayer owner) {
        super(FunctionMenus.forPlayer("troop", inv.player), id, inv, new SimpleContainer(54), 6);
        this.owner = owner;
        refresh();
    }

    private static Component text(String id, Object... args) {
        return Component.translatable("command.braritec_rpg." + id, args);
    }

    private static ItemStack icon(Item item, Component name, Component... lore) {
        var s = new ItemStack(item);
        s.set(DataComponents.CUSTOM_NAME, name);
        s.set(DataComponents.LORE, new ItemLore(List.of(lore)));
        return s;
    }

    private void refresh() {
        refreshedAt = owner.level().getGameTime();
        getContainer().clearContent();
        roster = TroopControls.roster(owner);
        // Pulls the page back into range after the roster shrinks. With 28 mobs the last page is
        // 27 / 27 = 1, and with an empty roster it is 0.
        page = Math.clamp(page, 0, Math.max(0, (roster.size() - 1) / 27));
        int first = page * 27;
        for (int i = first; i < Math.min(first + 27, roster.size()); i++) {
            var mob = roster.get(i);
            // Active mobs show "active". Others show a budget reserve when standing and a state
            // reserve when not. The next lore line depends on the mob's type.
            var state = text(TroopBudget.active(mob) ? "active"
                    : TroopBudget.standing(mob) ? "reserve_budget" : "reserve_state");
            getContainer().setItem(i - first, icon(Items.NAME_TAG, mob.getDisplayName(),
                    text("unit_state", state, TroopBudget.cost(mob)),
                    mob instanceof BestiaryConstruct b
                            ? Component.translatable("bestiary.braritec_rpg." + b.kind.id + ".detail")
                            : mob instanceof IronGolem g
                                    ? Component.translatable(GolemCatalog.spec(g).role().key())
                                    : text("companion"),
                    text("selection_only")));
        }
        // This array is indexed by TroopCommand ordinal, so its order must follow the enum and it
        // must cover every command. A locked command shows a barrier and its required tier
        // instead.
        Item[] icons = {Items.LEAD, Items.REDSTONE_TORCH, Items.SHIELD, Items.COMPASS,
                Items.STRAW_BED, Items.FEATHER, Items.BELL, Items.ENDER_PEARL, Items.BOW,
                Items.IRON_SWORD, Items.SPYGLASS};
        for (var action : TroopCommand.values()) {
            boolean enabled = TroopControls.unlocked(owner, action);
            getContainer().setItem(27 + action.ordinal(), icon(
                    enabled ? icons[action.ordinal()] : Items.BARRIER,
                    action.title(),
                    enabled ? text("execute") : text("needs", action.tier()),
                    text("scope")));
        }
        // The budget line shows used points against 24, or 0 when no platform is installed. The
        // nearby line splits the roster into active and reserve counts.
        long active = roster.stream().filter(TroopBudget::active).count();
        getContainer().setItem(48, icon(Items.BOOK, text("budget",
                TroopPlatform.get() == null ? 0 : TroopPlatform.get().usedPoints(owner), 24),
                text("nearby", active, roster.size() - active, 8)));
        getContainer().setItem(49, icon(Items.BOOK, Component.translatable("command.braritec_rpg.help"),
                Component.translatable("command.braritec_rpg.hint")));
        // Each arrow appears only when a neighbouring page exists.
        if (page > 0) getContainer().setItem(45, icon(Items.ARROW, text("previous"), text("range")));
        if (first + 27 < roster.size()) getContainer().setItem(53, icon(Items.ARROW, text("next"), text("range")));
        // Sends the rebuilt contents straight to the client, skipping the time check in the
        // override.
        super.broadcastChanges();
    }

    @Override public void broadcastChanges() {
        // owner is tested for null because this override can run before the constructor assigns
        // it.
        if (owner != null && owner.level().getGameTime() - refreshedAt >= 20) refresh();
        else super.broadcastChanges();
    }

    /**
     * super.clicked is never called, so no item can leave the menu. A left-click pickup selects a
     * mob, runs a command or turns the page. Any other click only resends the full state, which
     * undoes the client's predicted move.
     */
    @Override public void clicked(int index, int button, ContainerInput input, Player player) {
        if (player != owner || !stillValid(player)) return;
        if (input == ContainerInput.PICKUP && button == 0) {
            // The check uses the current page offset, so an empty slot on a partly filled last
            // page does nothing.
            if (index >= 0 && index < 27 && page * 27 + index < roster.size()) {
                TroopControls.select(owner, roster.get(page * 27 + index));
            } else if (index >= 27 && index < 27 + TroopCommand.values().length) {
                TroopControls.execute(owner, TroopCommand.values()[index - 27]);
            } else if (index == 45 && page > 0) {
                page--;
            } else if (index == 53 && (page + 1) * 27 < roster.size()) {
                page++;
            }
            // Any left click refreshes, even one outside the buttons.
            refresh();
            broadcastFullState();
            return;
        }
        broadcastFullState();
    }

    /**
     * Shift-clicking moves nothing.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
    @Override public boolean stillValid(Player player) {
        // Returning false here, for example once TroopControls.baton returns an empty stack,
        // blocks clicks.
        return player == owner && !TroopControls.baton(owner).isEmpty();
    }
}
