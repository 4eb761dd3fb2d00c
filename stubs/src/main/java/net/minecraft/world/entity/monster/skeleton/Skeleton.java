// Stand-in for Minecraft's net.minecraft.world.entity.monster.skeleton.Skeleton: a skeleton that may freeze into a stray.
package net.minecraft.world.entity.monster.skeleton;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class Skeleton extends AbstractSkeleton {
    private int conversionTime = -1;

    public Skeleton(EntityType<? extends Skeleton> type, Level level) {
        super(type, level);
    }

    public void startFreezeConversion(int ticks) {
        this.conversionTime = ticks;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
    }

    /**
     * Never counts the freeze down or turns into a stray here, unlike Minecraft.
     */
    @Override
    public void tick() {
        super.tick();
    }
}
