/*
 * Ties a rope in two clicks. The first lead use on a fence records a `Start` for the player, valid
 * for 1200 ticks. The second use on another fence within range checks access, loaded chunks,
 * duplicates and the per-post, per-chunk and pending limits. It then spawns a `FenceRopeEntity`
 * and uses up one lead. Each new rope is kept in `ADMISSIONS` for 20 ticks, and `within` merges
 * these with the entity search, so limit and duplicate checks also count ropes added moments ago.
 * Shears cut the lowest-UUID rope attached to a post.
 */
package dev.braritec.rpg.industry.rope;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.classarena.PrisonService;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.representation.EcosProjection;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.tutorial.TutorialService;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.LeadItem;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Server-authoritative fixed-rope creation, discovery, and cutting. */
public final class FenceRopes {
	/**
	 * The entity's own length check uses 144, which is this value squared.
	 */
	public static final int MAX_LENGTH = 12;
	public static final int MAX_PER_POST = 8;
	public static final int MAX_PER_CHUNK = 64;

	/**
	 * `until` is the game time after which the selection is ignored.
	 */
	private record Start(ResourceKey<Level> dimension, BlockPos post, long until) {
	}

	/**
	 * Keyed weakly by player, and capped at 128 entries in `use`.
	 */
	private static final Map<ServerPlayer, Start> STARTS = new WeakHashMap<>();

	private record Admission(WeakReference<FenceRopeEntity> entity, long until) {
	}

	private static final Map<ServerLevel, Map<UUID, Admission>> ADMISSIONS = new WeakHashMap<>();

	private FenceRopes() {
	}

	public static EntityType<FenceRopeEntity> build() {
		return EntityType.Builder.of(FenceRopeEntity::new, MobCategory.MISC)
			.sized(.375F, .5F).clientTrackingRange(6)
			.build(ResourceKey.create(Registries.ENTITY_TYPE,
				IndustryCatalog.id("fence_rope")));
	}

	public static EntityType<FenceRopeEntity> type() {
		return (EntityType<FenceRopeEntity>) BuiltInRegistries.ENTITY_TYPE
			.getValue(IndustryCatalog.id("fence_rope"));
	}

	public static void notice(ServerPlayer player, String key, Object... args) {
		player.sendOverlayMessage(Component.translatable("rope.braritec_rpg." + key, args));
	}

	private static boolean context(ServerPlayer p) {
		// The player must be alive, not spectating, and not locked by any of these services.
		return p.isAlive() && !p.isSpectator() && !ClassArena.activityLocked(p) &&
			!AccountRuntime.blocked(p) && !TutorialService.borrowed(p) &&
			!PrisonService.restricted(p) && !EconomyJournal.locked(p);
	}

	/**
	 * Checks build access for every block column the rope crosses, over the
	 * whole vertical span between its two ends.
	 */
	public static boolean permits(ServerPlayer p, BlockPos a, BlockPos b) {
		if (!context(p) || a.distSqr(b) > MAX_LENGTH * MAX_LENGTH) return false;
		// The vertical span comes from the two ends and is tested in every crossed column.
		int low = Math.min(a.getY(), b.getY());
		int high = Math.max(a.getY(), b.getY());
		// When both ends share a column, only that column is tested.
		if (a.getX() == b.getX() && a.getZ() == b.getZ()) {
			for (int y = low; y <= high; y++)
				if (!LivingTools.access(p, new BlockPos(a.getX(), y, a.getZ()), true)) return false;
			return true;
		}
		// The trace runs at y 0.5 through the block centers, so only X and Z decide which columns
		// it crosses. A denied column returns `FALSE` at once, null moves on to the next column,
		// and reaching the end gives `TRUE`.
		return BlockGetter.traverseBlocks(new Vec3(a.getX() + .5, .5, a.getZ() + .5),
			new Vec3(b.getX() + .5, .5, b.getZ() + .5), p, (actor, column) -> {
				for (int y = low; y <= high; y++)
					if (!LivingTools.access(actor, new BlockPos(column.getX(), y, column.getZ()), true))
						return Boolean.FALSE;
				return null;
			}, actor -> Boolean.TRUE);
	}

