// Stand-in for Minecraft's net.minecraft.world.item.InstrumentItem: the goat horn.
package net.minecraft.world.item;

public class InstrumentItem extends Item {
    public InstrumentItem(Item.Properties properties) {
        super(properties);
    }
}
