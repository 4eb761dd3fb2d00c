/*
 * Holds the nine slots of an open backpack and writes every change back into the container
 * component of the very stack the player carries, so the item itself keeps the contents. It is
 * filled from that stack when the menu opens. It stays usable only while that same stack remains
 * in the same hand of its owner, and it accepts items only as BackpackItem.canStore allows.
 */
package dev.braritec.rpg.backpack;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

/**
 * Backing inventory of an opened backpack. It edits the DataComponents.CONTAINER
 * component of the exact carried stack.
 */
final class BackpackContainer extends SimpleContainer {
    private final ItemStack carrier;
    private final Player owner;
    private final InteractionHand hand;
    /**
     * True only during construction, so that copying in the stored contents is never written back
     * to the stack.
     */
    private boolean loading = true;

    BackpackContainer(ItemStack carrier, Player owner, InteractionHand hand) {
        super(BackpackItem.SLOT_COUNT);
        this.carrier = carrier;
        this.owner = owner;
        this.hand = hand;
        carrier.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).copyInto(getItems());
        loading = false;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return stack.isEmpty() || BackpackItem.canStore(stack);
    }

    @Override
    public boolean stillValid(Player player) {
        // This is a reference comparison, so moving, swapping or replacing the stack, even with an
        // equal one, makes the menu invalid.
        return player == owner && player.isAlive() && !carrier.isEmpty() && player.getItemInHand(hand) == carrier;
    }

    @Override
    public void setChanged() {
        super.setChanged();
        if (!loading) {
            // Each change rebuilds the whole component from all slots.
            carrier.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(getItems()));
        }
    }
}
