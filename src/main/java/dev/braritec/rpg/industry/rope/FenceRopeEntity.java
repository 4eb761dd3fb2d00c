/*
 * Represents one rope as an entity that sits on its start fence post (`pos`), with the far post
 * synced to clients through `END`. `FenceRopes` creates it, calls `configure` and only then adds
 * it to the level. On the server it checks `survives` every 20 ticks and kills itself when that
 * fails; `kill` hands back the paid lead once. A lead used on the rope starts or finishes a rope
 * from its start post. Shears or damage remove it only for a player who passes
 * `FenceRopes.permits`. Saved data holds a schema number, the end, the refund and the returned
 * flag.
 */
package dev.braritec.rpg.industry.rope;

import dev.braritec.rpg.industry.living.LivingTools;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.BlockAttachedEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** One fixed rope between two fence posts. */
public final class FenceRopeEntity extends BlockAttachedEntity {
	/**
	 * Synced so clients can draw to the far post. It stays at the origin until `configure` or
	 * loading sets it.
	 */
	private static final EntityDataAccessor<BlockPos> END = SynchedEntityData.defineId(
		FenceRopeEntity.class, EntityDataSerializers.BLOCK_POS);

	/**
	 * At most one item, and empty when the placer had infinite materials.
	 */
	private ItemStack refund = ItemStack.EMPTY;
	private boolean configured;
	/**
	 * Once true, `dropItem` does nothing, so the lead is never handed back twice.
	 */
	private boolean returned;

	public FenceRopeEntity(EntityType<? extends FenceRopeEntity> type, Level level) {
		super(type, level);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(END, BlockPos.ZERO);
	}

	@Override
	protected void recalculateBoundingBox() {
		// There is nothing to place until `pos` has been set.
		if (pos == null) return;
		setPosRaw(pos.getX() + 0.5, pos.getY() + 0.375, pos.getZ() + 0.5);
		// The box has a half width of 0.1875 and a half height of 0.25. That gives 0.375 by 0.5,
		// matching the size given in `FenceRopes.build`.
		setBoundingBox(new AABB(getX() - .1875, getY() - .25, getZ() - .1875,
			getX() + .1875, getY() + .25, getZ() + .1875));
	}

	@Override
	public Vec3 getRopeHoldPosition(float partial) {
		// 0.375 + 0.2 puts the hold point 0.575 above the post block's base, the same height
		// `ropeEnd` uses. Between posts of equal height the rope is therefore level.
		return getPosition(partial).add(0, .2, 0);
	}

	@Override
	public void playPlacementSound() {
		playSound(SoundEvents.LEAD_TIED, 1F, 1F);
	}

	@Override
	public ItemStack getPickResult() {
		return new ItemStack(Items.LEAD);
	}

	public BlockPos end() {
		return entityData.get(END);
	}

	/** Id of the synced end-position data slot. */
	public static int bridgeMetadataBoundary() {
		return END.id();
	}

	public void configure(BlockPos start, BlockPos end, ItemStack paid) {
		this.pos = start.immutable();
		setPos(start.getX() + .5, start.getY() + .375, start.getZ() + .5);
		entityData.set(END, end.immutable());
		// Keeps a single item, or an empty stack when nothing was paid.
		refund = paid.copyWithCount(paid.isEmpty() ? 0 : 1);
		configured = true;
	}

	public Vec3 ropeStart() {
		return getRopeHoldPosition(1F);
	}

	public Vec3 ropeEnd() {
		return new Vec3(end().getX() + .5, end().getY() + .575, end().getZ() + .5);
	}

	@Override
	public boolean shouldRenderAtSqrDistance(double distance) {
		// 64 blocks, compared squared.
		return distance < 64 * 64;
	}

