// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BeehiveBlockEntity: a hive holding its bee occupants.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityProcessor;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The hive's saved data is neither read nor written, and nothing ticks its occupants, unlike
 * Minecraft's hive, which saves its bees and releases them over time.
 */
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

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
    }

    private static boolean releaseOccupant(Level level, BlockPos pos, BlockState state, Occupant occupant, List<Entity> released, BeeReleaseStatus status, BlockPos flowerPos) {
        EntityType<?> type = EntityType.byId(Identifier.tryParse(occupant.entityData().tag().getStringOr("id", "")));
        if (type == null) return false;
        Entity bee = EntityType.loadEntityRecursive(type, occupant.entityData().copyTagWithoutId(), level, EntitySpawnReason.LOAD, EntityProcessor.NOP);
        if (bee == null) return false;
        if (status == BeeReleaseStatus.HONEY_DELIVERED && state.hasProperty(BeehiveBlock.HONEY_LEVEL) && state.getValue(BeehiveBlock.HONEY_LEVEL) < 5) {
            level.setBlock(pos, state.setValue(BeehiveBlock.HONEY_LEVEL, state.getValue(BeehiveBlock.HONEY_LEVEL) + 1), Block.UPDATE_ALL);
        }
        bee.snapTo(pos.relative(state.getValueOrElse(BeehiveBlock.FACING, Direction.NORTH)).getBottomCenter());
        if (released != null) released.add(bee);
        return level.addFreshEntity(bee);
    }
}
