/*
 * Runs the server's queued and private minigame rounds. Players queue a mode and kit; each tick
 * the queue is pruned and grouped by mode. Groups picked by ModeSkill are admitted into the lowest
 * free arena slot, with every profile captured in the journal before anything else changes. A
 * Round holds all per-match state; tick builds its arena through a job, then begin equips players,
 * then the per-mode rules run until finish restores every profile and wipes the slot's entities.
 * start must run before tick and the event hooks, because all of them share the static state set
 * there.
 */
package dev.braritec.rpg.classarena;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.braritec.rpg.fortification.ArcaneGateBlock;
import dev.braritec.rpg.fortification.FortificationTier;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.city.CityLedger;
import dev.braritec.rpg.industry.city.CityService;
import dev.braritec.rpg.industry.city.CityWorld;
import dev.braritec.rpg.industry.city.GolemCatalog;
import dev.braritec.rpg.industry.city.MaterialGolem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

public final class AdventureGames {
	/**
	 * Mode and kit id a queued player picked; a later enqueue replaces it as a whole.
	 */
	private record Choice(AdventureMode mode, String kit) {}
	private static MinecraftServer server;
	private static ArenaPlatform platform;
	private static ArenaJournal journal;
	private static ArenaBuilds builds;
	/**
	 * True only after start completes the lobby path with no exception; a failed restore sets it
	 * back to false, which stops queue matching in tick and makes enqueue and privateStart refuse.
	 */
	private static boolean ready;
	/**
	 * Player to choice, in insertion order; enqueue caps new entries at 96, and re-putting an
	 * existing key keeps its original position.
	 */
	private static final LinkedHashMap<UUID, Choice> QUEUE = new LinkedHashMap<>();
	/**
	 * Each admitted player's round; entries go away on leave, on finish, and on a third dungeon
	 * death.
	 */
	private static final Map<UUID, Round> PLAYERS = new HashMap<>();
	/**
	 * Running rounds, never more than 8, each holding a distinct slot found by occupied.
	 */
	private static final List<Round> ROUNDS = new ArrayList<>();
	/**
	 * Players whose state this class is changing right now; isolated and teleportAllowed exempt
	 * them, and every add is paired with a remove in a finally block.
	 */
	private static final Set<UUID> MUTATING = new HashSet<>();
	/**
	 * Players who joined and still await CityService.recoverPayment; tick removes each one and
	 * calls it once.
	 */
	private static final Set<UUID> PAYMENTS = new HashSet<>();

	public static void configure(ArenaPlatform value) { platform = value; SkyIslands.configure(value); }

	/**
	 * Clears all state first so nothing from an earlier server survives. Journal and city data
	 * open before the lobby property check, so with the property off they still load while ready
	 * stays false; any exception is logged and also leaves ready false.
	 */
	public static void start(MinecraftServer s) {
		server = s; ready = false; journal = null; QUEUE.clear(); PLAYERS.clear(); ROUNDS.clear(); MUTATING.clear(); PAYMENTS.clear();
		try {
			journal = new ArenaJournal(s, "adventures");
			SkyIslands.start(s);
			CityLedger.get(s); CityWorld.resume(s);
			if (!Boolean.getBoolean("braritec.official.lobby.enabled")) return;
			// Throwing here routes to the catch so ready stays false and the queue never opens.
			if (!ArenaHostPolicy.allowed(s) || s.getLevel(AdventureWorld.LEVEL) == null) throw new IllegalStateException("Adventure world or authenticated host missing");
			builds = ArenaBuilds.load(s);
			var lobby = s.getLevel(ResourceKey.create(Registries.DIMENSION, IndustryCatalog.id("official_lobby")));
			if (lobby != null) { CityWorld.decorate(lobby); FeriaGallery.decorate(lobby); }
			FeriaLivingProjects.recover(s);
			ready = true;
		} catch (Exception e) { LoggerFactory.getLogger("ForestAdventures").error("Activities closed; recovery retained", e); }
	}

	/**
	 * Borrowed means a captured profile exists in the journal or SkyIslands holds one; isolated
	 * further excludes players under a mutation by this class or SkyIslands.
	 */
	public static boolean borrowed(ServerPlayer p) { return p != null && (journal != null && journal.get(p.getUUID()) != null || SkyIslands.borrowed(p)); }
	public static boolean isolated(ServerPlayer p) { return borrowed(p) && !MUTATING.contains(p.getUUID()) && !SkyIslands.mutating(p); }
	public static boolean managed(Level l) { return AdventureWorld.managed(l) || SkyIslands.managed(l); }
	public static boolean participant(ServerPlayer p) { return p != null && (PLAYERS.containsKey(p.getUUID()) || SkyIslands.active(p)); }

	// Discards living-activity entities that no running fair round still claims.
	public static boolean retireLivingLoan(Entity entity) {
		// Only tagged living-activity entities in this server's managed adventure level are
		// judged; a false result leaves the entity alone.
		if (!ready || server != entity.level().getServer() || !AdventureWorld.managed(entity.level()) || !entity.entityTags().contains("forest_living_activity")) {
			return false;
		}
		// Stamp stays empty when the entity carries no round tag, which enables the untagged
		// fallbacks below.
		String stamp = entity.entityTags().stream().filter(t -> t.startsWith("forest_living_round:")).findFirst().orElse("");
		for (Round r : ROUNDS) {
			// Only live fair rounds that support living projects can claim an entity.
			if (r.fair == null || r.fair.ended || !FeriaLivingProjects.supports(r.mode)) {
				continue;
			}
			if (stamp.equals("forest_living_round:" + r.id)) {
				return false;
			}
			// Untagged entities survive when they are this round's cart, mule or a tracked mob.
			if (stamp.isEmpty() && r.fair.living != null && (entity == r.fair.living.cart || entity == r.fair.living.mule || r.mobs.contains(entity.getUUID()))) {
				return false;
			}
			// Untagged item entities survive when their custom data names this round's id.
			if (stamp.isEmpty() && r.fair.living != null && entity instanceof ItemEntity item && item.getItem().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
					.getStringOr("forest_class_arena", "").equals(r.id.toString())) {
				return false;
			}
		}
		// No round claimed it, so it is discarded and the result reports whether removal took
		// effect.
		entity.discard();
		return entity.isRemoved();
	}

