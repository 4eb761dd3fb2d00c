// Stand-in for Minecraft's net.minecraft.world.entity.animal.fox.Fox: a fox.
package net.minecraft.world.entity.animal.fox;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Fox extends Animal {
    private boolean pouncing;
    private boolean sitting;

    public Fox(EntityType<? extends Fox> type, Level level) {
        super(type, level);
    }

    public boolean isPouncing() {
        return pouncing;
    }

    public boolean isSitting() {
        return sitting;
    }
}
