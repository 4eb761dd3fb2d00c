// Stand-in for Minecraft's net.minecraft.world.item.FireworkRocketItem: the firework rocket.
package net.minecraft.world.item;

public class FireworkRocketItem extends Item {
    public FireworkRocketItem(Item.Properties properties) {
        super(properties);
    }
}
