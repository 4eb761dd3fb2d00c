// Stand-in for Minecraft's net.minecraft.world.level.block.InfestedBlock: an infested stone block.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class InfestedBlock extends Block {
    private final Block hostBlock;

    public InfestedBlock(Block hostBlock, BlockBehaviour.Properties properties) {
        super(properties);
        this.hostBlock = hostBlock;
    }

    public Block getHostBlock() {
        return hostBlock;
    }

    /** A broken infested block lets its silverfish out. */
    @Override
    protected void spawnAfterBreak(BlockState state, ServerLevel level, BlockPos pos, net.minecraft.world.item.ItemStack tool, boolean dropExperience) {
        // Every break spawns a silverfish here, whatever the tool; Minecraft skips the spawn when
        // block drops are off or the tool has Silk Touch.
        spawnInfestation(level, pos);
    }

    private void spawnInfestation(ServerLevel level, BlockPos pos) {
        EntityTypes.SILVERFISH.spawn(level, pos, EntitySpawnReason.TRIGGERED);
    }
}
