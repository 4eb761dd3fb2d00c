// Stand-in for Minecraft's net.minecraft.world.level.block.TargetBlock: the target block.
package net.minecraft.world.level.block;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

public class TargetBlock extends Block {
    public static final IntegerProperty OUTPUT_POWER = BlockStateProperties.POWER;

    public TargetBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(OUTPUT_POWER);
    }

    @Override
    protected void onProjectileHit(Level level, BlockState state, BlockHitResult hit, Projectile projectile) {
        // Only defers to Block, unlike Minecraft, where a hit sets OUTPUT_POWER by how near the
        // centre it lands and resets it later.
        super.onProjectileHit(level, state, hit, projectile);
    }
}
