// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BeehiveBlockEntity: a hive holding its bee occupants.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class BeehiveBlockEntity extends BlockEntity {
    private final List<Occupant> occupants = new ArrayList<>();

    public BeehiveBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public int getOccupantCount() {
        return occupants.size();
    }

    public boolean isFull() {
        return occupants.size() >= 3;
    }

    public void storeBee(Occupant occupant) {
        occupants.add(occupant);
        setChanged();
    }

    public enum BeeReleaseStatus { HONEY_DELIVERED, BEE_RELEASED, EMERGENCY }

    public record Occupant(EntityData entityData, int ticksInHive, int minTicksInHive) {
    }

    public record EntityData(CompoundTag tag) {
        public CompoundTag copyTagWithoutId() {
            CompoundTag copy = tag.copy();
            copy.remove("id");
            return copy;
        }
    }
}
