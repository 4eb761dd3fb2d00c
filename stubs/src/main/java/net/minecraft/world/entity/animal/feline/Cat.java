// Stand-in for Minecraft's net.minecraft.world.entity.animal.feline.Cat: a cat that can lie down.
package net.minecraft.world.entity.animal.feline;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

public class Cat extends TamableAnimal {
    private boolean lying;

    public Cat(EntityType<? extends Cat> type, Level level) {
        super(type, level);
    }

    public void setLying(boolean value) {
        this.lying = value;
    }
}
