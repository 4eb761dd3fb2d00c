/*
 * Runs server-side rune turrets. It admits each turret under world, cluster and claim limits, and
 * each tick it walks the turret through gating checks, power checks, target scans, turning and
 * preparation before handing a shot to TurretCommit. Three maps keyed weakly by server hold the
 * shared state: per-turret aim state, admitted turret ids by dimension, and the last admission
 * number issued. start must run before ticking, because it clears these maps and rebuilds them
 * from the electric ledger. clear tears them down together with the other siege engines' runtimes.
 */
package dev.braritec.rpg.industry.turret;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.industry.electric.ElectricBlock;
import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.electric.ElectricNode;
import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.electric.ElectricState;
import dev.braritec.rpg.industry.siege.BallistaCommit;
import dev.braritec.rpg.industry.siege.BallistaConfig;
import dev.braritec.rpg.industry.siege.BallistaForms;
import dev.braritec.rpg.industry.siege.BallistaProjectiles;
import dev.braritec.rpg.industry.siege.catapult.CatapultCommit;
import dev.braritec.rpg.industry.siege.catapult.CatapultConfig;
import dev.braritec.rpg.industry.siege.catapult.CatapultForms;
import dev.braritec.rpg.industry.siege.catapult.CatapultProjectiles;
import dev.braritec.rpg.permissions.BasePlatform;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Owns turret admission, electrical scanning, body motion, and turret projectile trajectories. */
public final class TurretRuntime {
	/**
	 * Transient per-turret state lives only in AIMS and is never written to the ledger. yaw is the
	 * current body yaw in degrees, and preparation rises by 5 each tick once a target has been
	 * announced.
	 */
	private static final class Aim {
		UUID target;
		float yaw;
		int preparation;
		boolean announced;
		/**
		 * Game time before which no new target search runs; each search pushes it 10 ticks ahead.
		 */
		long scan;
		Aim(float yaw) { this.yaw = yaw; }
	}

	/**
	 * Keyed by server, then by node id. Entries are created lazily in tick and are discarded by
	 * start, clear, forgotten and resetAim.
	 */
	private static final Map<MinecraftServer, Map<UUID, Aim>> AIMS = new WeakHashMap<>();
	/**
	 * Maps a dimension id string to admitted turret ids. candidates re-sorts the ids by ADMISSION,
	 * so the TreeSet order only keeps iteration deterministic.
	 */
	private static final Map<MinecraftServer, Map<String, NavigableSet<UUID>>> INDEX = new WeakHashMap<>();
	/**
	 * Holds the last admission number issued, not the next one; admit adds 1 before using it.
	 */
	private static final Map<MinecraftServer, Long> NEXT_ADMISSION = new WeakHashMap<>();
	/**
	 * Lower admission numbers come first and node id breaks ties. Earlier-admitted turrets
	 * therefore take priority under every limit.
	 */
	private static final Comparator<ElectricNode> ADMISSION = Comparator.comparingLong((ElectricNode n) ->
			n.number("turret_admission")).thenComparing(n -> n.id);

	public static final String KIND = "braritec_rpg:electric_rune_turret";

	private TurretRuntime() {}

	/**
	 * Prefixes the key, so text("watching") builds the translatable key
	 * "turret.braritec_rpg.watching".
	 */
	public static MutableComponent text(String key, Object... args) { return Component.translatable("turret.braritec_rpg." + key, args); }

	public static void observe(MinecraftServer server, ElectricNode node) {
		// Only live turrets that already hold an admission number are indexed. Adding to the set
		// ignores duplicates, so tick can call this every tick.
		if (!node.kind.equals(KIND) || node.retired || node.number("turret_admission") <= 0) return;
		INDEX.computeIfAbsent(server, k -> new HashMap<>())
				.computeIfAbsent(node.dimension, k -> new TreeSet<>()).add(node.id);
	}

