// Stand-in for Minecraft's net.minecraft.world.entity.animal.golem.CopperGolem: a copper golem with its weathering state, carrying items from copper chests to chests.
package net.minecraft.world.entity.animal.golem;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.behavior.TransportItemsBetweenContainers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WeatheringCopper;

public class CopperGolem extends PathfinderMob {
    /**
     * Never changes here; Minecraft's golem weathers over time.
     */
    private WeatheringCopper.WeatherState weatherState = WeatheringCopper.WeatherState.values()[0];
    private BlockPos openedChestPos;
    private final TransportItemsBetweenContainers transport = new TransportItemsBetweenContainers(state -> state.is(BlockTags.COPPER_CHESTS),
            state -> state.is(Blocks.CHEST) || state.is(Blocks.TRAPPED_CHEST), 16, 4);

    public CopperGolem(EntityType<? extends CopperGolem> type, Level level) {
        super(type, level);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Brain<CopperGolem> getBrain() {
        return (Brain<CopperGolem>) (Brain<?>) super.getBrain();
    }

    /** The golem's brain runs its item transport. */
    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // Ticks the transport itself each step; Minecraft runs it from the golem's brain as a
        // behaviour.
        transport.tick(level, this, level.getGameTime());
    }

    public WeatheringCopper.WeatherState getWeatherState() {
        return weatherState;
    }

    public void setOpenedChestPos(BlockPos pos) {
        this.openedChestPos = pos;
    }
}
