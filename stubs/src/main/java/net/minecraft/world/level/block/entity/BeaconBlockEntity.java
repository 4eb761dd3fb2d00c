// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BeaconBlockEntity: a beacon with its beam sections.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BeaconBlockEntity extends BlockEntity {
    private final List<Object> beamSections = new ArrayList<>();
    private int levels;

    public BeaconBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public List<Object> getBeamSections() {
        return beamSections;
    }

    public int getLevels() {
        return levels;
    }

    public void setLevels(int levels) {
        this.levels = levels;
    }
}
