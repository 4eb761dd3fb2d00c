// Stand-in for Minecraft's net.minecraft.world.entity.animal.golem.CopperGolem: a copper golem with its weathering state.
package net.minecraft.world.entity.animal.golem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.WeatheringCopper;

public class CopperGolem extends PathfinderMob {
    private WeatheringCopper.WeatherState weatherState = WeatheringCopper.WeatherState.values()[0];
    private BlockPos openedChestPos;

    public CopperGolem(EntityType<? extends CopperGolem> type, Level level) {
        super(type, level);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Brain<CopperGolem> getBrain() {
        return (Brain<CopperGolem>) (Brain<?>) super.getBrain();
    }

    public WeatheringCopper.WeatherState getWeatherState() {
        return weatherState;
    }

    public void setOpenedChestPos(BlockPos pos) {
        this.openedChestPos = pos;
    }
}
