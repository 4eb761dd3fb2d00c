// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.BreedGoal: a goal kept with its settings; the stand-in does not run it.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.animal.Animal;

public class BreedGoal extends Goal {
    protected final Animal animal;
    protected final double speedModifier;

    public BreedGoal(Animal animal, double speedModifier) {
        this.animal = animal;
        this.speedModifier = speedModifier;
    }

    @Override
    public boolean canUse() {
        return false;
    }
}
