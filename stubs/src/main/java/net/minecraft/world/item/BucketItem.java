// Stand-in for Minecraft's net.minecraft.world.item.BucketItem: a bucket holding a fluid.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public class BucketItem extends Item {
    private final Fluid content;

    public BucketItem(Fluid content, Item.Properties properties) {
        super(properties);
        this.content = content;
    }

    public Fluid getContent() {
        return content;
    }

    public ClipContext.Fluid getFluidContext() {
        return content == Fluids.EMPTY ? ClipContext.Fluid.SOURCE_ONLY : ClipContext.Fluid.NONE;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The block the player looks at within reach: an empty bucket takes a fluid source from it, a full one pours
        // into a fluid container there or onto the block beside the face looked at.
        ItemStack held = player.getItemInHand(hand);
        BlockHitResult hit = getPlayerPOVHitResult(level, player, getFluidContext());
        if (hit.getType() != HitResult.Type.BLOCK) return InteractionResult.PASS;
        BlockPos pos = hit.getBlockPos();
        if (!level.mayInteract(player, pos)) return InteractionResult.FAIL;
        BlockState state = level.getBlockState(pos);
        if (content == Fluids.EMPTY) {
            if (!(state.getBlock() instanceof net.minecraft.world.level.block.BucketPickup pickup)) return InteractionResult.FAIL;
            ItemStack filled = pickup.pickupBlock(player, level, pos, state);
            if (filled.isEmpty()) return InteractionResult.FAIL;
            player.setItemInHand(hand, ItemUtils.createFilledResult(held, player, filled));
            return InteractionResult.SUCCESS;
        }
        BlockPos target = state.getBlock() instanceof net.minecraft.world.level.block.LiquidBlockContainer && content == Fluids.WATER ? pos : pos.relative(hit.getDirection());
        if (!emptyContents(player, level, target, hit)) return InteractionResult.FAIL;
        checkExtraContent(player, level, held, target);
        if (!player.hasInfiniteMaterials()) player.setItemInHand(hand, new ItemStack(Items.BUCKET));
        return InteractionResult.SUCCESS;
    }

    /** What else the bucket held besides its fluid comes out where it poured: nothing for a plain bucket. */
    public void checkExtraContent(Player player, Level level, ItemStack stack, BlockPos pos) {
    }

    public boolean emptyContents(Player player, Level level, BlockPos pos, BlockHitResult hit) {
        BlockState state = content == Fluids.WATER ? Blocks.WATER.defaultBlockState() : content == Fluids.LAVA ? Blocks.LAVA.defaultBlockState() : null;
        if (state == null || !level.getBlockState(pos).canBeReplaced()) return false;
        // Poured into a source of its own fluid, the bucket empties with nothing to change.
        net.minecraft.world.level.material.FluidState there = level.getFluidState(pos);
        return level.setBlock(pos, state, Block.UPDATE_ALL_IMMEDIATE) || there.isSourceOfType(content);
    }
}
