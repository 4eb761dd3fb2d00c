/*
 * Sneak-using a clock on an amethyst block opens a timed field that scales the speed of arrows
 * near the block. The spell first quotes a cost and then needs a short channelled draw. use()
 * gives a Quote on the first click and turns a matching second click into a Draw. tick() moves
 * draws forward, commits them into Fields, prunes expired quotes and fields, and scans fields
 * within a per-tick budget. scan() tags arrows with a ChronalArrowState, and
 * factor()/physicalVelocity() read that state to scale arrow velocity. All state lives in static
 * maps shared by every server, so loops filter by server, and disconnect() and clear() drop
 * per-player and per-server entries.
 */
package dev.braritec.rpg.industry.spell;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.classarena.PrisonService;
import dev.braritec.rpg.industry.artifact.ArtifactLedger;
import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.industry.artifact.ArtifactToolReceipt;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.mixin.ChronalEntityAccess;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.territory.TerritoryCompatibility;
import dev.braritec.rpg.tutorial.TutorialService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.util.Continuation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class Chronomancy {
	public static final String ID = "chronal_focus";
	/**
	 * Pending cost quotes, keyed weakly by player so a discarded player object does not keep its
	 * entry alive.
	 */
	private static final Map<ServerPlayer, Quote> QUOTES = new WeakHashMap<>();
	/**
	 * Draws in progress; use() refuses new ones once 32 exist.
	 */
	private static final Map<ServerPlayer, Draw> DRAWS = new WeakHashMap<>();
	/**
	 * Last overlay message per player, used only to throttle repeats.
	 */
	private static final Map<ServerPlayer, Notice> NOTICES = new WeakHashMap<>();
	/**
	 * Active fields by random id. Insertion order matters because tick() re-inserts each scanned
	 * field at the end.
	 */
	private static final LinkedHashMap<UUID, Field> FIELDS = new LinkedHashMap<>();

	private Chronomancy() {}

	public static MutableComponent text(String key, Object... args) {
		return Component.translatable("chronomancy.braritec_rpg." + key, args);
	}

	/**
	 * The same key is suppressed for 20 ticks after it is sent, so a per-tick failure does not
	 * flood the overlay, and a suppressed repeat's arguments are dropped. A different key replaces
	 * the record and shows at once.
	 */
	private static void notice(ServerPlayer p, String key, Object... args) {
		long now = p.level().getGameTime();
		Notice old = NOTICES.get(p);
		if (old != null && old.key().equals(key) && now < old.until()) return;
		NOTICES.put(p, new Notice(key, now + 20L));
		p.sendOverlayMessage(text(key, args));
	}

	/**
	 * Gate shared by every stage. The player must still be the live connected instance in the
	 * player list, have no container open other than their own inventory, and pass each service's
	 * restriction check.
	 */
	private static boolean context(ServerPlayer p) {
		return p.connection != null && p.connection.isAcceptingMessages() && p.level().getServer().getPlayerList().getPlayer(p.getUUID()) == p && ProfessionWork.ready() && !ProfessionWork.invalid(p) && ArtifactRuntime.context(p) && !AccountRuntime.blocked(p) && !TutorialService.borrowed(p) && !PrisonService.restricted(p) && !EconomyJournal.locked(p) && p.containerMenu == p.inventoryMenu && LivingTools.inventoryAccess(p, p.getInventory().getSelectedSlot());
	}

	private static boolean permitted(ServerPlayer p, BlockPos at) {
		return p.level().hasChunkAt(at) && p.level().mayInteract(p, at) && ArtifactRuntime.ground(p, at) && TerritoryCompatibility.allows(p.level(), at, p.getUUID(), TerritoryCompatibility.Action.CONTROL);
	}

	private static boolean focus(ServerPlayer p, BlockPos at, double distance) {
		// Range compares squared distances, so 4.5 means the block centre must be within 4.5
		// blocks (20.25 squared).
		if (p.position().distanceToSqr(Vec3.atCenterOf(at)) > distance * distance || !permitted(p, at) || !p.level().getBlockState(at).is(Blocks.AMETHYST_BLOCK) || !p.level().hasChunksAt(BlockPos.containing(p.getEyePosition()), at)) return false;
		BlockHitResult hit = p.level().clip(new ClipContext(p.getEyePosition(), Vec3.atCenterOf(at), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
		// The eye ray must stop on exactly this block; any nearer solid block in the way fails the
		// test.
		return hit.getType() == HitResult.Type.BLOCK && hit.getBlockPos().equals(at);
	}

	private static boolean visible(ServerPlayer p, Vec3 at) {
		Vec3 start = p.getEyePosition();
		if (!p.level().hasChunksAt(BlockPos.containing(start), BlockPos.containing(at))) return false;
		BlockHitResult hit = p.level().clip(new ClipContext(start, at, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
		// A ray that hits something still counts as visible when the hit point is at least as far
		// as the target, with 0.001 slack for rounding.
		return hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceToSqr(start) + 0.001D >= at.distanceToSqr(start);
	}

	/**
	 * Requires knowledge grade 3 or more plus at least one learned ECHO or FROST formula whose
	 * grade does not exceed the player's. A stored value of 0 or a missing key counts as
	 * unlearned.
	 */
	public static boolean knowledgeReady(ServerPlayer p) {
		int grade = SpellForgeMenu.knowledge(p);
		if (grade < 3) return false;
		CompoundTag learning = ProfessionWork.activity(p).getCompoundOrEmpty("spell_learning");
		return SpellFormula.all().stream().anyMatch(f -> f.grade() <= grade && (f.affinity() == SpellFormula.Affinity.ECHO || f.affinity() == SpellFormula.Affinity.FROST) && learning.getLongOr(f.key(), 0L) > 0L);
	}

	/**
	 * Counts unexpired fields on this server and this level, and refuses a player who already owns
	 * one, so each player has one field. With perWorld 2 and two live fields here, the result is
	 * false even if perServer allows more.
	 */
	private static boolean room(ServerPlayer p, ChronomancyConfig c) {
		long world = 0, total = 0;
		for (Field f : FIELDS.values()) {
			if (f.level.getServer() != p.level().getServer() || f.until <= f.level.getGameTime()) continue;
			if (f.actor == p) return false;
			total++;
			if (f.level == p.level()) world++;
		}
		return world < c.perWorld() && total < c.perServer();
	}

	/**
	 * Checks run in order and the first failure picks the notice key. The cooldown case sends its
	 * own "wait" message with seconds rounded up: 1500 ms remaining gives (1500+999)/1000 = 2.
	 * With tell false nothing is shown.
	 */
	private static boolean available(ServerPlayer p, BlockPos at, ChronomancyConfig c, boolean tell) {
		String reason = null;
		if (c == null || !c.enabled()) reason = "paused";
		else if (!context(p) || p.hurtTime > 0 || !focus(p, at, 4.5D)) reason = "context";
		else if (!knowledgeReady(p)) reason = "knowledge";
		else if (!ArtifactToolReceipt.reconcile(p)) reason = "recovery";
		else {
			ArtifactLedger ledger = ArtifactLedger.get(p.level().getServer());
			long remaining = ledger.remainingTool(p.getUUID(), ID, System.currentTimeMillis());
			if (remaining > 0L) {
				if (tell) notice(p, "wait", (remaining + 999L) / 1000L);
				return false;
			}
			if (!ledger.room(p.getUUID(), System.currentTimeMillis()) || !room(p, c)) reason = "capacity";
		}
		if (reason != null && tell) notice(p, reason);
		return reason == null;
	}

	private static boolean take(ServerPlayer p, List<ItemStack> inventory, ChronomancyConfig c) {
		// Takes shards, stones and redstone in that order; && stops at the first shortage. Only
		// commit() passes the list on to ProfessionTransaction.commit.
		return ProfessionTransaction.take(p, inventory, Items.AMETHYST_SHARD, c.shards()) && ProfessionTransaction.take(p, inventory, ScrollInscription.stone(), c.stones()) && ProfessionTransaction.take(p, inventory, Items.REDSTONE, c.redstone());
	}

	/**
	 * Cumulative statistics snapshotted by a draw; any rise means the player was hit during it.
	 */
	private static int damage(ServerPlayer p) { return p.getStats().getValue(Stats.CUSTOM.get(Stats.DAMAGE_TAKEN)); }
	private static int absorbed(ServerPlayer p) { return p.getStats().getValue(Stats.CUSTOM.get(Stats.DAMAGE_ABSORBED)); }

	/**
	 * Returns null when the click is not this spell, so other handlers can take it. Once it is,
	 * the result is FAIL or SUCCESS.
	 */
	public static InteractionResult use(ServerPlayer p, ItemStack source, InteractionHand hand, BlockHitResult hit) {
		if (hand != InteractionHand.MAIN_HAND || source != p.getMainHandItem() || !source.is(Items.CLOCK) || !p.isShiftKeyDown() || !p.level().hasChunkAt(hit.getBlockPos()) || !p.level().getBlockState(hit.getBlockPos()).is(Blocks.AMETHYST_BLOCK)) return null;
		ChronomancyConfig c = ChronomancyConfig.get(p.level().getServer()).orElse(null);
		if (!available(p, hit.getBlockPos(), c, true)) return InteractionResult.FAIL;
		if (DRAWS.containsKey(p)) { notice(p, "preparing", c.draw() / 20D); return InteractionResult.SUCCESS; }
		long now = p.level().getGameTime();
		// A first use quotes the cost; a matching second use before the quote expires starts the draw.
		Quote q = QUOTES.get(p);
		// The second click must match the quote's level, block, config, held slot and clock stack,
		// and must come before the quote's end tick; otherwise a fresh quote replaces it.
		if (q != null && q.until() >= now && q.level() == p.level() && q.at().equals(hit.getBlockPos()) && q.config().equals(c) && q.slot() == p.getInventory().getSelectedSlot() && ItemStack.matches(q.clock(), source)) {
			// commit() repeats this take on a new inventory list when the draw finishes, and only
			// then charges through ProfessionTransaction.commit.
			if (!take(p, ProfessionTransaction.inventory(p), c)) { notice(p, "materials", c.shards(), c.stones(), c.redstone()); return InteractionResult.FAIL; }
			if (DRAWS.size() >= 32) { notice(p, "capacity"); return InteractionResult.FAIL; }
			QUOTES.remove(p);
			// Snapshots damage, absorption and health so unchanged() can cancel the draw if the
			// player is hurt.
			DRAWS.put(p, new Draw(q, now, damage(p), absorbed(p), p.getHealth()));
			notice(p, "preparing", c.draw() / 20D);
			p.level().playSound(null, hit.getBlockPos(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.5F, 0.65F);
			return InteractionResult.SUCCESS;
		}
		// Caps outstanding quotes at 128, but a player replacing their own quote is never refused.
		if (!QUOTES.containsKey(p) && QUOTES.size() >= 128) { notice(p, "capacity"); return InteractionResult.FAIL; }
		// The quote lasts 200 ticks. The clock is copied so that later changes to the held stack
		// fail ItemStack.matches.
		QUOTES.put(p, new Quote(p.level(), hit.getBlockPos().immutable(), source.copy(), p.getInventory().getSelectedSlot(), now + 200L, c));
		notice(p, "quote", c.shards(), c.stones(), c.redstone(), c.radius(), c.cooldown() / 20D);
		return InteractionResult.SUCCESS;
	}

	private static boolean unchanged(ServerPlayer p, Draw d) {
		Quote q = d.quote();
		// Everything the quote fixed must still hold on each tick: same level, still sneaking,
		// focus within reach, same slot and clock, no new damage or absorption, and health not
		// below the snapshot.
		return p.level() == q.level() && context(p) && p.isShiftKeyDown() && focus(p, q.at(), 4.5D) && q.slot() == p.getInventory().getSelectedSlot() && ItemStack.matches(q.clock(), p.getMainHandItem()) && damage(p) == d.damage() && absorbed(p) == d.absorbed() && p.getHealth() >= d.health();
	}

	private static void commit(ServerPlayer p, Draw d) {
		Quote q = d.quote();
		// The config must still equal the quoted one, so a reload during a draw pauses it instead
		// of applying new costs.
		ChronomancyConfig c = ChronomancyConfig.get(p.level().getServer()).orElse(null);
		if (c == null || !c.enabled() || !c.equals(q.config())) { notice(p, "paused"); return; }
		if (!unchanged(p, d)) { notice(p, "cancelled"); return; }
		if (!available(p, q.at(), c, true)) return;
		List<ItemStack> inventory = ProfessionTransaction.inventory(p);
		if (!take(p, inventory, c)) { notice(p, "materials", c.shards(), c.stones(), c.redstone()); return; }
		// The cooldown receipt is staged into a copy of the activity tag. Inventory and activity
		// are then committed together before the field exists.
		CompoundTag activity = ArtifactToolReceipt.stage(ProfessionWork.activity(p).copy(), ID, System.currentTimeMillis(), c.cooldown());
		ProfessionTransaction.commit(p, inventory, ProfessionWork.data(p), activity);
		ArtifactToolReceipt.reconcile(p);
		Field field = new Field(p, q);
		FIELDS.put(field.id, field);
		notice(p, "active", c.arrows(), c.fieldTicks() / 20D, c.percent());
		p.level().playSound(null, q.at(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 0.5F, 1.1F);
	}

	/**
	 * Only plain and spectral arrows still in flight with physics qualify.
	 */
	private static boolean arrowType(AbstractArrow a) { return (a.getType() == EntityTypes.ARROW || a.getType() == EntityTypes.SPECTRAL_ARROW) && a.isAlive() && !((ChronalArrowCarrier) a).forest$inGround() && !a.isNoPhysics(); }

	private static boolean allowed(ServerPlayer p, AbstractArrow a, BlockPos at, ChronomancyConfig c) {
		// The actor must focus the block from within 8 blocks, and the arrow must lie within
		// radius of the point one block above it, on a permitted block. It must be the actor's
		// own, or shot by a living enemy on the same level whose position is loaded.
		return context(p) && p.level() == a.level() && arrowType(a) && focus(p, at, 8D) && a.position().distanceToSqr(Vec3.atCenterOf(at).add(0D, 1D, 0D)) <= c.radius() * c.radius() && permitted(p, a.blockPosition()) && (a.getOwner() == p || a.getOwner() instanceof LivingEntity shooter && shooter.level() == p.level() && !shooter.isRemoved() && p.level().hasChunksAt(BlockPos.containing(p.getEyePosition()), shooter.blockPosition()) && ArtifactRuntime.enemy(p, shooter));
	}

	/**
	 * A field stays live until its end tick while its owner stays on its level, passes context and
	 * focus, and the server config still equals the captured one.
	 */
	private static boolean live(Field f) { return f.until > f.level.getGameTime() && f.actor.level() == f.level && context(f.actor) && focus(f.actor, f.at, 8D) && ChronomancyConfig.get(f.level.getServer()).filter(f.config::equals).isPresent(); }

	private static void scan(Field f) {
		// Stops once the field has captured its quota; the entity query below aborts after
		// candidates() visits.
		if (f.captured >= f.config.arrows()) return;
		Vec3 center = Vec3.atCenterOf(f.at).add(0D, 1D, 0D);
		ArrayList<AbstractArrow> found = new ArrayList<>();
		int[] visited = {0};
		((ChronalEntityAccess) f.level).forest$chronalEntities().get(EntityTypeTest.forClass(AbstractArrow.class), new AABB(center, center).inflate(f.config.radius()), arrow -> {
			visited[0]++;
			if (((ChronalArrowCarrier) arrow).forest$chronalState() == null && allowed(f.actor, arrow, f.at, f.config) && visible(f.actor, arrow.position())) found.add(arrow);
			return visited[0] >= f.config.candidates() ? Continuation.ABORT : Continuation.CONTINUE;
		});
		// Nearest arrows to the centre come first, with ties broken by UUID string, so which
		// arrows fill the quota is deterministic.
		found.sort(Comparator.comparingDouble((AbstractArrow a) -> a.position().distanceToSqr(center)).thenComparing(a -> a.getUUID().toString()));
		for (AbstractArrow arrow : found) {
			if (f.captured >= f.config.arrows()) break;
			ChronalArrowCarrier carrier = (ChronalArrowCarrier) arrow;
			// Checked again because visiting and capture are separate passes.
			if (carrier.forest$chronalState() != null || !allowed(f.actor, arrow, f.at, f.config)) continue;
			// The arrow's end tick is now plus slowTicks and does not depend on the field's own
			// lifetime.
			carrier.forest$chronalState(new ChronalArrowState(f.actor, f.at, f.level.getGameTime() + f.config.slowTicks(), f.config));
			arrow.needsSync = true;
			f.captured++;
			f.level.sendParticles(ParticleTypes.ENCHANT, arrow.getX(), arrow.getY(), arrow.getZ(), 2, 0.12D, 0.12D, 0.12D, 0D);
		}
	}

	/**
	 * Leaves non-arrows and unaffected arrows with the same vector.
	 */
	public static Vec3 physicalVelocity(Entity entity, Vec3 velocity) {
		if (!(entity instanceof AbstractArrow arrow)) return velocity;
		double factor = factor(arrow);
		return factor == 1D ? velocity : velocity.scale(factor);
	}

	/**
	 * The result is cached per game tick through state.checked. Once any condition fails, the
	 * state is ended for good and the factor stays 1. Otherwise it is percent/100, so 25 gives
	 * 0.25 and the arrow moves at a quarter of its speed.
	 */
	public static double factor(AbstractArrow a) {
		if (!(a.level() instanceof ServerLevel l)) return 1D;
		ChronalArrowState state = ((ChronalArrowCarrier) a).forest$chronalState();
		if (state == null || state.ended) return 1D;
		long now = l.getGameTime();
		if (state.checked == now) return state.factor;
		state.checked = now;
		ServerPlayer actor = state.actor.get();
		if (actor == null || now >= state.until || ChronomancyConfig.get(l.getServer()).filter(state.config::equals).isEmpty() || !state.config.enabled() || !allowed(actor, a, state.focus, state.config)) {
			state.ended = true;
			state.factor = 1D;
			a.needsSync = true;
			return 1D;
		}
		state.factor = state.config.percent() / 100D;
		return state.factor;
	}

	public static void tick(MinecraftServer server) {
		// Iterates over a copy because cancelling and committing remove entries.
		for (Map.Entry<ServerPlayer, Draw> e : List.copyOf(DRAWS.entrySet())) {
			ServerPlayer p = e.getKey();
			Draw d = e.getValue();
			if (d.quote().level().getServer() != server) continue;
			long elapsed = d.quote().level().getGameTime() - d.started();
			// A draw is cancelled if anything changed or more than 80 ticks have passed.
			if (!unchanged(p, d) || elapsed > 80L) {
				DRAWS.remove(p);
				notice(p, "cancelled");
				continue;
			}
			// Removed before commit() so a failed commit cannot run twice; between these ticks, a
			// particle every 4 ticks circles the block at 0.5 radians per tick.
			if (elapsed >= d.quote().config().draw()) {
				DRAWS.remove(p);
				commit(p, d);
			} else if (elapsed % 4L == 0L) {
				Vec3 at = Vec3.atCenterOf(d.quote().at());
				double angle = elapsed * 0.5D;
				p.level().sendParticles(ParticleTypes.ENCHANT, at.x + Math.cos(angle), at.y + 1D, at.z + Math.sin(angle), 1, 0D, 0D, 0D, 0D);
			}
		}
		// Quotes for this server drop after their end tick or when context fails.
		QUOTES.entrySet().removeIf(e -> e.getKey().level().getServer() == server && (e.getValue().until() < e.getValue().level().getGameTime() || !context(e.getKey())));
		ChronomancyConfig c = ChronomancyConfig.get(server).orElse(null);
		// Without a config the budget falls back to 16, though the loop below then removes all of
		// this server's fields anyway.
		int budget = c == null ? 16 : c.scansPerTick();
		Iterator<Map.Entry<UUID, Field>> it = FIELDS.entrySet().iterator();
		while (it.hasNext()) {
			Field f = it.next().getValue();
			// Drops this server's fields when the config is missing or disabled, or when the field
			// is no longer live.
			if (f.level.getServer() == server && (c == null || !c.enabled() || !live(f))) it.remove();
		}
		// Only the first budget fields in map order are scanned. Removing and re-putting each one
		// moves it to the end, so with budget 16 and 40 fields the next tick starts at the 17th.
		List<Field> own = FIELDS.values().stream().filter(f -> f.level.getServer() == server).limit(budget).toList();
		for (Field f : own) {
			FIELDS.remove(f.id);
			scan(f);
			// Once every 20 ticks, a ring of 8 particles, one every 45 degrees, marks the field
			// radius.
			if (f.level.getGameTime() % 20L == 0L) {
				Vec3 at = Vec3.atCenterOf(f.at).add(0D, 1D, 0D);
				for (int n = 0; n < 8; n++) {
					double angle = n * Math.PI / 4D;
					f.level.sendParticles(ParticleTypes.END_ROD, at.x + Math.cos(angle) * f.config.radius(), at.y, at.z + Math.sin(angle) * f.config.radius(), 1, 0D, 0D, 0D, 0D);
				}
			}
			FIELDS.put(f.id, f);
		}
	}

	/**
	 * Counts only fields that pass live().
	 */
	public static int active(ServerPlayer p) { return (int) FIELDS.values().stream().filter(f -> f.actor == p && live(f)).count(); }

	/**
	 * Returns snapshot records, so callers never hold a Field.
	 */
	public static List<Manifestation> manifestations(ServerLevel level) { return FIELDS.values().stream().filter(f -> f.level == level && live(f)).map(f -> new Manifestation(f.id, f.actor, f.at, f.until)).toList(); }
	public static boolean manifestation(ServerPlayer owner, UUID id) { Field f = FIELDS.get(id); return f != null && f.actor == owner && live(f); }
	/**
	 * Only the owner of a live field can remove it.
	 */
	public static boolean dismiss(ServerPlayer owner, UUID id) { return manifestation(owner, id) && FIELDS.remove(id) != null; }
	/**
	 * Drops every entry tied to the player; arrow states already set are not touched here.
	 */
	public static void disconnect(ServerPlayer p) { QUOTES.remove(p); DRAWS.remove(p); NOTICES.remove(p); FIELDS.values().removeIf(f -> f.actor == p); }
	/**
	 * Removes this server's entries from all maps and its cached config.
	 */
	public static void clear(MinecraftServer s) { QUOTES.keySet().removeIf(p -> p.level().getServer() == s); DRAWS.keySet().removeIf(p -> p.level().getServer() == s); NOTICES.keySet().removeIf(p -> p.level().getServer() == s); FIELDS.values().removeIf(f -> f.level.getServer() == s); ChronomancyConfig.clear(s); }
	/**
	 * The cost offer, fixed to a level, block, clock copy, slot, end tick and config.
	 */
	private record Quote(ServerLevel level, BlockPos at, ItemStack clock, int slot, long until, ChronomancyConfig config) {}
	/**
	 * A running draw with its start tick and the damage and health snapshot.
	 */
	private record Draw(Quote quote, long started, int damage, int absorbed, float health) {}
	private record Notice(String key, long until) {}

	public record Manifestation(UUID id, ServerPlayer owner, BlockPos at, long until) {}
	/**
	 * A field's end tick is fixed at creation from fieldTicks; captured counts tagged arrows
	 * against config.arrows().
	 */
	private static final class Field {
		final UUID id = UUID.randomUUID();
		final ServerPlayer actor;
		final ServerLevel level;
		final BlockPos at;
		final long until;
		final ChronomancyConfig config;
		int captured;
		Field(ServerPlayer p, Quote q) { actor = p; level = q.level(); at = q.at(); config = q.config(); until = level.getGameTime() + config.fieldTicks(); }
	}
}