	/**
	 * Only authorized players on this server get counts; offline, dead or disconnected queue
	 * entries are not counted.
	 */
	public static Component coordination(ServerPlayer p) {
		if (server == null || p.level().getServer() != server || platform == null || !platform.authorized(p)) {
			return Component.translatable("service.braritec_rpg.coordination_unknown");
		}
		var counts = new EnumMap<AdventureMode, Integer>(AdventureMode.class);
		for (var e : QUEUE.entrySet()) {
			var player = server.getPlayerList().getPlayer(e.getKey());
			if (player != null && player.isAlive() && player.connection.isAcceptingMessages()) {
				counts.merge(e.getValue().mode(), 1, Integer::sum);
			}
		}
		// Modes with the fewest players still missing come first, ties broken by more queued; a
		// mode needing 4 with 3 queued (1 missing) precedes one needing 2 with 0 queued (2
		// missing).
		var modes = Arrays.stream(AdventureMode.values()).sorted(Comparator
				.comparingInt((AdventureMode m) -> Math.max(0, m.minimum - counts.getOrDefault(m, 0)))
				.thenComparing(Comparator.comparingInt((AdventureMode m) -> counts.getOrDefault(m, 0)).reversed())).toList();
		// Shown as open only when ready and fewer than 8 rounds run, the same cap tick uses for
		// admission.
		var out = Component.empty().append(Component.translatable("service.braritec_rpg.coordination", ready && ROUNDS.size() < 8
				? Component.translatable("service.braritec_rpg.open") : Component.translatable("service.braritec_rpg.wait")));
		for (var m : modes) {
			out.append("\n").append(Component.translatable("service.braritec_rpg.mode", m.label, counts.getOrDefault(m, 0), m.minimum, Math.max(0, m.minimum - counts.getOrDefault(m, 0))));
		}
		return out.append("\n").append(Component.translatable("service.braritec_rpg.solo"));
	}

	/**
	 * The journal's override is applied first when a journal exists, then SkyIslands adjusts the
	 * result.
	 */
	public static CompoundTag saved(ServerPlayer p, CompoundTag live) { return SkyIslands.saved(p, journal == null ? live : journal.saveOverride(p, live)); }
	/**
	 * Payment recovery is deferred to the next tick through PAYMENTS.
	 */
	public static void join(ServerPlayer p) { SkyIslands.join(p); PAYMENTS.add(p.getUUID()); }

	public static void leaveQueue(ServerPlayer p) { QUEUE.remove(p.getUUID()); ModeSkill.removed(p.getUUID()); }

	/**
	 * Returns 1 on success and 0 through fail.
	 */
	public static int enqueue(ServerPlayer p, String mode, String kit) {
		var m = AdventureMode.find(mode);
		// All fair queuers are funnelled into one fair mode: the first fair mode already queued,
		// or the featured one.
		if (m != null && m.fair()) m=publicFairMode();
		if (!ready || m == null || builds.get(kit) == null) return fail(p, "Modalidad o clase no disponible.");
		if (!platform.authorized(p) || !ClassArena.lobby(p) || ClassArena.activityLocked(p) || !ArenaJournal.canCapture(p)) {
			return fail(p, "Elige una modalidad desde el lobby, sin otra partida ni objetos en el cursor.");
		}
		// A full queue blocks newcomers but still lets queued players change their choice.
		if (QUEUE.size() >= 96 && !QUEUE.containsKey(p.getUUID())) return fail(p, "La cola está llena.");
		// Other queues are left only when the player is new or switches mode; a kit change within
		// the same mode skips this.
		if (!QUEUE.containsKey(p.getUUID()) || QUEUE.get(p.getUUID()).mode != m) {
			ClassArena.leaveQueue(p); platform.leaveOtherQueue(p);
		}
		QUEUE.put(p.getUUID(), new Choice(m, kit));
		ModeSkill.queued(m.id, p.getUUID());
		say(p, "En cola para " + m.label + " con " + builds.get(kit).name() + ". Mínimo " + m.minimum + " jugadores. /juegos salir para cancelar.");
		p.sendSystemMessage(SupporterService.queueRule());
		return 1;
	}

	/**
	 * Round members are marked both out and left so round rules skip them and alive counts drop;
	 * restore does nothing without a journal entry.
	 */
	public static int leave(ServerPlayer p) {
		QUEUE.remove(p.getUUID()); ModeSkill.removed(p.getUUID());
		if (SkyIslands.borrowed(p)) return SkyIslands.leave(p);
		Round r = PLAYERS.get(p.getUUID());
		if (r != null) { FeriaGame.leave(r, p); r.out.add(p.getUUID()); r.left.add(p.getUUID()); PLAYERS.remove(p.getUUID()); }
		restore(p); return 1;
	}
	public static void disconnect(ServerPlayer p) { if (SkyIslands.borrowed(p)) SkyIslands.disconnect(p); else leave(p); }

	/**
	 * Iterates a copy because finish removes from ROUNDS; remaining captured players are restored
	 * before the ledger closes.
	 */
	public static void stop(MinecraftServer s) {
		for (Round r : List.copyOf(ROUNDS)) finish(r, "Partida interrumpida por cierre del servidor.");
		for (ServerPlayer p : s.getPlayerList().getPlayers()) restore(p);
		SkyIslands.stop(s); CityLedger.close(s); ready = false;
	}

	/**
	 * On failure the journal entry is kept and ready drops to false, halting matching for
	 * everyone; the player is disconnected rather than left in a half-restored state.
	 */
	private static void restore(ServerPlayer p) {
		if (journal == null || journal.get(p.getUUID()) == null) return;
		try {
			MUTATING.add(p.getUUID());
			journal.restore(p, platform);
		} catch (Exception e) {
			ready = false;
			LoggerFactory.getLogger("ForestAdventures").error("Activity profile retained for {}", p.getUUID(), e);
			p.connection.disconnect(Component.literal("Tu personaje original está protegido. Recuperación pendiente."));
		} finally { MUTATING.remove(p.getUUID()); }
	}

