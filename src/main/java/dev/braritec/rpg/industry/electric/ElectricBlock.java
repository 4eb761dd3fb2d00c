/*
 * Defines the block used by every electric device, with one instance per kind string that decides
 * shape, placement rules, ticking and interaction. Placement validates siege and turret footprints
 * before a state is returned. setPlacedBy then registers the placed device with ElectricService.
 * Ticks are throttled per kind and dispatched to the matching runtime, while clicks are routed
 * through ElectricBedrock once the block entity's checks pass. When ElectricService enforces a
 * level, drops and explosion handling are gated by the block entity's authorization flags.
 * Redstone input goes to ElectricService, and signal output comes from SkyDetectors for sensor
 * kinds or from the node's comparator value otherwise.
 */
package dev.braritec.rpg.industry.electric;

import dev.braritec.rpg.industry.mill.MillRecipes;
import dev.braritec.rpg.industry.mill.MillRuntime;
import dev.braritec.rpg.industry.siege.BallistaRuntime;
import dev.braritec.rpg.industry.siege.catapult.CatapultRuntime;
import dev.braritec.rpg.industry.siege.catapult.CatapultStructure;
import dev.braritec.rpg.industry.siege.ram.RamForms;
import dev.braritec.rpg.industry.siege.ram.RamRuntime;
import dev.braritec.rpg.industry.turret.TurretRuntime;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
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
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ElectricBlock extends Block implements EntityBlock {
	public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
	/**
	 * Stored in block state under the name "charge", in the range 0 to 4.
	 */
	public static final IntegerProperty LEVEL = IntegerProperty.create("charge", 0, 4);
	public static final IntegerProperty PHASE = IntegerProperty.create("phase", 0, 3);
	public static final BooleanProperty ACTIVE = BooleanProperty.create("active");
	/**
	 * Every switch and equals in this class compares against this string, so unknown kinds get the
	 * default shape and the generic device tick.
	 */
	public final String kind;

	public ElectricBlock(String kind, BlockBehaviour.Properties properties) {
		super(properties); this.kind = kind;
		registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
				.setValue(LEVEL, 0).setValue(PHASE, 0).setValue(ACTIVE, false));
	}

	@Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING, LEVEL, PHASE, ACTIVE);
	}

	@Override public BlockState getStateForPlacement(BlockPlaceContext context) {
		// Returning null cancels the placement, so a catapult without its supporting footprint is
		// never placed. Only server players are checked here.
		if (kind.equals("support_catapult") && context.getPlayer() instanceof ServerPlayer player
				&& !CatapultRuntime.footprint(player.level(), context.getClickedPos(), player)) {
			player.sendOverlayMessage(CatapultRuntime.text("support_missing")); return null;
		}
		if (kind.equals("siege_ram") && context.getPlayer() instanceof ServerPlayer p) {
			String reason = RamRuntime.placement(p, context.getClickedPos(),
					context.getHorizontalDirection().getOpposite());
			// Any reason other than "ready" is shown to the player as a message key, and the
			// placement is refused.
			if (!reason.equals("ready")) { p.sendOverlayMessage(RamRuntime.text(reason)); return null; }
		}
		if (kind.equals("rune_turret") && context.getPlayer() instanceof ServerPlayer p) {
			String reason = TurretRuntime.placement(p, context.getClickedPos());
			if (!reason.equals("ready")) { p.sendOverlayMessage(TurretRuntime.text(reason)); return null; }
		}
		// Facing is opposite the placer's horizontal direction, so the front points back at the
		// player.
		return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
	}

	@Override protected BlockState rotate(BlockState state, Rotation rotation) {
		return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
	}

	@Override protected BlockState mirror(BlockState state, Mirror mirror) {
		// Mirroring is expressed as a rotation of the current facing, so only FACING changes.
		return state.rotate(mirror.getRotation(state.getValue(FACING)));
	}

	@Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return ElectricCatalog.factory.apply(pos, state);
	}

	@Override public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity who, ItemStack stack) {
		super.setPlacedBy(level, pos, state, who, stack);
		// Registration happens only on the server and only when a player placed the block, and
		// only if the block entity is already an ElectricBlockEntity. Blocks placed any other way
		// skip ElectricService.placed.
		if (level instanceof ServerLevel server && who instanceof Player
				&& level.getBlockEntity(pos) instanceof ElectricBlockEntity be) {
			ElectricService.placed(server, pos, who.getUUID(), be.electricId());
			ElectricService.observe(server, pos);
			if (kind.equals("support_catapult")) CatapultStructure.assemble(server, pos);
		}
	}

	@Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return switch (kind) {
			// The other box values are in sixteenths of a block; a millstone, for example, spans
			// pixels 1 to 15 horizontally and 0 to 13 vertically.
			case "support_catapult" -> CatapultStructure.shape(8, state.getValue(FACING));
			case "siege_ram" -> RamRuntime.shape(state);
			case "mooring_ballista" -> box(0, 0, 1, 16, 15, 15);
			case "spinning_wheel" -> box(1, 0, 2, 15, 16, 15); case "millstone" -> box(1, 0, 1, 15, 13, 15);
			case "daylight_collector" -> box(1, 0, 1, 15, 7, 15);
			case "rain_detector", "storm_detector", "lunar_detector" -> box(1, 0, 1, 15, 6, 15);
			case "distributor" -> box(2, 0, 2, 14, 10, 14);
			default -> box(1, 0, 1, 15, 16, 15);
		};
	}

	@Override protected boolean isPathfindable(BlockState state, PathComputationType type) { return false; }

	// Periodic work is spread across ticks by offsetting each block by its position hash.
	@Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level,
			BlockState blockState, BlockEntityType<T> type) {
		// No ticker is given on the client or for a block entity type other than the catalog's.
		// For a 20-tick kind whose position hash is 37, floorMod gives 17, so the work runs at
		// game times 17, 37, 57 and so on. floorMod keeps negative hashes valid: -3 modulo 5 is 2.
		return level.isClientSide() || type != ElectricCatalog.type() ? null
			: (world, pos, state, be) -> { if (world instanceof ServerLevel server) {
				if (kind.equals("support_catapult")) {
					if (Math.floorMod(server.getGameTime(), 5) == Math.floorMod(pos.hashCode(), 5))
						CatapultRuntime.tick(server, pos);
				} else if (kind.equals("siege_ram")) {
					if (Math.floorMod(server.getGameTime(), 20) == Math.floorMod(pos.hashCode(), 20))
						RamRuntime.visual(server, pos);
				} else if (kind.equals("mooring_ballista")) {
					if (Math.floorMod(server.getGameTime(), 5) == Math.floorMod(pos.hashCode(), 5))
						BallistaRuntime.tick(server, pos);
				} else if (kind.equals("rune_turret")) {
					if (Math.floorMod(server.getGameTime(), 5) == Math.floorMod(pos.hashCode(), 5))
						TurretRuntime.tick(server, pos);
				} else if (MillRecipes.machine(kind)) MillRuntime.tick(server, pos);
				else if (Math.floorMod(server.getGameTime(), 20) == Math.floorMod(pos.hashCode(), 20))
					ElectricService.deviceTick(server, pos); } };
	}

	@Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
			Player player, BlockHitResult hit) {
		// Only the server side acts; a block entity without a node gets authority_unavailable.
		if (player instanceof ServerPlayer sp) {
			if (level.getBlockEntity(pos) instanceof ElectricBlockEntity be && be.node() != null) {
				if (be.kind().equals("siege_ram")) {
					// Sneaking players and players that FunctionMenus.bridged accepts get the ram
					// form; others push the ram directly and see the result as a notice.
					if (sp.isShiftKeyDown() || FunctionMenus.bridged(sp))
						RamForms.open(sp, be);
					else RamRuntime.notice(sp, RamRuntime.push(sp, be, false));
				}
				else if (be.transferring()) sp.sendOverlayMessage(be.kind().equals("rune_turret")
						? TurretRuntime.text("checkpoint") : ElectricMenu.text("colony_transfer"));
				else if (MillRecipes.machine(kind) && !MillRuntime.access(be, sp))
					sp.sendOverlayMessage(MillRuntime.text(
							sp.isSpectator() || !sp.isAlive() ? "context" : "permission"));
				else if (be.stillValid(sp)) ElectricBedrock.open(sp, be);
				else sp.sendOverlayMessage(ElectricMenu.text("denied"));
			} else sp.sendOverlayMessage(ElectricMenu.text("authority_unavailable"));
		}
		// Success is returned on every path, including refusals and the client side.
		return InteractionResult.SUCCESS;
	}

	@Override protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
		// On an enforced level nothing drops unless the loot context carries this block entity and
		// it authorizes drops.
		if (ElectricService.enforced(params.getLevel())) {
			Object entity = params.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
			if (!(entity instanceof ElectricBlockEntity be) || !be.dropsAuthorized()) return List.of();
		}
		return super.getDrops(state, params);
	}

	@Override protected void onExplosionHit(BlockState state, ServerLevel level, BlockPos pos,
			Explosion explosion, BiConsumer<ItemStack, BlockPos> drops) {
		// On an enforced level the default explosion handling is skipped unless the block entity
		// is present and removable.
		if (ElectricService.enforced(level) && (!(level.getBlockEntity(pos) instanceof ElectricBlockEntity be)
				|| !be.removable())) return;
		super.onExplosionHit(state, level, pos, explosion, drops);
	}

	@Override protected void tick(BlockState state, ServerLevel level, BlockPos pos,
			RandomSource random) { RedstoneControl.update(level, pos, true); }

	@Override protected void neighborChanged(BlockState state, Level level, BlockPos pos,
			Block source, Orientation orientation, boolean moved) {
		if (level instanceof ServerLevel server) ElectricService.controlSignal(server, pos);
	}

	@Override protected boolean hasAnalogOutputSignal(BlockState state) { return true; }
	/**
	 * Only sky detector kinds emit redstone, and they give the same strength on every side.
	 */
	@Override protected boolean isSignalSource(BlockState state) { return SkyDetectors.sensor(kind); }

	@Override protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
		return SkyDetectors.sensor(kind) ? SkyDetectors.signal(level, pos) : 0;
	}

	protected int ownSignal(BlockState state, BlockGetter level, BlockPos pos) {
		return SkyDetectors.sensor(kind) ? SkyDetectors.signal(level, pos) : 0;
	}

	@Override protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
		// Sensors give their sky signal to comparators too; other kinds report the node's
		// comparator value, and 0 if no electric block entity is present.
		return SkyDetectors.sensor(kind) ? SkyDetectors.signal(level, pos)
				: level.getBlockEntity(pos) instanceof ElectricBlockEntity be ? ElectricService.comparator(be.node()) : 0;
	}
}
