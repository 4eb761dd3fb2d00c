// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.minecart.MinecartHopper: a hopper minecart.
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.vehicle.ContainerEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class MinecartHopper extends AbstractMinecart implements ContainerEntity {
    private final SimpleContainer items = new SimpleContainer(5);

    public MinecartHopper(EntityType<? extends MinecartHopper> type, Level level) {
        super(type, level);
    }

    /**
     * Only loose item entities beside the cart are taken here, while the game's hopper cart also
     * pulls from a container above it.
     */
    public boolean suckInItems() {
        boolean took = false;
        for (ItemEntity entity : level().getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(0.25, 0.0, 0.25), ItemEntity::isAlive)) {
            ItemStack rest = items.addItem(entity.getItem());
            if (rest.getCount() == entity.getItem().getCount()) continue;
            took = true;
            if (rest.isEmpty()) entity.discard();
            else entity.setItem(rest);
        }
        return took;
    }
}
