// Stand-in for Minecraft's net.minecraft.world.level.block.entity.SpawnerBlockEntity: a spawner holding its BaseSpawner.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BaseSpawner;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class SpawnerBlockEntity extends BlockEntity {
    /**
     * Overrides nothing, unlike Minecraft's, which sends spawner events as block events.
     */
    private final BaseSpawner spawner = new BaseSpawner() {
    };

    public SpawnerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public BaseSpawner getSpawner() {
        return spawner;
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        spawner.load(level, worldPosition, input);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        spawner.save(output);
    }
}
