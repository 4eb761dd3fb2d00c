// Stand-in for Minecraft's net.minecraft.world.entity.projectile.LlamaSpit: llama spit.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Hitting something does nothing here, unlike Minecraft, where the spit hurts what it hits.
 */
public class LlamaSpit extends Projectile {
    public LlamaSpit(EntityType<? extends LlamaSpit> type, Level level) {
        super(type, level);
    }
}
