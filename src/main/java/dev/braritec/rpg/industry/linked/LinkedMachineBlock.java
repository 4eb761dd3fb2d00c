/*
 * Defines one block class for three machine kinds, chosen by the kind string: an affinity switch
 * that emits redstone, a dew filter that stores water, and, for any other kind, a machine that
 * crafts by LinkedRetortRecipes. Each machine keeps its inventory and counters in a
 * LinkedMachineEntity. The server ticker calls operate once every 20 game ticks. operate checks
 * operationAllowed, draws power through ElectricService and writes the ACTIVE state property.
 * Player clicks go through useItemOn and useWithoutItem, which claim ownership, open the menu, set
 * the switch filter or bottle stored water.
 */
package dev.braritec.rpg.industry.linked;

import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.spell.CountermagicItem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class LinkedMachineBlock extends Block implements EntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");
    /**
     * Holds the affinity index that a held item sets on a switch; setValue throws for a value
     * outside 0..6.
     */
    public static final IntegerProperty FILTER = IntegerProperty.create("filter", 0, 6);
    /**
     * Every method picks its behaviour by comparing this string: only "affinity_switch" and
     * "dew_filter" are special, and any other value acts as the crafting machine.
     */
    public final String kind;

    public LinkedMachineBlock(String kind, BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = kind;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(ACTIVE, false).setValue(FILTER, 0));
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ACTIVE, FILTER);
    }

    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Uses the opposite of the placer's horizontal look direction, so the front faces the
        // player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as the rotation it implies for FACING, so only the FACING
        // property changes.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The switch is a 12 by 10 by 12 pixel box; other kinds are a 4 pixel base slab with a 10
        // by 12 column on top.
        return kind.equals("affinity_switch")
                ? box(2, 0, 2, 14, 10, 14)
                : Shapes.or(box(1, 0, 1, 15, 4, 15), box(3, 4, 3, 13, 16, 13));
    }

    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return LinkedContent.factory.apply(pos, state);
    }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only a player becomes owner; any other placer leaves owner null, and useWithoutItem lets
        // the next accessing player claim such a machine.
        if (placer instanceof Player && level.getBlockEntity(pos) instanceof LinkedMachineEntity machine) {
            machine.owner = placer.getUUID();
            machine.setChanged();
        }
    }

    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState blockState, BlockEntityType<T> type) {
        // Each machine works once per second, staggered by its position.
        return !level.isClientSide() && type == LinkedMachineEntity.type()
                ? (world, pos, state, entity) -> {
                    // floorMod keeps negative hash codes in 0..19; a position whose hash gives 7
                    // runs at game times 7, 27, 47 and so on.
                    if (world instanceof ServerLevel server
                            && Math.floorMod(server.getGameTime(), 20) == Math.floorMod(pos.hashCode(), 20)) {
                        operate(state, server, pos);
                    }
                }
                : null;
    }

    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
        // Notifies neighbours after removal so comparators reading this block refresh.
        Containers.updateNeighboursAfterDestroy(state, level, pos);
    }

    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction side) {
        // Comparator output: the switch gives 15 or 0, the dew filter scales water 0..8 to 0..15
        // (8 gives 15, 4 gives 60/8 = 7, 1 gives 1), and other kinds give the container fill
        // level.
        return kind.equals("affinity_switch")
                ? state.getValue(ACTIVE) ? 15 : 0
                : level.getBlockEntity(pos) instanceof LinkedMachineEntity machine
                ? kind.equals("dew_filter") ? machine.water * 15 / 8 : AbstractContainerMenu.getRedstoneSignalFromContainer(machine)
                : 0;
    }

    protected boolean isSignalSource(BlockState state) {
        return kind.equals("affinity_switch");
    }

    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Only the side matching FACING carries power, and only while ACTIVE is set; every other
        // side reads 0.
        return kind.equals("affinity_switch") && state.getValue(ACTIVE) && direction == state.getValue(FACING) ? 15 : 0;
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (player instanceof ServerPlayer serverPlayer
                && LivingTools.access(serverPlayer, pos, false)
                && level.getBlockEntity(pos) instanceof LinkedMachineEntity machine) {
            // A machine can be claimed when it is natural or unowned, or when it cannot operate
            // and the second access check passes. Claiming also clears natural and any disruption,
            // so operationAllowed can succeed for the new owner.
            if (machine.natural || machine.owner == null
                    || !machine.operationAllowed() && LivingTools.access(serverPlayer, pos, true)) {
                machine.owner = serverPlayer.getUUID();
                machine.natural = false;
                machine.disruptedUntil = 0L;
                machine.setChanged();
            }
            // The menu opens whether or not ownership changed, as long as the first access check
            // passed.
            serverPlayer.openMenu(machine);
        }
        // Returns SUCCESS on the client and when access fails, so the click is consumed either
        // way.
        return InteractionResult.SUCCESS;
    }

    protected InteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // Countermagic items skip all machine logic and run their own use; the access check
        // applies only on the server side.
        if (held.getItem() instanceof CountermagicItem) {
            if (player instanceof ServerPlayer serverPlayer && !LivingTools.access(serverPlayer, pos, false)) {
                return InteractionResult.FAIL;
            }
            return held.getItem().use(level, player, hand);
        }
        if (player instanceof ServerPlayer serverPlayer) {
            if (!LivingTools.access(serverPlayer, pos, false)) {
                return InteractionResult.FAIL;
            }
            // PASS leaves the lens item free to run its own interaction with this block.
            if (held.is(LinkedCatalog.item("affinity_lens"))) {
                return InteractionResult.PASS;
            }
            if (kind.equals("affinity_switch")) {
                // A negative affinity means the held item sets no filter, and the click falls
                // through to the later checks.
                int filter = LinkedLens.affinity(held);
                if (filter >= 0 && !held.is(LinkedCatalog.item("affinity_lens"))) {
                    level.setBlock(pos, state.setValue(FILTER, filter), Block.UPDATE_ALL);
                    if (level.getBlockEntity(pos) instanceof LinkedMachineEntity machine) {
                        // The family is stored as the channel; operate passes it to
                        // LinkedLens.matches together with FILTER.
                        machine.channel = LinkedLens.family(held);
                        machine.setChanged();
                    }
                    serverPlayer.sendOverlayMessage(LinkedRuntime.text("filter", LinkedCatalog.affinityName(filter)));
                    return InteractionResult.SUCCESS;
                }
            }
            if (kind.equals("dew_filter") && held.is(Items.GLASS_BOTTLE)
                    && level.getBlockEntity(pos) instanceof LinkedMachineEntity machine && machine.water > 0) {
                ItemStack dose = PotionContents.createItemStack(Items.POTION, Potions.WATER);
                // A full inventory is refused only when bottles remain after use: a single bottle
                // is replaced in the hand, but a potion from a larger stack needs a free slot.
                if (serverPlayer.getInventory().getFreeSlot() < 0 && held.getCount() > 1) {
                    return InteractionResult.FAIL;
                }
                held.consume(1, serverPlayer);
                if (held.isEmpty()) {
                    serverPlayer.setItemInHand(hand, dose);
                } else {
                    serverPlayer.getInventory().add(dose);
                }
                // Each bottle filled by hand costs one unit of stored water.
                machine.water--;
                machine.setChanged();
                return InteractionResult.SUCCESS;
            }
            // Lets the game fall back to useWithoutItem, which opens the menu.
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Runs one step that stands for 20 ticks of work. It computes active and wantsPower for the
     * kind, releases power when none is wanted, and writes ACTIVE only when it changed.
     */
    private void operate(BlockState state, ServerLevel level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof LinkedMachineEntity machine)) {
            return;
        }

        boolean active = false;
        boolean wantsPower = false;
        // Power drawn per step by the filter and the crafting machine; the switch asks for 1.
        int power = ElectricService.config().workshopPower();

        if (machine.operationAllowed() && machine.enabled) {
            if (kind.equals("affinity_switch")) {
                wantsPower = true;
                BlockPos target = pos.relative(state.getValue(FACING));
                // A powered switch is active when its target passes the lens match. A natural
                // switch checks CreatureAccess with a null owner and accepts only a natural linked
                // machine, a hopper or phase_glass. An owned switch checks access for its owner.
                active = ElectricService.stationPower(level, pos, 1, machine.owner)
                        && (machine.natural
                                ? CreatureAccess.allows(level, target, null) && (level.getBlockEntity(target) instanceof LinkedMachineEntity node && node.natural
                                        || level.getBlockEntity(target) instanceof HopperBlockEntity
                                        || level.getBlockState(target).is(LinkedCatalog.block("phase_glass")))
                                : CreatureAccess.allows(level, target, machine.owner))
                        && LinkedLens.matches(level, target, state.getValue(FILTER), machine.channel);
            } else if (kind.equals("dew_filter")) {
                // A redstone signal pauses the filter. Otherwise it wants power when it can gather
                // water (in the End, below 8 units) or when it can bottle water.
                wantsPower = !level.hasNeighborSignal(pos)
                        && ((machine.water < 8 && level.dimension() == Level.END) || machine.canBottleWater());
                if (wantsPower && ElectricService.stationPower(level, pos, power, machine.owner)) {
                    if (machine.water < 8 && level.dimension() == Level.END) {
                        // Gathering adds 20 per step toward 200, so one unit of water takes 10
                        // steps, about 200 game ticks.
                        machine.progress += 20;
                        if (machine.progress >= 200) {
                            machine.progress = 0;
                            machine.water++;
                        }
                        machine.setChanged();
                    }
                    if (machine.bottleWater()) {
                        // Bottling changes water and output slots, so comparators are told to
                        // re-read.
                        level.updateNeighbourForOutputSignal(pos, this);
                    }
                }
                // For the filter, ACTIVE shows stored water and not whether work ran this step.
                active = machine.water > 0;
            } else if (!level.hasNeighborSignal(pos)) {
                LinkedRetortRecipes.Recipe recipe = LinkedRetortRecipes.matching(machine::getItem);
                // Slot 3 must hold blaze powder; finish uses one per craft.
                if (recipe != null && machine.getItem(3).is(Items.BLAZE_POWDER)) {
                    wantsPower = machine.outputRoom(recipe);
                    if (wantsPower && ElectricService.stationPower(level, pos, power, machine.owner)) {
                        // Switching to a different recipe restarts progress from 0.
                        if (!machine.batch.equals(recipe.id())) {
                            machine.progress = 0;
                            machine.batch = recipe.id();
                        }
                        // With ticks 100, progress goes 20, 40, 60, 80, 100 over five steps. At
                        // 100 finish is tried; if it fails, active is false and progress stays
                        // capped, so the craft is tried again next step.
                        machine.progress = Math.min(recipe.ticks(), machine.progress + 20);
                        active = machine.progress < recipe.ticks() || machine.finish(recipe);
                        machine.setChanged();
                    }
                } else {
                    // Missing recipe or fuel drops any partial progress.
                    machine.progress = 0;
                    machine.batch = "";
                }
            }
        }

        if (!wantsPower) {
            // idle is called only when no power is wanted; a wanted but unmet power request leaves
            // it uncalled.
            ElectricService.idle(level, pos);
        }
        // Reads the live state and checks it is still this block, so setBlock runs only on a real
        // change and not every second.
        BlockState current = level.getBlockState(pos);
        if (current.is(this) && current.getValue(ACTIVE) != active) {
            level.setBlock(pos, current.setValue(ACTIVE, active), Block.UPDATE_ALL);
        }
    }
}