	private static Map<UUID, Admission> admissions(ServerLevel level) {
		// Every lookup first drops admissions that are expired, whose entity has been garbage
		// collected, or whose entity is removed.
		Map<UUID, Admission> pending = ADMISSIONS.computeIfAbsent(level, k -> new HashMap<>());
		pending.values().removeIf(a -> {
			FenceRopeEntity entity = a.entity().get();
			return a.until() < level.getGameTime() || entity == null || entity.isRemoved();
		});
		return pending;
	}

	private static List<FenceRopeEntity> within(ServerLevel level, AABB box) {
		// Keyed by UUID so a rope found both by the entity search and among the admissions is
		// listed once.
		LinkedHashMap<UUID, FenceRopeEntity> result = new LinkedHashMap<>();
		for (FenceRopeEntity e : level.getEntitiesOfClass(FenceRopeEntity.class, box, e -> !e.isRemoved()))
			result.put(e.getUUID(), e);
		for (Admission a : admissions(level).values()) {
			FenceRopeEntity e = a.entity().get();
			if (e != null && !e.isRemoved() && e.getBoundingBox().intersects(box))
				result.put(e.getUUID(), e);
		}
		return List.copyOf(result.values());
	}

	public static List<FenceRopeEntity> nearby(ServerLevel level, BlockPos post) {
		// The 13-block margin also finds ropes whose start is up to 12 blocks away and whose end
		// is this post.
		return within(level, new AABB(post).inflate(MAX_LENGTH + 1));
	}

	private static boolean attached(FenceRopeEntity rope, BlockPos p) {
		return rope.getPos().equals(p) || rope.end().equals(p);
	}

	public static InteractionResult block(ServerPlayer p, ItemStack held,
			InteractionHand hand, BlockHitResult hit) {
		// Null means not handled, leaving the normal block use to go ahead.
		if (!p.level().getBlockState(hit.getBlockPos()).is(BlockTags.FENCES)) return null;
		if (held.is(Items.SHEARS)) {
			if (!LivingTools.inventoryAccess(p, hand == InteractionHand.MAIN_HAND
				? p.getInventory().getSelectedSlot() : 40)) return InteractionResult.FAIL;
			InteractionResult cut = shears(p, hit.getBlockPos());
			// With no rope on this post, shears fall back to normal handling.
			return cut == InteractionResult.PASS ? null : cut;
		}
		if (!held.is(Items.LEAD)) return null;
		// Leashed animals are tied to the post first unless the player is crouching.
		if (!p.isSecondaryUseActive() && !Leashable.leashableLeashedTo(p).isEmpty()) {
			if (!context(p) || !LivingTools.access(p, hit.getBlockPos(), false)) {
				notice(p, "protected");
				return InteractionResult.FAIL;
			}
			InteractionResult animal = LeadItem.bindPlayerMobs(p, p.level(), hit.getBlockPos());
			// If no animal was bound, the click goes on to rope tying.
			if (animal.consumesAction()) {
				STARTS.remove(p);
				return animal;
			}
		}
		return use(p, hand, hit.getBlockPos());
	}

