/*
 * Holds the single slot, the owner and the transient mining progress of a workshop placer or
 * breaker. A redstone pulse arms pendingPulse, and the next serverTick either places one block
 * from the slot on the facing side or starts a timed break. advanceMining then drives that break
 * each tick: it draws station power, updates the crack overlay, and finally drops the block's loot
 * and wears the tool. Every step consults WorkshopMachineAccess for the machine and for each
 * affected position, and outcomes are reported through the numeric status field.
 */
package dev.braritec.rpg.redstone;

import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.electric.ElectricNode;
import dev.braritec.rpg.industry.electric.ElectricPolicies;
import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.electric.ElectricState;
import dev.braritec.rpg.industry.electric.ElectricTopology;
import dev.braritec.rpg.industry.linked.LinkedMachineEntity;
import dev.braritec.rpg.mixedslab.MixedSlabBlock;
import dev.braritec.rpg.mixedslab.MixedSlabRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.context.DirectionalPlaceContext;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

/** One-item machine buffer with a pulse latch and server-side mining state. */
public final class WorkshopMachineBlockEntity extends BaseContainerBlockEntity {
    public static final Identifier TYPE_ID = Identifier.fromNamespaceAndPath("braritec_rpg", "workshop_machine");
    /**
     * Shared by every machine, so crack ids stay distinct between machines until the counter
     * wraps.
     */
    private static final AtomicInteger NEXT_CRACK_ID = new AtomicInteger(Integer.MIN_VALUE);
    // Each machine takes the next negative crack id, wrapping from -1 back to Integer.MIN_VALUE.
    private final int destructionId = NEXT_CRACK_ID.getAndUpdate(value -> value == -1 ? Integer.MIN_VALUE : value + 1);
    /**
     * Always exactly one slot; setItems and loadAdditional both keep that size.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(1, ItemStack.EMPTY);
    private UUID owner;
    private boolean pendingPulse;
    /**
     * Non-null exactly while a break is in progress; busy, tick and clearCracks depend on this.
     */
    private BlockPos miningTarget;
    /**
     * Block state seen when mining started; any later difference cancels the break.
     */
    private BlockState miningState;
    /**
     * miningTool is a snapshot compared with the slot each tick. lastVisualTool remembers the
     * stack last sent to clients, so setChanged only resyncs on real changes.
     */
    private ItemStack miningTool = ItemStack.EMPTY, lastVisualTool = ItemStack.EMPTY;
    /**
     * remaining counts down from total break ticks. status is the numeric outcome read through
     * status() and set at the exits of tick, place and the mining steps.
     */
    private int remaining, total, status;