	/**
	 * Leaves NEXT_ADMISSION alone, so a removed turret's number is never handed out again.
	 */
	public static void forgotten(MinecraftServer server, ElectricNode node) {
		Map<String, NavigableSet<UUID>> index = INDEX.get(server);
		if (index != null && index.get(node.dimension) != null) index.get(node.dimension).remove(node.id);
		Map<UUID, Aim> aims = AIMS.get(server); if (aims != null) aims.remove(node.id);
	}

	public static void start(MinecraftServer server) {
		TurretInventoryJournal.start(server);
		// The maps are cleared before reseeding so that state from an earlier run on the same
		// server object cannot survive.
		INDEX.remove(server); AIMS.remove(server); NEXT_ADMISSION.remove(server);
		ElectricState ledger = ElectricService.ledger();
		if (ledger != null) {
			// The maximum is taken over retired turrets as well, so their numbers are not
			// reissued. If the ledger is null, the counter stays unset and admit starts from 0.
			long last = ledger.nodes().stream().filter(n -> n.kind.equals(KIND))
					.mapToLong(n -> n.number("turret_admission")).max().orElse(0);
			NEXT_ADMISSION.put(server, last);
			for (ElectricNode node : ledger.nodes()) observe(server, node);
		}
		CatapultCommit.start(server);
		TurretCommit.start(server);
		BallistaCommit.start(server);
		dev.braritec.rpg.industry.siege.ram.RamRuntime.start(server);
	}

	/**
	 * Resolves indexed ids through the ledger and drops missing, retired or unadmitted nodes. It
	 * sorts by admission and keeps only the first perWorld, so with perWorld 3 and admissions 4,
	 * 1, 7, 2 the result is 1, 2, 4.
	 */
	private static List<ElectricNode> candidates(ServerLevel level, TurretConfig cfg) {
		Map<String, NavigableSet<UUID>> byDimension = INDEX.get(level.getServer());
		NavigableSet<UUID> ids = byDimension == null ? null : byDimension.get(level.dimension().identifier().toString());
		if (ids == null || ElectricService.ledger() == null) return List.of();
		return ids.stream().map(ElectricService.ledger()::node).filter(Objects::nonNull)
				.filter(n -> !n.retired && n.number("turret_admission") > 0)
				.sorted(ADMISSION).limit(cfg.perWorld()).toList();
	}

	/**
	 * Checks a prospective turret against all current candidates, in the order perimeter,
	 * world_limit, concentration, claim_limit. Because candidates is capped at perWorld, a full
	 * list means the world limit is reached.
	 */
	private static String room(ServerLevel level, BlockPos pos, UUID owner, TurretConfig cfg) {
		BasePlatform.View claim = BasePlatform.at(level, pos, false);
		if (claim == null || !claim.active() || !claim.owner().equals(owner)) return "perimeter";
		List<ElectricNode> all = candidates(level, cfg);
		if (all.size() >= cfg.perWorld()) return "world_limit";
		// Compares squared distances, with the radius widened to long before squaring. For
		// example, radius 16 allows distSqr up to 256.
		if (all.stream().filter(n -> n.pos.distSqr(pos) <= (long) cfg.clusterRadius() * cfg.clusterRadius())
				.count() >= cfg.clusterMaximum()) return "concentration";
		// Two turrets share a claim when their claim views have the same owner and the same
		// beacon.
		long same = all.stream().filter(n -> {
			BasePlatform.View other = BasePlatform.at(level, n.pos, false);
			return other != null && other.owner().equals(claim.owner()) && other.beacon().equals(claim.beacon());
		}).count();
		return same >= ElectricService.config().turretsPerClaim() ? "claim_limit" : "ready";
	}

	/**
	 * Runs the same checks as admission for a player placing at pos. It reports "settings" before
	 * looking at the claim.
	 */
	public static String placement(ServerPlayer player, BlockPos pos) {
		TurretConfig cfg = TurretConfig.get(player.level().getServer()).orElse(null);
		return cfg == null || !cfg.enabled() || !ElectricService.operational() ? "settings"
				: room(player.level(), pos, player.getUUID(), cfg);
	}

