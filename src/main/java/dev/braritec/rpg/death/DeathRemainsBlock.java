/*
 * Handles explosions for the death remains block. It decides per explosion whether the block is
 * affected, and when a non-creeper explosion actually removes it, hands the position to
 * DeathRemainsService.
 */
package dev.braritec.rpg.death;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Death remains block that ignores creeper explosions.
 *
 * <p>Other explosions keep vanilla behavior; if one removes the remains block, the remains at that
 * position are released through {@link DeathRemainsService}.</p>
 */
public final class DeathRemainsBlock extends Block {
    public DeathRemainsBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void onExplosionHit(BlockState state, ServerLevel level, BlockPos position, Explosion explosion,
            BiConsumer<ItemStack, BlockPos> dropConsumer) {
        // Returning before super leaves the block and its remains untouched, with nothing dropped.
        if (isCreeperExplosion(explosion)) {
            return;
        }
        super.onExplosionHit(state, level, position, explosion, dropConsumer);
        // The state is read after vanilla handling because the explosion may leave the block in
        // place. Releasing only when the block is gone avoids freeing remains that still sit in
        // their block.
        if (!level.getBlockState(position).is(this)) {
            DeathRemainsService.releaseForExplosion(level, position);
        }
    }

    private static boolean isCreeperExplosion(Explosion explosion) {
        // Either source counts, so a creeper's own blast and an explosion it caused indirectly are
        // both ignored.
        return explosion.getDirectSourceEntity() instanceof Creeper
                || explosion.getIndirectSourceEntity() instanceof Creeper;
    }
}
