// Stand-in for Minecraft's net.minecraft.world.entity.animal.goat.Goat: a goat with its horns.
package net.minecraft.world.entity.animal.goat;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Goat extends Animal {
    private boolean leftHorn = true;
    private boolean rightHorn = true;
    private boolean screaming;

    public Goat(EntityType<? extends Goat> type, Level level) {
        super(type, level);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Brain<Goat> getBrain() {
        return (Brain<Goat>) (Brain<?>) super.getBrain();
    }

    public boolean hasLeftHorn() {
        return leftHorn;
    }

    public boolean hasRightHorn() {
        return rightHorn;
    }

    public boolean isScreamingGoat() {
        return screaming;
    }
}
