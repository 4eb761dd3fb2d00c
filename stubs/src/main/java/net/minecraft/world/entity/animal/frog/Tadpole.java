// Stand-in for Minecraft's net.minecraft.world.entity.animal.frog.Tadpole: a tadpole.
package net.minecraft.world.entity.animal.frog;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.fish.AbstractFish;
import net.minecraft.world.level.Level;

/**
 * Unlike Minecraft's tadpole, this one never grows into a frog.
 */
public class Tadpole extends AbstractFish {
    public Tadpole(EntityType<? extends Tadpole> type, Level level) {
        super(type, level);
    }
}
