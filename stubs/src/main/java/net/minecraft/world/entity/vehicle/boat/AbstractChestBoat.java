// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.boat.AbstractChestBoat: a boat with a chest.
package net.minecraft.world.entity.vehicle.boat;

import java.util.function.Supplier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.ContainerEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public class AbstractChestBoat extends AbstractBoat implements ContainerEntity {
    protected AbstractChestBoat(EntityType<? extends AbstractChestBoat> type, Level level, Supplier<Item> dropItem) {
        super(type, level, dropItem);
    }
}
