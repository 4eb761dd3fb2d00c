// Stand-in for Minecraft's net.minecraft.world.entity.animal.wolf.Wolf: a wolf.
package net.minecraft.world.entity.animal.wolf;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

public class Wolf extends TamableAnimal {
    public Wolf(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
    }

    @Override
    public Wolf getBreedOffspring(ServerLevel level, AgeableMob other) {
        return new Wolf(EntityTypes.WOLF, level);
    }
}
