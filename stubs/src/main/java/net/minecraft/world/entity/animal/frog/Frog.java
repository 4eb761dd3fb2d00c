// Stand-in for Minecraft's net.minecraft.world.entity.animal.frog.Frog: a frog with its tongue target.
package net.minecraft.world.entity.animal.frog;

import java.util.Optional;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Frog extends Animal {
    private Entity tongueTarget;

    public Frog(EntityType<? extends Frog> type, Level level) {
        super(type, level);
    }

    /**
     * Always empty here; Minecraft's frog sets it when its tongue strikes.
     */
    public Optional<Entity> getTongueTarget() {
        return Optional.ofNullable(tongueTarget);
    }
}