	public static InteractionResult use(Player player, InteractionHand hand, BlockPos post) {
		// Clients report success without acting.
		if (!(player instanceof ServerPlayer p)) return InteractionResult.SUCCESS;
		ServerLevel level = p.level();
		ItemStack held = p.getItemInHand(hand);
		if (!held.is(Items.LEAD) || !level.getBlockState(post).is(BlockTags.FENCES))
			return InteractionResult.PASS;
		if (FunctionMenus.bridged(p) && !EcosProjection.available()) {
			notice(p, "platform");
			return InteractionResult.FAIL;
		}
		if (!context(p) || !LivingTools.inventoryAccess(p, hand == InteractionHand.MAIN_HAND
			? p.getInventory().getSelectedSlot() : 40) || !permits(p, post, post)) {
			notice(p, "protected");
			return InteractionResult.FAIL;
		}
		Start start = STARTS.get(p);
		if (p.isSecondaryUseActive()) {
			STARTS.remove(p);
			notice(p, "cancelled");
			return InteractionResult.SUCCESS_SERVER;
		}
		// A new selection starts when there is none, it was made in another dimension, or it has
		// expired.
		if (start == null || !start.dimension().equals(level.dimension()) ||
			level.getGameTime() > start.until()) {
			// When the map is full, entries for removed players and expired selections are pruned.
			// It only refuses if that frees nothing.
			if (STARTS.size() >= 128) STARTS.entrySet().removeIf(e -> e.getKey().isRemoved() ||
				e.getKey().level().getGameTime() > e.getValue().until());
			if (STARTS.size() >= 128) {
				notice(p, "busy");
				return InteractionResult.FAIL;
			}
			STARTS.put(p, new Start(level.dimension(), post.immutable(), level.getGameTime() + 1200));
			notice(p, "selected", MAX_LENGTH);
			return InteractionResult.SUCCESS_SERVER;
		}
		BlockPos a = start.post();
		if (a.equals(post)) {
			STARTS.remove(p);
			notice(p, "cancelled");
			return InteractionResult.SUCCESS_SERVER;
		}
		if (a.distSqr(post) > MAX_LENGTH * MAX_LENGTH) {
			notice(p, "too_far", MAX_LENGTH);
			return InteractionResult.FAIL;
		}
		// The selection is kept, so the player can try again once the chunk loads.
		if (!level.hasChunkAt(a)) {
			notice(p, "unloaded");
			return InteractionResult.FAIL;
		}
		// The first post is gone, so the selection is dropped.
		if (!level.getBlockState(a).is(BlockTags.FENCES)) {
			STARTS.remove(p);
			notice(p, "missing");
			return InteractionResult.FAIL;
		}
		if (!permits(p, a, post)) {
			notice(p, "protected");
			return InteractionResult.FAIL;
		}
		// Ropes near both posts are merged, so any rope touching either post is counted once.
		LinkedHashMap<UUID, FenceRopeEntity> connected = new LinkedHashMap<>();
		for (FenceRopeEntity e : nearby(level, a)) connected.put(e.getUUID(), e);
		for (FenceRopeEntity e : nearby(level, post)) connected.put(e.getUUID(), e);
		Collection<FenceRopeEntity> near = connected.values();
		if (near.stream().anyMatch(e -> attached(e, a) && attached(e, post))) {
			notice(p, "duplicate");
			return InteractionResult.FAIL;
		}
		// `>> 4 << 4` rounds down to the chunk origin, so x = -5 gives the chunk span -16 to 0.
		// The chunk limit uses the first post's chunk, and at most 256 ropes may be pending per
		// level.
		if (near.stream().filter(e -> attached(e, a)).count() >= MAX_PER_POST ||
			near.stream().filter(e -> attached(e, post)).count() >= MAX_PER_POST ||
			within(level, new AABB(a.getX() >> 4 << 4, level.getMinY(), a.getZ() >> 4 << 4,
				(a.getX() >> 4 << 4) + 16, level.getMaxY(), (a.getZ() >> 4 << 4) + 16))
				.size() >= MAX_PER_CHUNK || admissions(level).size() >= 256) {
			notice(p, "busy");
			return InteractionResult.FAIL;
		}
		FenceRopeEntity rope = new FenceRopeEntity(type(), level);
		// Players with infinite materials pay nothing, so their rope has no refund.
		rope.configure(a, post, p.hasInfiniteMaterials() ? ItemStack.EMPTY : held.copyWithCount(1));
		if (!level.addFreshEntity(rope)) {
			notice(p, "busy");
			return InteractionResult.FAIL;
		}
		// Registered only after a successful add, so checks in the next 20 ticks count it.
		admissions(level).put(rope.getUUID(),
			new Admission(new WeakReference<>(rope), level.getGameTime() + 20));
		// The lead is used up only after the rope exists.
		held.consume(1, p);
		STARTS.remove(p);
		rope.playPlacementSound();
		notice(p, "tied");
		return InteractionResult.SUCCESS_SERVER;
	}

	public static InteractionResult shears(Player player, BlockPos post) {
		if (!(player instanceof ServerPlayer p)) return InteractionResult.PASS;
		List<FenceRopeEntity> candidates = nearby(p.level(), post).stream()
			.filter(e -> attached(e, post))
			.sorted(Comparator.comparing(Entity::getStringUUID)).toList();
		if (candidates.isEmpty()) return InteractionResult.PASS;
		FenceRopeEntity rope = candidates.getFirst();
		if (!permits(p, rope.getPos(), rope.end())) {
			notice(p, "protected");
			return InteractionResult.FAIL;
		}
		// `cut` checks `permits` again before killing, which drops the refund.
		rope.cut(p);
		return InteractionResult.SUCCESS_SERVER;
	}
}
