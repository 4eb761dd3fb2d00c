// Stand-in for Minecraft's net.minecraft.world.item.BowItem: the bow.
package net.minecraft.world.item;

public class BowItem extends ProjectileWeaponItem {
    public BowItem(Item.Properties properties) {
        super(properties);
    }
}
