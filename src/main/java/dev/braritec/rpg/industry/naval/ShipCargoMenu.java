/*
 * Shows one player a ship's 27-slot cargo in a four-row chest view that cannot be edited. manifest
 * builds a separate 36-slot container: copies of the cargo fill rows two to four, a header book
 * sits in slot 4 and a back arrow in slot 0. Because the view holds copies, nothing done in this
 * menu changes the real cargo. clicked rejects every input except the back arrow, which reopens
 * the main ship menu through ShipService.open.
 */
package dev.braritec.rpg.industry.naval;

import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.territory.TerritoryCompatibility;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

public final class ShipCargoMenu extends ChestMenu {
    private final ServerPlayer owner;
    private final ShipService.Live ship;

    private static Container manifest(Container cargo) {
        SimpleContainer view = new SimpleContainer(36);
        // Cargo slot i appears in view slot 9 + i, so cargo slot 0 shows in slot 9 and slot 26 in
        // slot 35.
        for (int i = 0; i < 27; i++) view.setItem(9 + i, cargo.getItem(i).copy());
        ItemStack header = new ItemStack(Items.BOOK);
        CompoundTag tag = new CompoundTag();
        // Flags the header with a custom-data marker so it can be recognised as a menu item, not
        // cargo.
        tag.putBoolean("forest_ship_menu", true);
        header.set(DataComponents.CUSTOM_NAME, ShipService.text("manifest"));
        header.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        header.set(DataComponents.LORE, new ItemLore(List.of(ShipService.text("manifest_help"))));
        view.setItem(4, header);
        ItemStack back = new ItemStack(Items.ARROW);
        back.set(DataComponents.CUSTOM_NAME, ShipService.text("title"));
        view.setItem(0, back);
        return view;
    }

    public ShipCargoMenu(int id, Inventory inventory, ServerPlayer owner,
                         ShipService.Live ship, Container cargo) {
        super(FunctionMenus.forPlayer("ship_cargo", inventory.player), id, inventory,
                manifest(cargo), 4);
        this.owner = owner;
        this.ship = ship;
    }

    @Override
    public void clicked(int slot, int button, ContainerInput type, Player player) {
        // Only a plain left-click pickup on slot 0 acts, and only while the menu is still valid.
        // Any other click resends the full state, which undoes what the client showed.
        if (stillValid(player) && slot == 0 && button == 0 && type == ContainerInput.PICKUP) {
            ShipService.open(owner, null, ship);
        } else broadcastFullState();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu stays usable only while all of these hold: the viewer is the owner and alive,
        // the ship root still exists, the phase is "AFLOAT", both are in the same level, the owner
        // is in range, permits(…, 4) passes and the territory allows ACCESS at the ship root's
        // position.
        return player == owner && owner.isAlive() && !ship.root.isRemoved()
                && ship.ship.phase.equals("AFLOAT") && owner.level() == ship.root.level()
                && ShipService.inRange(owner, ship)
                && ship.ship.permits(owner.getUUID(), 4)
                && TerritoryCompatibility.allows(owner.level(), ship.root.blockPosition(),
                owner.getUUID(), TerritoryCompatibility.Action.ACCESS);
    }
}
