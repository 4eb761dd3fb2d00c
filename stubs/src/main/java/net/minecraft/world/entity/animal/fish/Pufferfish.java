// Stand-in for Minecraft's net.minecraft.world.entity.animal.fish.Pufferfish: a pufferfish.
package net.minecraft.world.entity.animal.fish;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Unlike Minecraft's pufferfish, this one never puffs up or stings.
 */
public class Pufferfish extends AbstractFish {
    public Pufferfish(EntityType<? extends Pufferfish> type, Level level) {
        super(type, level);
    }
}