	/**
	 * Ignores any server other than the one start recorded.
	 */
	public static void tick(MinecraftServer s) {
		if (server != s) return;
		SkyIslands.tick(s);
		if (ready && s.getTickCount()%10 == 0) {
			CityWorld.tick(s);
			FeriaGallery.tick(s);
		}
		// Captured players outside any round get restored here, which also recovers those who
		// return after a round ended while they were offline; non-borrowed players in the
		// adventure level are sent to the hub.
		for (var p : List.copyOf(s.getPlayerList().getPlayers())) {
			if (PAYMENTS.remove(p.getUUID())) CityService.recoverPayment(p);
			if (journal != null && journal.get(p.getUUID()) != null && !PLAYERS.containsKey(p.getUUID())) restore(p);
			if (AdventureWorld.managed(p.level()) && !borrowed(p)) hub(p);
		}
		if (!ready) return;
		// Drops entries whose player is offline, dead, disconnected, unauthorized, outside the
		// lobby, locked or uncapturable, and tells ModeSkill about each drop.
		QUEUE.keySet().removeIf(id -> {
			var p = s.getPlayerList().getPlayer(id);
			var remove =p == null || !p.isAlive() || !p.connection.isAcceptingMessages()
				|| !platform.authorized(p) || !ClassArena.lobby(p) || ClassArena.activityLocked(p) || !ArenaJournal.canCapture(p);
			if (remove) ModeSkill.removed(id);
			return remove;
		});
		var ordered = SupporterService.ordered(QUEUE.keySet());
		// Modes are visited in the order their first queued player appears in SupporterService's
		// ordering.
		for (var m : ordered.stream().filter(QUEUE::containsKey).map(id -> QUEUE.get(id).mode).distinct().toList()) {
			var waiting = ordered.stream().filter(QUEUE::containsKey).filter(id -> QUEUE.get(id).mode == m).toList();
			// Fair modes need at least 2 players even when their minimum is lower; a null result
			// means no group can form yet.
			var chosen = ModeSkill.select(m.id, waiting, m.fair() ? Math.max(2, m.minimum) : m.minimum, m.maximum, teamMode(m));
			if (ready && chosen != null && ROUNDS.size() < 8) {
				var ids = chosen.ids();
				var count = ids.size();
				// Pruning above guarantees every chosen id resolves to an online player this tick.
				var entrants = ids.subList(0, count).stream().map(AdventureGames::player).toList();
				var kits = new HashMap<UUID, String>();
				entrants.forEach(p -> kits.put(p.getUUID(), QUEUE.get(p.getUUID()).kit));
				// admit fills PLAYERS, so the lookup of the first id finds the new round; only
				// queue-formed rounds get rated set here.
				if (admit(m, entrants, kits, chosen.teams())) {
					var r = PLAYERS.get(ids.get(0));
					r.rated = competitive(m);
					ids.forEach(ModeSkill::removed);
				}
			}
		}
		// A copy because finish removes rounds while iterating.
		for (var r : List.copyOf(ROUNDS)) {
			// Cancels once every id has left or is offline.
			if (r.ids.stream().noneMatch(id -> !r.left.contains(id) && player(id) != null)) { finish(r, "Partida cancelada: no quedan jugadores."); continue; }
			// While a job exists the arena is being built and no rules run; job.tick returning
			// true hands over to begin.
			if (r.job != null) { if (r.job.tick(level())) { r.job = null; begin(r); } continue; }
			long now = s.getTickCount();
			for (UUID id : r.ids) {
				ServerPlayer p = player(id); if (p == null || r.left.contains(id)) continue;
				// A due respawn returns the player to play and re-equips them at their spawn.
				if (r.respawn.containsKey(id) && now >= r.respawn.get(id)) { r.respawn.remove(id); r.out.remove(id); equip(r, p); }
				// Active players who leave the slot bounds or the adventure level count as
				// defeated.
				if (!r.out.contains(id) && (!AdventureWorld.inside(r.slot, p.blockPosition()) || p.level() != level())) defeat(p);
				if (!r.mode.jumping() || r.out.contains(id)) continue;
				// Checkpoints are taken in order only, within squared distance 5 of the next one's
				// bottom centre. Reaching 12 reports ticks as seconds, so 1234 ticks shows 61.70
				// s, and breaks because finish removed the round.
				int next = r.checkpoints.getOrDefault(id, 0) + 1;
				if (next <= 12 && p.distanceToSqr(Vec3.atBottomCenterOf(AdventureWorld.checkpoint(r.slot, next))) < 5) {
					r.checkpoints.put(id, next); say(p, "Checkpoint " + next + "/12");
					if (next == 12) { long time = now - r.started; recordTime(p, time); r.skillWinner = r.teams.get(id); finish(r, p.getGameProfile().name() + " termina en " + String.format(Locale.ROOT, "%.2f", time / 20.0) + " s."); break; }
				}
			}
			// A round finished above is skipped for the remaining rules.
			if (!ROUNDS.contains(r)) continue;
			if (r.mode.fair()) { FeriaGame.tick(r); continue; }
			if (r.mode == AdventureMode.INTRIGUE) { IntrigueGame.tick(r); continue; }
			// When one team has nobody alive the other scores a point, e.g. a=0 and b=2 gives team
			// index 1. Three points win; otherwise everyone is revived and re-equipped for the
			// next point.
			if (r.mode == AdventureMode.DUO || r.mode == AdventureMode.TRIO) {
				int a = alive(r, 0), b = alive(r, 1);
				if (a == 0 || b == 0) {
					int winner = a == 0 ? 1 : 0; r.score[winner]++;
					if (r.score[winner] >= 3) { r.skillWinner = winner; finish(r, "Victoria del equipo " + (winner + 1) + " · " + r.score[0] + "–" + r.score[1]); continue; }
					r.out.clear(); for (UUID id : r.ids) if (player(id) != null && !r.left.contains(id)) equip(r, player(id));
				}
			}
			// Ends when at most one player remains; skillWinner is the survivor's index, or -1 for
			// a draw.
			if (r.mode == AdventureMode.SKYWARS && r.ids.stream().filter(id -> !r.out.contains(id) && !r.left.contains(id)).count() <= 1) {
				var winner = r.ids.stream().filter(id -> !r.out.contains(id) && !r.left.contains(id)).findFirst();
				r.skillWinner = winner.map(r.teams::get).orElse(-1);
				finish(r, winner.map(id -> player(id) == null ? "Último superviviente" : player(id).getGameProfile().name() + " gana SkyWars").orElse("Empate")); continue;
			}
			// Spawning retries every 40 ticks until a mob is added. An empty mob set advances the
			// stage, stage 3 completes the dungeon, and stages 1 and 2 first clear a 3-wide by
			// 4-high gap at z -12 or +12.
			if (r.mode == AdventureMode.DUNGEON) {
				if (!r.dungeonSpawned) {
					if (server.getTickCount() >= r.dungeonRetry) spawnDungeon(r);
				} else if (r.mobs.isEmpty()) {
					if (++r.stage == 3) { finish(r, "Mazmorra completada: las tres cámaras y el jefe han sido derrotados."); continue; }
					int z = r.stage == 1 ? -12 : 12;
					for (var pos : BlockPos.betweenClosed(AdventureWorld.at(r.slot, -1, 65, z), AdventureWorld.at(r.slot, 1, 68, z))) level().setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
					spawnDungeon(r);
				}
				if (r.ids.stream().allMatch(id -> r.left.contains(id))) { finish(r, "Expedición terminada."); continue; }
			}
			if (r.mode == AdventureMode.SIEGE && now % 20 == 0) guardTargets(r);
			if (r.mode == AdventureMode.CAPTURE) capture(r);
			if (r.mode == AdventureMode.DOMINATION && now % 20 == 0) domination(r);
			if (r.mode == AdventureMode.SIEGE) {
				// Attackers alternate with round parity: team 0 attacks round 0, team 1 attacks
				// round 1. Channel counts consecutive ticks an active attacker is within 3 blocks
				// (squared 9) of the objective; 100 in a row captures, and any empty tick resets
				// it.
				int attack = r.round % 2;
				boolean near = r.ids.stream().map(AdventureGames::player).filter(Objects::nonNull).anyMatch(p -> !r.out.contains(p.getUUID()) && r.teams.get(p.getUUID()) == attack && p.distanceToSqr(Vec3.atCenterOf(AdventureWorld.at(r.slot, 32, 65, 0))) < 9);
				if (near) r.channel++; else r.channel = 0;
				if (r.channel >= 100) { siegeRound(r, true); continue; }
			}
			if (!ROUNDS.contains(r)) continue;
			// Siege hands timeout to siegeRound as uncaptured; team modes score-decide, other
			// modes keep skillWinner unchanged, and a null value skips rating in finish.
			if (now >= r.deadline) {
				if (r.mode == AdventureMode.SIEGE) siegeRound(r, false);
				else { if (teamMode(r.mode)) r.skillWinner = r.score[0] == r.score[1] ? -1 : r.score[0] > r.score[1] ? 0 : 1; finish(r, "Tiempo agotado · resultado " + r.score[0] + "–" + r.score[1]); }
			}
			// Every 40 ticks the action bar shows the score and remaining seconds, clamped at 0.
			if (ROUNDS.contains(r) && now%40 == 0) for (UUID id : r.ids) { var p = player(id); if (p != null && !r.left.contains(id)) p.sendSystemMessage(Component.literal(r.mode.label + " · " + r.score[0] + "–" + r.score[1] + " · " + Math.max(0, (r.deadline-now)/20) + " s"), true); }
		}
	}
	/**
	 * Modes whose outcome is reported to ModeSkill when a round is rated.
	 */
	private static boolean competitive(AdventureMode m) {return teamMode(m)||m==AdventureMode.SKYWARS||m==AdventureMode.RACE||m==AdventureMode.FAIR||m==AdventureMode.BUILDERS||m==AdventureMode.DROPPER||m==AdventureMode.INTRIGUE||m==AdventureMode.HIDEOUTS;}
	/**
	 * Two-team modes: everything except fair, intrigue, SkyWars, cooperative and jumping modes.
	 */
	public static boolean teamMode(AdventureMode m) {return !m.fair()&&m!=AdventureMode.INTRIGUE&&m!=AdventureMode.SKYWARS&&!m.cooperative()&&!m.jumping();}
	public static boolean privateStart(AdventureMode m,List<ServerPlayer> entrants,Map<UUID,String> kits,Map<UUID,Integer> teams) {
		// Applies the queue's checks plus size bounds, distinct players, an even count for team
		// modes and an existing kit for every entrant; rounds started here stay unrated.
		if(!ready||m==null||entrants.size()<m.minimum||entrants.size()>m.maximum||ROUNDS.size()>=8||entrants.stream().map(Entity::getUUID).distinct().count()!=entrants.size()||(teamMode(m)&&entrants.size()%2!=0)||entrants.stream().anyMatch(p->p==null||!p.isAlive()||!p.connection.isAcceptingMessages()||!platform.authorized(p)||!ClassArena.lobby(p)||ClassArena.activityLocked(p)||!ArenaJournal.canCapture(p)||builds.get(kits.get(p.getUUID()))==null))return false;
		return admit(m,entrants,kits,teams);
	}
	/**
	 * Takes the lowest free slot. Each profile is captured before its id is recorded, so the catch
	 * restores only players actually captured. Non-team modes give each player their own index;
	 * team modes use the supplied team or alternate by i%2. Players stay invulnerable until equip
	 * sets invulnerability per mode, and the new job rebuilds the arena after clean wipes leftover
	 * entities.
	 */
	private static boolean admit(AdventureMode m,List<ServerPlayer> entrants,Map<UUID,String> kits,Map<UUID,Integer> teams) { int slot=0; while(occupied(slot)) slot++; Round r=new Round(m,slot); try {
			for(ServerPlayer p:entrants){ journal.capture(p, r.id); r.ids.add(p.getUUID()); }
			for(int i=0;i<entrants.size();i++){ ServerPlayer p=entrants.get(i); var id=p.getUUID(); r.teams.put(id,!teamMode(m)?i:teams.getOrDefault(id,i%2)); r.kits.put(id,kits.get(id)); QUEUE.remove(id); PLAYERS.put(id,r); p.setPermanentlyInvulnerable(true);}
			ROUNDS.add(r); r.job=new AdventureWorld.Job(slot, m); clean(r); return true;
	} catch(Exception e){ ROUNDS.remove(r); for(var id:r.ids){ PLAYERS.remove(id); var p=player(id); if(p!=null) restore(p);} LoggerFactory.getLogger("ForestAdventures").error("Admission failed; profiles recovered or retained", e); return false;}}
	/**
	 * Keeps public fair queuers in the mode already chosen by others, falling back to
	 * FeriaGame.featured.
	 */
	public static AdventureMode publicFairMode() { return QUEUE.values().stream().map(Choice::mode).filter(AdventureMode::fair).findFirst().orElseGet(FeriaGame::featured); }
	static Round fair(ServerPlayer p) { var r=PLAYERS.get(p.getUUID()); return r != null && r.mode.fair()?r:null; }
	static Round intrigue(ServerPlayer p) { var r=PLAYERS.get(p.getUUID()); return r != null && r.mode==AdventureMode.INTRIGUE?r:null; }

