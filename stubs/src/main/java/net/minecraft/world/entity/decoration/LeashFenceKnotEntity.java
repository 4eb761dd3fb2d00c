// Stand-in for Minecraft's net.minecraft.world.entity.decoration.LeashFenceKnotEntity: a leash knot on a fence.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class LeashFenceKnotEntity extends BlockAttachedEntity {
    public LeashFenceKnotEntity(EntityType<? extends LeashFenceKnotEntity> type, Level level) {
        super(type, level);
    }
}
