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

    /**
     * Mirrors, then turns about the origin. The game's template turns about the pivot given to
     * placeInWorld, which is never used here.
     */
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

    /** Sets the template's blocks from the origin (those the settings' processors keep, inside their box), each with its block entity's data. */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos origin, BlockPos pivot, StructurePlaceSettings settings, RandomSource random, int flags) {
        // Returns false only when there are no blocks. The random source goes unused, and no saved
        // entities are placed, unlike the game's template, which places them unless ignoreEntities
        // is set.
        if (blocks.isEmpty()) return false;
        for (StructureBlockInfo info : blocks) {
            if (ignored(settings, info.state())) continue;
            BlockState state = info.state().mirror(settings.getMirror()).rotate(settings.getRotation());
            BlockPos pos = origin.offset(transform(settings, info.pos()));
            if (settings.getBoundingBox() != null && !settings.getBoundingBox().isInside(pos)) continue;
            level.setBlock(pos, state, flags);
            // A block saved with its block entity's data (a chest's) gets it back in its new place.
            if (info.nbt() != null && level.getBlockEntity(pos) instanceof net.minecraft.world.level.block.entity.BlockEntity entity) {
                CompoundTag data = info.nbt().copy();
                data.putInt("x", pos.getX());
                data.putInt("y", pos.getY());
                data.putInt("z", pos.getZ());
                entity.loadWithComponents(data, level.registryAccess());
            }
        }
        return true;
    }

    /** Reads a template as the game saves one: size, palette (Name and Properties) and blocks (pos, state index, nbt). */
    public void load(CompoundTag tag) {
        blocks.clear();
        net.minecraft.nbt.ListTag size = tag.getListOrEmpty("size");
        setSize(new Vec3i(size.getIntOr(0, 0), size.getIntOr(1, 0), size.getIntOr(2, 0)));
        List<BlockState> palette = new ArrayList<>();
        // Only the single palette list is read. The game also reads a palettes list of
        // alternatives and the entities list.
        for (net.minecraft.nbt.Tag entry : tag.getListOrEmpty("palette")) {
            CompoundTag state = (CompoundTag) entry;
            StringBuilder text = new StringBuilder(state.getStringOr("Name", "minecraft:air"));
            CompoundTag properties = state.getCompoundOrEmpty("Properties");
            if (!properties.keySet().isEmpty()) {
                text.append('[').append(String.join(",", properties.keySet().stream().map(key -> key + "=" + properties.getStringOr(key, "")).toList())).append(']');
            }
            palette.add(BlockState.CODEC.parse(com.mojang.serialization.JsonOps.INSTANCE, new com.google.gson.JsonPrimitive(text.toString()))
                    .result().orElse(net.minecraft.world.level.block.Blocks.AIR.defaultBlockState()));
        }
        for (net.minecraft.nbt.Tag entry : tag.getListOrEmpty("blocks")) {
            CompoundTag block = (CompoundTag) entry;
            net.minecraft.nbt.ListTag pos = block.getListOrEmpty("pos");
            int index = block.getIntOr("state", 0);
            if (index < 0 || index >= palette.size()) continue;
            addBlock(new StructureBlockInfo(new BlockPos(pos.getIntOr(0, 0), pos.getIntOr(1, 0), pos.getIntOr(2, 0)), palette.get(index),
                    block.getCompound("nbt").orElse(null)));
        }
    }

    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {
    }
}
