/*
 * Builds a five-row chest screen of marked icon items for one player's dealings with one Bastion
 * community. Clicks on particular slots become calls to PiglinRelations, which does all checking
 * and state changes. After each click, and at most once a second during broadcasts, the icons are
 * rebuilt from the stored record. The menu closes as soon as available fails for its owner.
 */
package dev.braritec.rpg.industry.piglin;

import dev.braritec.rpg.industry.library.LibraryDocuments;

import java.util.ArrayList;
import java.util.function.UnaryOperator;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

/** Chest-style menu for dealing with one Bastion community; every action is checked on the server. */
public final class PiglinRelationsMenu extends ChestMenu {
    /**
     * Only the owner may use the menu; the piglin and community id stay fixed for its whole life.
     */
    private final ServerPlayer owner;
    private final net.minecraft.world.entity.monster.piglin.Piglin pig;
    private final String community;
    /**
     * Payment mode toggled by slot 25; it lives only in this menu, so each opening starts in gold
     * mode.
     */
    private boolean local;
    /**
     * Game time of the next periodic refresh; starting at 0 makes the first broadcast refresh.
     */
    private long next;

    public PiglinRelationsMenu(int id, Inventory inv, ServerPlayer p,
                               net.minecraft.world.entity.monster.piglin.Piglin entity, String key) {
        super(dev.braritec.rpg.industry.ui.FunctionMenus.forPlayer("piglin_relations",
                inv.player), id, inv, new net.minecraft.world.SimpleContainer(45), 5);
        owner = p;
        pig = entity;
        community = key;
        // Fields are assigned before refresh because it reads owner and community.
        refresh();
    }

    public static boolean isIcon(ItemStack s) {
        // Tells the menu's icons apart from ordinary items by the flag that icon writes into
        // custom data.
        return s.getOrDefault(DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.EMPTY)
                .copyTag().getBooleanOr("forest_piglin_control", false);
    }

    private static net.minecraft.network.chat.Component t(String key, Object... args) {
        return PiglinRelations.text(key, args);
    }

    private void icon(int slot, Item item, net.minecraft.network.chat.Component name,
                      net.minecraft.network.chat.Component... help) {
        ItemStack s = new ItemStack(item);
        // Italic is switched off because custom names and lore otherwise render in italics.
        s.set(DataComponents.CUSTOM_NAME, name.copy().withStyle((UnaryOperator<Style>) v -> v.withItalic(false)));
        CustomData.update(DataComponents.CUSTOM_DATA, s, n -> n.putBoolean("forest_piglin_control", true));
        ArrayList<net.minecraft.network.chat.Component> lines = new ArrayList<>();
        for (net.minecraft.network.chat.Component h : help) for (String paragraph : LibraryDocuments.plain(owner, h).split("\n")) {
            String rest = paragraph;
            // Lore wraps at 34 characters, breaking at the last space at or before index 34. If
            // that space comes before index 12 or is absent, the cut falls hard at 34. A
            // 50-character paragraph whose last early space is at 30 yields a 30-character line,
            // then a 19-character rest after stripping.
            while (rest.length() > 34) {
                int cut = rest.lastIndexOf(' ', 34);
                if (cut < 12) cut = 34;
                lines.add(net.minecraft.network.chat.Component.literal(rest.substring(0, cut))
                        .withStyle((UnaryOperator<Style>) v -> v.withItalic(false)));
                rest = rest.substring(cut).stripLeading();
            }
            lines.add(net.minecraft.network.chat.Component.literal(rest)
                    .withStyle((UnaryOperator<Style>) v -> v.withItalic(false)));
        }
        s.set(DataComponents.LORE, new ItemLore(lines));
        getContainer().setItem(slot, s);
    }

