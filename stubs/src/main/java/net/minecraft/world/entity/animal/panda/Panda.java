// Stand-in for Minecraft's net.minecraft.world.entity.animal.panda.Panda: a panda that sits, eats and rolls.
package net.minecraft.world.entity.animal.panda;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Panda extends Animal {
    private boolean sitting;
    private boolean eating;
    private boolean rolling;

    public Panda(EntityType<? extends Panda> type, Level level) {
        super(type, level);
    }

    public boolean canPerformAction() {
        // Minecraft also blocks actions while the panda lies on its back or is scared.
        return !sitting && !eating && !rolling;
    }

    public boolean isSitting() {
        return sitting;
    }

    public void sit(boolean value) {
        this.sitting = value;
    }

    public boolean isEating() {
        return eating;
    }

    public void eat(boolean value) {
        this.eating = value;
    }

    public boolean isRolling() {
        return rolling;
    }

    public void roll(boolean value) {
        this.rolling = value;
    }
}