    public WorkshopMachineBlockEntity(BlockPos pos, BlockState state) { super(type(), pos, state); }
    @SuppressWarnings("unchecked")
    public static BlockEntityType<WorkshopMachineBlockEntity> type() {
        // Looks up the registered type by TYPE_ID on each call, so the type must be registered
        // before any machine is constructed.
        return (BlockEntityType<WorkshopMachineBlockEntity>) BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(TYPE_ID);
    }
    /**
     * Throws ClassCastException if the block at this entity is not a WorkshopMachineBlock.
     */
    public WorkshopMachineKind kind() { return ((WorkshopMachineBlock) getBlockState().getBlock()).kind(); }
    public UUID owner() { return owner; }
    public void setOwner(UUID value) { owner = value; setChanged(); }
    public int remainingTicks() { return remaining; }
    public int totalTicks() { return total; }
    public int status() { return status; }
    public boolean busy() { return miningTarget != null; }
    /**
     * Pulses that arrive while a break is running are dropped rather than queued.
     */
    public void requestPulse() { if (!busy()) pendingPulse = true; }
    @Override public int getContainerSize() { return 1; }
    /**
     * A breaker holds a single tool; a placer holds a stack of up to 64.
     */
    @Override public int getMaxStackSize() { return kind() == WorkshopMachineKind.BREAKER ? 1 : 64; }
    @Override protected NonNullList<ItemStack> getItems() { return items; }
    @Override protected void setItems(NonNullList<ItemStack> value) {
        // Rejects lists of any other size, since getContainerSize is fixed at 1.
        if (value.size() != 1) throw new IllegalArgumentException("One machine slot required");
        items = value;
    }
    @Override protected Component getDefaultName() { return getBlockState().getBlock().getName(); }
    @Override public boolean canPlaceItem(int slot, ItemStack stack) {
        // Slot 0 only: placers accept block items, and breakers accept damageable items that carry
        // a tool component.
        return slot == 0 && (kind() == WorkshopMachineKind.PLACER
                ? stack.getItem() instanceof net.minecraft.world.item.BlockItem
                : stack.has(DataComponents.TOOL) && stack.isDamageableItem());
    }
    @Override protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        return new WorkshopMachineMenu(id, inventory, this);
    }
    @Override protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        items = NonNullList.withSize(1, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(input, items);
        owner = input.read("forest_owner", UUIDUtil.CODEC).orElse(null);
        // Pulse and mining progress are not saved, so a reload abandons any break in progress and
        // resets status to 0.
        pendingPulse = false; miningTarget = null; miningTool = ItemStack.EMPTY; status = total = remaining = 0;
    }
    @Override protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, items);
        // The owner is written only when present and reads back as null when absent.
        output.storeNullable("forest_owner", UUIDUtil.CODEC, owner);
    }
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive only the breaker's slot contents; placers send an empty tag.
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        if (kind() == WorkshopMachineKind.BREAKER) ContainerHelper.saveAllItems(output, items);
        return output.buildResult();
    }
    @Override public net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket getUpdatePacket() {
        return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
    }
    @Override public void setChanged() {
        super.setChanged();
        // Only breakers resync, and only when the slot differs from the last stack sent, so
        // placers and unchanged tools send no extra block updates.
        if (level instanceof ServerLevel server && kind() == WorkshopMachineKind.BREAKER
                && !net.minecraft.world.item.ItemStack.matches(lastVisualTool, getItem(0))) {
            lastVisualTool = getItem(0).copy();
            server.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }
    /**
     * Removes any crack overlay left on the target before the entity goes away.
     */
    @Override public void setRemoved() { clearCracks(); super.setRemoved(); }
    public static void serverTick(Level world, BlockPos pos, BlockState state, WorkshopMachineBlockEntity machine) {
        if (world instanceof ServerLevel level) machine.tick(level);
    }

    private void tick(ServerLevel level) {
        // A running break takes the whole tick.
        if (busy()) { advanceMining(level); return; }
        if (!pendingPulse) return;
        // The pulse is consumed before any check, so a failed attempt needs a new pulse unless
        // place re-arms it for lack of power.
        pendingPulse = false;
        BlockPos target = worldPosition.relative(getBlockState().getValue(WorkshopMachineBlock.FACING));
        // Access is checked before the slot, so a denied target reports 4 even when the slot is
        // empty.
        if (!allowed(level, List.of(target))) { status = 4; return; }
        if (getItem(0).isEmpty()) { status = 2; return; }
        if (kind() == WorkshopMachineKind.PLACER) place(level, target); else startMining(level, target);
    }

    /**
     * The machine's own position must pass as well as every affected block, so a machine standing
     * in a denied spot cannot act outward.
     */
    private boolean allowed(ServerLevel level, List<BlockPos> affected) {
        return WorkshopMachineAccess.allows(level, worldPosition, owner)
                && affected.stream().allMatch(pos -> WorkshopMachineAccess.allows(level, pos, owner));
    }

    private void place(ServerLevel level, BlockPos target) {
        ItemStack stored = getItem(0);
        if (!(stored.getItem() instanceof net.minecraft.world.item.BlockItem item)) {
            status = 3;
            return;
        }
        // Placement works on a one-item copy; the stored stack is shrunk only after that copy has
        // been consumed.
        ItemStack one = stored.copyWithCount(1);
        Direction direction = getBlockState().getValue(WorkshopMachineBlock.FACING);
        // Places as if clicking the target face that points back toward the machine.
        DirectionalPlaceContext context = new DirectionalPlaceContext(
                level, target, direction, one, direction.getOpposite());
        List<BlockPos> affected = new ArrayList<>();
        affected.add(target);
        // Beds take a second block in the context's horizontal direction, and doors and tall
        // plants take the block above, so those blocks must also be permitted and free.
        if (item.getBlock() instanceof BedBlock) affected.add(target.relative(context.getHorizontalDirection()));
        if (item.getBlock() instanceof DoorBlock || item.getBlock() instanceof DoublePlantBlock) affected.add(target.above());
        if (!allowed(level, affected)) { status = 4; return; }
        for (BlockPos pos : affected) {
            BlockState existing = level.getBlockState(pos);
            // Only air or water may be replaced; anything else reports 3 without placing.
            if (!existing.isAir() && !existing.is(net.minecraft.world.level.block.Blocks.WATER)) { status = 3; return; }
        }
        if (item.getBlock() instanceof ChestBlock chest) {
            // A chest's placement state depends on its neighbours, so all four horizontal sides
            // must be loaded before it is computed.
            for (Direction side : Direction.Plane.HORIZONTAL) {
                if (!level.isLoaded(target.relative(side))) { status = 4; return; }
            }
            BlockState stateForPlacement = chest.getStateForPlacement(context);
            if (stateForPlacement != null
                    && stateForPlacement.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
                // If the new chest would join a double chest, the partner must also be permitted
                // and must carry no lock.
                BlockPos neighbour = ChestBlock.getConnectedBlockPos(target, stateForPlacement);
                if (!allowed(level, List.of(neighbour)) || locked(level, neighbour)) {
                    status = 4;
                    return;
                }
            }
        }
        BlockItemStateProperties overrides = one.get(DataComponents.BLOCK_STATE);
        if (overrides != null && !overrides.isEmpty() && (item.getBlock() instanceof BedBlock
                || item.getBlock() instanceof DoorBlock || item.getBlock() instanceof DoublePlantBlock
                || item.getBlock() instanceof ChestBlock)) {
            BlockState stateForPlacement = item.getBlock().getStateForPlacement(context);
            // Multi-part blocks with state overrides are only placed when the overrides leave the placement state unchanged.
            if (stateForPlacement == null || overrides.apply(stateForPlacement) != stateForPlacement) {
                status = 7;
                return;
            }
        }
        // The actual placement runs as a station action charged the dispenser cost at this
        // machine's position.
        boolean placed = ElectricService.stationAction(level, worldPosition, ElectricService.config().dispenserAction(), owner, () -> {
            ElectricNode authority = ElectricService.ledger().at(level, worldPosition);
            // Falls back to the owner of the electric node at this machine when the machine itself
            // has no owner; with neither, placement is refused with status 4.
            UUID placingOwner = owner != null ? owner : authority == null ? null : authority.owner;
            if (placingOwner == null) {
                status = 4;
                return false;
            }
            // one.isEmpty confirms that the copy was actually consumed by placement, not merely
            // that the action was accepted.
            if (item.place(context).consumesAction() && one.isEmpty()) {
                // Newly placed workshop and linked machines inherit the placing owner, so they
                // pass the same ownership checks.
                if (level.getBlockEntity(target) instanceof WorkshopMachineBlockEntity workshop) workshop.setOwner(placingOwner);
                if (level.getBlockEntity(target) instanceof LinkedMachineEntity linked) {
                    linked.owner = placingOwner; linked.setChanged();
                }
                // Electric block entities register with their own id; plain conductors and
                // actuators are only bound to the owner.
                if (level.getBlockEntity(target) instanceof ElectricBlockEntity electric) {
                    ElectricService.placed(level, target, placingOwner, electric.electricId());
                } else if (ElectricTopology.conductor(level.getBlockState(target).getBlock())
                        || ElectricPolicies.actuator(level.getBlockState(target).getBlock())) {
                    ElectricService.bind(level, target, placingOwner);
                }
                stored.shrink(1);
                status = 0;
                setChanged();
                return true;
            }
            status = 3;
            return false;
        });
        // When nothing was placed and the node here lacks the reserve for the dispenser cost,
        // status becomes 9 and the pulse is re-armed so the next tick retries. Other failures keep
        // the status set inside the closure.
        if (!placed) {
            ElectricState ledger = ElectricService.ledger();
            ElectricNode node = ledger == null ? null : ledger.at(level, worldPosition);
            if (node == null || node.number("reserve") < ElectricService.config().dispenserAction()) {
                status = 9;
                pendingPulse = true;
            }
        }
    }

    private void startMining(ServerLevel level, BlockPos target) {
        BlockState state = level.getBlockState(target);
        ItemStack tool = getItem(0);
        // Air, blocks with negative hardness, water and lava cannot be mined.
        if (state.isAir() || state.getDestroySpeed(level, target) < 0
                || state.is(net.minecraft.world.level.block.Blocks.WATER)
                || state.is(net.minecraft.world.level.block.Blocks.LAVA)) { status = 3; return; }
        // The tool must still meet the slot rules and be correct for the block, as
        // MixedSlabRuntime.correctTools decides.
        if (!canPlaceItem(0, tool) || !MixedSlabRuntime.correctTools(state, tool)) { status = 5; return; }
        // Locked block entities are refused as well as positions the access hook denies.
        if (!allowed(level, affectedByBreak(target, state)) || locked(level, target)) { status = 4; return; }
        int efficiency = EnchantmentHelper.getItemEnchantmentLevel(
                level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(net.minecraft.world.item.enchantment.Enchantments.EFFICIENCY), tool);
        // A negative tick count from WorkshopMiningRules means the tool cannot break the block,
        // and the method aborts with status 5.
        total = WorkshopMiningRules.ticks(state.getDestroySpeed(level, target), tool.getDestroySpeed(state), efficiency);
        // Mixed slabs are timed as the sum of both material halves. For example, halves taking 12
        // and 20 ticks give a 32-tick break, and a negative result for either half aborts.
        if (state.getBlock() instanceof MixedSlabBlock) {
            total = 0;
            for (boolean first : new boolean[]{true, false}) {
                BlockState half = MixedSlabRuntime.materialState(state, first);
                int part = WorkshopMiningRules.ticks(half.getDestroySpeed(level, target), tool.getDestroySpeed(half), efficiency);
                if (part < 0) { status = 5; return; }
                total += part;
            }
        }
        if (total < 0) { status = 5; return; }
        // The tool is copied so that later changes to the slot stack show up as a mismatch in
        // advanceMining.
        remaining = total; miningTarget = target.immutable(); miningState = state; miningTool = tool.copy(); status = 1;
    }

    /**
     * Lists the target plus any partner block that goes with it: the other half of a double chest,
     * the other bed part, or the other half of a two-block-tall block.
     */
    private List<BlockPos> affectedByBreak(BlockPos target, BlockState state) {
        List<BlockPos> positions = new ArrayList<>();
        positions.add(target);
        if (state.getBlock() instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            positions.add(ChestBlock.getConnectedBlockPos(target, state));
        }
        if (state.getBlock() instanceof net.minecraft.world.level.block.BedBlock) {
            // A foot's head lies in the bed's facing direction; a head's foot lies opposite.
            positions.add(target.relative(state.getValue(net.minecraft.world.level.block.BedBlock.PART)
                    == net.minecraft.world.level.block.state.properties.BedPart.FOOT
                    ? state.getValue(net.minecraft.world.level.block.BedBlock.FACING)
                    : state.getValue(net.minecraft.world.level.block.BedBlock.FACING).getOpposite()));
        }
        if (state.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.DOUBLE_BLOCK_HALF)) {
            positions.add(state.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.DOUBLE_BLOCK_HALF)
                    == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER ? target.above() : target.below());
        }
        return positions;
    }

    private boolean locked(ServerLevel level, BlockPos target) {
        for (BlockPos pos : affectedByBreak(target, level.getBlockState(target))) {
            var entity = level.getBlockEntity(pos);
            // A lock component on any block entity in the affected set counts, so one locked half
            // protects a double chest.
            if (entity != null && entity.collectComponents().has(DataComponents.LOCK)) return true;
        }
        return false;
    }

    private void advanceMining(ServerLevel level) {
        ItemStack tool = getItem(0);
        // Cancels with status 6 if access is lost, the block state changes (compared by identity),
        // the slot tool differs from the snapshot, or the tool is no longer correct.
        if (!allowed(level, affectedByBreak(miningTarget, miningState)) || level.getBlockState(miningTarget) != miningState
                || !net.minecraft.world.item.ItemStack.matches(tool, miningTool) || !MixedSlabRuntime.correctTools(miningState, tool)) {
            cancel(6); return;
        }
        // With 64 or more live item entities within 8 blocks of the target, the break pauses with
        // status 8 and no tick is counted.
        if (level.getEntitiesOfClass(ItemEntity.class, new AABB(miningTarget).inflate(8), Entity::isAlive).size() >= 64) {
            status = 8; return;
        }
        // Without station power this tick, status becomes 9 and progress holds.
        if (!ElectricService.stationPower(level, worldPosition, ElectricService.config().workshopPower(), owner)) {
            status = 9;
            return;
        }
        status = 1;
        // Decrements first, so a total of 1 breaks on the first tick that gets power.
        if (--remaining > 0) {
            if (remaining % 4 == 0) {
                // The crack stage is refreshed every fourth tick as a 0 to 9 fraction of elapsed
                // time; for example, total 20 with remaining 12 gives 10*8/20 = 4.
                level.destroyBlockProgress(crackId(), miningTarget, Math.clamp(10 * (total - remaining) / total, 0, 9));
            }
            return;
        }
        // Locks are checked again on the final tick, because one may have been added while the
        // break ran.
        if (locked(level, miningTarget)) { cancel(4); return; }
        BlockPos target = miningTarget;
        BlockState state = miningState;
        var entity = level.getBlockEntity(target);
        // Drops are computed before the block is replaced, so its block entity still contributes.
        List<ItemStack> drops = Block.getDrops(state, level, target, entity, null, tool);
        // Replaces the block with its fluid's legacy block: water for a waterlogged block, air
        // otherwise.
        BlockState fluid = state.getFluidState().createLegacyBlock();
        // If the world rejects the change, no drops spawn and the break ends with status 3.
        if (!level.setBlock(target, fluid, Block.UPDATE_ALL)) { cancel(3); return; }
        drops.forEach(stack -> Block.popResource(level, target, stack));
        state.spawnAfterBreak(level, target, tool, false);
        level.levelEvent(2001, target, Block.getId(state));
        // Blocks with zero hardness cost no durability. Others cost the tool's damagePerBlock, at
        // least 1, doubled for mixed slabs.
        if (state.getDestroySpeed(level, target) != 0) {
            int wear = Math.max(1, tool.get(DataComponents.TOOL).damagePerBlock());
            if (state.getBlock() instanceof MixedSlabBlock) wear *= 2;
            tool.hurtAndBreak(wear, level, null, ignored -> {});
        }
        // Clears the cracks and mining fields with status 0; setChanged then resyncs the worn tool
        // to clients.
        cancel(0);
        setChanged();
    }

    private int crackId() { return destructionId; }
    /**
     * Progress -1 removes the overlay; nothing is sent when idle or when the level is not a server
     * level.
     */
    private void clearCracks() { if (miningTarget != null && level instanceof ServerLevel server) server.destroyBlockProgress(crackId(), miningTarget, -1); }
    /**
     * Leaves total and miningState untouched, since only miningTarget decides busy.
     */
    private void cancel(int nextStatus) {
        clearCracks(); miningTarget = null; miningTool = ItemStack.EMPTY; remaining = 0; status = nextStatus;
    }
}
