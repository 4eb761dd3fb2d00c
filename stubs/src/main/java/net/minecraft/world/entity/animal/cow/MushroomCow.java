// Stand-in for Minecraft's net.minecraft.world.entity.animal.cow.MushroomCow: a mooshroom, which breeds on wheat.
package net.minecraft.world.entity.animal.cow;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class MushroomCow extends Animal {
    public MushroomCow(EntityType<? extends MushroomCow> type, Level level) {
        super(type, level);
    }

    /** Wheat is what a mooshroom eats and breeds on. */
    @Override
    public boolean isFood(ItemStack stack) {
        return stack.is(Items.WHEAT);
    }

    /** Two mooshrooms have a calf. */
    @Override
    public MushroomCow getBreedOffspring(ServerLevel level, AgeableMob other) {
        return EntityTypes.MOOSHROOM.create(level, EntitySpawnReason.BREEDING);
    }
}