	/** Turrets that already have an admission number keep it; new ones are checked and numbered. */
	public static String admit(ServerLevel level, ElectricNode node) {
		if (!node.kind.equals(KIND)) return "ready";
		// An already numbered turret is only re-indexed here. Limits for such turrets are
		// rechecked by installation instead.
		if (node.number("turret_admission") > 0) { observe(level.getServer(), node); return "ready"; }
		TurretConfig cfg = TurretConfig.get(level.getServer()).orElse(null);
		if (cfg == null || !cfg.enabled() || !ElectricService.operational()) return "settings";
		if (TurretCommit.blocks(level, node.pos)) return "checkpoint";
		String reason = room(level, node.pos, node.owner, cfg);
		if (!reason.equals("ready")) return reason;
		// If the last number issued was 41, this turret receives 42. The number is stored on the
		// node and the ledger is marked dirty so it persists. Past 10^12 the turret is refused as
		// world_limit.
		long next = NEXT_ADMISSION.getOrDefault(level.getServer(), 0L) + 1;
		if (next > 1_000_000_000_000L) return "world_limit";
		NEXT_ADMISSION.put(level.getServer(), next);
		node.number("turret_admission", next); ElectricService.ledger().setDirty();
		observe(level.getServer(), node); return "ready";
	}

	/** Checks an admitted turret against the world, cluster and claim limits, counting only earlier admissions. */
	public static String installation(ServerLevel level, ElectricNode node) {
		TurretConfig cfg = TurretConfig.get(level.getServer()).orElse(null); if (cfg == null) return "settings";
		List<ElectricNode> all = candidates(level, cfg);
		// If the node fell outside the capped, admission-ordered list, at least perWorld turrets
		// were admitted before it.
		if (all.stream().noneMatch(n -> n.id.equals(node.id))) return "world_limit";
		// Only strictly earlier admissions count, so the node itself (compare 0) and newer turrets
		// are excluded. When a cluster is over its maximum, the newest turret is the one that
		// fails.
		long earlierNearby = all.stream().filter(n -> ADMISSION.compare(n, node) < 0
				&& n.pos.distSqr(node.pos) <= (long) cfg.clusterRadius() * cfg.clusterRadius()).count();
		if (earlierNearby >= cfg.clusterMaximum()) return "concentration";
		BasePlatform.View claim = BasePlatform.at(level, node.pos, false);
		if (claim == null || !claim.active() || !claim.owner().equals(node.owner)) return "perimeter";
		int earlier = 0;
		for (ElectricNode candidate : all) {
			// Skips the node itself and every later admission, mirroring the cluster count above.
			if (ADMISSION.compare(candidate, node) >= 0) continue;
			BasePlatform.View other = BasePlatform.at(level, candidate.pos, false);
			if (other != null && other.owner().equals(claim.owner()) && other.beacon().equals(claim.beacon())) earlier++;
		}
		return earlier >= ElectricService.config().turretsPerClaim() ? "claim_limit" : "ready";
	}

	/**
	 * turret_mode stores an enum ordinal. Any stored value outside the enum's range yields null,
	 * which tick reports as recovery_conflict and which firePermitted refuses.
	 */
	public static TurretAuthority.Mode mode(ElectricNode n) {
		long mode = n.number("turret_mode");
		return mode < 0 || mode >= TurretAuthority.Mode.values().length ? null
				: TurretAuthority.Mode.values()[(int) mode];
	}

	/**
	 * Uses the yaw convention atan2(-x, z): south gives 0, west 90, north 180 and east -90.
	 */
	private static float baseYaw(BlockState state) {
		Direction facing = state.getValue(ElectricBlock.FACING);
		return (float) Math.toDegrees(Math.atan2(-facing.getStepX(), facing.getStepZ()));
	}

	/**
	 * Only the horizontal difference matters here; the height difference never affects the result.
	 */
	private static float yaw(Vec3 from, Vec3 to) {
		Vec3 d = to.subtract(from); return (float) Math.toDegrees(Math.atan2(-d.x, d.z));
	}

