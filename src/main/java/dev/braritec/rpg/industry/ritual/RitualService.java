/*
 * Runs a cooperative shielding ritual: allied players sneak-use an oath book on a ritual station,
 * join a circle at its foci, and the first joiner leads and starts the draw. During the draw every
 * member must hold still and sneak-click their own focus inside a middle time window. When the
 * window closes, one shielding field is spawned at the station centre and each acknowledged member
 * pays materials and effort to strengthen it. Circles, fields with their wards and throttled
 * overlay notices live in static maps, so `tick`, `disconnect` and `clear` must be called to
 * advance and prune them. Payment does nothing until `effort` installs its hooks.
 */
package dev.braritec.rpg.industry.ritual;

import dev.braritec.rpg.industry.artifact.ArtifactField;
import dev.braritec.rpg.industry.artifact.ArtifactKind;
import dev.braritec.rpg.industry.artifact.ArtifactLedger;
import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.industry.artifact.ArtifactToolReceipt;
import dev.braritec.rpg.industry.artifact.ArtifactTypes;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.oath.OathService;
import dev.braritec.rpg.industry.spell.EchoDecoy;
import dev.braritec.rpg.industry.spell.ScrollInscription;
import dev.braritec.rpg.industry.spell.SpellForgeMenu;
import dev.braritec.rpg.industry.spell.SpellFormula;
import dev.braritec.rpg.industry.weather.WeatherService;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.profession.ProfessionWork;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiPredicate;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class RitualService {
	/**
	 * Cooldown family key shared with the artifact ledger and tool receipts, so this ritual's
	 * cooldown is tracked under the shielding artifact kind.
	 */
	public static final String FAMILY = ArtifactKind.SHIELDING.id;

	/**
	 * Map key allowing at most one circle per station core in each level.
	 */
	private record Site(ServerLevel level, BlockPos core) {}

	/**
	 * One participant; `focus` is fixed at join time, while the remaining fields are filled by
	 * `capture` when the draw starts.
	 */
	private static final class Member {
		final ServerPlayer player;
		final BlockPos focus;
		Vec3 origin;
		ItemStack book;
		int slot;
		int damage;
		int absorbed;
		float health;
		boolean acknowledged;

		Member(ServerPlayer p, BlockPos at) {
			player = p;
			focus = at.immutable();
		}

		/**
		 * Snapshots position, a copy of the held book, the selected slot, health and both damage
		 * statistics, so `preparing` can detect any movement, item swap or hit during the draw;
		 * also clears any earlier acknowledgement.
		 */
		void capture() {
			origin = player.position();
			book = player.getMainHandItem().copy();
			slot = player.getInventory().getSelectedSlot();
			health = player.getHealth();
			damage = stat(player, Stats.DAMAGE_TAKEN);
			absorbed = stat(player, Stats.DAMAGE_ABSORBED);
			acknowledged = false;
		}
	}

	/**
	 * A gathering or running ritual. `enrolled` drives the 600-tick timeout in `tick`, `started`
	 * stays -1 until `start`, and `noticeStage` flips to 1 once the stabilize prompt has been
	 * sent. Members keep join order, and the leader is always the first entry, so the leader pays
	 * first in `finish`.
	 */
	private static final class Circle {
		final UUID id = UUID.randomUUID();
		final ServerPlayer leader;
		final RitualStation station;
		final RitualConfig config;
		final ServerLevel level;
		final long enrolled;
		final LinkedHashMap<ServerPlayer, Member> members = new LinkedHashMap<>();
		long started = -1L;
		int noticeStage;

		Circle(ServerPlayer p, RitualStation s, RitualConfig c) {
			leader = p;
			station = s;
			config = c;
			level = p.level();
			enrolled = level.getGameTime();
		}
	}

	/**
	 * Remembers which owner, station and config produced a field, so `live` can keep checking it
	 * after the circle is gone.
	 */
	private record Ward(ServerPlayer owner, RitualStation station, RitualConfig config) {}
	/**
	 * Last overlay key sent to a player and the game time until which repeats of it are
	 * suppressed.
	 */
	private record Notice(String key, long until) {}

	private static final Map<Site, Circle> CIRCLES = new HashMap<>();
	/**
	 * Weak keys let removed fields and departed players drop out without explicit removal, though
	 * `tick`, `disconnect` and `clear` also prune them.
	 */
	private static final Map<ArtifactField, Ward> WARDS = new WeakHashMap<>();
	private static final Map<ServerPlayer, Notice> NOTICES = new WeakHashMap<>();
	/**
	 * Until `effort` is called, the payment predicate always refuses, and the null `snapshot`
	 * makes `readiness` report "context".
	 */
	private static BiPredicate<ServerPlayer, Integer> effort = (player, amount) -> false;
	private static Function<ServerPlayer, Runnable> snapshot;

	/**
	 * Installs the effort charge and a supplier that captures a rollback for the player before
	 * charging; neither may be null.
	 */
	public static void effort(BiPredicate<ServerPlayer, Integer> pay, Function<ServerPlayer, Runnable> capture) {
		effort = Objects.requireNonNull(pay);
		snapshot = Objects.requireNonNull(capture);
	}

	public static MutableComponent text(String key, Object... args) {
		return Component.translatable("ritual.braritec_rpg." + key, args);
	}

	private static int stat(ServerPlayer player, Identifier key) {
		return player.getStats().getValue(Stats.CUSTOM.get(key));
	}

	/**
	 * Drops a repeat of the same key within 30 game ticks, while a different key replaces it at
	 * once. For example, "cancelled" at tick 100 suppresses further "cancelled" messages until
	 * tick 130.
	 */
	private static void notice(ServerPlayer player, String key, Object... args) {
		long now = player.level().getGameTime();
		Notice before = NOTICES.get(player);
		if (before != null && before.key.equals(key) && now < before.until)
			return;

		NOTICES.put(player, new Notice(key, now + 30L));
		player.sendOverlayMessage(text(key, args));
	}

	/**
	 * Player-side precondition checked at every stage: weather context holds, the player is not
	 * using an item, riding, swimming or gliding, the main hand holds an oath book, and the
	 * selected slot is accessible.
	 */
	public static boolean context(ServerPlayer player) {
		return WeatherService.context(player) && !player.isUsingItem() && !player.isPassenger()
			&& !player.isSwimming() && !player.isFallFlying() && OathService.book(player.getMainHandItem())
			&& LivingTools.inventoryAccess(player, player.getInventory().getSelectedSlot());
	}

	/**
	 * Needs knowledge of at least 2 plus one learned GUARD formula whose grade does not exceed
	 * that knowledge, recorded with a positive value under "spell_learning".
	 */
	public static boolean known(ServerPlayer player) {
		if (SpellForgeMenu.knowledge(player) < 2)
			return false;

		CompoundTag learned = ProfessionWork.activity(player).getCompoundOrEmpty("spell_learning");
		return SpellFormula.all().stream().anyMatch(formula -> formula.grade() <= SpellForgeMenu.knowledge(player)
			&& formula.effect() == SpellFormula.Effect.GUARD && learned.getLongOr(formula.key(), 0L) > 0L);
	}

	/**
	 * Besides reach and context, the server's current config must be enabled and equal to `c`, so
	 * a stale config captured by an open menu is rejected.
	 */
	public static boolean valid(ServerPlayer player, RitualStation at, BlockPos clicked, RitualConfig c) {
		return context(player) && at.reachable(player, clicked)
			&& RitualConfig.get(player.level().getServer()).filter(current -> current.enabled()
				&& current.equals(c)).isPresent();
	}

	public static boolean reserved(ServerLevel level, BlockPos core) {
		return CIRCLES.containsKey(new Site(level, core));
	}

	private static Circle circle(ServerPlayer player, RitualStation at) {
		return CIRCLES.get(new Site(player.level(), at.core()));
	}

	/**
	 * Two caps on fields, echo decoys and weather effects combined: fewer than 128 per level and
	 * fewer than 4 created by this player. A player who already owns 3 such effects still passes;
	 * one who owns 4 does not.
	 */
	private static boolean room(ServerPlayer player) {
		List<ArtifactField> fields = ArtifactRuntime.fields(player.level());
		return fields.size() + EchoDecoy.count(player.level(), null)
				+ WeatherService.count(player.level(), null) < 128L
			&& fields.stream().filter(field -> player.getUUID().equals(field.creator())).count()
				+ EchoDecoy.count(player.level(), player.getUUID())
				+ WeatherService.count(player.level(), player.getUUID()) < 4L;
	}

	/**
	 * Takes fuel, lapis and amethyst in that order from the given list and returns the key of the
	 * first shortfall, or an empty string when all three are covered.
	 */
	private static String materials(ServerPlayer player, List<ItemStack> inventory, RitualConfig c) {
		if (!ProfessionTransaction.take(player, inventory, ScrollInscription.stone(), c.fuel()))
			return "fuel";
		if (!ProfessionTransaction.take(player, inventory, Items.LAPIS_LAZULI, c.lapis()))
			return "lapis";
		return ProfessionTransaction.take(player, inventory, Items.AMETHYST_SHARD, c.amethyst()) ? "" : "amethyst";
	}

	/**
	 * Returns a status key that doubles as a notice key; checks run in order: context and hook,
	 * knowledge, receipt reconciliation and ledger room, cooldown, then materials. Any runtime
	 * exception from the ledger checks maps to "recovery", and only a full pass yields "ready".
	 */
	public static String readiness(ServerPlayer player, RitualConfig c) {
		if (!context(player) || snapshot == null)
			return "context";
		if (!known(player))
			return "knowledge";
		try {
			if (!ArtifactToolReceipt.reconcile(player) || !ArtifactLedger.get(player.level().getServer())
					.room(player.getUUID(), System.currentTimeMillis()))
				return "recovery";
			if (ArtifactLedger.get(player.level().getServer()).remainingTool(player.getUUID(), FAMILY,
					System.currentTimeMillis()) > 0L)
				return "wait";
		} catch (RuntimeException invalid) {
			return "recovery";
		}

		String missing = materials(player, ProfessionTransaction.inventory(player), c);
		return missing.isEmpty() ? "ready" : missing;
	}

	/**
	 * Returns null unless this is a sneaking main-hand use of an oath book on a station. Every
	 * other outcome returns SUCCESS, even when the attempt is refused with a notice.
	 */
	public static InteractionResult use(ServerPlayer player, Level level, ItemStack held,
			InteractionHand hand, BlockHitResult hit) {
		if (level != player.level() || hand != InteractionHand.MAIN_HAND || !player.isShiftKeyDown()
				|| !OathService.book(held))
			return null;

		RitualStation station = RitualStation.find(player, hit.getBlockPos());
		if (station == null)
			return null;
		RitualConfig c = RitualConfig.get(level.getServer()).filter(RitualConfig::enabled).orElse(null);
		if (c == null) {
			notice(player, "paused");
			return InteractionResult.SUCCESS;
		}
		if (!valid(player, station, hit.getBlockPos(), c)) {
			notice(player, "context");
			return InteractionResult.SUCCESS;
		}

		Circle circle = circle(player, station);
		// While a circle is running, sneak-clicks only acknowledge. With drawTicks 100, a click on
		// the member's own focus counts at elapsed 40 through 80 inclusive; any other click only
		// shows help.
		if (circle != null && circle.started >= 0L) {
			Member member = circle.members.get(player);
			long elapsed = level.getGameTime() - circle.started;
			if (member != null && member.focus.equals(hit.getBlockPos()) && elapsed >= c.drawTicks() * 2 / 5
					&& elapsed <= c.drawTicks() * 4 / 5) {
				member.acknowledged = true;
				notice(player, "stabilized");
			} else {
				notice(player, "pulse_help");
			}
			return InteractionResult.SUCCESS;
		}

		// When no circle is running, the forms are tried first and the plain menu is the fallback.
		if (!RitualForms.open(player, station, hit.getBlockPos(), c))
			RitualMenu.open(player, station, hit.getBlockPos(), c);
		return InteractionResult.SUCCESS;
	}

	/**
	 * The first successful joiner creates the circle and becomes its leader. A new circle is
	 * stored only after its first member is added, so a rejected creation leaves nothing behind.
	 */
	public static boolean join(ServerPlayer player, RitualStation station, BlockPos clicked, RitualConfig c) {
		if (!valid(player, station, clicked, c) || player.containerMenu != player.inventoryMenu)
			return false;
		if (SpellForgeMenu.occupied(player.level(), station.core())) {
			notice(player, "occupied");
			return false;
		}
		String ready = readiness(player, c);
		if (!ready.equals("ready")) {
			notice(player, ready);
			return false;
		}
		// A player may belong to only one circle on any station.
		if (CIRCLES.values().stream().anyMatch(circle -> circle.members.containsKey(player))) {
			notice(player, "enrolled");
			return false;
		}

		Circle circle = circle(player, station);
		if (circle == null) {
			// The session cap counts only circles on this player's server.
			if (!room(player) || CIRCLES.values().stream().filter(current -> current.level.getServer()
					== player.level().getServer()).count() >= c.sessions()) {
				notice(player, "capacity");
				return false;
			}
			circle = new Circle(player, station, c);
		}
		// Joining is closed once drawing starts, and also when station or config differ, the
		// leader has lost context, the player is not allied with the leader, or four members are
		// already present.
		if (circle.started >= 0L || !circle.station.equals(station) || !circle.config.equals(c)
				|| !context(circle.leader) || !ArtifactRuntime.allied(circle.leader, player)
				|| circle.members.size() >= 4) {
			notice(player, "occupied");
			return false;
		}

		// Clicking the core auto-selects the nearest reachable focus not yet taken, by squared
		// distance to the player's position. Clicking a block uses that block, which must then be
		// one of the station's foci and unclaimed.
		BlockPos selected = clicked.equals(station.core()) ? station.foci().stream()
				.filter(focus -> station.reachable(player, focus) && circleFree(player, station, focus))
				.min(Comparator.comparingDouble(focus -> focus.distToCenterSqr(player.position()))).orElse(null)
				: clicked;
		if (selected == null || !station.foci().contains(selected)
				|| circle.members.values().stream().anyMatch(member -> member.focus.equals(selected))) {
			notice(player, "focus");
			return false;
		}

		circle.members.put(player, new Member(player, selected));
		CIRCLES.put(new Site(player.level(), station.core()), circle);
		notice(player, "joined", text("focus." + focusName(station, selected)), circle.members.size());
		return true;
	}

	private static boolean circleFree(ServerPlayer player, RitualStation station, BlockPos focus) {
		Circle circle = circle(player, station);
		return circle == null || circle.members.values().stream().noneMatch(member -> member.focus.equals(focus));
	}

	/**
	 * Iterates a copy because entries are removed. A leaving leader dissolves the whole circle and
	 * notifies every member; anyone else is simply removed.
	 */
	public static void leave(ServerPlayer player) {
		for (Map.Entry<Site, Circle> entry : List.copyOf(CIRCLES.entrySet())) {
			if (!entry.getValue().members.containsKey(player))
				continue;
			Circle circle = entry.getValue();
			if (circle.leader == player) {
				CIRCLES.remove(entry.getKey());
				for (Member member : circle.members.values())
					notice(member.player, "cancelled");
			} else {
				circle.members.remove(player);
				notice(player, "cancelled");
			}
		}
	}

	/**
	 * Only the leader may start, once, with the same config and while the station is still
	 * current. Every member must be ready, on the ground, unhurt and within 3 blocks of their
	 * focus centre (9.0 squared). A single failure aborts without changing anything.
	 */
	public static boolean start(ServerPlayer player, RitualStation station, RitualConfig c) {
		Circle circle = circle(player, station);
		if (circle == null || circle.leader != player || circle.started >= 0L || !circle.config.equals(c)
				|| !station.current(player) || !room(player))
			return false;

		for (Member member : circle.members.values()) {
			if (!context(member.player) || !readiness(member.player, c).equals("ready")
					|| !station.reachable(member.player, member.focus)
					|| member.player.position().distanceToSqr(Vec3.atCenterOf(member.focus)) > 9.0
					|| !member.player.onGround() || member.player.hurtTime > 0) {
				notice(player, "members_not_ready");
				return false;
			}
		}

		circle.started = player.level().getGameTime();
		// Containers are closed before the capture because `preparing` requires the inventory
		// menu; otherwise an open menu would drop the member on the next tick.
		for (Member member : circle.members.values()) {
			member.player.closeContainer();
			member.capture();
			notice(member.player, "hold", c.drawTicks() / 20.0D);
		}
		return true;
	}

	/**
	 * Member still holds the pose captured by `start`: within 0.3 blocks of the origin (0.09
	 * squared), the same slot and an identical book, no health loss, no new damage statistics,
	 * still reachable and allied. The member must also face either the station centre or their own
	 * focus, with a view-direction dot product of at least 0.65.
	 */
	private static boolean preparing(Circle circle, Member member) {
		ServerPlayer player = member.player;
		return context(player) && player.level() == circle.level && player.containerMenu == player.inventoryMenu
			&& player.onGround() && player.position().distanceToSqr(member.origin) <= 0.09D
			&& player.getInventory().getSelectedSlot() == member.slot
			&& ItemStack.matches(player.getMainHandItem(), member.book)
			&& player.getHealth() >= member.health && player.hurtTime == 0
			&& stat(player, Stats.DAMAGE_TAKEN) == member.damage
			&& stat(player, Stats.DAMAGE_ABSORBED) == member.absorbed
			&& circle.station.reachable(player, member.focus)
			&& ArtifactRuntime.allied(circle.leader, player)
			&& Math.max(player.getLookAngle().dot(circle.station.center().subtract(player.getEyePosition()).normalize()),
				player.getLookAngle().dot(Vec3.atCenterOf(member.focus).subtract(player.getEyePosition())
					.normalize())) >= 0.65D;
	}

	/**
	 * Rechecks readiness, takes materials from a fresh inventory list and stages the cooldown
	 * receipt. It then charges effort under a rollback snapshot and commits the list, the staged
	 * activity and the rollback together. It returns true only if the receipt then reconciles and
	 * the player is still in context.
	 */
	private static boolean pay(Member member, RitualConfig c) {
		ServerPlayer player = member.player;
		String ready = readiness(player, c);
		if (!ready.equals("ready")) {
			notice(player, ready);
			return false;
		}

		List<ItemStack> inventory = ProfessionTransaction.inventory(player);
		String missing = materials(player, inventory, c);
		if (!missing.isEmpty()) {
			notice(player, missing);
			return false;
		}

		final CompoundTag activity;
		// The receipt is staged on a copy, so the live activity tag is untouched until the commit.
		try {
			activity = ArtifactToolReceipt.stage(ProfessionWork.activity(player).copy(), FAMILY,
				System.currentTimeMillis(), c.cooldownTicks());
		} catch (RuntimeException failed) {
			notice(player, "recovery");
			return false;
		}

		// The rollback is taken immediately before charging effort, so it is run when the charge
		// throws or refuses.
		Runnable rollback = snapshot.apply(player);
		boolean paid;
		try {
			paid = effort.test(player, c.effort());
		} catch (RuntimeException failed) {
			rollback.run();
			notice(player, "recovery");
			return false;
		}
		if (!paid) {
			rollback.run();
			notice(player, "effort");
			return false;
		}
		try {
			ProfessionTransaction.commitSideEffects(player, inventory, ProfessionWork.data(player), activity, rollback);
		} catch (RuntimeException failed) {
			notice(player, "recovery");
			return false;
		}
		boolean confirmed = ArtifactToolReceipt.reconcile(player) && context(player);
		if (!confirmed)
			notice(player, "recovery");
		return confirmed;
	}

	/**
	 * Called after the circle is removed from the map, so nothing else ticks it. The leader must
	 * still be present, acknowledged, holding the pose, and have room, otherwise every member is
	 * told it was cancelled.
	 */
	private static void finish(Circle circle) {
		Member first = circle.members.get(circle.leader);
		if (first == null || !first.acknowledged || !preparing(circle, first) || !room(circle.leader))
			for (Member member : circle.members.values())
				notice(member.player, "cancelled");
		else {
			ArtifactField field = ArtifactTypes.type().create(circle.level,
				EntitySpawnReason.MOB_SUMMONED);
			if (field == null)
				return;

			Vec3 at = circle.station.center();
			field.setPos(at.x, at.y, at.z);
			field.activate(circle.leader, ArtifactKind.SHIELDING);
			// The field must fit without collision, be visible to the leader, and be accepted by
			// the level; otherwise it is discarded and no one pays.
			if (!circle.level.noCollision(field) || !circle.leader.hasLineOfSight(field)
					|| !circle.level.addFreshEntity(field)) {
				field.discard();
				notice(circle.leader, "space");
			} else {
				// Each successful payment raises the confluence count passed to the field. The
				// loop stops if the leader loses context or the leader's own payment fails, and
				// because the leader is first, that failure means no one pays. For example, 3
				// payers with contributionTicks 200 and interceptions 2 report 30 seconds and 6
				// interceptions.
				int paid = 0;
				try {
					for (Member member : circle.members.values()) {
						if (!context(circle.leader))
							break;
						if (!member.acknowledged || !preparing(circle, member)) {
							notice(member.player, "cancelled");
						} else if (pay(member, circle.config)) {
							paid++;
							field.activateConfluence(circle.leader, paid, circle.config.contributionTicks(),
								circle.config.interceptions());
							WARDS.put(field, new Ward(circle.leader, circle.station, circle.config));
							notice(member.player, "paid", paid);
						} else if (member.player == circle.leader) {
							break;
						}
					}

					if (paid > 0) {
						circle.level.playSound(null, circle.station.core(), SoundEvents.AMETHYST_BLOCK_RESONATE,
							SoundSource.BLOCKS, 0.5F, 0.75F);
						notice(circle.leader, "formed", paid, paid * circle.config.contributionTicks() / 20.0D,
							paid * circle.config.interceptions());
					}
				} finally {
					// Runs even if a payment throws, so a field nobody paid for is never left in
					// the world or in the wards.
					if (paid == 0) {
						WARDS.remove(field);
						field.discard();
					}
				}
				return;
			}
		}
	}

	/**
	 * Iterates a copy since circles are removed mid-loop, and skips circles belonging to other
	 * servers.
	 */
	public static void tick(MinecraftServer server) {
		for (Map.Entry<Site, Circle> entry : List.copyOf(CIRCLES.entrySet())) {
			Circle circle = entry.getValue();
			if (circle.level.getServer() != server)
				continue;

			long now = circle.level.getGameTime();
			// Cancels the circle if the leader loses context, the station changes, the config is
			// disabled or replaced, the clock runs backwards, or more than 600 ticks have passed
			// since enrolment. That limit covers both gathering and drawing.
			if (!context(circle.leader) || !circle.station.current(circle.leader)
					|| RitualConfig.get(server).filter(current -> current.enabled()
						&& current.equals(circle.config)).isEmpty() || now < circle.enrolled
					|| now - circle.enrolled > 600L) {
				for (Member member : circle.members.values())
					notice(member.player, "cancelled");
				CIRCLES.remove(entry.getKey());
				continue;
			}

			// Before the start, members who lose context, change level or lose reach are dropped
			// quietly, but the circle stays open unless the leader is dropped.
			if (circle.started < 0L) {
				for (Member member : List.copyOf(circle.members.values()))
					if (!context(member.player) || member.player.level() != circle.level
							|| !circle.station.reachable(member.player, member.focus)) {
						circle.members.remove(member.player);
						notice(member.player, "cancelled");
					}
				if (!circle.members.containsKey(circle.leader)) {
					for (Member member : circle.members.values())
						notice(member.player, "cancelled");
					CIRCLES.remove(entry.getKey());
				}
				continue;
			}

			// During the draw, anyone who breaks the pose is dropped; if the leader is dropped,
			// the whole circle is cancelled.
			long elapsed = now - circle.started;
			for (Member member : List.copyOf(circle.members.values()))
				if (!preparing(circle, member)) {
					circle.members.remove(member.player);
					notice(member.player, "cancelled");
				}

			if (!circle.members.containsKey(circle.leader) || elapsed < 0L) {
				for (Member member : circle.members.values())
					notice(member.player, "cancelled");
				CIRCLES.remove(entry.getKey());
				continue;
			}

			// Removal comes before `finish` so the station is free again and the circle is never
			// finished twice.
			if (elapsed >= circle.config.drawTicks()) {
				CIRCLES.remove(entry.getKey());
				finish(circle);
				continue;
			}

			if (elapsed >= circle.config.drawTicks() * 2 / 5 && circle.noticeStage == 0) {
				circle.noticeStage = 1;
				for (Member member : circle.members.values())
					notice(member.player, "stabilize");
			}

			// Effects every 10 ticks: acknowledged foci show END_ROD particles instead of ENCHANT,
			// and the chime drops in pitch once the stabilize stage is reached.
			if (elapsed % 10L == 0L) {
				Vec3 at = circle.station.center();
				circle.level.sendParticles(ParticleTypes.ENCHANT, at.x, at.y, at.z, 4, 0.4D, 0.2D, 0.4D,
					0.05D);
				for (Member member : circle.members.values()) {
					Vec3 pos = Vec3.atCenterOf(member.focus).add(0.0D, 0.6D, 0.0D);
					circle.level.sendParticles(member.acknowledged ? ParticleTypes.END_ROD
							: ParticleTypes.ENCHANT, pos.x, pos.y, pos.z, 2, 0.1D, 0.1D, 0.1D, 0.0D);
				}
				circle.level.playSound(null, circle.station.core(), SoundEvents.AMETHYST_BLOCK_CHIME,
					SoundSource.BLOCKS, 0.25F, circle.noticeStage == 1 ? 0.7F : 1.2F);
			}
		}

		// Drops wards for fields already removed from the world.
		WARDS.keySet().removeIf(field -> field.isRemoved());
	}

	/**
	 * A ward stays live only for its owner while the owner is within 16 blocks (256 squared) and
	 * the field is within 0.2 blocks of the station centre. The station must still be current and
	 * the same config must still be enabled.
	 */
	public static boolean live(ArtifactField field, ServerPlayer player) {
		Ward ward = WARDS.get(field);
		return ward != null && ward.owner == player && WeatherService.context(player)
			&& player.position().distanceToSqr(field.position()) <= 256.0D
			&& field.position().distanceToSqr(ward.station.center()) < 0.04D && ward.station.current(player)
			&& RitualConfig.get(player.level().getServer()).filter(current -> current.enabled()
				&& current.equals(ward.config)).isPresent();
	}

	/**
	 * X offset takes precedence over Z. A focus at core plus (0, 0, -2) is "north", and so is a
	 * focus level with the core on both axes.
	 */
	private static String focusName(RitualStation station, BlockPos focus) {
		return focus.getX() > station.core().getX() ? "east" : focus.getX() < station.core().getX() ? "west"
			: focus.getZ() > station.core().getZ() ? "south" : "north";
	}

	/**
	 * Builds the menu state tag, unrelated to the `snapshot` hook field. It holds readiness, every
	 * cost, and each member's name and focus under indexed keys in join order.
	 */
	public static CompoundTag snapshot(ServerPlayer player, RitualStation station, RitualConfig c) {
		CompoundTag tag = new CompoundTag();
		tag.putString("ready", readiness(player, c));
		tag.putInt("effort", c.effort());
		tag.putInt("fuel", c.fuel());
		tag.putInt("lapis", c.lapis());
		tag.putInt("amethyst", c.amethyst());
		tag.putInt("draw", c.drawTicks());
		tag.putInt("duration", c.contributionTicks());
		tag.putInt("interceptions", c.interceptions());
		tag.putInt("cooldown", c.cooldownTicks());
		Circle circle = circle(player, station);
		tag.putInt("members", circle == null ? 0 : circle.members.size());
		tag.putBoolean("joined", circle != null && circle.members.containsKey(player));
		tag.putBoolean("leader", circle != null && circle.leader == player);
		tag.putString("leader_name", circle == null ? "" : circle.leader.getScoreboardName());

		int index = 0;
		if (circle != null)
			for (Member member : circle.members.values()) {
				tag.putString("member_" + index, member.player.getScoreboardName());
				tag.putString("focus_" + index++, focusName(station, member.focus));
			}
		return tag;
	}

	public static Component document(ServerPlayer player) {
		RitualConfig c = RitualConfig.get(player.level().getServer()).filter(RitualConfig::enabled).orElse(null);
		MutableComponent text = text("intro").append("\n\n").append(text("knowledge")).append("\n\n")
			.append(text("station")).append("\n\n").append(text("tasks"));
		// Cooldown is shown in whole seconds by integer division, while the draw and duration
		// times keep fractions; for example, cooldownTicks 1210 shows as 60.
		return c == null ? text.append("\n\n").append(text("paused")) : text.append("\n\n").append(
			text("costs", c.fuel(), c.lapis(), c.amethyst(), c.effort(), c.drawTicks() / 20.0D,
				c.contributionTicks() / 20.0D, c.interceptions(), c.cooldownTicks() / 20)).append("\n\n")
			.append(text("failure")).append("\n\n").append(text("limits"));
	}

	/**
	 * Leaves any circle, discards every field this player owns, and forgets their notice throttle
	 * and forms.
	 */
	public static void disconnect(ServerPlayer player) {
		leave(player);
		WARDS.entrySet().removeIf(entry -> {
			if (entry.getValue().owner != player)
				return false;
			entry.getKey().discard();
			return true;
		});
		NOTICES.remove(player);
		RitualForms.disconnect(player);
	}

	/**
	 * Wipes all state belonging to this server without sending notices, discarding its fields
	 * before clearing the forms and the cached config.
	 */
	public static void clear(MinecraftServer server) {
		CIRCLES.entrySet().removeIf(entry -> entry.getKey().level.getServer() == server);
		WARDS.entrySet().removeIf(entry -> {
			if (entry.getKey().level().getServer() != server)
				return false;
			entry.getKey().discard();
			return true;
		});
		NOTICES.keySet().removeIf(player -> player.level().getServer() == server);
		RitualForms.clear(server);
		RitualConfig.clear(server);
	}

	private RitualService() {}
}
