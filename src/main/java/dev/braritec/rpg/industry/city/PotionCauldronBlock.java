/*
 * A cauldron block that keeps potion doses in its block entity and hands one to a player who steps
 * into its centre. Touches are tracked per entity in a shared weak map, so a dose is given once
 * per fresh entry rather than every tick. A glass-bottle cooldown spaces doses out further. Using
 * the block empty-handed passes to CauldronTransfers.
 */
package dev.braritec.rpg.industry.city;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class PotionCauldronBlock extends Block implements EntityBlock {
    /**
     * Fill level runs 1 to 3 and is stored under the name level; new blocks start at 1.
     */
    public static final IntegerProperty FILL = IntegerProperty.create("level", 1, 3);
    /**
     * Game time of each entity's last contact with any potion cauldron; weak keys let removed
     * entities drop out.
     */
    private static final Map<Entity, Long> LAST_TOUCH = new WeakHashMap<>();

    public PotionCauldronBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FILL, 1));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FILL);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PotionCauldronEntity(pos, state);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Outline and collision match the vanilla cauldron.
        return Blocks.CAULDRON.defaultBlockState().getShape(level, pos, context);
    }

    @Override
    protected VoxelShape getEntityInsideCollisionShape(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        // The full-block inside shape lets entityInside fire anywhere in the cell; the position
        // checks below narrow it down.
        return Shapes.block();
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity,
                                InsideBlockEffectApplier effects, boolean first) {
        // Acts only for server players whose feet are no higher than 0.9 above the block base and
        // within 0.32 of its centre on both horizontal axes.
        if (!(entity instanceof ServerPlayer player) || entity.getY() > pos.getY() + .9 || Math.abs(entity.getX() - pos.getX() - .5) > .32
                || Math.abs(entity.getZ() - pos.getZ() - .5) > .32) return;
        long now = level.getGameTime();
        // Far-past default that cannot overflow when subtracted from the game time
        long last = LAST_TOUCH.getOrDefault(entity, -4611686018427387904L);
        // Stored on every contact tick, before the checks. A player standing still keeps
        // refreshing it and gets no second dose until they leave for more than 2 ticks.
        LAST_TOUCH.put(entity, now);
        // Two or fewer ticks since the last contact means the player never left. The 32-tick
        // bottle cooldown and failing city access also stop the dose.
        if (now - last <= 2 || player.getCooldowns().isOnCooldown(Items.GLASS_BOTTLE.getDefaultInstance())
                || !CityProtection.access(player, pos)) return;
        // Takes one dose only when the cauldron has any left, then starts the cooldown and applies
        // the sample to the player.
        if (level.getBlockEntity(pos) instanceof PotionCauldronEntity cauldron && cauldron.doses() > 0) {
            ItemStack sample = cauldron.remove();
            player.getCooldowns().addCooldown(Items.GLASS_BOTTLE.getDefaultInstance(), 32);
            DrinkFlaskItem.apply(sample, player);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // On the server this always uses the main hand; the client just reports success.
        return player instanceof ServerPlayer serverPlayer
                ? CauldronTransfers.use(serverPlayer, InteractionHand.MAIN_HAND, pos)
                : InteractionResult.SUCCESS;
    }
}
