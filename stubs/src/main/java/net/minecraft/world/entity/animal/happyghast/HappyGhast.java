// Stand-in for Minecraft's net.minecraft.world.entity.animal.happyghast.HappyGhast: a happy ghast.
package net.minecraft.world.entity.animal.happyghast;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

/**
 * Unlike Minecraft's happy ghast, this one takes no harness or riders.
 */
public class HappyGhast extends Animal {
    public HappyGhast(EntityType<? extends HappyGhast> type, Level level) {
        super(type, level);
    }
}
