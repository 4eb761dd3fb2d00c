// Stand-in for Minecraft's net.minecraft.world.entity.animal.feline.Ocelot: an ocelot.
package net.minecraft.world.entity.animal.feline;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

/**
 * Takes no food, unlike Minecraft's fish-eating ocelot.
 */
public class Ocelot extends Animal {
    public Ocelot(EntityType<? extends Ocelot> type, Level level) {
        super(type, level);
    }
}
