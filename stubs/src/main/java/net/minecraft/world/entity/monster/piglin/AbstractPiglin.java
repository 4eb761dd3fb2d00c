// Stand-in for Minecraft's net.minecraft.world.entity.monster.piglin.AbstractPiglin: a piglin.
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * A monster whose brain is the parent's, recast to its type.
 */
public abstract class AbstractPiglin extends Monster {
    protected AbstractPiglin(EntityType<? extends AbstractPiglin> type, Level level) {
        super(type, level);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Brain<AbstractPiglin> getBrain() {
        return (Brain<AbstractPiglin>) (Brain<?>) super.getBrain();
    }
}