	/**
	 * Places the muzzle 0.85 blocks out along the yaw and 0.72 above the block's bottom centre.
	 * Yaw 0 gives an offset of (0, 0.72, 0.85).
	 */
	private static Vec3 muzzle(ElectricNode node, float yaw) {
		double angle = Math.toRadians(yaw);
		return Vec3.atBottomCenterOf(node.pos).add(-Math.sin(angle) * 0.85, 0.72, Math.cos(angle) * 0.85);
	}

	/**
	 * Leads the target's bounding-box centre by its motion, capped at length 0.5 per tick. Motion
	 * (1,0,0) with leadTicks 10 puts the aim point 5 blocks ahead.
	 */
	private static Vec3 aimPoint(ServerPlayer target, TurretRune rune) {
		Vec3 delta = target.getDeltaMovement();
		if (delta.lengthSqr() > 0.25) delta = delta.normalize().scale(0.5);
		return target.getBoundingBox().getCenter().add(delta.scale(rune.leadTicks));
	}

	/**
	 * Solves the launch angle for a fixed speed under gravity 0.05 per tick with tanθ = (v² ± √(v⁴
	 * − g(g·x² + 2y·v²))) / (g·x). ARC takes the steep root and other runes the flat one. At speed
	 * 1 against a level target 10 blocks away, the discriminant is 0.75, giving about 15° flat or
	 * about 75° arc.
	 */
	public static Vec3 trajectory(Vec3 from, Vec3 to, TurretRune rune) {
		Vec3 delta = to.subtract(from);
		double range = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
		double speed = rune.speed, gravity = 0.05;
		// Targets almost straight above or below cannot use the horizontal formula, so the shot is
		// aimed directly along delta.
		if (range < 0.3) return delta.normalize().scale(speed);
		double square = speed * speed;
		double discriminant = square * square - gravity * (gravity * range * range + 2 * delta.y * square);
		// A negative discriminant means no angle reaches the target at this speed, and callers
		// treat null as "trajectory".
		if (discriminant < 0) return null;
		double tangent = (square + (rune == TurretRune.ARC ? 1 : -1) * Math.sqrt(discriminant))
				/ (gravity * range);
		double angle = Math.atan(tangent), horizontal = speed * Math.cos(angle);
		return new Vec3(delta.x / range * horizontal, speed * Math.sin(angle),
				delta.z / range * horizontal);
	}

	/**
	 * Measures from 1.15 above the block bottom. The target must be within turretRange (compared
	 * squared), within 8 blocks vertically, inside a cone fixed to the block's facing rather than
	 * the current aim, and in line of sight. With fieldOfView 120, the cone is ±60°.
	 */
	private static boolean inView(ServerLevel level, ElectricNode n, ServerPlayer target, TurretConfig cfg) {
		Vec3 center = Vec3.atBottomCenterOf(n.pos).add(0, 1.15, 0);
		BlockState state = level.getBlockState(n.pos); if (!(state.getBlock() instanceof ElectricBlock)) return false;
		double distance = target.distanceToSqr(center);
		if (distance > Math.pow(ElectricService.config().turretRange(), 2) || Math.abs(target.getY() - center.y) > 8) return false;
		float relative = Mth.wrapDegrees(yaw(center, target.getBoundingBox().getCenter()) - baseYaw(state));
		return Math.abs(relative) <= cfg.fieldOfView() / 2.0
				&& TurretProjectiles.visible(level, center, target.getBoundingBox().getCenter(), target);
	}

