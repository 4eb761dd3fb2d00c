// Stand-in for Minecraft's net.minecraft.world.entity.monster.Endermite: an endermite.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Unlike Minecraft's endermite, this one never despawns of age.
 */
public class Endermite extends Monster {
    public Endermite(EntityType<? extends Endermite> type, Level level) {
        super(type, level);
    }
}