    private void refresh() {
        // Clearing comes first, so the screen stays empty if the community is no longer in the
        // record.
        getContainer().clearContent();
        PiglinRelationsState.Record r = PiglinRelations.record(owner);
        PiglinRelationsState.Community c = r.community(community);
        if (c == null) return;
        icon(4, Items.GOLDEN_HELMET, t("custom." + c.custom()), t("trust", c.trust()),
                t("saying." + c.custom()), t("danger"));
        // Greeting buttons; picking the one that matches this Bastion's custom learns it.
        for (int n = 0; n < 3; n++) icon(10 + n * 2, PiglinRelations.localGoods(n), t("greeting." + n),
                t(c.learned() ? "custom_known" : "choose_greeting"));
        // The offer icons in slots 19, 21 and 23 show the price for the current mode and the
        // remaining stock.
        for (int n = 0; n < 3; n++) {
            net.minecraft.network.chat.Component cost = local
                    ? t("price_local", PiglinRelations.localGoods(c.custom()).getDefaultInstance().getHoverName())
                    : t("price_gold");
            icon(19 + n * 2, PiglinRelations.supply(n),
                    t("offer", PiglinRelations.amount(n), PiglinRelations.supply(n).getDefaultInstance().getHoverName()),
                    cost, t("stock", PiglinRelations.remaining(owner)), t("trade_help"));
        }
        icon(25, local ? PiglinRelations.localGoods(c.custom()) : Items.GOLD_INGOT,
                t(local ? "local_mode" : "gold_mode"), t("toggle"));
        // The order slots 28, 30 and 32 show "completed" when that kind's bit is set in the
        // community's mask.
        for (int n = 0; n < 3; n++) icon(28 + n * 2, new Item[]{Items.CRIMSON_FUNGUS, Items.BASALT, Items.BONE_BLOCK}[n],
                t("order." + n), t("order_help." + n), t((c.completed() & (1 << n)) != 0 ? "completed" : "order_help"));
        icon(36, Items.WRITABLE_BOOK, t("deliver"), t("deliver_help"));
        icon(38, Items.STICK, t("cancel"), t("cancel_help"));
        icon(40, Items.COMPASS, t("status"), PiglinRelations.journal(owner));
        icon(44, Items.BARRIER, net.minecraft.network.chat.Component.translatable("gui.done"));
    }

    /**
     * Vanilla click handling is never invoked, so the icons can never be picked up or moved.
     */
    @Override
    public void clicked(int slot, int button, ContainerInput input, Player p) {
        // An invalid menu is closed only when its owner clicked; the click is ignored either way.
        if (!stillValid(p)) { if (p == owner) owner.closeContainer(); return; }
        if (input == ContainerInput.PICKUP && button == 0) {
            // (slot - 10) / 2 maps slots 10, 12 and 14 to 0, 1 and 2; the trade and order rows use
            // the same pattern from 19 and 28.
            if (slot == 10 || slot == 12 || slot == 14) PiglinRelations.learn(owner, pig, community, (slot - 10) / 2);
            else if (slot == 19 || slot == 21 || slot == 23) PiglinRelations.trade(owner, pig, community,
                    (slot - 19) / 2, local);
            else if (slot == 25) local = !local;
            else if (slot == 28 || slot == 30 || slot == 32) PiglinRelations.accept(owner, pig, community, (slot - 28) / 2);
            else if (slot == 36) PiglinRelations.deliver(owner, pig, community);
            else if (slot == 38) PiglinRelations.cancel(owner, pig, community);
            else if (slot == 40) owner.sendSystemMessage(PiglinRelations.journal(owner));
            else if (slot == 44) owner.closeContainer();
        }
        // Redraws after every click, ignored ones included, unless the action closed the menu.
        if (owner.containerMenu == this) { refresh(); broadcastFullState(); }
    }

    @Override
    public boolean stillValid(Player p) {
        // Re-runs all of available, so distance, combat or an embargo ends the session.
        return p == owner && PiglinRelations.available(owner, pig, community);
    }

    @Override
    public ItemStack quickMoveStack(Player p, int slot) {
        // Shift-clicking never moves anything.
        return ItemStack.EMPTY;
    }

    @Override
    public void broadcastChanges() {
        if (owner != null) {
            if (!stillValid(owner)) { owner.closeContainer(); return; }
            // At most one refresh every 20 ticks keeps the stock count and the journal timers
            // current.
            if (owner.level().getGameTime() >= next) { next = owner.level().getGameTime() + 20; refresh(); }
        }
        super.broadcastChanges();
    }
}
