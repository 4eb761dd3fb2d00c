// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate: a saved box of block states.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTemplate {
    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private Vec3i size = Vec3i.ZERO;

    public Vec3i getSize() {
        return size;
    }

    public void setSize(Vec3i size) {
        this.size = size;
    }

    public void addBlock(StructureBlockInfo info) {
        blocks.add(info);
    }

    private BlockPos transform(StructurePlaceSettings settings, BlockPos local) {
        BlockPos pos = local;
        pos = switch (settings.getMirror()) {
            case LEFT_RIGHT -> new BlockPos(pos.getX(), pos.getY(), -pos.getZ());
            case FRONT_BACK -> new BlockPos(-pos.getX(), pos.getY(), pos.getZ());
            default -> pos;
        };
        return switch (settings.getRotation()) {
            case CLOCKWISE_90 -> new BlockPos(-pos.getZ(), pos.getY(), pos.getX());
            case CLOCKWISE_180 -> new BlockPos(-pos.getX(), pos.getY(), -pos.getZ());
            case COUNTERCLOCKWISE_90 -> new BlockPos(pos.getZ(), pos.getY(), -pos.getX());
            default -> pos;
        };
    }

    private boolean ignored(StructurePlaceSettings settings, BlockState state) {
        for (BlockIgnoreProcessor processor : settings.getProcessors()) {
            if (processor.ignores(state.getBlock())) return true;
        }
        return false;
    }

    public List<StructureBlockInfo> filterBlocks(BlockPos origin, StructurePlaceSettings settings, Block block) {
        List<StructureBlockInfo> result = new ArrayList<>();
        for (StructureBlockInfo info : blocks) {
            if (info.state().is(block)) result.add(new StructureBlockInfo(origin.offset(transform(settings, info.pos())), info.state().mirror(settings.getMirror()).rotate(settings.getRotation()), info.nbt()));
        }
        return result;
    }

    public boolean placeInWorld(ServerLevelAccessor level, BlockPos origin, BlockPos pivot, StructurePlaceSettings settings, RandomSource random, int flags) {
        if (blocks.isEmpty()) return false;
        for (StructureBlockInfo info : blocks) {
            if (ignored(settings, info.state())) continue;
            BlockState state = info.state().mirror(settings.getMirror()).rotate(settings.getRotation());
            level.setBlock(origin.offset(transform(settings, info.pos())), state, flags);
        }
        return true;
    }

    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {
    }
}
