// Stand-in for Minecraft's net.minecraft.world.level.block.entity.SculkSensorBlockEntity: a sculk sensor's vibration listener, at the block's middle (radius 8, a calibrated sensor's 16).
package net.minecraft.world.level.block.entity;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEventListener;
import net.minecraft.world.level.gameevent.vibrations.VibrationSystem;
import net.minecraft.world.phys.Vec3;

public class SculkSensorBlockEntity extends BlockEntity implements GameEventListener.Provider<VibrationSystem.Listener> {
    private final VibrationSystem.Listener listener;

    public SculkSensorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        this.listener = new VibrationSystem.Listener(level -> Optional.of(Vec3.atCenterOf(worldPosition)),
                type == BlockEntityTypes.CALIBRATED_SCULK_SENSOR ? 16 : 8);
    }

    @Override
    public VibrationSystem.Listener getListener() {
        return listener;
    }
}
