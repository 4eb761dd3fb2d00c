// Stand-in for Minecraft's net.minecraft.world.entity.animal.turtle.Turtle: a turtle that carries and lays eggs.
package net.minecraft.world.entity.animal.turtle;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Turtle extends Animal {
    private boolean egg;
    private boolean layingEgg;

    public Turtle(EntityType<? extends Turtle> type, Level level) {
        super(type, level);
    }

    /**
     * Always false here, unlike a bred turtle in the game.
     */
    public boolean hasEgg() {
        return egg;
    }

    public boolean isLayingEgg() {
        return layingEgg;
    }
}