	/**
	 * The deadline is 6000 ticks for siege and 18000 for everything else, counted from this call,
	 * so building time never counts.
	 */
	private static void begin(Round r) {
		r.started = server.getTickCount(); r.deadline = r.started + (r.mode == AdventureMode.SIEGE ? 6000 : 18000); r.out.clear();
		r.respawn.clear();
		r.channel=0;
		for (UUID id : r.ids) { ServerPlayer p = player(id); if (p != null && !r.left.contains(id)) equip(r, p); }
		if (r.mode.fair()) FeriaGame.begin(r); if (r.mode == AdventureMode.INTRIGUE) IntrigueGame.begin(r);
		if (r.mode == AdventureMode.SIEGE) spawnGuards(r);
		if (r.mode == AdventureMode.SKYWARS) loot(r); if (r.mode == AdventureMode.DUNGEON) { r.stage = 0; spawnDungeon(r); }
	}

	/**
	 * Wipes inventory, ender chest, equipment, effects, cooldowns and experience before handing
	 * out the mode's loadout, all inside MUTATING so the teleport passes teleportAllowed.
	 */
	private static void equip(Round r, ServerPlayer p) {
		MUTATING.add(p.getUUID());
		try {
			p.closeContainer(); p.removeAllEffects(); p.getInventory().clearContent(); p.getEnderChestInventory().clearContent();
			for (EquipmentSlot slot : EquipmentSlot.values()) p.setItemSlot(slot, ItemStack.EMPTY);
			ArenaNativeState.normalize(p); ((ArenaCooldownAccess)p.getCooldowns()).forestArenaRestore(new CompoundTag());
			platform.resetTransientCombat(p); p.totalExperience=0; p.experienceLevel=0; p.experienceProgress=0;
			// Race-style modes get no kit, and SkyWars adds starter items. Other modes apply the
			// queued build, and siege adds digging gear plus explosives only for the attacking
			// team.
			if(r.mode.fair()||r.mode.jumping()||r.mode==AdventureMode.SKYWARS||r.mode==AdventureMode.INTRIGUE){platform.prepareRace(p);if(r.mode==AdventureMode.SKYWARS){give(p,Items.STONE_SWORD,1);give(p,Items.STONE_PICKAXE,1);give(p,Items.OAK_PLANKS,32);give(p,Items.COOKED_BEEF,8);}} else { var b=builds.get(r.kits.get(p.getUUID())); platform.applyBuild(p,b); builds.equip(p,b,r.id); if(r.mode==AdventureMode.SIEGE){give(p,Items.DIAMOND_PICKAXE,1);give(p,Items.COBBLESTONE,64); if(r.teams.get(p.getUUID())==r.round%2){give(p,Items.TNT,8);give(p,BuiltInRegistries.ITEM.getValue(Identifier.parse("braritec_rpg:steel_tnt")),16);give(p,Items.FLINT_AND_STEEL,1);}}}
			// Survival only for building modes; permanent invulnerability only in fair, jumping
			// and intrigue.
			p.setGameMode(r.mode.building()?GameType.SURVIVAL:GameType.ADVENTURE); p.setPermanentlyInvulnerable(r.mode.fair()||r.mode.jumping()||r.mode==AdventureMode.INTRIGUE); p.setHealth(p.getMaxHealth()); p.getFoodData().setFoodLevel(20); p.getFoodData().setSaturation(20); p.setAbsorptionAmount(0); p.clearFire(); p.damageCooldownTime=0;
			// Jumping modes respawn at the last checkpoint reached, so progress survives a fall.
			// In team modes the siege attackers, or team 0 outside siege, start at x -34 and the
			// other team at x +34.
			BlockPos spawn=r.mode.fair()?FeriaWorld.spawn(r,r.ids.indexOf(p.getUUID())):r.mode==AdventureMode.INTRIGUE?IntrigueWorld.seat(r.slot,r.ids.indexOf(p.getUUID())):r.mode.jumping()?AdventureWorld.checkpoint(r.slot,r.checkpoints.getOrDefault(p.getUUID(),0)):r.mode==AdventureMode.SKYWARS?AdventureWorld.island(r.slot,r.teams.get(p.getUUID())):r.mode==AdventureMode.DUNGEON?AdventureWorld.at(r.slot,0,65,-32):AdventureWorld.at(r.slot,r.teams.get(p.getUUID())==(r.mode==AdventureMode.SIEGE?r.round%2:0)?-34:34,65,6);
			p.teleportTo(level(),spawn.getX()+.5,spawn.getY(),spawn.getZ()+.5,Set.of(),0,0,false); p.resetFallDistance(); p.inventoryMenu.broadcastFullState();
		} finally { MUTATING.remove(p.getUUID()); }
	}
	private static void give(ServerPlayer p, Item item, int n) { p.getInventory().add(new ItemStack(item, n)); }
	// Eight island chests plus the richer centre chest (index 8).
	private static void loot(Round r) {
		for (int i = 0; i <= 8; i++) {
			BlockPos pos = i == 8 ? AdventureWorld.at(r.slot, 0, 65, 0) : AdventureWorld.island(r.slot, i).offset(2, 0, 2);
			// Positions holding no container block entity are skipped.
			if (level().getBlockEntity(pos) instanceof Container c) {
				c.clearContent();
				c.setItem(0, new ItemStack(i == 8 ? Items.DIAMOND_SWORD : Items.IRON_SWORD));
				c.setItem(1, new ItemStack(i == 8 ? Items.DIAMOND_CHESTPLATE : Items.IRON_CHESTPLATE));
				c.setItem(2, new ItemStack(Items.OAK_PLANKS, 64));
				c.setItem(3, new ItemStack(Items.GOLDEN_APPLE, i == 8 ? 4 : 1));
				c.setItem(4, new ItemStack(Items.BOW));
				c.setItem(5, new ItemStack(Items.ARROW, 16));
				c.setChanged();
			}
		}
	}
	/**
	 * Two golems, copper tier and steel tier, at x centre+26.5 and z -7 and +7; a failed create is
	 * skipped and never tracked.
	 */
	private static void spawnGuards(Round r) { r.mobs.clear(); for (int i=0;i<2;i++){ var spec=GolemCatalog.spec(i==0?FortificationTier.COPPER:FortificationTier.STEEL); MaterialGolem g=GolemCatalog.type(spec).create(level(), EntitySpawnReason.EVENT); if(g!=null){ g.setPos(AdventureWorld.center(r.slot)+26.5, 65.0, i==0?-7.0:7.0); g.setPersistenceRequired(); level().addFreshEntity(g); r.mobs.add(g.getUUID()); } } }
	/**
	 * Each golem targets the nearest eligible player within 30 blocks (squared 900), or clears its
	 * target when none qualifies.
	 */
	private static void guardTargets(Round r) { for (UUID id : r.mobs) if (level().getEntity(id) instanceof IronGolem g) { ServerPlayer target = r.ids.stream().map(AdventureGames::player).filter(Objects::nonNull).filter(p -> guardianEnemy(g, p) && g.distanceToSqr(p) < 900).min(Comparator.comparingDouble(g::distanceToSqr)).orElse(null); g.setTarget(target); } }
	/**
	 * True only for active attackers of the current siege round after building, and only against
	 * that round's own golems.
	 */
	public static boolean guardianEnemy(IronGolem g,LivingEntity target){if(!(target instanceof ServerPlayer p))return false;var r=PLAYERS.get(p.getUUID());return r!=null&&r.mode==AdventureMode.SIEGE&&r.job==null&&r.mobs.contains(g.getUUID())&&!r.out.contains(p.getUUID())&&r.teams.get(p.getUUID())==r.round%2;}
	/**
	 * Removing the id from every dungeon round's mobs is what lets tick see an empty set and
	 * advance the stage.
	 */
	public static void confirmedDungeonDeath(ServerLevel world,UUID id){if(server==null||world.getServer()!=server)return;for(var round:ROUNDS)if(round.mode==AdventureMode.DUNGEON)round.mobs.remove(id);}
	/**
	 * Moves tracking to the converted entity so the stage still waits for it; returns whether any
	 * round held the original.
	 */
	public static boolean convertedDungeonFoe(ServerLevel world,UUID original,UUID converted){if(server==null||world.getServer()!=server||original.equals(converted))return false;boolean rebound=false;for(var round:ROUNDS)if(round.mode==AdventureMode.DUNGEON&&round.mobs.remove(original)){round.mobs.add(converted);rebound=true;}return rebound;}
	/**
	 * Spawns 3 + 2 per player, so 3 players give 9 mobs, in a grid of 4 columns 4 blocks apart and
	 * rows 3 apart, shifted 26 blocks in z per stage. The first stage-2 mob is the boss with 180 +
	 * 40 per player health, 300 for 3 players. dungeonSpawned is true only if something was added;
	 * otherwise a retry comes after 40 ticks.
	 */
	private static void spawnDungeon(Round r){r.mobs.clear();r.dungeonSpawned=false;r.dungeonRetry=server.getTickCount()+40;int count=3+r.ids.size()*2;for(int i=0;i<count;i++){EntityType<? extends Monster> type=r.stage==0?EntityTypes.ZOMBIE:r.stage==1?EntityTypes.SKELETON:EntityTypes.WITHER_SKELETON;Monster mob=type.create(level(),EntitySpawnReason.EVENT);if(mob!=null){mob.setPos(AdventureWorld.center(r.slot)-6+(i%4)*4,65,-26+r.stage*26+(i/4)*3);mob.setPersistenceRequired();if(r.stage==2&&i==0){mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(180+40*r.ids.size());mob.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(18);mob.setHealth(mob.getMaxHealth());mob.setCustomName(Component.literal("Custodio de la Cripta"));mob.setCustomNameVisible(true);}if(level().addFreshEntity(mob))r.mobs.add(mob.getUUID());else mob.discard();}}r.dungeonSpawned=!r.mobs.isEmpty();}
	/**
	 * flags[t] is the enemy player carrying team t's relic and is cleared when that carrier is
	 * out, left or offline. A carrier picks it up within squared 6 of team t's base (team 0 at x
	 * -32). They score at their own base within squared 9, only while their own relic is not
	 * carried; 3 captures win.
	 */
	private static void capture(Round r) { for(int t=0;t<2;t++){UUID carrier=r.flags[t];if(carrier!=null&&(r.out.contains(carrier)||r.left.contains(carrier)||player(carrier)==null)){r.flags[t]=null;carrier=null;}if(carrier==null){for(UUID id:r.ids){ServerPlayer p=player(id);if(p==null||r.out.contains(id)||r.left.contains(id)||r.teams.get(id)==t)continue;if(p.distanceToSqr(Vec3.atCenterOf(AdventureWorld.at(r.slot,t==0?-32:32,65,0)))<6){r.flags[t]=id;say(p,"Llevas la reliquia enemiga. Regresa a tu base con tu reliquia protegida.");break;}}}else{ServerPlayer p=player(carrier);int own=r.teams.get(carrier);if(p.distanceToSqr(Vec3.atCenterOf(AdventureWorld.at(r.slot,own==0?-32:32,65,0)))<9&&r.flags[own]==null){r.score[own]++;r.flags[t]=null;if(r.score[own]>=3){r.skillWinner=own;finish(r,"Equipo "+(own+1)+" captura tres reliquias.");return;}}}} }
	/**
	 * Three nodes at x -24, 0 and 24. When only one team stands within 5 blocks, progress moves
	 * toward -5 for team 0 or +5 for team 1, and reaching either end takes the node and colours
	 * the wool below. Each held node adds 1 per call, made every 20 ticks, so holding 2 nodes
	 * reaches 180 in 90 seconds.
	 */
	private static void domination(Round r) { for(int n=0;n<3;n++){BlockPos at=AdventureWorld.at(r.slot,-24+n*24,65,0);Set<Integer> present=new HashSet<>();for(UUID id:r.ids){ServerPlayer p=player(id);if(p!=null&&!r.out.contains(id)&&!r.left.contains(id)&&p.distanceToSqr(Vec3.atCenterOf(at))<25)present.add(r.teams.get(id));}if(present.size()==1){int t=present.iterator().next();r.progress[n]+=t==0?-1:1;r.progress[n]=Math.clamp(r.progress[n],-5,5);if(Math.abs(r.progress[n])==5){r.nodes[n]=t;level().setBlock(at.below(),(t==0?Blocks.WOOL.blue():Blocks.WOOL.red()).defaultBlockState(),Block.UPDATE_ALL);}}if(r.nodes[n]>=0)r.score[r.nodes[n]]++;}if(r.score[0]>=180||r.score[1]>=180){r.skillWinner=r.score[0]==r.score[1]?-1:r.score[0]>r.score[1]?0:1;finish(r,"Dominación · "+r.score[0]+"–"+r.score[1]);} }
	/**
	 * Stores the capture time in ticks, or Integer.MAX_VALUE when uncaptured. After the first
	 * assault the slot is wiped and rebuilt while players wait in the hub, and begin later resets
	 * the deadline. After the second the faster capture wins, and two misses draw.
	 */
	private static void siegeRound(Round r, boolean captured) { r.siegeTimes[r.round] = captured ? (int)(server.getTickCount() - r.started) : Integer.MAX_VALUE; if (r.round++ == 0) { clean(r); r.job = new AdventureWorld.Job(r.slot, r.mode); for (UUID id : r.ids) { ServerPlayer p = player(id); if (p != null && !r.left.contains(id)) { p.setPermanentlyInvulnerable(true); hub(p); say(p, "Cambio de bandos: se restaura la fortaleza."); } } }
		else { String winner = r.siegeTimes[0] == r.siegeTimes[1] ? "Empate" : r.siegeTimes[0] < r.siegeTimes[1] ? "Gana el equipo 1" : "Gana el equipo 2"; r.skillWinner = r.siegeTimes[0] == r.siegeTimes[1] ? -1 : r.siegeTimes[0] < r.siegeTimes[1] ? 0 : 1; finish(r, winner + " · comparación de captura en ambos asaltos."); } }

