// Stand-in for Minecraft's net.minecraft.world.level.block.CrafterBlock: the crafter.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.FrontAndTop;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTypes;
import net.minecraft.world.level.block.entity.CrafterBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Unlike the game's crafter, this stub gives comparators no output from its filled slots.
 */
public class CrafterBlock extends BaseEntityBlock {
    public static final EnumProperty<FrontAndTop> ORIENTATION = BlockStateProperties.ORIENTATION;
    public static final BooleanProperty TRIGGERED = BlockStateProperties.TRIGGERED;

    public CrafterBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(ORIENTATION, TRIGGERED);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return BlockEntityTypes.CRAFTER.create(pos, state);
    }

    /** Placed, its front faces the player (its top up, or the player's way where the front is up or down). */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction front = context.getNearestLookingDirection().getOpposite();
        Direction top = front.getAxis() == Direction.Axis.Y ? context.getHorizontalDirection() : Direction.UP;
        return defaultBlockState().setValue(ORIENTATION, FrontAndTop.valueOf(front.name() + "_" + top.name())).setValue(TRIGGERED, false);
    }

    /** Used, it opens its 3x3 menu. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof CrafterBlockEntity crafter)
            serverPlayer.openMenu(crafter);
        return InteractionResult.SUCCESS;
    }

    /** Power rising at the crafter triggers it 4 ticks later; power falling resets it. */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, net.minecraft.world.level.redstone.Orientation orientation, boolean movedByPiston) {
        boolean powered = level.hasNeighborSignal(pos);
        boolean triggered = state.getValue(TRIGGERED);
        if (powered && !triggered) {
            level.scheduleTick(pos, this, 4);
            level.setBlock(pos, state.setValue(TRIGGERED, true), Block.UPDATE_CLIENTS);
        } else if (!powered && triggered) {
            level.setBlock(pos, state.setValue(TRIGGERED, false), Block.UPDATE_CLIENTS);
        }
    }

    /** A triggered crafter crafts. */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, net.minecraft.util.RandomSource random) {
        dispenseFrom(state, level, pos);
    }

    protected void dispenseFrom(BlockState state, ServerLevel level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof CrafterBlockEntity crafter)) return;
        List<ItemStack> items = new ArrayList<>();
        for (int slot = 0; slot < crafter.getContainerSize(); slot++) items.add(crafter.getItem(slot));
        CraftingInput input = CraftingInput.of(3, 3, items);
        Optional<RecipeHolder<CraftingRecipe>> recipe = level.recipeAccess().getRecipeFor(RecipeType.CRAFTING, input, level);
        // A missing recipe just returns here, without the game's failure sound.
        if (recipe.isEmpty()) return;
        ItemStack result = recipe.get().value().assemble(input);
        if (result.isEmpty()) return;
        // Only the inputs shrink here; the game also puts each recipe's leftover items, such as an
        // emptied bucket, back into the slots.
        for (ItemStack item : items) item.shrink(1);
        crafter.setChanged();
        dispenseItem(level, pos, crafter, result, state, recipe.get());
    }

    private void dispenseItem(ServerLevel level, BlockPos pos, CrafterBlockEntity crafter, ItemStack result, BlockState state, RecipeHolder<?> recipe) {
        String orientation = state.getValue(ORIENTATION).name();
        Direction front = Direction.valueOf(orientation.substring(0, orientation.indexOf('_')));
        // The game first tries to put the result into a container in front and plays a crafting
        // sound; this stub always drops it as a block drop in the front cell.
        popResource(level, pos.relative(front), result);
    }
}