	public boolean survives() {
		// 144 is 12 squared, the same limit as `FenceRopes.MAX_LENGTH`. An end that sits in an
		// unloaded chunk still counts as standing, so the rope is not lost just because that chunk
		// is unloaded.
		if (!configured || getPos().equals(end()) || getPos().distSqr(end()) > 144) return false;
		return (!level().hasChunkAt(getPos()) || level().getBlockState(getPos()).is(BlockTags.FENCES)) &&
			(!level().hasChunkAt(end()) || level().getBlockState(end()).is(BlockTags.FENCES));
	}

	@Override
	public void tick() {
		super.tick();
		if (!(level() instanceof ServerLevel level) || isRemoved()) return;
		// Checked once every 20 ticks, on the server only.
		if (tickCount % 20 == 0 && !survives()) kill(level);
	}

	public void dropItem(ServerLevel level, Entity breaker) {
		if (returned) return;
		// The flag is set and the refund cleared before the item spawns, so a repeated call drops
		// nothing.
		returned = true;
		playSound(SoundEvents.LEAD_UNTIED, 1F, 1F);
		if (!refund.isEmpty()) {
			ItemStack paid = refund;
			refund = ItemStack.EMPTY;
			spawnAtLocation(level, paid);
		}
	}

	@Override
	public void kill(ServerLevel level, Entity breaker) {
		// Guards against running the kill and drop a second time.
		if (isRemoved()) return;
		super.kill(level, breaker);
		dropItem(level, breaker);
	}

	public void cut(ServerPlayer player) {
		if (!isRemoved() && FenceRopes.permits(player, getPos(), end())) kill(player.level(), player);
	}

	@Override
	public InteractionResult interact(Player player, InteractionHand hand, Vec3 hit) {
		if (player.getItemInHand(hand).is(Items.LEAD))
			return FenceRopes.use(player, hand, getPos());
		if (!player.getItemInHand(hand).is(Items.SHEARS)) return InteractionResult.PASS;
		if (player instanceof ServerPlayer server) {
			// Slot 40 is the off-hand slot; the main hand uses the selected hotbar slot.
			if (!LivingTools.inventoryAccess(server, hand == InteractionHand.MAIN_HAND
				? server.getInventory().getSelectedSlot() : 40) ||
				!FenceRopes.permits(server, getPos(), end())) {
				FenceRopes.notice(server, "protected");
				return InteractionResult.FAIL;
			}
			cut(server);
		}
		// On the client this reports success without acting; the server performs the cut.
		return InteractionResult.SUCCESS;
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
		// Only damage from a player who passes `permits` reaches the normal damage handling; all
		// other sources are ignored.
		return source.getEntity() instanceof ServerPlayer player &&
			FenceRopes.permits(player, getPos(), end()) && super.hurtServer(level, source, damage);
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput out) {
		super.addAdditionalSaveData(out);
		out.putInt("ForestRopeSchema", 1);
		out.store("ForestRopeEnd", BlockPos.CODEC, end());
		if (!refund.isEmpty()) out.store("ForestRopePaid", ItemStack.CODEC, refund);
		out.putBoolean("ForestRopeReturned", returned);
	}

	@Override
	protected void readAdditionalSaveData(ValueInput in) {
		super.readAdditionalSaveData(in);
		Optional<BlockPos> end = in.read("ForestRopeEnd", BlockPos.CODEC);
		// Without schema 1 and a stored end the rope stays unconfigured. `survives` then fails,
		// and the rope removes itself at the next check.
		configured = in.getIntOr("ForestRopeSchema", 0) == 1 && end.isPresent();
		// Falling back to its own position gives a zero-length rope, which `survives` also
		// rejects.
		entityData.set(END, end.orElse(getPos()));
		refund = in.read("ForestRopePaid", ItemStack.CODEC)
			.filter(s -> s.is(Items.LEAD) && s.getCount() == 1).orElse(ItemStack.EMPTY);
		returned = in.getBooleanOr("ForestRopeReturned", false);
		// A rope that already paid out never pays again after loading.
		if (returned) refund = ItemStack.EMPTY;
	}
}
