// Stand-in for Minecraft's net.minecraft.world.inventory.ItemCombinerMenuSlotDefinition: the slot layout of an item combiner menu (two inputs, one result).
package net.minecraft.world.inventory;

public class ItemCombinerMenuSlotDefinition {
    private final int inputs;

    public ItemCombinerMenuSlotDefinition(int inputs) {
        this.inputs = inputs;
    }

    public int getNumOfInputSlots() {
        return inputs;
    }

    public int getResultSlotIndex() {
        return inputs;
    }
}
