// Stand-in for Minecraft's net.minecraft.world.level.block.ComposterBlock: the composter.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Unlike Minecraft's composter, this stub gives comparators no output from its level and offers no
 * hopper container for filling or emptying it.
 */
public class ComposterBlock extends Block {
    public static final int MAX_LEVEL = 7;
    public static final int READY = 8;
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL_COMPOSTER;

    public ComposterBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(LEVEL);
    }

    /** A compostable item used on a composter short of ready goes in (raising the level only below 7). */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        int current = state.getValue(LEVEL);
        if (current < READY && stack.has(net.minecraft.core.component.DataComponents.COMPOSTABLE)) {
            if (current < MAX_LEVEL && level instanceof ServerLevel server) insertItem(player, state, server, stack, pos);
            return InteractionResult.SUCCESS;
        }
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    /** A ready composter gives its bone meal and empties. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (state.getValue(LEVEL) != READY) return InteractionResult.PASS;
        if (level instanceof ServerLevel) {
            Block.popResource(level, pos.above(), new ItemStack(Items.BONE_MEAL));
            // No emptying sound plays here, unlike the game, which plays one as the bone meal
            // drops.
            level.setBlock(pos, state.setValue(LEVEL, 0), Block.UPDATE_ALL);
        }
        return InteractionResult.SUCCESS;
    }

    /** A compostable item goes in, used up, and adds the layers its component rolls against this composter; one reaching 7 gets ready a second later. */
    public static BlockState insertItem(Entity entity, BlockState state, ServerLevel level, ItemStack stack, BlockPos pos) {
        int current = state.getValue(LEVEL);
        net.minecraft.world.item.component.Compostable compostable = stack.get(net.minecraft.core.component.DataComponents.COMPOSTABLE);
        if (current >= MAX_LEVEL || stack.isEmpty() || compostable == null) return state;
        stack.shrink(1);
        LootParams params = new LootParams.Builder(level).withParameter(LootContextParams.BLOCK_STATE, state)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos)).create(LootContextParamSets.BLOCK_INTERACT);
        int layers = compostable.layers().get(new LootContext.Builder(params).create(java.util.Optional.empty()), 0);
        if (layers <= 0) return state;
        BlockState next = state.setValue(LEVEL, Math.min(MAX_LEVEL, current + layers));
        level.setBlock(pos, next, Block.UPDATE_ALL);
        if (next.getValue(LEVEL) == MAX_LEVEL) level.scheduleTick(pos, state.getBlock(), 20);
        return next;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, net.minecraft.util.RandomSource random) {
        // The game also plays the ready sound at this step; this stub only changes the level.
        if (state.getValue(LEVEL) == MAX_LEVEL) level.setBlock(pos, state.setValue(LEVEL, READY), Block.UPDATE_ALL);
    }
}
