// Stand-in for Minecraft's net.minecraft.world.entity.animal.cow.MushroomCow: a mooshroom.
package net.minecraft.world.entity.animal.cow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class MushroomCow extends Animal {
    public MushroomCow(EntityType<? extends MushroomCow> type, Level level) {
        super(type, level);
    }
}
