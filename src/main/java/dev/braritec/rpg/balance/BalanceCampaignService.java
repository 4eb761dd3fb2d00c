/*
 * Collects per-player balance counters from gameplay hooks and appends each event as one JSON line
 * to a UTC-dated file under the world folder. State is kept per server instance: a salt, the live
 * sessions keyed by player UUID, and the config last read. Public record methods and the event
 * hooks bump session counters, then build an event from the player's current stats. A single
 * background writer turns that event into JSON and writes it. initialize must run once before any
 * hook fires, and server stop ends every open session and then waits for the write queue to drain.
 */
package dev.braritec.rpg.balance;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.config.RpgServerConfig;
import dev.braritec.rpg.config.RpgServerConfigService;
import dev.braritec.rpg.energy.PlayerEnergyAttachments;
import dev.braritec.rpg.energy.PlayerEnergyData;
import dev.braritec.rpg.feedback.BalanceFeedbackAnswers;
import dev.braritec.rpg.mmr.PlayerMmrAttachments;
import dev.braritec.rpg.mmr.PlayerMmrViewData;
import dev.braritec.rpg.progression.PlayerProgressionAttachments;
import dev.braritec.rpg.progression.PlayerProgressionData;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;
import dev.braritec.rpg.thirst.PlayerThirstAttachments;
import dev.braritec.rpg.thirst.PlayerThirstData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.level.storage.LevelResource;