	/**
	 * Returns true when the defeat was handled here. Jumping modes resume at once from the last
	 * checkpoint; a third dungeon death removes the player from the round and restores them.
	 * Others spectate, returning after 100 ticks only in the respawning modes, while SkyWars, duo
	 * and trio wait for the next point or the end.
	 */
	public static boolean defeat(ServerPlayer p) {
		if (SkyIslands.borrowed(p)) return SkyIslands.defeat(p);
		Round r = PLAYERS.get(p.getUUID()); if (r == null) return false;
		if (r.mode.fair()) { FeriaGame.boundary(r,p); return true; }
		if (r.mode == AdventureMode.INTRIGUE) { IntrigueGame.boundary(r,p); return true; }
		p.setHealth(p.getMaxHealth()); p.setPermanentlyInvulnerable(true); p.clearFire(); r.out.add(p.getUUID()); if (r.mode.jumping()) { equip(r, p); r.out.remove(p.getUUID()); return true; }
		if (r.mode == AdventureMode.DUNGEON && r.deaths.merge(p.getUUID(), 1, Integer::sum) >= 3) { r.left.add(p.getUUID()); PLAYERS.remove(p.getUUID()); restore(p); return true; }
		p.setGameMode(GameType.SPECTATOR); if (r.mode == AdventureMode.SIEGE || r.mode==AdventureMode.CAPTURE || r.mode==AdventureMode.DOMINATION || r.mode == AdventureMode.DUNGEON) r.respawn.put(p.getUUID(), server.getTickCount() + 100L); return true;
	}
	/**
	 * Opponents must share a built round in a PvP mode, both be active, and sit on different
	 * teams.
	 */
	public static boolean enemy(ServerPlayer a,ServerPlayer b){if(a==null||b==null)return false;Round r=PLAYERS.get(a.getUUID());return r!=null&&r==PLAYERS.get(b.getUUID())&&r.job==null&&r.mode!=AdventureMode.INTRIGUE&&!r.mode.fair()&&!r.mode.jumping()&&!r.mode.cooperative()&&!r.out.contains(a.getUUID())&&!r.out.contains(b.getUUID())&&!Objects.equals(r.teams.get(a.getUUID()),r.teams.get(b.getUUID()));}
	/**
	 * Returns whether the damage may apply. In caravan only sourceless damage or the round's own
	 * mobs hurt players; elsewhere environmental damage, self-damage and enemy damage pass.
	 */
	public static boolean damage(ServerPlayer p, DamageSource s) {
		if (SkyIslands.borrowed(p)) return SkyIslands.damage(p,s);
		var r=PLAYERS.get(p.getUUID());if(r!=null&&r.mode==AdventureMode.CARAVAN){if(r.job!=null||r.out.contains(p.getUUID()))return false;var source=s.getEntity();return source==null||r.mobs.contains(source.getUUID());}
		if(r==null||r.job!=null||r.out.contains(p.getUUID())||r.mode.fair()||r.mode.jumping()||r.mode==AdventureMode.INTRIGUE)return false;var a=ClassArena.owner(s.getEntity());return a==null||a==p||enemy(a,p);
	}
	/**
	 * In caravan only the round's mobs may be hit. Other fair hits go to FeriaGame and intrigue
	 * kills to IntrigueGame, with the vanilla hit cancelled; otherwise mobs count only in dungeons
	 * or for siege attackers.
	 */
	public static boolean attack(ServerPlayer p, Entity e) {
		if (SkyIslands.borrowed(p)) return SkyIslands.attack(p, e);
		var r=PLAYERS.get(p.getUUID());
		if(r!=null&&r.mode.fair()){if(r.mode==AdventureMode.CARAVAN)return r.job==null&&!r.out.contains(p.getUUID())&&r.mobs.contains(e.getUUID());FeriaGame.attack(r,p,e);return false;}
		if(r!=null&&r.mode==AdventureMode.INTRIGUE){if(e instanceof ServerPlayer q)IntrigueGame.kill(p,q);return false;}
		return r!=null&&r.job==null&&!r.out.contains(p.getUUID())&&(e instanceof ServerPlayer q?enemy(p,q):r.mobs.contains(e.getUUID())&&(r.mode==AdventureMode.DUNGEON||r.mode==AdventureMode.SIEGE&&r.teams.get(p.getUUID())==r.round%2));
	}
	/**
	 * Ender pearls and chorus fruit are always refused for round players, since both move players.
	 */
	public static boolean usable(ServerPlayer p, ItemStack s) { if (SkyIslands.borrowed(p)) return true; var r=PLAYERS.get(p.getUUID());return r!=null&&r.job==null&&!r.out.contains(p.getUUID())&&!r.mode.jumping()&&r.mode!=AdventureMode.INTRIGUE&&!s.is(Items.ENDER_PEARL)&&!s.is(Items.CHORUS_FRUIT); }
	/**
	 * Building modes allow edits only inside the slot and between y 65 and 89.
	 */
	public static boolean blocks(ServerPlayer p, BlockPos pos) { if (SkyIslands.borrowed(p)) return SkyIslands.allowed(p,pos);Round r=PLAYERS.get(p.getUUID());if(r!=null&&r.mode.fair())return FeriaGame.blocks(r,p,pos);return r != null && r.job == null && r.mode.building() && !r.out.contains(p.getUUID()) && p.level() == level() && AdventureWorld.inside(r.slot, pos) && pos.getY() > 64 && pos.getY() < 90; }
	/**
	 * In siege only defenders, the team not matching round parity, get control.
	 */
	public static boolean controls(ServerPlayer p, BlockPos pos) { if(SkyIslands.active(p))return SkyIslands.allowed(p,pos);var r=PLAYERS.get(p.getUUID());return r!=null&&r.mode==AdventureMode.SIEGE&&r.teams.get(p.getUUID())!=r.round%2&&blocks(p,pos); }
	/**
	 * Allows SkyWars chest use, defenders operating arcane gates, and builders placing block items
	 * or lighting with flint and steel.
	 */
	public static boolean blockUse(ServerPlayer p, ItemStack stack, BlockPos pos) { if(SkyIslands.borrowed(p))return SkyIslands.allowed(p,pos);Round r=PLAYERS.get(p.getUUID());if(r!=null&&r.mode.fair())return FeriaGame.use(r,p,stack,pos);return r!=null&&r.job==null&&!r.out.contains(p.getUUID())&&r.mode==AdventureMode.SKYWARS&&AdventureWorld.inside(r.slot,pos)&&p.level()==level()&&level().getBlockState(pos).is(Blocks.CHEST)||controls(p,pos)&&p.level().getBlockState(pos).getBlock() instanceof ArcaneGateBlock||blocks(p,pos)&&(stack.getItem() instanceof BlockItem||stack.is(Items.FLINT_AND_STEEL)); }
	public static boolean containers(ServerPlayer p) { return SkyIslands.borrowed(p) || PLAYERS.containsKey(p.getUUID())&&(PLAYERS.get(p.getUUID()).mode==AdventureMode.SKYWARS||PLAYERS.get(p.getUUID()).mode.fair()); }
	public static boolean pickup(ServerPlayer p,Entity item){var round=PLAYERS.get(p.getUUID());if(round!=null&&FeriaLivingProjects.supports(round.mode)){return FeriaLivingProjects.pickup(round,p,item);}return participant(p)&&p.level()==item.level()&&(SkyIslands.borrowed(p)?SkyIslands.allowed(p,item.blockPosition()):(PLAYERS.get(p.getUUID()).mode==AdventureMode.SKYWARS||FeriaGame.blocks(PLAYERS.get(p.getUUID()),p,item.blockPosition()))&&AdventureWorld.inside(PLAYERS.get(p.getUUID()).slot,item.blockPosition()));}
	/**
	 * Explosions break terrain only inside the slot of a siege round that is past building.
	 */
	public static boolean terrainExplosion(ServerLevel l,Vec3 pos){if(!AdventureWorld.managed(l))return false;return ROUNDS.stream().anyMatch(r->r.job==null&&r.mode==AdventureMode.SIEGE&&AdventureWorld.inside(r.slot,BlockPos.containing(pos)));}

