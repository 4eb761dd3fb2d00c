// Stand-in for Minecraft's net.minecraft.world.inventory.BeaconMenu: the beacon menu, its payment slot and the powers it sets.
package net.minecraft.world.inventory;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

public class BeaconMenu extends AbstractContainerMenu {
    private final Container beacon = new SimpleContainer(1);
    private final PaymentSlot paymentSlot;
    private final ContainerLevelAccess access;
    private final ContainerData beaconData;

    public BeaconMenu(int containerId, Container inventory) {
        this(containerId, inventory, new SimpleContainerData(3), ContainerLevelAccess.NULL);
    }

    public BeaconMenu(int containerId, Container inventory, ContainerData data, ContainerLevelAccess access) {
        super(MenuType.BEACON, containerId);
        this.access = access;
        this.beaconData = data;
        this.paymentSlot = new PaymentSlot(beacon, 0, 136, 110);
        addSlot(paymentSlot);
        addDataSlots(data);
        addStandardInventorySlots(inventory, 36, 137);
    }

    public int getLevels() {
        return beaconData.get(0);
    }

    /** The player's chosen powers, paid for with the item in the payment slot: none are set without one. */
    public void updateEffects(Optional<Holder<MobEffect>> primary, Optional<Holder<MobEffect>> secondary) {
        if (!paymentSlot.hasItem()) return;
        beaconData.set(1, encode(primary));
        beaconData.set(2, encode(secondary));
        paymentSlot.remove(1);
        access.execute(Level::blockEntityChanged);
    }

    private static int encode(Optional<Holder<MobEffect>> effect) {
        return effect.map(holder -> BuiltInRegistries.MOB_EFFECT.getId(holder.value()) + 1).orElse(0);
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(access, player, Blocks.BEACON);
    }

    /** A payment left in the slot goes back to the player when the menu closes. */
    @Override
    public void removed(Player player) {
        super.removed(player);
        if (!player.level().isClientSide()) clearContainer(player, beacon);
    }

    /** The payment slot: one item of the beacon's payment items. */
    private static class PaymentSlot extends Slot {
        PaymentSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return stack.is(ItemTags.BEACON_PAYMENT_ITEMS);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }
}