	/** Final server-side check that the turret may still fire the given shot at the target. */
	public static boolean firePermitted(ServerLevel level, ElectricNode n, ServerPlayer target, TurretShot shot) {
		ElectricService.controlSignal(level, n.pos);
		TurretConfig cfg = TurretConfig.get(level.getServer()).orElse(null);
		// The rune always comes from slot 0. The shot must carry the turret's current mode, owner
		// and id, so a shot built before any of these changed is refused.
		TurretRune rune = TurretRune.of(n.items.get(0)); TurretAuthority.Mode mode = mode(n);
		return cfg != null && cfg.enabled() && ElectricService.operational() && n.enabled() && rune != null && mode != null
				&& mode == shot.defenceMode() && shot.owner().equals(n.owner) && shot.turret().equals(n.id)
				&& n.number("rune_disrupted_until") <= level.getGameTime()
				&& installation(level, n).equals("ready") && inView(level, n, target, cfg)
				&& TurretAuthority.allows(level, n.owner, n.pos, target, mode)
				&& ElectricService.batteryConnected(level, n.pos)
				&& ElectricService.supplied(level, n.pos, ElectricService.config().turretWatch() + rune.extraPower
						+ cfg.preparationPower());
	}

	/**
	 * Every call writes the status into the node and marks the ledger dirty.
	 */
	private static void status(ElectricNode node, String key) { node.string("turret_status", key); ElectricService.ledger().setDirty(); }

	/**
	 * Yaw and scan time are kept, so the body does not snap back and the search timer keeps
	 * running.
	 */
	private static void reset(Aim aim) { aim.target = null; aim.preparation = 0; aim.announced = false; }

	/**
	 * Removes the whole entry, so the next tick recreates it at the block's facing yaw.
	 */
	public static void resetAim(ServerLevel level, ElectricNode node) { Map<UUID, Aim> map = AIMS.get(level.getServer()); if (map != null) map.remove(node.id); }

	public static String targetName(ServerLevel level, ElectricNode node) {
		Map<UUID, Aim> map = AIMS.get(level.getServer()); Aim aim = map == null ? null : map.get(node.id);
		TurretConfig cfg = TurretConfig.get(level.getServer()).orElse(null);
		ServerPlayer target = aim == null || aim.target == null ? null : level.getServer().getPlayerList().getPlayer(aim.target);
		TurretAuthority.Mode mode = mode(node);
		// Returns an empty string unless the remembered target is still online, in view and
		// allowed under the turret's mode.
		return target == null || cfg == null || mode == null || !inView(level, node, target, cfg)
				|| !TurretAuthority.allows(level, node.owner, node.pos, target, mode) ? "" : target.getGameProfile().name();
	}

	public static void globalTick(MinecraftServer server) {
		TurretInventoryJournal.tick(server);
		// Commit steps run every server tick, while the form and inscription steps below run on
		// every 20th tick.
		CatapultCommit.tick(server); TurretCommit.tick(server); BallistaCommit.tick(server);
		dev.braritec.rpg.industry.siege.ram.RamRuntime.globalTick(server);
		if (server.getTickCount() % 20 == 0) {
			CatapultForms.tick(server);
			RuneInscription.tick(server); TurretForms.tick(server); BallistaForms.tick(server);
			dev.braritec.rpg.industry.siege.ram.RamForms.tick(server);
		}
	}