/** Records local, pseudonymous telemetry for balance campaigns. */
public final class BalanceCampaignService {
	public static final String DIRECTORY_NAME = "braritec-rpg-balance";
	/**
	 * HTML escaping is off, so characters such as < > = in strings appear as-is in the JSON lines.
	 */
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	/**
	 * Keyed by server object identity; every read and removal synchronizes on this map.
	 */
	private static final Map<MinecraftServer, RuntimeState> STATES = new IdentityHashMap<>();
	/**
	 * One thread means appends run in the order they were queued. Being a daemon, it does not keep
	 * the JVM alive on shutdown.
	 */
	private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(runnable -> {
		final var thread = new Thread(runnable, "braritec-rpg-balance-writer");
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * Makes repeated initialize calls no-ops, so handlers are registered once.
	 */
	private static boolean initialized;

	private BalanceCampaignService() {
	}

	public static void initialize() {
		if (initialized) {
			return;
		}
		initialized = true;
		ServerPlayerEvents.JOIN.register(player -> event(player, "session_start", "join"));
		ServerPlayerEvents.LEAVE.register(player -> finish(player, "disconnect"));
		ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
			if (entity instanceof ServerPlayer player && enabled(player)) {
				// The counter is raised before the event is built, so the death event's own
				// counter snapshot already includes this death.
				session(player).deaths++;
				event(player, "death", "gameplay");
			}
		});
		RpgServerTickCoordinator.register("balance_campaign", 20, BalanceCampaignService::tick);
		ServerLifecycleEvents.SERVER_STARTED.register(BalanceCampaignService::prepare);
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			final RuntimeState state;
			// The state is taken out of the map first, so a later lookup for this server starts
			// fresh. The removed state is still handed to finish so open sessions can be closed
			// with their salt and session ids.
			synchronized (STATES) {
				state = STATES.remove(server);
			}
			if (state != null) {
				for (ServerPlayer player : server.getPlayerList().getPlayers()) {
					BalanceCampaignService.finish(player, "server_stop", state);
				}
				// Blocks for up to 10 seconds so the session_end lines queued above reach disk
				// before shutdown continues.
				flushWriter();
			}
		});
		BraritecRpgMod.LOGGER.info(
				"Telemetria local y seudonima de campanas de balance registrada.");
	}

	/**
	 * Only raises the counter and writes no line; the count appears in the counters of the
	 * player's next event.
	 */
	public static void recordFood(ServerPlayer player) {
		if (!enabled(player)) {
			return;
		}
		final var session = session(player);
		session.foods++;
	}

	public static void recordDrink(ServerPlayer player, String kind) {
		if (!enabled(player)) {
			return;
		}
		final var session = session(player);
		session.drinks++;
		event(player, "consumption", sanitize(kind));
	}

	/**
	 * Zero or negative rank changes are ignored and produce no event.
	 */
	public static void recordProgression(ServerPlayer player, int ranks) {
		if (!enabled(player) || ranks <= 0) {
			return;
		}
		final var session = session(player);
		session.progressionRanks += ranks;
		event(player, "progression", "rank");
	}

	/**
	 * rewards counts calls while rewardUnits sums amounts: calls with 3 and then 5 units give
	 * rewards 2 and rewardUnits 8.
	 */
	public static void recordReward(ServerPlayer player, String source, int units) {
		if (!enabled(player) || units <= 0) {
			return;
		}
		final var session = session(player);
		session.rewards++;
		session.rewardUnits += units;
		event(player, "reward", sanitize(source));
	}

	/**
	 * A delta of +4 adds 4 to mmrGained and -3 adds 3 to mmrLost. A zero delta changes neither but
	 * still writes an event. The pve_kill check uses the raw source, before it is sanitized.
	 */
	public static void recordMmr(ServerPlayer player, String source, int delta) {
		if (!enabled(player)) {
			return;
		}
		final var session = session(player);
		if (delta > 0) {
			session.mmrGained += delta;
		}
		if (delta < 0) {
			session.mmrLost += -delta;
		}
		if ("pve_kill".equals(source)) {
			session.pveKills++;
		}
		event(player, "mmr", sanitize(source));
	}

	public static void recordCombatLogout(ServerPlayer player) {
		if (!enabled(player)) {
			return;
		}
		session(player).combatLogouts++;
		event(player, "combat_logout", "rated");
	}

	/**
	 * Bad input throws even when telemetry is off. Otherwise the returned context carries the same
	 * session id, profile key and stage that were written in the feedback event.
	 */
	public static FeedbackContext recordHumanFeedback(ServerPlayer player, BalanceFeedbackAnswers answers) {
		if (player == null || answers == null || !answers.complete()) {
			throw new IllegalArgumentException("Complete balance feedback is required");
		}
		if (!enabled(player)) {
			return FeedbackContext.disabled();
		}
		final var state = state(player.level().getServer());
		state.lastConfig = RpgServerConfigService.current(player.level().getServer());
		return event(player, "human_feedback", answers.topic().name().toLowerCase(Locale.ROOT), state, answers);
	}

	public static void recordAbandonment(ServerPlayer player, String reason) {
		if (!enabled(player)) {
			return;
		}
		session(player).explicitAbandonments++;
		event(player, "campaign_abandonment", sanitize(reason));
	}

	/**
	 * Sums only live sessions. Because counters reset on each stage change, totals cover each
	 * session's current stage only. eventsWritten counts events queued, not writes confirmed.
	 * Calling this creates the server state, and so the salt file, if it does not exist yet.
	 */
	public static Summary summary(MinecraftServer server) {
		final var state = state(server);
		long deaths = 0;
		long foods = 0;
		long drinks = 0;
		long rewards = 0;
		for (Session session : state.sessions.values()) {
			deaths += session.deaths;
			foods += session.foods;
			drinks += session.drinks;
			rewards += session.rewards;
		}
		return new Summary(state.sessions.size(), state.eventsWritten, deaths, foods, drinks, rewards,
				directory(server).toString());
	}

	private static void tick(MinecraftServer server) {
		final var activeConfig = RpgServerConfigService.current(server);
		final var config = activeConfig.balanceTelemetry();
		if (!config.enabled()) {
			return;
		}
		RuntimeState state = state(server);
		state.lastConfig = activeConfig;
		long now = System.currentTimeMillis();
		// lastSnapshotMillis starts at 0, so the first enabled tick emits snapshots at once. After
		// that, with a 300-second interval, the next batch comes once 300,000 ms have passed.
		if (now - state.lastSnapshotMillis < config.snapshotIntervalSeconds() * 1000L) {
			return;
		}
		state.lastSnapshotMillis = now;
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			event(player, "snapshot", "periodic");
		}
	}

	private static void prepare(MinecraftServer server) {
		final var state = state(server);
		state.lastConfig = RpgServerConfigService.current(server);
		final var config = state.lastConfig.balanceTelemetry();
		final var directory = directory(server);
		// Pruning is queued on the writer, so it finishes before any append queued after it. It
		// uses the retention setting read at server start.
		WRITER.execute(() -> prune(directory, config.retentionDays()));
	}

	private static void finish(ServerPlayer player, String reason) {
		final var state = state(player.level().getServer());
		state.lastConfig = RpgServerConfigService.current(player.level().getServer());
		finish(player, reason, state);
	}

	/**
	 * Reads the cached config rather than the live one, because on server stop the state has
	 * already left the map. The session is removed after its end event is written, so a player who
	 * rejoins gets a new session id.
	 */
	private static void finish(ServerPlayer player, String reason, RuntimeState state) {
		if (!state.lastConfig.balanceTelemetry().enabled()) {
			return;
		}
		event(player, "session_end", reason, state);
		state.sessions.remove(player.getUUID());
	}

	private static void event(ServerPlayer player, String type, String detail) {
		if (!enabled(player)) {
			return;
		}
		final var state = state(player.level().getServer());
		// Refreshing the cached config on every event keeps the profile key and stage limits in
		// line with the current settings.
		state.lastConfig = RpgServerConfigService.current(player.level().getServer());
		event(player, type, detail, state);
	}

	private static FeedbackContext event(ServerPlayer player, String type, String detail, RuntimeState state) {
		return event(player, type, detail, state, null);
	}

	private static FeedbackContext event(ServerPlayer player, String type, String detail, RuntimeState state,
			BalanceFeedbackAnswers humanFeedback) {
		final var session = state.sessions.computeIfAbsent(player.getUUID(), ignored -> new Session());
		final long playTicks = player.getStats().getValue(Stats.CUSTOM, Stats.PLAY_TIME);
		final var config = state.lastConfig.balanceTelemetry();
		PlayerProgressionData progression = PlayerProgressionAttachments.getOrCreate(player);
		PlayerMmrViewData mmr = PlayerMmrAttachments.get(player);
		PlayerThirstData thirst = PlayerThirstAttachments.getOrCreate(player);
		PlayerEnergyData energy = PlayerEnergyAttachments.getOrCreate(player);
		final var campaignStage = BalanceCampaignStage.fromPlayTicks(playTicks, config);
		// If the stage changed, the counters reset before the snapshot below, so the event reports
		// the new stage with zeroed counts.
		session.enterStage(campaignStage);
		final var profile = configKey(state.lastConfig);
		// Health is rounded to one decimal, so 17.46 becomes 174.6, then 175, then 17.5.
		// playSeconds is ticks / 20, and stageSeconds is clamped at zero if the clock moves
		// backwards. mmr is 0 until the view data is synced.
		final var event = new CampaignEvent(
				2,
				Instant.now().toString(),
				type,
				detail,
				session.sessionId.toString(),
				playerKey(state.salt, player.getUUID()),
				profile,
				campaignStage.name(),
				playTicks / 20L,
				Math.max(0L, System.currentTimeMillis() - session.stageStartedMillis) / 1000L,
				player.level().dimension().identifier().toString(),
				progression.rpgRank(),
				progression.spentAttributePoints(),
				mmr.synced() ? mmr.rating() : 0,
				Math.round(player.getHealth() * 10.0F) / 10.0F,
				player.getFoodData().getFoodLevel(),
				thirst.thirstLevel(),
				energy.energyLevel(),
				session.snapshot(),
				humanFeedback == null ? null : HumanFeedback.from(humanFeedback));
		state.eventsWritten++;
		// The file name comes from the UTC date when the event is queued, so events after midnight
		// UTC go to a new file.
		final var file = directory(player.level().getServer())
				.resolve("campaign-" + LocalDate.now(ZoneOffset.UTC) + ".jsonl");
		// Gson serialization runs on the writer thread. The counters were already copied into an
		// immutable record, so later changes do not leak into the line.
		WRITER.execute(() -> append(file, GSON.toJson(event) + System.lineSeparator()));
		return new FeedbackContext(true, session.sessionId.toString(), profile, campaignStage.name());
	}

	private static boolean enabled(ServerPlayer player) {
		return player != null
				&& RpgServerConfigService.current(player.level().getServer()).balanceTelemetry().enabled();
	}

	/**
	 * Also applies any stage change, so the caller's increment lands in the counters of the
	 * current stage.
	 */
	private static Session session(ServerPlayer player) {
		final var session = state(player.level().getServer()).sessions
				.computeIfAbsent(player.getUUID(), ignored -> new Session());
		final long playTicks = player.getStats().getValue(Stats.CUSTOM, Stats.PLAY_TIME);
		session.enterStage(BalanceCampaignStage.fromPlayTicks(playTicks,
				RpgServerConfigService.current(player.level().getServer()).balanceTelemetry()));
		return session;
	}

	private static RuntimeState state(MinecraftServer server) {
		synchronized (STATES) {
			// State is created lazily on first use. Loading the salt does file IO while holding
			// the map lock.
			return STATES.computeIfAbsent(server, ignored -> new RuntimeState(loadSalt(directory(server))));
		}
	}

	private static Path directory(MinecraftServer server) {
		return server.getWorldPath(LevelResource.ROOT).resolve(DIRECTORY_NAME).toAbsolutePath().normalize();
	}

	/**
	 * Keeping the salt on disk makes a player map to the same key across restarts. If the file
	 * cannot be read or created, including when CREATE_NEW finds it already there, a random salt
	 * is used that lives only in memory.
	 */
	private static String loadSalt(Path directory) {
		final var file = directory.resolve("identity.salt");
		try {
			Files.createDirectories(directory);
			if (Files.exists(file)) {
				return Files.readString(file, StandardCharsets.UTF_8).trim();
			}
			final var salt = UUID.randomUUID() + UUID.randomUUID().toString();
			Files.writeString(file, salt, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
			return salt;
		} catch (IOException exception) {
			BraritecRpgMod.LOGGER.error("No se pudo preparar la identidad seudonima de balance.", exception);
			return UUID.randomUUID().toString();
		}
	}

	private static String playerKey(String salt, UUID playerId) {
		try {
			final var digest = MessageDigest.getInstance("SHA-256")
					.digest((salt + ":" + playerId).getBytes(StandardCharsets.UTF_8));
			// Hashes salt, a colon and the UUID, then keeps the first 12 of the 32 SHA-256 bytes,
			// giving 24 hex characters.
			return HexFormat.of().formatHex(digest, 0, 12);
		} catch (NoSuchAlgorithmException impossible) {
			throw new IllegalStateException(impossible);
		}
	}

	private static String configKey(RpgServerConfig config) {
		try {
			final var digest = MessageDigest.getInstance("SHA-256")
					.digest(config.toString().getBytes(StandardCharsets.UTF_8));
			// Keeps the first 8 digest bytes, giving 16 hex characters. Configs whose toString
			// output is equal get the same profile key.
			return HexFormat.of().formatHex(digest, 0, 8);
		} catch (NoSuchAlgorithmException impossible) {
			throw new IllegalStateException(impossible);
		}
	}

	private static void flushWriter() {
		try {
			// The writer runs tasks in order, so when this empty task completes every earlier
			// append has finished.
			WRITER.submit(() -> {
			}).get(10L, TimeUnit.SECONDS);
		} catch (Exception exception) {
			BraritecRpgMod.LOGGER.error("No se pudo confirmar el ultimo registro de balance al cerrar.", exception);
		}
	}

	private static String sanitize(String value) {
		// Allows 1 to 40 of lowercase letters, digits, underscore, dot and hyphen. "Potion" or
		// null becomes "other".
		if (value == null || !value.matches("[a-z0-9_.-]{1,40}")) {
			return "other";
		}
		return value;
	}

	private static void append(Path file, String line) {
		try {
			// Recreates the directory on each write in case it was removed while the server ran.
			Files.createDirectories(file.getParent());
			Files.writeString(file, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
					StandardOpenOption.APPEND, StandardOpenOption.WRITE);
		} catch (IOException exception) {
			BraritecRpgMod.LOGGER.error("No se pudo escribir la evidencia local de balance.", exception);
		}
	}

	private static void prune(Path directory, int retentionDays) {
		if (!Files.isDirectory(directory)) {
			return;
		}
		// A retention of 30 days puts the cutoff 2,592,000,000 ms before now.
		final var cutoff = System.currentTimeMillis() - retentionDays * 86_400_000L;
		try (Stream<Path> files = Files.list(directory)) {
			// Only campaign-*.jsonl files are candidates, so identity.salt is never pruned. A file
			// whose modification time cannot be read is kept.
			files.filter(path -> path.getFileName().toString().startsWith("campaign-")
					&& path.getFileName().toString().endsWith(".jsonl"))
					.filter(path -> {
						try {
							return Files.getLastModifiedTime(path).toMillis() < cutoff;
						} catch (IOException exception) {
							return false;
						}
					})
					.forEach(path -> {
						try {
							Files.deleteIfExists(path);
						} catch (IOException exception) {
							BraritecRpgMod.LOGGER.warn("No se pudo depurar telemetria antigua: {}",
									path.getFileName());
						}
					});
		} catch (IOException exception) {
			BraritecRpgMod.LOGGER.warn("No se pudo aplicar la retencion de telemetria de balance.");
		}
	}

	public record Summary(int activeSessions, long eventsWritten, long deaths, long foods, long drinks, long rewards,
			String localDirectory) {
	}

	/**
	 * A disabled context uses the placeholder UNAVAILABLE in every text field.
	 */
	public record FeedbackContext(boolean telemetryEnabled, String sessionId, String balanceProfile, String stage) {
		private static FeedbackContext disabled() {
			return new FeedbackContext(false, "UNAVAILABLE", "UNAVAILABLE", "UNAVAILABLE");
		}
	}

	/**
	 * Gson does not write nulls by default, so events without human feedback have no humanFeedback
	 * key.
	 */
	private record CampaignEvent(
			int schemaVersion,
			String timestamp,
			String eventType,
			String detail,
			String sessionId,
			String playerKey,
			String balanceProfile,
			String stage,
			long playSeconds,
			long stageSeconds,
			String dimension,
			int rpgRank,
			int spentAttributePoints,
			int mmr,
			float health,
			int hunger,
			int thirst,
			int energy,
			Counters counters,
			HumanFeedback humanFeedback) {
	}

	private record HumanFeedback(
			String topic,
			int difficulty,
			int fatigue,
			int rewards,
			int progressionPace,
			boolean exploitConcern) {
		private static HumanFeedback from(BalanceFeedbackAnswers answers) {
			// The topic is stored here as the uppercase enum name, while the event detail uses the
			// lowercase form.
			return new HumanFeedback(answers.topic().name(), answers.difficulty(), answers.fatigue(),
					answers.rewards(), answers.progressionPace(), answers.exploitConcern());
		}
	}

	private record Counters(
			long deaths,
			long foods,
			long drinks,
			long progressionRanks,
			long rewards,
			long rewardUnits,
			long mmrGained,
			long mmrLost,
			long pveKills,
			long combatLogouts,
			long explicitAbandonments) {
	}

	/**
	 * Each session gets a fresh random id. Its counters cover only the current campaign stage.
	 */
	private static final class Session {
		private final UUID sessionId = UUID.randomUUID();
		private long stageStartedMillis = System.currentTimeMillis();
		private BalanceCampaignStage stage;
		private long deaths;
		private long foods;
		private long drinks;
		private long progressionRanks;
		private long rewards;
		private long rewardUnits;
		private long mmrGained;
		private long mmrLost;
		private long pveKills;
		private long combatLogouts;
		private long explicitAbandonments;

		private void enterStage(BalanceCampaignStage next) {
			// stage starts as null, so the first call always sets the stage and its start time.
			if (stage == next) {
				return;
			}
			stage = next;
			stageStartedMillis = System.currentTimeMillis();
			rewardUnits = 0;
			rewards = 0;
			progressionRanks = 0;
			drinks = 0;
			foods = 0;
			deaths = 0;
			explicitAbandonments = 0;
			combatLogouts = 0;
			pveKills = 0;
			mmrLost = 0;
			mmrGained = 0;
		}

		private Counters snapshot() {
			return new Counters(deaths, foods, drinks, progressionRanks, rewards, rewardUnits,
					mmrGained, mmrLost, pveKills, combatLogouts, explicitAbandonments);
		}
	}

	/**
	 * Holds everything for one server instance. The salt is fixed for the life of the state;
	 * lastConfig starts at defaults until the first refresh.
	 */
	private static final class RuntimeState {
		private final String salt;
		private final Map<UUID, Session> sessions = new HashMap<>();
		private long lastSnapshotMillis;
		private long eventsWritten;
		private RpgServerConfig lastConfig = RpgServerConfig.defaults();

		private RuntimeState(String salt) {
			this.salt = salt;
		}
	}
}
