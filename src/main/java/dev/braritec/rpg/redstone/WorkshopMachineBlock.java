/*
 * The block of a workshop placer or breaker. It faces any of the six directions, like a dropper,
 * and acts on the block in front of it. A rising redstone signal (the block or the one above it
 * becoming powered) arms one pulse in its WorkshopMachineBlockEntity, and the server ticker runs
 * that entity every tick to place or break. The player who places the machine becomes its owner,
 * which every WorkshopMachineAccess check needs. Using the block opens the machine slot menu, or
 * the action form for bridged Bedrock players; an unowned machine is claimed by the first player
 * the access policy allows.
 */
package dev.braritec.rpg.redstone;

import dev.braritec.rpg.industry.ui.FunctionMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;

public final class WorkshopMachineBlock extends Block implements EntityBlock {
	public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
	/**
	 * Remembers that the current signal was already seen, so a held signal arms only one pulse
	 * and the machine needs the signal to drop before it fires again.
	 */
	public static final BooleanProperty TRIGGERED = BlockStateProperties.TRIGGERED;
	private final WorkshopMachineKind kind;

	public WorkshopMachineBlock(WorkshopMachineKind kind, BlockBehaviour.Properties properties) {
		super(properties);
		this.kind = kind;
		registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(TRIGGERED, false));
	}

	public WorkshopMachineKind kind() {
		return kind;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING, TRIGGERED);
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		// As with a dropper, the front points back at the player, including up or down.
		return defaultBlockState().setValue(FACING, context.getNearestLookingDirection().getOpposite());
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new WorkshopMachineBlockEntity(pos, state);
	}

	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		// Only the server works; the client copy of the entity just holds the synced tool.
		return !level.isClientSide() && type == WorkshopMachineBlockEntity.type()
				? (world, pos, current, entity) -> WorkshopMachineBlockEntity.serverTick(world, pos, current, (WorkshopMachineBlockEntity) entity)
				: null;
	}

	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
		super.setPlacedBy(level, pos, state, placer, stack);
		// Only players own machines; a machine placed otherwise stays unowned until claimed.
		if (!level.isClientSide() && placer instanceof Player player
				&& level.getBlockEntity(pos) instanceof WorkshopMachineBlockEntity machine) {
			machine.setOwner(player.getUUID());
		}
	}

	@Override
	protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, Orientation orientation, boolean moved) {
		if (level.isClientSide()) return;
		// Quasi-connectivity as for droppers: power on the block above also counts.
		boolean powered = level.hasNeighborSignal(pos) || level.hasNeighborSignal(pos.above());
		boolean triggered = state.getValue(TRIGGERED);
		if (powered && !triggered) {
			if (level.getBlockEntity(pos) instanceof WorkshopMachineBlockEntity machine) machine.requestPulse();
			level.setBlock(pos, state.setValue(TRIGGERED, true), Block.UPDATE_CLIENTS);
		} else if (!powered && triggered) {
			level.setBlock(pos, state.setValue(TRIGGERED, false), Block.UPDATE_CLIENTS);
		}
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		if (player instanceof ServerPlayer serverPlayer
				&& level.getBlockEntity(pos) instanceof WorkshopMachineBlockEntity machine) {
			// An unowned machine goes to the first player allowed to use this spot.
			if (machine.owner() == null
					&& WorkshopMachineAccess.allows(serverPlayer.level(), pos, serverPlayer.getUUID())) {
				machine.setOwner(serverPlayer.getUUID());
			}
			if (FunctionMenus.bridged(serverPlayer)) {
				// The form runs its own access checks and reports a denial itself.
				WorkshopForms.open(serverPlayer, machine);
			} else if (machine.stillValid(serverPlayer)
					&& WorkshopMachineAccess.allows(serverPlayer.level(), pos, serverPlayer.getUUID())) {
				serverPlayer.openMenu(machine);
			} else {
				serverPlayer.sendOverlayMessage(Component.translatable("workshop.braritec_rpg.denied"));
			}
		}
		return InteractionResult.SUCCESS;
	}

	@Override
	protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
		// The slot contents are dropped by the container entity itself; neighbours and
		// comparators only need to hear that the block is gone.
		Containers.updateNeighboursAfterDestroy(state, level, pos);
	}

	@Override
	protected boolean hasAnalogOutputSignal(BlockState state) {
		return true;
	}

	@Override
	protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction side) {
		return level.getBlockEntity(pos) instanceof WorkshopMachineBlockEntity machine
				? AbstractContainerMenu.getRedstoneSignalFromContainer(machine) : 0;
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		return state.rotate(mirror.getRotation(state.getValue(FACING)));
	}
}