	/**
	 * Runs once per tick per turret block. The admission result, the gating checks, power,
	 * recovery, scanning, turning and preparation are each evaluated in that order, and each can
	 * end the tick early with a status.
	 */
	public static void tick(ServerLevel level, BlockPos pos) {
		if (!(level.getBlockEntity(pos) instanceof ElectricBlockEntity be)) return;
		ElectricNode n = be.node(); if (n == null) return;
		String admission = admit(level, n);
		if (!admission.equals("ready")) { status(n, admission); ElectricService.idle(level, pos); return; }
		observe(level.getServer(), n);
		TurretConfig cfg = TurretConfig.get(level.getServer()).orElse(null);
		Map<UUID, Aim> map = AIMS.computeIfAbsent(level.getServer(), s -> new HashMap<>());
		Aim a = map.computeIfAbsent(n.id, k -> new Aim(baseYaw(level.getBlockState(pos))));
		long now = level.getGameTime();
		// Staggers device ticks across 20 slots by position hash so turrets do not all update on
		// the same tick. floorMod keeps negative hashes in range.
		if (Math.floorMod(now, 20) == Math.floorMod(pos.hashCode(), 20)) ElectricService.deviceTick(level, pos);
		// While a transfer is under way, the turret shows TurretCommit's fault, or "checkpoint" if
		// there is none, and does nothing else.
		if (be.transferring()) { status(n, TurretCommit.fault(level, n.id).isEmpty() ? "checkpoint" : TurretCommit.fault(level, n.id)); visual(level, pos, a, false); return; }

		ServerPlayer owner = level.getServer().getPlayerList().getPlayer(n.owner);
		TurretRune rune = TurretRune.of(n.items.get(0));
		String reason = null;
		// The first failing check sets the reason, so this order decides which status a player
		// sees.
		if (cfg == null || !cfg.enabled() || !TurretCommit.ready(level.getServer()) || !ElectricService.operational() || TurretPlatform.get() == null) reason = "settings";
		else if (!n.enabled()) reason = "off";
		else if (owner == null || owner.connection == null || !owner.connection.isAcceptingMessages()
				|| owner.hasDisconnected() || owner.level() != level) reason = "owner_absent";
		else if (!ArtifactRuntime.context(owner) || owner.isCreative() || !owner.isAlive()
				|| AccountRuntime.blocked(owner)) reason = "owner_context";
		else if (TurretPlatform.get().protectedPlayer(owner)) reason = "owner_protected";
		else if (rune == null) reason = "rune";
		else if (mode(n) == null) reason = "recovery_conflict";
		else if (n.number("rune_disrupted_until") > now) reason = "disrupted";
		else if (!installation(level, n).equals("ready")) reason = installation(level, n);
		// The first accepted ammunition in slots 1–8 is used. Lacking ammunition is reported only
		// when nothing above failed.
		int ammo = -1; for (int i = 1; i < 9; i++) if (TurretAmmunition.accepts(n.items.get(i))) { ammo = i; break; }
		if (reason == null && ammo < 0) reason = "ammunition";
		// Any blocking reason clears the target and zeroes requested_power.
		if (reason != null) { reset(a); n.number("requested_power", 0); status(n, reason); visual(level, pos, a, false); return; }

		ServerPlayer target = a.target == null ? null : level.getServer().getPlayerList().getPlayer(a.target);
		// A remembered target that has left view or authority is dropped before power is computed.
		if (target != null && (!inView(level, n, target, cfg) || !TurretAuthority.allows(level, n.owner, pos, target, mode(n)))) { reset(a); target = null; }
		// Preparation power is requested only while a target is held.
		int power = ElectricService.config().turretWatch() + rune.extraPower + (target == null ? 0 : cfg.preparationPower());
		boolean supplied = ElectricService.supplied(level, pos, power);
		if (!supplied) { a.preparation = 0; a.announced = false; status(n, "power"); visual(level, pos, a, false); return; }
		// The turret waits while turret_wait lies in the future, or while a shot is still alive
		// and not yet resolved. It shows preparation_refunded when the latest shot was cancelled,
		// and recovery otherwise.
		if (n.number("turret_wait") > now || (n.number("shot_until") > now && n.number("hit_sequence") < n.number("shot_sequence"))) {
			reset(a); status(n, n.number("shot_sequence") > 0 && n.number("shot_cancelled") >= n.number("shot_sequence") ? "preparation_refunded" : "recovery"); visual(level, pos, a, false); return;
		}
		// Searches at most every 10 ticks and only without a target. It picks the nearest eligible
		// player by squared distance to the block centre; the box only pre-filters, and inView
		// enforces the real range.
		if (target == null && now >= a.scan) {
			a.scan = now + 10;
			AABB box = new AABB(pos).inflate(ElectricService.config().turretRange());
			target = level.getEntitiesOfClass(ServerPlayer.class, box, p -> inView(level, n, p, cfg)
					&& TurretAuthority.allows(level, n.owner, pos, p, mode(n))).stream()
					.sorted(Comparator.comparingDouble(p -> p.distanceToSqr(Vec3.atCenterOf(pos))))
					.limit(16).findFirst().orElse(null);
			if (target != null) { a.target = target.getUUID(); a.preparation = 0; a.announced = false; }
		}
		if (target == null) { status(n, "watching"); visual(level, pos, a, false); return; }
		// Preparation power must be available before the turret turns or animates.
		if (!ElectricService.supplied(level, pos, ElectricService.config().turretWatch()
				+ rune.extraPower + cfg.preparationPower())) {
			a.preparation = 0;
			a.announced = false;
			status(n, "power"); visual(level, pos, a, false); return;
		}

		// Each tick the body turns at most turnDegreesPerSecond/4. wrapDegrees chooses the shorter
		// way: from yaw -170 to a desired 170 the delta is 20, not -340.
		float desired = yaw(Vec3.atCenterOf(pos), aimPoint(target, rune));
		float delta = Mth.wrapDegrees(desired - a.yaw), step = cfg.turnDegreesPerSecond() / 4f;
		a.yaw += Math.clamp(delta, -step, step);
		// The first tick on a target announces it and starts preparation from 0; later ticks add
		// 5.
		if (!a.announced) {
			a.announced = true;
			a.preparation = 0;
			// The chime plays at most once every 40 ticks, even when a target is reacquired.
			if (now >= n.number("turret_notice_after")) {
				n.number("turret_notice_after", now + 40);
				level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.65f, 0.65f);
			}
		} else a.preparation += 5;
		// Particles are staggered by position hash to one tick in ten.
		if (Math.floorMod(now, 10) == Math.floorMod(pos.hashCode(), 10))
			level.sendParticles(ParticleTypes.ENCHANT, pos.getX() + .5, pos.getY() + 1.2, pos.getZ() + .5, 2, .15, .1, .15, 0);
		status(n, "preparing"); visual(level, pos, a, true);
		// Fires only once preparation reaches turretAcquire + extraDraw and the error before this
		// tick's turn is at most 6°. With 40 + 10, that takes 10 ticks after the announcement.
		if (a.preparation < ElectricService.config().turretAcquire() + rune.extraDraw || Math.abs(delta) > 6) return;
		// A failed reserve keeps preparation, so the turret fires as soon as the reserve is
		// granted.
		if (!ElectricService.requestReserve(level, pos, ElectricService.config().turretShot())) { status(n, "charging_shot"); return; }
		if (TurretProjectiles.count(level) >= cfg.activeShots()) { status(n, "projectile_limit"); return; }

