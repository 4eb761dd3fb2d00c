/*
 * A server-driven menu that shows a quote's jewel slot and syncs its numbers to the client through
 * 15 data slots. The server constructor carries the quote and refreshes the data every tenth
 * broadcast; the client constructor has no quote and only reads received values through value.
 * Button 0 confirms the quote and button 1 cancels it and closes the menu. Closing the menu in any
 * way always calls cancel with the quote through removed.
 */
package dev.braritec.rpg.industry.jewelry;

import dev.braritec.rpg.industry.artifact.ArtifactLedger;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class JewelryMenu

	 extends AbstractContainerMenu {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("braritec_rpg", "jewelry_attunement");
    private final JewelryService.Quote quote;
    private final Player owner;
    private final ContainerData data = new SimpleContainerData(15);
    private int ticks;

    @SuppressWarnings("unchecked")
    public static MenuType<JewelryMenu> type() {
        return (MenuType<JewelryMenu>) BuiltInRegistries.MENU.getValue(ID);
    }

    public JewelryMenu(int id, Inventory inventory) {
        this(id, inventory, null);
    }

    public JewelryMenu(int id, Inventory inventory, JewelryService.Quote quote) {
        super(type(), id);
        this.quote = quote;
        this.owner = inventory.player;
        // Without a quote, an empty one-slot container fills the slot, so the client's slot layout
        // matches the server's.
        var source = quote == null ? new SimpleContainer(1) : inventory;
        var index = quote == null ? 0 : quote.slot();
        // The jewel slot is display only: nothing can be placed or picked up, and clicked ignores
        // it as well.
        addSlot(new Slot(source, index, 24, 45) {
            public boolean mayPlace(ItemStack ignored) {
                return false;
            }
            public boolean mayPickup(Player ignored) {
                return false;
            }
        });
        addDataSlots(data);
        refresh();
    }

    public JewelryService.Quote quote() { return quote; }
    public int value(int id) { return data.get(id); }

    private void refresh() {
        // Only the server side with a quote computes values; the client receives them through the
        // data slots.
        if (!(owner instanceof ServerPlayer player) || quote == null) return;
        var config = quote.config();
        int status = JewelryService.diagnosis(player, quote);
        data.set(0, quote.kind().ordinal());
        // Status 4 or 10 shows a lapis cost of 0; any other status shows the configured
        // attunementLapis.
        data.set(1, status == 4 || status == 10 ? 0 : config.attunementLapis());
        data.set(2, config.switchCooldown() / 20);
        data.set(3, config.extraFuel());
        data.set(4, config.projectedReach());
        data.set(5, config.projectedPercent());
        data.set(6, config.carriedPercent());
        data.set(7, config.radius());
        data.set(8, config.projectedInterceptions());
        data.set(9, config.carriedInterceptions());
        data.set(10, JewelryService.availableLapis(player));
        data.set(11, status);
        // Shows the remaining cooldown in milliseconds rounded up to whole seconds, capped at
        // Short.MAX_VALUE because data slots sync as shorts. For example, 1500 ms shows 2.
        data.set(12, (int) Math.min(Short.MAX_VALUE, (ArtifactLedger.get(player.level().getServer())
            .remainingTool(player.getUUID(), "jewelry_attunement",
                System.currentTimeMillis()) + 999L) / 1000L));
        data.set(13, config.fieldsPerWorld()); data.set(14, 1);
    }

    public void broadcastChanges() {
        // Refreshing on every 10th call limits diagnosis and ledger lookups while keeping the
        // values close to live.
        if (++ticks % 10 == 0) refresh();
        super.broadcastChanges();
    }

    public boolean stillValid(Player player) {
        return player == owner
            && (!(player instanceof ServerPlayer server)
                || JewelryService.validView(server, quote));
    }

    public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

    public void clicked(int slot, int button, ContainerInput type, Player player) {
        if (slot == 0) return;
        super.clicked(slot, button, type, player);
    }

    public boolean clickMenuButton(Player player, int id) {
        // Only the owning server player with a still-valid quote can press buttons; any id other
        // than 0 or 1 is refused.
        if (player != owner || !(player instanceof ServerPlayer server)
            || !JewelryService.validView(server, quote)) return false;
        if (id == 1) {
            JewelryService.cancel(server, quote);
            server.closeContainer();
            return true;
        }
        if (id != 0) return false;
        return JewelryService.confirm(server, quote, this);
    }

    public void removed(Player player) {
        if (player instanceof ServerPlayer server && quote != null) {
            JewelryService.cancel(server, quote);
        }
        super.removed(player);
    }
}
