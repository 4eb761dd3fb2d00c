/*
 * A server-side four-row chest menu that shows a monument's survey, territory, maintenance, plan
 * and costs as icons in a 36-slot scratch container, and turns left clicks on certain slots into
 * MonumentService calls. refresh() rebuilds every icon for the currently selected mode from
 * MonumentSurvey, MonumentPlatform and MonumentService. It runs on construction, after each
 * accepted click, and at most once per 20 game ticks from broadcastChanges. The menu is bound to
 * one player and to the block entity found at its position when it opened, and stillValid fails
 * once either changes or access is lost.
 */
package dev.braritec.rpg.industry.monument;

import dev.braritec.rpg.industry.music.BardComposerMenu;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class MonumentMenu extends ChestMenu {
    /**
     * The only player this menu serves; stillValid rejects any other player.
     */
    private final ServerPlayer owner;
    private final BlockPos at;
    /**
     * Block entity captured when the menu opened; stillValid compares it by identity, so a
     * replaced block invalidates the menu.
     */
    private final BlockEntity node;
    /**
     * Plan mode, 1 or 2, used for the plan and cost icons and passed to install and print; slots
     * 10 and 12 set it.
     */
    private int selected = 1;
    /**
     * Game time at which the next timed rebuild is allowed; it starts at 0, so the first
     * broadcastChanges always rebuilds.
     */
    private long refreshAt;

    public MonumentMenu(int id, Inventory inv, ServerPlayer p, BlockPos at) {
        // 36 slots fill exactly 4 rows of 9; the container holds display icons only and is rebuilt
        // from scratch on every refresh.
        super(FunctionMenus.forPlayer("monument", inv.player), id, inv, new SimpleContainer(36), 4);
        owner = p;
        this.at = at.immutable();
        this.node = p.level().getBlockEntity(at);
        refresh();
    }

    private void icon(int slot, Item item, String key, Component... lines) {
        getContainer().setItem(slot, BardComposerMenu.icon(owner, item,
                MonumentService.text(key), lines));
    }

    private void refresh() {
        getContainer().clearContent();
        // Clearing first means a player who has lost access sees an empty grid instead of stale
        // icons.
        if (!MonumentService.access(owner, at)) return;
        MonumentSurvey s = MonumentSurvey.read(owner.level(), at);
        MonumentPlatform.View v = MonumentPlatform.view(owner, at);
        var report = MonumentService.report(owner, at);
        // The report's leading lines belong to the survey icon, 5 for a beacon and 7 otherwise,
        // and the rest go to territory; for example, a 9-line beacon report splits 5 and 4. The
        // report must have at least that many lines, or subList throws.
        icon(0, s.beacon() ? Items.BEACON : Items.CONDUIT, "survey",
                report.subList(0, s.beacon() ? 5 : 7).toArray(Component[]::new));
        icon(2, Items.SHIELD, "territory", report.subList(s.beacon() ? 5 : 7, report.size()).toArray(Component[]::new));
        icon(4, Items.CLOCK, "maintenance", v.maintenance().toArray(Component[]::new));
        icon(6, Items.ANVIL, "repair", v.repair());
        icon(8, Items.BOOK, "help", MonumentService.text("help_text"));

        icon(10, Items.COMPASS, "mode.1", MonumentService.text("mode_help.1"));
        icon(12, Items.AMETHYST_SHARD, "mode.2", MonumentService.text("mode_help.2"));
        var plan = new ArrayList<Component>();
        plan.add(MonumentService.text("mode." + selected));
        // Progress is plan size minus missing pieces; mode 1 has 8 pieces, so with 3 missing it
        // shows 5 of 8.
        int missing = MonumentPlans.missing(owner.level(), at, s.beacon(), selected).size();
        plan.add(MonumentService.text("progress", MonumentPlans.plan(s.beacon(), selected).size()
                - missing, MonumentPlans.plan(s.beacon(), selected).size()));
        plan.add(MonumentService.text("plan_help"));
        for (var e : MonumentPlans.materials(s.beacon(), selected).entrySet()) {
            plan.add(MonumentService.text("material", e.getValue(), e.getKey().asItem().getDefaultInstance().getHoverName()));
        }
        icon(14, Items.BRICKS, "plan", plan.toArray(Component[]::new));

        var costs = new ArrayList<Component>();
        costs.add(MonumentService.text("install_cost"));
        for (var e : MonumentService.cost(selected).entrySet()) {
            costs.add(MonumentService.text("material", e.getValue(), e.getKey().asItem().getDefaultInstance().getHoverName()));
        }
        costs.add(MonumentService.text("free_resume"));
        icon(16, Items.COPPER_INGOT, "install", costs.toArray(Component[]::new));
        icon(20, Items.ENDER_EYE, "preview", MonumentService.text("limits"));
        icon(22, Items.BARRIER, "disable", MonumentService.text("disable_help"));
        icon(24, Items.WRITTEN_BOOK, "print", MonumentService.text("print_cost"));
        // Mode and enabled state are read from the block entity captured at open, not looked up
        // again.
        icon(27, Items.PAPER, "status", MonumentService.text("mode." + MonumentService.mode(node)),
                MonumentService.text(MonumentService.enabled(node) ? "enabled" : "disabled"),
                MonumentService.text(MonumentService.editable(owner, at) ? "can_edit" : "owner_only"));
        icon(35, Items.BARRIER, "close");
    }

    @Override
    public void clicked(int slot, int button, ContainerInput type, Player p) {
        if (!stillValid(p)) { owner.closeContainer(); return; }
        // Only a plain left-click pickup acts; any other input just resends the full state so the
        // client drops its predicted item moves.
        if (type != ContainerInput.PICKUP || button != 0) { broadcastFullState(); return; }
        switch (slot) {
            case 10 -> selected = 1;
            case 12 -> selected = 2;
            case 16 -> MonumentService.configure(owner, at, selected);
            case 20 -> MonumentService.preview(owner, at);
            case 22 -> MonumentService.disable(owner, at);
            case 24 -> MonumentService.print(owner, at, selected);
            // Returns without refreshing because the menu is already closed.
            case 35 -> { owner.closeContainer(); return; }
            default -> {}
        }
        // Rebuild before broadcasting so the effect of the click shows at once.
        refresh();
        broadcastFullState();
    }

    @Override
    public void broadcastChanges() {
        // Rebuild the icons at most once every 20 ticks.
        if (owner != null && owner.level().getGameTime() >= refreshAt) {
            // Throttle: a rebuild at tick 100 blocks the next timed rebuild until tick 120; click
            // refreshes do not move this deadline.
            refreshAt = owner.level().getGameTime() + 20L;
            refresh();
        }
        super.broadcastChanges();
    }

    @Override
    public boolean stillValid(Player p) { return p == owner && MonumentService.access(owner, at) && owner.level().getBlockEntity(at) == node; }

    /**
     * Shift-clicks move nothing, so the icons can never be taken out.
     */
    @Override
    public ItemStack quickMoveStack(Player p, int slot) { return ItemStack.EMPTY; }
}