		// The shot leaves from the muzzle at the current yaw, aimed at the led point.
		Vec3 at = muzzle(n, a.yaw), velocity = trajectory(at, aimPoint(target, rune), rune);
		// Both the turret's chunk and the muzzle's chunk must be loaded.
		if (velocity == null || !level.hasChunksAt(pos, BlockPos.containing(at))) { status(n, "trajectory"); return; }
		// The shot takes the next sequence number, a random shot id, one item from the ammunition
		// slot, and an expiry of now + projectileLife.
		TurretShot shot = new TurretShot(n.id, n.owner, UUID.randomUUID(), n.dimension, pos,
				n.number("shot_sequence") + 1, mode(n).ordinal(), n.items.get(ammo).copyWithCount(1),
				at, velocity, now + cfg.projectileLife());
		// After a successful launch the aim resets, so the next shot needs a fresh announcement
		// and preparation.
		if (TurretCommit.launch(level, n, target, ammo, shot)) { reset(a); status(n, "checkpoint"); }
		else status(n, "changed");
	}

	/**
	 * Mirrors aim state into the block state. PHASE is 0 when idle, 1 when turned past -22°, 3
	 * past 22°, and 2 otherwise. LEVEL is (doses+1)/2 capped at 4, so 1 dose gives 1, 3 give 2 and
	 * 7 or more give 4.
	 */
	private static void visual(ServerLevel level, BlockPos pos, Aim a, boolean active) {
		BlockState state = level.getBlockState(pos); if (!(state.getBlock() instanceof ElectricBlock)) return;
		if (!(level.getBlockEntity(pos) instanceof ElectricBlockEntity be) || be.node() == null) return;
		int doses = 0; for (int i = 1; i < 9; i++) if (TurretAmmunition.accepts(be.node().items.get(i))) doses += be.node().items.get(i).getCount();
		float relative = Mth.wrapDegrees(a.yaw - baseYaw(state));
		int phase = !active ? 0 : relative < -22 ? 1 : relative > 22 ? 3 : 2;
		BlockState next = state.setValue(ElectricBlock.ACTIVE, active).setValue(ElectricBlock.PHASE, phase)
				.setValue(ElectricBlock.LEVEL, Math.min(4, (doses + 1) / 2));
		// The block is written only on change, with a client update only.
		if (next != state) level.setBlock(pos, next, Block.UPDATE_CLIENTS);
	}

	/**
	 * A point 1.25 above the block is exposed only while the turret has announced a target, is not
	 * disrupted and is not blocked by TurretCommit.
	 */
	public static Optional<Vec3> manifestation(ServerLevel level, ElectricNode n) {
		Map<UUID, Aim> aims = AIMS.get(level.getServer());
		Aim aim = aims == null ? null : aims.get(n.id);
		return n.kind.equals(KIND) && n.number("rune_disrupted_until") <= level.getGameTime() && aim != null
				&& aim.target != null && aim.announced && !TurretCommit.blocks(level, n.pos)
				? Optional.of(Vec3.atBottomCenterOf(n.pos).add(0, 1.25, 0)) : Optional.empty();
	}

	public static List<ElectricNode> manifestations(ServerLevel level) {
		TurretConfig cfg = TurretConfig.get(level.getServer()).orElse(null);
		// Only admitted candidates in loaded chunks are considered.
		return cfg == null ? List.of() : candidates(level, cfg).stream().filter(n -> level.hasChunkAt(n.pos) && manifestation(level, n).isPresent()).toList();
	}

	/**
	 * The player must be in the turret's dimension with its chunk loaded and its manifestation
	 * visible. The player must also either own it and have access, or be a player the turret could
	 * target in SIEGE mode.
	 */
	public static boolean canDisrupt(ServerPlayer p, UUID id) {
		ElectricState ledger = ElectricService.ledger(); ElectricNode n = ledger == null ? null : ledger.node(id);
		return n != null && !n.retired && n.dimension.equals(p.level().dimension().identifier().toString()) && p.level().hasChunkAt(n.pos)
				&& manifestation(p.level(), n).isPresent() && (n.owner.equals(p.getUUID()) && ElectricService.access(p.level(), n.pos, p.getUUID())
				|| TurretAuthority.allows(p.level(), n.owner, n.pos, p, TurretAuthority.Mode.SIEGE));
	}

	public static boolean disrupt(ServerPlayer p, UUID id) {
		if (!canDisrupt(p, id)) return false;
		// Disruption lasts 100 ticks; tick reports "disrupted" and firePermitted refuses until
		// then.
		ElectricNode n = ElectricService.ledger().node(id); n.number("rune_disrupted_until", p.level().getGameTime() + 100);
		ElectricService.ledger().setDirty(); resetAim(p.level(), n); return true;
	}

	/**
	 * Stops every siege subsystem and drops this runtime's per-server maps, undoing what start set
	 * up.
	 */
	public static void clear(MinecraftServer server) {
		CatapultCommit.stop(server); CatapultForms.clear(server); CatapultProjectiles.clear(server); CatapultConfig.clear(server);
		dev.braritec.rpg.industry.siege.ram.RamRuntime.clear(server);
		dev.braritec.rpg.industry.siege.ram.RamForms.clear(server);
		BallistaCommit.stop(server); BallistaForms.clear(server); BallistaProjectiles.clear(server); BallistaConfig.clear(server);
		TurretCommit.stop(server); TurretInventoryJournal.clear(server); AIMS.remove(server); INDEX.remove(server); NEXT_ADMISSION.remove(server);
		RuneInscription.clear(server); TurretForms.clear(server); TurretProjectiles.clear(server); TurretAuthority.clear(server);
	}
}
