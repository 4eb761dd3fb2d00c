/*
 * One block class serves every ecosystem block, and the registered kind string picks its shape,
 * survival rule, interaction, redstone output and ticking. Plants use random ticks to check their
 * support and, in the End, to advance PULSE toward 2. The pulse indicator, equilibrium core and
 * vigil lantern instead run a one-second scheduled-tick loop, which onPlace starts and tick
 * re-arms; EcosRuntime does their work. Right-clicks go to EcosRuntime.interact, except that an
 * axe strips chorus or ash bark into a linked-catalog pillar.
 */
package dev.braritec.rpg.endgame.ecos;

import dev.braritec.rpg.industry.electric.ElectricNode;
import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.electric.ElectricState;
import dev.braritec.rpg.industry.linked.LinkedCatalog;
import dev.braritec.rpg.industry.living.LivingTools;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class EcosBlock extends Block {
    /**
     * Shared 0–2 counter: the growth stage for plants, and for the pulse indicator the phase that
     * drives signal strength and light.
     */
    public static final IntegerProperty PULSE = IntegerProperty.create("pulse", 0, 2);
    /**
     * Set from the clicked face when placed; only rope shapes and bark stripping read it.
     */
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.AXIS;
    public final String kind;

    public EcosBlock(String kind, BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = kind;
        registerDefaultState(stateDefinition.any().setValue(PULSE, 0).setValue(AXIS, Direction.Axis.Y));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PULSE, AXIS);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(AXIS, context.getClickedFace().getAxis());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Box coordinates are in sixteenths of a block. A rope along X, for example, spans the
        // full 0–16 in x but only 6–10 in z and 7–10 in y.
        return switch (kind) {
            case "rope_segment" -> switch (state.getValue(AXIS)) {
                case X -> Block.box(0, 7, 6, 16, 10, 10);
                case Z -> Block.box(6, 7, 0, 10, 10, 16);
                case Y -> Block.box(6, 0, 6, 10, 16, 10);
            };
            case "mooring_anchor" -> Block.box(3, 0, 3, 13, 5, 13);
            case "membrane_canopy" -> Block.box(0, 14, 0, 16, 16, 16);
            case "pulse_indicator", "archive_record" -> Block.box(2, 0, 2, 14, 9, 14);
            // Materials are full cubes; every other unlisted kind gets a box 12 wide and 14 tall,
            // centred on the block.
            default -> EcosCatalog.MATERIALS.contains(kind) ? Shapes.block() : Block.box(2, 0, 2, 14, 14, 14);
        };
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Hanging chorus needs support above, other plants below
        return !EcosCatalog.PLANTS.contains(kind) || level.getBlockState(kind.equals("hanging_chorus") ? pos.above() : pos.below()).isSolidRender();
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Clients always report SUCCESS. Only the server asks EcosRuntime, and it returns PASS
        // when the runtime declines.
        return player instanceof ServerPlayer serverPlayer
            ? EcosRuntime.interact(serverPlayer, pos, kind) ? InteractionResult.SUCCESS : InteractionResult.PASS
            : InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.SUCCESS;
        // Stripping needs an axe plus LivingTools permission at this position; otherwise the item
        // falls through to the runtime.
        if ((kind.equals("chorus_bark") || kind.equals("ash_bark")) && stack.is(ItemTags.AXES) && LivingTools.access(serverPlayer, pos, true)) {
            // AXIS is the same vanilla property RotatedPillarBlock uses, so the stripped pillar
            // keeps its orientation. UPDATE_ALL updates both neighbours and clients.
            level.setBlock(pos, LinkedCatalog.block(kind.equals("chorus_bark") ? "stripped_chorus" : "stripped_ash").defaultBlockState().setValue(RotatedPillarBlock.AXIS, state.getValue(AXIS)), Block.UPDATE_ALL);
            stack.hurtAndBreak(1, serverPlayer, hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
            return InteractionResult.SUCCESS;
        }
        // TRY_WITH_EMPTY_HAND passes the click on to useWithoutItem when the runtime does not
        // handle it here.
        return EcosRuntime.interact(serverPlayer, pos, kind) ? InteractionResult.SUCCESS : InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return kind.equals("pulse_indicator");
    }

    /**
     * Strength is PULSE times seven, so phases 0, 1 and 2 give 0, 7 and 14. Client-side levels
     * skip the licence check entirely.
     */
    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // On servers with electric enforcement the indicator only emits when licensed
        return kind.equals("pulse_indicator")
            && (!(level instanceof ServerLevel server) || !ElectricService.enforced(server) || ElectricService.licensed(server, pos))
                ? state.getValue(PULSE) * 7 : 0;
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moved) {
        super.onPlace(state, level, pos, oldState, moved);
        // tick re-schedules itself, so this first 20-tick schedule is what starts the cycle for
        // the three ticked kinds.
        if (level instanceof ServerLevel server && SetLike.ticked(kind)) server.scheduleTick(pos, this, 20);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (kind.equals("pulse_indicator")) {
            // PULSE accepts only 0–2, so the runtime phase must stay in that range. The state is
            // written only when it differs.
            int phase = EcosRuntime.phase(level, pos);
            if (state.getValue(PULSE) != phase) level.setBlock(pos, state.setValue(PULSE, phase), Block.UPDATE_ALL);
            // Whether the sensor has power is mirrored into the ledger node's ecos_output as 1 or
            // 0. A null ledger or a missing node skips this step.
            boolean supplied = ElectricService.supplied(level, pos, ElectricService.config().sensorPower());
            ElectricState ledger = ElectricService.ledger();
            ElectricNode node = ledger == null ? null : ledger.at(level, pos);
            // Only a change marks the ledger dirty and notifies neighbours, so a steady state
            // causes no dirty marks or block updates.
            if (node != null && node.number("ecos_output") != (supplied ? 1 : 0)) {
                node.number("ecos_output", supplied ? 1L : 0L);
                ledger.setDirty();
                level.updateNeighborsAt(pos, this);
            }
        }
        if (kind.equals("equilibrium_core")) EcosRuntime.touchCore(level, pos);
        if (kind.equals("vigil_lantern")) EcosRuntime.lanternTick(level, pos);
        // Re-arms the next one-second tick, keeping the loop running while the block stays.
        if (SetLike.ticked(kind)) level.scheduleTick(pos, this, 20);
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (!EcosCatalog.PLANTS.contains(kind)) return;
        // A plant whose support is gone breaks with drops instead of growing.
        if (!canSurvive(state, level, pos)) {
            level.destroyBlock(pos, true);
            return;
        }
        // In the End, each random tick has a 1 in 12 chance to raise PULSE by one, stopping at 2.
        // Only clients are updated, not neighbours.
        if (level.dimension() == Level.END && random.nextInt(12) == 0 && state.getValue(PULSE) < 2)
            level.setBlock(pos, state.setValue(PULSE, state.getValue(PULSE) + 1), Block.UPDATE_CLIENTS);
    }

    private static final class SetLike {
        /**
         * These are the kinds that run the scheduled-tick loop; onPlace and tick both rely on this
         * same set.
         */
        static boolean ticked(String kind) {
            return kind.equals("pulse_indicator") || kind.equals("equilibrium_core") || kind.equals("vigil_lantern");
        }
    }
}