	/**
	 * Returns true for the commands a participant may still run: leaving, lobby, island commands
	 * for SkyIslands players, and the commands each active mode accepts.
	 */
	public static boolean command(ServerPlayer p, String text) { var t=text.strip().replaceFirst("^/",""); return fair(p) != null && FeriaGame.command(t)||intrigue(p) != null && IntrigueGame.command(t) || t.equals("juegos salir") || t.equals("lobby") || SkyIslands.borrowed(p)&&(t.equals("isla") || t.equals("isla salir") || t.startsWith("isla canjear ")); }
	private static int alive(Round r, int team) { return (int) r.ids.stream().filter(id -> r.teams.get(id) == team && !r.out.contains(id) && !r.left.contains(id) && player(id) != null).count(); }
	static void finish(Round r, String result) { finish(r,p->Component.literal(result)); }
	/**
	 * The ROUNDS removal makes a second call do nothing. Players still mapped to this round are
	 * unlinked and, if online, restored; offline ones keep their journal entry and are restored by
	 * tick on return.
	 */
	static void finish(Round r, Function<ServerPlayer,Component> result) { if(!ROUNDS.remove(r))return; if(r.rated&&r.skillWinner!=null)ModeSkill.result(r.id,r.mode.id,r.teams,r.skillWinner);for(UUID id:r.ids){if(!PLAYERS.remove(id,r))continue;ServerPlayer p=player(id);if(p!=null){FeriaGame.leave(r,p);p.sendSystemMessage(result.apply(p));restore(p);}}clean(r); }
	/**
	 * Discards every non-player entity in a 96 by 96 box around the slot centre, from y 0 to 150.
	 */
	private static void clean(Round r) { FeriaLivingProjects.cleanup(r);for (Entity e: level().getEntities((Entity)null,new AABB(AdventureWorld.center(r.slot)-48,0,-48,AdventureWorld.center(r.slot)+48,150,48),e->!(e instanceof ServerPlayer))) e.discard(); }
	private static boolean occupied(int s){return ROUNDS.stream().anyMatch(r->r.slot==s);} static ServerLevel level() { return server.getLevel(AdventureWorld.LEVEL); } static ServerPlayer player(UUID id) { return server.getPlayerList().getPlayer(id); }
	/**
	 * The teleport runs under MUTATING so teleportAllowed lets it through.
	 */
	public static void hub(ServerPlayer p) { MUTATING.add(p.getUUID()); try{var l=server.getLevel(ResourceKey.create(Registries.DIMENSION,IndustryCatalog.id("official_lobby")));if(l!=null)p.teleportTo(l,.5,65,-18.5,Set.of(),0,0,false);} finally { MUTATING.remove(p.getUUID()); } }
	/**
	 * Round players may only teleport within their own slot in the adventure level; players
	 * outside rounds and SkyIslands are unrestricted here.
	 */
	public static boolean teleportAllowed(ServerPlayer p, ServerLevel dest, BlockPos pos) { if (MUTATING.contains(p.getUUID()) || SkyIslands.mutating(p)) return true; if(SkyIslands.borrowed(p))return SkyIslands.managed(dest)&&SkyIslands.allowed(p,pos);Round r=PLAYERS.get(p.getUUID());return r==null||dest==level()&&AdventureWorld.inside(r.slot,pos); }
	/**
	 * The best time is stored in ticks and replaced only by a strictly lower value.
	 */
	private static void recordTime(ServerPlayer p,long ticks){var ledger=CityLedger.get(server);var a=ledger.account(p.getUUID());if(!a.has("parkourBest")||ticks<a.get("parkourBest").getAsLong()){a.addProperty("parkourBest",ticks);ledger.save(p.getUUID(),a);say(p,"Nuevo récord personal.");}}
	public static int menu(ServerPlayer p) { p.sendSystemMessage(Component.literal("[Crear sala privada / entrar por código]").withStyle(s->s.withColor(0x6FE1CD).withClickEvent(new ClickEvent.RunCommand("/sala")))); say(p,"Actividades · equipo y personaje originales protegidos · sin premios transferibles al Survival"); p.sendSystemMessage(Component.literal("[Feria de Forest: ocho modalidades y práctica]").withStyle(s->s.withColor(0xC5B4F4).withClickEvent(new ClickEvent.RunCommand("/feria")))); for (var m: AdventureMode.values()) if (!m.fair()) p.sendSystemMessage(Component.literal("["+m.label+"] · "+m.minimum+"–"+m.maximum+" jugadores").withStyle(s->s.withColor(0xDBBC75).withClickEvent(new ClickEvent.RunCommand("/juegos entrar "+m.id+" espada")))); p.sendSystemMessage(Component.literal("[SkyBlock: isla y progreso propios]").withStyle(s->s.withColor(0x80CCAD).withClickEvent(new ClickEvent.RunCommand("/isla")))); say(p,"Para elegir clase: /juegos entrar <modalidad> <clase>. /juegos salir para regresar."); return 1; }
	/**
	 * Registers /juegos with salir and entrar <modalidad> <clase>; class suggestions stay empty
	 * until builds are loaded.
	 */
	public static void commands(CommandDispatcher<CommandSourceStack> d) { CityService.commands(d); SkyIslands.commands(d); FeriaGame.commands(d); d.register(Commands.literal("juegos").executes(c->menu(c.getSource().getPlayerOrException())) .then(Commands.literal("salir").executes(c->leave(c.getSource().getPlayerOrException()))) .then(Commands.literal("entrar").then(Commands.argument("modalidad",StringArgumentType.word()).suggests((c,b)->{for(var m:AdventureMode.values())b.suggest(m.id);return b.buildFuture();}).then(Commands.argument("clase",StringArgumentType.word()).suggests((c,b)->{if(builds!=null)for(var k:builds.all())b.suggest(k.id());return b.buildFuture();}).executes(c->AdventureGames.enqueue(c.getSource().getPlayerOrException(),StringArgumentType.getString(c,"modalidad"),StringArgumentType.getString(c,"clase")))))));}
	private static void say(ServerPlayer p, String s) { p.sendSystemMessage(Component.literal(s)); } private static int fail(ServerPlayer p,String s){say(p,s);return 0;} private AdventureGames() {}
	/**
	 * teams holds indexes into score, 0 or 1 in team modes. siegeTimes starts at Integer.MAX_VALUE
	 * as "not captured", nodes at -1 as unowned, and flags holds one carrier per team. job is
	 * non-null only while the arena is building, and skillWinner stays null until a rule decides
	 * it.
	 */
	static final class Round { boolean rated,dungeonSpawned,practice;long dungeonRetry; Integer skillWinner; FeriaGame.State fair; IntrigueGame.State intrigue;final UUID id=UUID.randomUUID(); final AdventureMode mode; final int slot; final List<UUID> ids=new ArrayList<>(); final Map<UUID,Integer> teams=new HashMap<>(),checkpoints=new HashMap<>(),deaths=new HashMap<>(); final Map<UUID,String> kits=new HashMap<>(); final Map<UUID,Long> respawn=new HashMap<>(); final Set<UUID> out=new HashSet<>(),left=new HashSet<>(),mobs=new HashSet<>(); final int[] score={0,0},siegeTimes={Integer.MAX_VALUE,Integer.MAX_VALUE},nodes={-1,-1,-1},progress={0,0,0}; final UUID[] flags=new UUID[2]; AdventureWorld.Job job; long started,deadline; int stage,round,channel; Round(AdventureMode m,int s){mode=m;slot=s;} }
}
