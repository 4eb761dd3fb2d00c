/*
 * Keeps each online player's game UUID tied to a persistent forest identity stored in
 * AccountState, and decides whether that player is admitted or held in the reception dimension
 * until the account rules are met. It also runs one appearance-editing session per player and
 * relays the client's requests into ledger changes and remote calls through AccountBridge.
 * Finally, it pushes each player's resolved appearance to every viewer. All state is static: start
 * resets it and loads config and the ledger, join and disconnect maintain the per-player maps, and
 * tick drives admission, verification, reconciliation and publishing. Remote results come back on
 * the server thread and are dropped if the server or the session has changed since the call.
 */
package dev.braritec.rpg.account;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.classarena.CosmeticCatalog;
import dev.braritec.rpg.classarena.CosmeticLedger;
import dev.braritec.rpg.classarena.CosmeticService;
import dev.braritec.rpg.classarena.PrisonService;
import dev.braritec.rpg.classarena.SupporterTier;
import dev.braritec.rpg.industry.morph.MorphRuntime;
import dev.braritec.rpg.industry.origin.OriginService;
import dev.braritec.rpg.industry.spirit.AstralRuntime;
import dev.braritec.rpg.industry.wounded.WoundedService;
import dev.braritec.rpg.official.OfficialLobbyService;
import dev.braritec.rpg.official.aurora.AuroraService;
import dev.braritec.rpg.official.aurora.AuroraVisual;
import dev.braritec.rpg.pvp.SurvivalCombat;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.settlement.exchange.EconomicAttachments;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;

import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.slf4j.LoggerFactory;

public final class AccountRuntime {
	/**
	 * Dimension that holds players who are not yet admitted; reception() tests for it, and
	 * prepareReception builds the platform inside it.
	 */
	public static final ResourceKey<Level> RECEPTION = ResourceKey.create(Registries.DIMENSION,
			Identifier.parse("braritec_rpg:official_reception"));
	/**
	 * Null until start loads the ledger, and again after stop; data() throws while it is null, so
	 * public lookups check it first.
	 */
	private static AccountState state;
	private static MinecraftServer server;
	private static AccountConfig config = AccountConfig.DEFAULT;
	private static AccountBridge bridge;
	/**
	 * registered keeps the economic attachment from being registered twice; unavailable marks a
	 * failed config or ledger load, which closes admission for everyone.
	 */
	private static boolean registered, unavailable;
	/**
	 * Regenerated on every start and written to each profile in join, so a profile holding a
	 * different value counts as returning from another run.
	 */
	private static String serviceSession = UUID.randomUUID().toString();
	/**
	 * Keyed by game UUID, for players seen since the last join; union and redirect handling can
	 * point an entry at a different identity mid-connection.
	 */
	private static final Map<UUID, UUID> identities = new HashMap<>();
	private static final Map<UUID, String> subjects = new HashMap<>();
	/**
	 * At most one editing session per player; open replaces any existing one.
	 */
	private static final Map<UUID, Session> sessions = new HashMap<>();
	/**
	 * observed holds the last ledger revision published for each player; rates holds the server
	 * tick of that player's last accepted request.
	 */
	private static final Map<UUID, Long> observed = new HashMap<>(), rates = new HashMap<>();
	/**
	 * For each viewer, the owners whose public view has already been sent; tick uses it to send
	 * each pairing only once.
	 */
	private static final Map<UUID, Set<UUID>> known = new HashMap<>();
	/**
	 * verifying and reconciling keep one remote call in flight per player or identity;
	 * verifiedSession marks players who have had a status reply this connection; admitted sticks
	 * once a player is admissible; introduced ensures the editor opens only once in reception.
	 */
	private static final Set<UUID> verifying = new HashSet<>(), reconciling = new HashSet<>(),
			verifiedSession = new HashSet<>(), admitted = new HashSet<>(), introduced = new HashSet<>();
	/**
	 * Last fallback-resolved appearance JSON per player, so tick can republish when ownership
	 * changes even though the stored revision did not move.
	 */
	private static final Map<UUID, String> effective = new HashMap<>();
	/**
	 * Pending unions keyed by their 12-character upper-case hex code.
	 */
	private static final Map<String, Union> unions = new HashMap<>();
	/**
	 * Default senders wrap the payload in a custom-payload packet; transport can replace both.
	 */
	private static BiConsumer<ServerPlayer, AccountPayloads.PrivateView> ui = (p, v) -> p.connection
			.send(new ClientboundCustomPayloadPacket(v));
	private static BiConsumer<ServerPlayer, AccountPayloads.PublicView> publicView = (p, v) -> p.connection
			.send(new ClientboundCustomPayloadPacket(v));

	/**
	 * Snapshot taken when a session opens: the revision and original appearance captured here let
	 * confirm detect changes made elsewhere, and the token ties client requests and async replies
	 * to this exact session.
	 */
	private static final class Session {
		final UUID token, forest;
		final String subject, dimension;
		final BlockPos mirror;
		final Appearance original;
		final long revision, expires;
		final boolean wardrobe, first;
		/**
		 * Nonces of requests already handled; request caps the set at 512 by evicting the oldest.
		 */
		final Set<String> nonces = new LinkedHashSet<>();
		/**
		 * Link-challenge data from the service, possibly restored from the profile's pendingLink
		 * so a reopened editor resumes the same challenge.
		 */
		JsonObject challenge;
		String message = "", ack = "";

		Session(ServerPlayer p, UUID forest, BlockPos mirror, boolean wardrobe) {
			this.forest = forest;
			subject = subjects.get(p.getUUID());
			dimension = p.level().dimension().identifier().toString();
			this.mirror = mirror;
			this.wardrobe = wardrobe;
			original = data().appearance(forest);
			revision = data().revision(forest);
			expires = now() + config.sessionSeconds();
			// True until the identity has a confirmed appearance; first sessions pay no lapis and
			// need no mirror for basic changes.
			first = !data().confirmed(forest);
			var profile = data().profile(forest);
			// A pendingLink is reused only for the same subject and while it has not expired; for
			// example, a stored expires of 1000 with now() at 900 keeps the old token so the
			// service still recognises the session.
			var pending = profile.has("pendingLink") ? profile.getAsJsonObject("pendingLink") : null;
			if (pending != null && pending.get("subject").getAsString().equals(subject)
					&& pending.get("expires").getAsLong() > now()) {
				token = UUID.fromString(pending.get("session").getAsString());
				challenge = pending.getAsJsonObject("challenge").deepCopy();
			} else
				token = UUID.randomUUID();
		}
	}

	/**
	 * Pairing of two online players' identities: the owner creates a code, a second player claims
	 * it, and both confirm before the remote union call; it lives 300 seconds from creation.
	 */
	private static final class Union {
		final UUID owner;
		final long expires;
		UUID second;
		/**
		 * pending is set while the remote union call is in flight so confirmUnion skips that
		 * union; the operation value stays fixed for the union's lifetime and is sent with that
		 * call.
		 */
		boolean firstConfirmed, secondConfirmed, pending;
		final UUID operation = UUID.randomUUID();

		Union(UUID owner) {
			this.owner = owner;
			expires = now() + 300;
		}
	}

	private AccountRuntime() {
	}

	/**
	 * Replaces the senders used by view, relayAurora and sendPublic.
	 */
	public static void transport(BiConsumer<ServerPlayer, AccountPayloads.PrivateView> privateSender,
			BiConsumer<ServerPlayer, AccountPayloads.PublicView> publicSender) {
		ui = privateSender;
		publicView = publicSender;
	}

	/**
	 * Registers snapshot and restore of the account ledger with EconomicAttachments under
	 * "forest_accounts"; the guard makes repeated calls across restarts a no-op.
	 */
	public static void register() {
		if (registered)
			return;
		registered = true;
		EconomicAttachments.register("forest_accounts",
				new EconomicAttachments.Part(s -> AccountState.get(s).snapshot(),
						(s, t) -> AccountState.get(s).restore(t)));
	}

	/**
	 * Resets all per-run state before loading, so nothing from a previous server instance
	 * survives; observed and rates are cleared here as well as in disconnect.
	 */
	public static void start(MinecraftServer value) {
		serviceSession = UUID.randomUUID().toString();
		register();
		server = value;
		state = null;
		unavailable = false;
		identities.clear();
		subjects.clear();
		sessions.clear();
		observed.clear();
		rates.clear();
		known.clear();
		verifying.clear();
		reconciling.clear();
		verifiedSession.clear();
		unions.clear();
		admitted.clear();
		introduced.clear();
		effective.clear();
		// Any failure while loading config, building the bridge or reading the ledger lands in the
		// catch below.
		try {
			config = AccountConfig.load(Path.of("config/forest-accounts.json"));
			bridge = new AccountBridge(config);
			state = AccountState.get(value);
		} catch (Exception invalid) {
			unavailable = true;
			// Closes whatever bridge exists before replacing it, whether it came from a previous
			// run or was built just above before the ledger failed.
			if (bridge != null)
				bridge.close();
			config = new AccountConfig(false, false, false, false, AccountConfig.DEFAULT.serviceUrl(), "", 1200, 600, 1,
					AccountConfig.DEFAULT.invite(), 86400);
			bridge = new AccountBridge(config);
			LoggerFactory.getLogger("ForestAccounts").error(
					"Identity settings or ledger unavailable ({}); admission closed, original data/config preserved",
					invalid.getClass().getSimpleName());
		}
		// The reception platform and the lobby mirror are built only when the account system is
		// enabled.
		if (config.enabled()) {
			prepareReception();
			placeLobbyMirror();
		}
	}

	/**
	 * Clears per-run state and drops the server and ledger, so unavailable() reports false and
	 * every state-guarded lookup falls back to its default.
	 */
	public static void stop() {
		AccountBedrock.previewClear();
		if (bridge != null)
			bridge.close();
		bridge = null;
		server = null;
		state = null;
		unavailable = false;
		identities.clear();
		subjects.clear();
		sessions.clear();
		known.clear();
		unions.clear();
		admitted.clear();
		introduced.clear();
		effective.clear();
	}

	public static AccountConfig config() {
		return config;
	}

	/**
	 * Sends one metric event with a fresh random id and does not wait for the reply; it is skipped
	 * when no bridge exists or it is not configured. The bridge field is read once into a local.
	 */
	public static void serviceMetric(String event, String code, long amount) {
		var transport = bridge;
		if (transport == null || !transport.configured())
			return;
		var data = new JsonObject();
		data.addProperty("id", UUID.randomUUID().toString());
		data.addProperty("event", event);
		data.addProperty("code", code);
		data.addProperty("value", amount);
		transport.call("metric", data);
	}

	/**
	 * True only while a server is running and the last start failed to load.
	 */
	public static boolean unavailable() {
		return server != null && unavailable;
	}

	/**
	 * Starts from the ledger's subscription players for the given owners and, when accounts are
	 * enabled, keeps only players whose identity passes eligible. Players with no known identity
	 * are dropped if either requirement is on; for example, with requireCharacter on, a player
	 * missing from knownIdentities is removed. Returns an immutable map, and an empty one when the
	 * ledger is missing or the input is empty.
	 */
	public static Map<UUID, Long> subscriptionPlayers(Map<UUID, Long> owners) {
		if (unavailable || state == null || owners.isEmpty())
			return Map.of();
		var players = new HashMap<>(data().subscriptionPlayers(owners));
		if (config.enabled()) {
			var known = data().knownIdentities(players.keySet());
			players.keySet().removeIf(game -> {
				var id = known.get(game);
				return id == null ? (config.requireCharacter() || config.requireDiscord()) : !eligible(id);
			});
		}
		return Map.copyOf(players);
	}

	/**
	 * Builds the appearance each game UUID shows under the given rights: players without a known
	 * identity get AuroraVisual.original, and the rest get their stored appearance passed through
	 * fallback with an ownership test built from the identity's cosmetic owners and rewards.
	 */
	public static Map<UUID, AuroraVisual> auroraVisuals(Set<UUID> games, CosmeticLedger.VisualRights rights) {
		var out = new HashMap<UUID, AuroraVisual>();
		var known = state == null ? Map.<UUID, UUID>of() : data().knownIdentities(games);
		for (var game : games) {
			var id = known.get(game);
			if (id == null) {
				out.put(game, AuroraVisual.original(game));
				continue;
			}
			var owners = data().cosmeticOwners(id);
			var rewards = data().rewards(id);
			var appearance = data().appearance(id).fallback(product -> rights.owns(owners, rewards, product));
			// With render disabled, the appearance is flagged original=true instead of being
			// dropped, so a revision still travels with it.
			if (!config.render())
				appearance = appearance.change("original", new JsonPrimitive(true));
			out.put(game, new AuroraVisual(id, data().revision(id), appearance.json()));
		}
		return Map.copyOf(out);
	}

	/**
	 * Applies the same render rule as auroraVisuals to visuals arriving from AuroraService before
	 * they are relayed.
	 */
	private static Appearance auroraRendered(AuroraVisual visual) {
		var appearance = visual.value();
		return config.render() ? appearance : appearance.change("original", new JsonPrimitive(true));
	}

	public static void relayAurora(ServerPlayer viewer, ServerPlayer owner, AuroraVisual visual) {
		publicView.accept(viewer, new AccountPayloads.PublicView(owner.getUUID(), visual.revision(),
				auroraRendered(visual).json()));
	}

	public static void bridgeAurora(ServerPlayer owner, AuroraVisual visual) {
		AccountBedrock.appearance(owner, auroraRendered(visual));
	}

	/**
	 * Fails with a NullPointerException carrying this message whenever the ledger is missing;
	 * callers that must not throw check state themselves.
	 */
	private static AccountState data() {
		return Objects.requireNonNull(state, "Account ledger unavailable; original preserved");
	}

	public static long now() {
		return Instant.now().getEpochSecond();
	}

	/**
	 * Resolution order: the AuroraService visual, then the game UUID itself when no server or
	 * ledger exists, then the online map, then the ledger's byGame lookup, and finally the game
	 * UUID. The ledger lookup is evaluated even when the map has an entry, because getOrDefault
	 * takes its default eagerly.
	 */
	public static UUID identity(UUID game) {
		var view = AuroraService.visual(game);
		if (view != null)
			return view.forest();
		if (server == null || state == null)
			return game;
		return identities.getOrDefault(game, data().byGame(game).orElse(game));
	}

	/**
	 * Accepts either a forest identity or a game UUID; anything unknown is treated as its own sole
	 * owner.
	 */
	public static List<UUID> cosmeticOwners(UUID game) {
		if (server == null || state == null)
			return List.of(game);
		if (data().containsIdentity(game))
			return data().cosmeticOwners(game);
		var id = data().byGame(game);
		return id.isPresent() ? data().cosmeticOwners(id.get()) : List.of(game);
	}

	/**
	 * Looks up by game UUID in the ledger, so it also answers for offline players; rewardOwned
	 * below answers only for players with an entry in identities.
	 */
	public static boolean earned(UUID game, String reward) {
		if (server == null || state == null)
			return false;
		var id = data().byGame(game);
		return id.isPresent() && data().rewards(id.get()).contains(reward);
	}

	public static boolean rewardOwned(UUID game, String reward) {
		var id = identities.get(game);
		return id != null && data().rewards(id).contains(reward);
	}

	/**
	 * Only the fixed reward ids listed here are recorded; any other id, or a player without an
	 * identity, is ignored without error.
	 */
	public static void reward(ServerPlayer player, String reward) {
		var id = identities.get(player.getUUID());
		if (id != null && Set.of("reward_archive_pin", "reward_legacy_band", "reward_community_badge",
				"reward_woven_tunic", "reward_woven_trousers", "guild_title_paths", "guild_title_craft",
				"guild_emblem_archive", "origin_emblem_cultivation", "origin_emblem_craft", "origin_emblem_path")
				.contains(reward))
			data().reward(id, reward);
	}

	/**
	 * Returns an empty string when no name can be resolved.
	 */
	public static String characterName(UUID game) {
		var view = AuroraService.visual(game);
		if (view != null)
			return view.value().name();
		if (server == null || state == null)
			return "";
		var id = data().byGame(game);
		return id.isPresent() ? data().appearance(id.get()).name() : "";
	}

	/**
	 * Only titles and emblems are badges; other kinds always give an empty result. An
	 * AuroraService visual takes precedence over the ledger.
	 */
	public static Optional<String> badge(UUID game, CosmeticCatalog.Kind kind) {
		if (kind != CosmeticCatalog.Kind.TITLE && kind != CosmeticCatalog.Kind.EMBLEM)
			return Optional.empty();
		var view = AuroraService.visual(game);
		if (view != null)
			return Optional.of(kind == CosmeticCatalog.Kind.TITLE ? view.value().title() : view.value().emblem());
		if (server == null || state == null)
			return Optional.empty();
		var id = data().byGame(game);
		if (id.isEmpty())
			return Optional.empty();
		var a = data().appearance(id.get());
		return Optional.of(kind == CosmeticCatalog.Kind.TITLE ? a.title() : a.emblem());
	}

	/**
	 * Opens or replaces a wardrobe session through wardrobe(p, null), then writes the chosen title
	 * or emblem into the draft; a null id clears it to an empty string. Returns 0 when refused,
	 * including when the player does not own the badge.
	 */
	public static int chooseBadge(ServerPlayer p, CosmeticCatalog.Kind kind, String id) {
		if (!ClassArena.cosmeticsAllowed(p)
				|| (kind != CosmeticCatalog.Kind.TITLE && kind != CosmeticCatalog.Kind.EMBLEM))
			return 0;
		if (id != null && !CosmeticService.owns(p.getUUID(), id))
			return 0;
		int result = wardrobe(p, null);
		if (result > 0) {
			var s = sessions.get(p.getUUID());
			data().draft(s.forest, data().draft(s.forest).change(
					kind == CosmeticCatalog.Kind.TITLE ? "title" : "emblem", new JsonPrimitive(id == null ? "" : id)));
			view(p, s);
		}
		return result;
	}

	/**
	 * True only for players in the reception dimension who also have an identity in the map.
	 */
	public static boolean reception(ServerPlayer p) {
		return server != null && p != null && p.level().dimension().equals(RECEPTION)
				&& identities.containsKey(p.getUUID());
	}

	/**
	 * Check order matters: a failed load blocks everyone, a missing ledger or disabled accounts
	 * block no one, and players in reception are always blocked. Beyond that, a player with an
	 * identity is blocked while neither admitted nor admissible, unless ClassArena reports a
	 * borrowed profile. Players with no identity are not blocked here.
	 */
	public static boolean blocked(ServerPlayer p) {
		if (p == null)
			return false;
		if (server == null)
			return false;
		if (unavailable)
			return true;
		if (state == null || !config.enabled())
			return false;
		if (reception(p))
			return true;
		var id = identities.get(p.getUUID());
		return id != null && !admitted.contains(p.getUUID()) && !admissible(p, id) && !ClassArena.borrowedProfile(p);
	}

	/**
	 * Expects the profile to carry both "link" and "exempt"; an exempt profile counts as linked
	 * whatever its status, and so does a status of GRACE.
	 */
	private static boolean linked(UUID id) {
		var p = data().profile(id);
		var status = p.get("link").getAsString();
		return p.get("exempt").getAsBoolean() || status.equals("LINKED") || status.equals("GRACE");
	}

	/**
	 * Local and remote suspension always disqualify; the character and link conditions apply only
	 * when their config flags are on.
	 */
	private static boolean eligible(UUID id) {
		var p = data().profile(id);
		return !p.get("suspended").getAsBoolean()
				&& (!p.has("remoteSuspended") || !p.get("remoteSuspended").getAsBoolean())
				&& (!config.requireCharacter() || data().confirmed(id))
				&& (!config.requireDiscord() || linked(id));
	}

	/**
	 * Adds the per-connection requirement: under requireDiscord, the stored link alone is not
	 * enough until this connection has had a status reply, unless the profile is exempt.
	 */
	private static boolean admissible(ServerPlayer p, UUID id) {
		return eligible(id) && (!config.requireDiscord() || verifiedSession.contains(p.getUUID())
				|| data().profile(id).get("exempt").getAsBoolean());
	}

	/**
	 * Resolves the joining player's identity and attaches per-connection state, disconnecting the
	 * player when the ledger is unavailable, the subject cannot be verified under a requirement,
	 * or the identity is already in use.
	 */
	public static void join(ServerPlayer p) {
		if (server == null)
			return;
		// Resetting known makes tick resend every other player's public view to this viewer.
		known.remove(p.getUUID());
		if (unavailable) {
			p.connection.disconnect(Component.translatable("account.braritec_rpg.unavailable"));
			return;
		}
		// In an AuroraService world, this runtime does no identity tracking; appearance comes from
		// AuroraService instead.
		if (AuroraService.world(server)) {
			return;
		}
		// With accounts disabled, players who already have an identity are still mapped, and are
		// moved out of reception if they were left there.
		if (!config.enabled()) {
			data().byGame(p.getUUID()).ifPresent(forest -> {
				identities.put(p.getUUID(), forest);
				if (p.level().dimension().equals(RECEPTION))
					leaveReception(p, forest);
			});
			return;
		}
		var subject = ForestSubject.verified(p);
		// Without a verified subject, the player is disconnected only if a requirement is on;
		// otherwise the player stays without an identity.
		if (subject == null) {
			if (config.requireDiscord() || config.requireCharacter())
				p.connection.disconnect(Component.translatable("account.braritec_rpg.minecraft_unverified"));
			return;
		}
		try {
			var id = data().identity(subject, p.getUUID());
			// A second online game account resolving to the same identity is rejected; stale map
			// entries for players who have gone offline are ignored through the getPlayer check.
			for (var other : identities.entrySet())
				if (other.getValue().equals(id) && !other.getKey().equals(p.getUUID())
						&& server.getPlayerList().getPlayer(other.getKey()) != null) {
					p.connection
							.disconnect(Component.translatable("account.braritec_rpg.concurrent_session"));
					return;
				}
			identities.put(p.getUUID(), id);
			subjects.put(p.getUUID(), subject);
			var serviceProfile = data().profile(id);
			// Records this run's serviceSession on the profile; a metric is sent only when the
			// profile already held a different one.
			if (!serviceProfile.has("lastServiceSession")
					|| !serviceSession.equals(serviceProfile.get("lastServiceSession").getAsString())) {
				if (serviceProfile.has("lastServiceSession"))
					serviceMetric("SESSION_RETURN", "ANOTHER_SESSION", 0);
				serviceProfile.addProperty("lastServiceSession", serviceSession);
				data().setDirty();
			}
			var profile = data().profile(id);
			// One-time migration: for identities without a confirmed appearance, legacy title and
			// emblem selections are copied into both appearance and draft. The flag is set either
			// way, so confirmed identities are never revisited.
			if (!profile.has("badgesMigrated")) {
				var a = data().appearance(id);
				if (!data().confirmed(id)) {
					for (var kind : List.of(CosmeticCatalog.Kind.TITLE, CosmeticCatalog.Kind.EMBLEM)) {
						var old = CosmeticService.legacySelected(p.getUUID(), kind);
						if (old != null)
							a = a.change(kind == CosmeticCatalog.Kind.TITLE ? "title" : "emblem", new JsonPrimitive(old));
					}
					profile.add("appearance", com.google.gson.JsonParser.parseString(a.json()));
					profile.add("draft", com.google.gson.JsonParser.parseString(a.json()));
				}
				profile.addProperty("badgesMigrated", true);
				data().setDirty();
			}
			// Remote status and receipt reconciliation start only when the bridge is configured.
			if (bridge.configured()) {
				verify(p, id);
				reconcile(id);
			}
		} catch (Exception invalid) {
			p.connection.disconnect(Component.translatable("account.braritec_rpg.identity_conflict"));
		}
	}

	/**
	 * Drops all per-player state; reconciling is keyed by identity and pending unions expire on
	 * their own, so neither is touched here.
	 */
	public static void disconnect(ServerPlayer p) {
		verifiedSession.remove(p.getUUID());
		AccountBedrock.disconnected(p);
		sessions.remove(p.getUUID());
		identities.remove(p.getUUID());
		subjects.remove(p.getUUID());
		known.remove(p.getUUID());
		rates.remove(p.getUUID());
		verifying.remove(p.getUUID());
		observed.remove(p.getUUID());
		admitted.remove(p.getUUID());
		introduced.remove(p.getUUID());
		effective.remove(p.getUUID());
	}

	/**
	 * The player must be alive, idle and outside combat, morph, astral, wounded, prison, arena and
	 * economy locks, and not hurt by a mob in the last 100 ticks (5 seconds at 20 ticks per
	 * second). The final clause skips the borrowed-profile and activity-lock tests for players in
	 * reception or still blocked, so they can still use the editor.
	 */
	public static boolean safe(ServerPlayer p) {
		return p != null && p.isAlive() && !p.isSleeping() && !MorphRuntime.active(p) && !AstralRuntime.active(p) && !p.isSpectator() && !p.isPassenger()
				&& !p.isUsingItem() && p.hurtTime == 0 && !WoundedService.down(p)
				&& !WoundedService.rescuing(p)
				&& (p.getLastHurtByMob() == null || p.tickCount - p.getLastHurtByMobTimestamp() >= 100)
				&& !SurvivalCombat.active(p) && !PrisonService.restricted(p)
				&& !ClassArena.participant(p) && !EconomyJournal.locked(p)
				&& (reception(p) || blocked(p)
						|| (!ClassArena.borrowedProfile(p) && !ClassArena.activityLocked(p)));
	}

	/**
	 * Accepts a preview only if the player is the live instance on this server, passes safe, has
	 * only the inventory menu open with nothing carried, and holds a session whose token and
	 * revision match. The session must also still meet context, and the candidate must equal the
	 * stored draft exactly.
	 */
	public static boolean previewContext(ServerPlayer player, String session, long expectedRevision,
			Appearance candidate) {
		if (server == null || state == null || unavailable || player == null || player.level().getServer() != server
				|| server.getPlayerList().getPlayer(player.getUUID()) != player || !safe(player)
				|| player.containerMenu != player.inventoryMenu || !player.inventoryMenu.getCarried().isEmpty()) return false;
		var active = sessions.get(player.getUUID());
		return active != null && active.token.toString().equals(session) && active.revision == expectedRevision
				&& context(player, active) && candidate.equals(data().draft(active.forest));
	}

	/**
	 * Beyond the session and safe checks, inventory menu slots 1 to 4, the 2x2 crafting inputs,
	 * must be empty.
	 */
	public static boolean transactionAllowed(ServerPlayer player) {
		var active = sessions.get(player.getUUID());
		return !MorphRuntime.active(player) && server == player.level().getServer() && active != null && context(player, active)
				&& safe(player) && player.containerMenu == player.inventoryMenu
				&& player.inventoryMenu.getCarried().isEmpty()
				&& IntStream.rangeClosed(1, 4).allMatch(i -> player.inventoryMenu.getSlot(i).getItem().isEmpty());
	}

	/**
	 * A session stays valid only before expiry, for the same identity and in the dimension where
	 * it opened. Sessions without a mirror are valid only for first creation, or for a wardrobe
	 * session while cosmetics are allowed (&& binds tighter than ||). Mirror sessions need the
	 * chunk loaded, the player within interaction range, the block still the essence mirror, and
	 * CivicRuntime permission there.
	 */
	private static boolean context(ServerPlayer p, Session s) {
		if (now() > s.expires || !s.forest.equals(identities.get(p.getUUID()))
				|| !s.dimension.equals(p.level().dimension().identifier().toString()))
			return false;
		if (s.mirror == null)
			return s.first || s.wardrobe && ClassArena.cosmeticsAllowed(p);
		return p.level().hasChunkAt(s.mirror) && p.isWithinBlockInteractionRange(s.mirror, 0)
				&& p.level().getBlockState(s.mirror).is(BuiltInRegistries.BLOCK
						.getValue(Identifier.parse("braritec_rpg:essence_mirror")))
				&& CivicRuntime.allowed(p, s.mirror, false);
	}

	/**
	 * Also used by commands with a null mirror; that path is not a wardrobe session, so context
	 * later allows it only for first creation.
	 */
	public static int open(ServerPlayer p, BlockPos mirror) {
		return open(p, mirror, false);
	}

	/**
	 * Opens a wardrobe session and, when a cosmetic is given, finds the avatar option whose
	 * product matches it and writes that option into the draft. The field is chosen by prefix:
	 * "top_x" goes to top, and any prefix other than hair_, top_ or bottom_ goes to accessory.
	 * With no matching option, the session stays open with the "preview" message.
	 */
	public static int wardrobe(ServerPlayer p, String cosmetic) {
		int result = open(p, null, true);
		if (result == 0 || cosmetic == null)
			return result;
		var s = sessions.get(p.getUUID());
		s.message = "preview";
		var option = AvatarCatalog.PRODUCTS.entrySet().stream().filter(e -> e.getValue().equals(cosmetic))
				.map(Map.Entry::getKey).findFirst();
		if (option.isPresent()) {
			String value = option.get();
			String field = value.startsWith("hair_") ? "hairPiece"
					: value.startsWith("top_") ? "top"
							: value.startsWith("bottom_") ? "bottom" : "accessory";
			data().draft(s.forest, data().draft(s.forest).change(field, new JsonPrimitive(value)));
			view(p, s);
		}
		return result;
	}

	/**
	 * Returns 1 when a session opens and 0 otherwise, sending the player a reason for most
	 * refusals. A player not yet mapped is joined first. Only mirror sessions are checked against
	 * context before storing; the new session replaces any old one and gets a new token unless a
	 * pendingLink is resumed.
	 */
	private static int open(ServerPlayer p, BlockPos mirror, boolean wardrobe) {
		if (AuroraService.world(p.level().getServer())) {
			p.sendSystemMessage(AuroraService.text("edit_in_lobby"));
			return 0;
		}
		if (unavailable) {
			p.sendSystemMessage(Component.translatable("account.braritec_rpg.unavailable"));
			return 0;
		}
		if (server == null || !config.enabled())
			return 0;
		if (!identities.containsKey(p.getUUID()))
			join(p);
		var id = identities.get(p.getUUID());
		if (id == null) {
			p.sendSystemMessage(Component.translatable("account.braritec_rpg.minecraft_unverified"));
			return 0;
		}
		if (!safe(p) || !p.containerMenu.getCarried().isEmpty()) {
			p.sendSystemMessage(Component.translatable("account.braritec_rpg.unsafe"));
			return 0;
		}
		var s = new Session(p, id, mirror, wardrobe);
		if (mirror != null && !context(p, s))
			return 0;
		sessions.put(p.getUUID(), s);
		view(p, s);
		return 1;
	}

	/**
	 * Common request body for link and union calls: the identity, the verified subject and the
	 * session token.
	 */
	private static JsonObject base(Session s) {
		var o = new JsonObject();
		o.addProperty("forest", s.forest.toString());
		o.addProperty("subject", s.subject);
		o.addProperty("session", s.token.toString());
		return o;
	}

	/**
	 * Runs the remote call and hops back to the server thread. The callback is skipped if the
	 * server was restarted, the player left, or the session was replaced (its token changed), so
	 * replies never touch a newer session; after the callback, the view is re-sent.
	 */
	private static void async(ServerPlayer p, Session s, String operation, JsonObject body,
			java.util.function.Consumer<JsonObject> callback) {
		var player = p.getUUID();
		var token = s.token;
		var owner = server;
		bridge.call(operation, body).thenAccept(result -> owner.execute(() -> {
			if (server != owner)
				return;
			var live = owner.getPlayerList().getPlayer(player);
			var current = sessions.get(player);
			if (live == null || current == null || !current.token.equals(token))
				return;
			callback.accept(result);
			view(live, current);
		}));
	}

	/**
	 * Handles one client action for the open session; requests with a wrong token or arriving
	 * after expiry are ignored without a reply.
	 */
	public static void request(ServerPlayer p, AccountPayloads.Request request) {
		var s = sessions.get(p.getUUID());
		if (s == null || !s.token.toString().equals(request.session()) || now() > s.expires)
			return;
		// ack is set before the duplicate check so the client always learns which nonce was last
		// handled.
		s.ack = request.nonce();
		if (s.nonces.contains(request.nonce())) {
			view(p, s);
			return;
		}
		long tick = server.getTickCount();
		// Requests must be at least 2 ticks apart; the default of -20 lets the first one through.
		// For example, with the last request at tick 100, one at tick 101 gives 1 < 2 and is
		// answered with slow_down.
		if (tick - rates.getOrDefault(p.getUUID(), -20L) < 2) {
			s.message = "slow_down";
			view(p, s);
			return;
		}
		rates.put(p.getUUID(), tick);
		// LinkedHashSet keeps insertion order, so the first element is the oldest nonce.
		if (s.nonces.size() >= 512)
			s.nonces.remove(s.nonces.iterator().next());
		s.nonces.add(request.nonce());
		try {
			// Parsed once; each action reads it differently: a whole appearance object, a preset
			// slot number, a string or an object holding revision.
			var args = com.google.gson.JsonParser.parseString(request.json());
			switch (request.action()) {
				case "refresh" -> view(p, s);
				// Cancel drops the session and tells AccountBedrock, but sends no final view.
				case "cancel" -> {
					sessions.remove(p.getUUID());
					AccountBedrock.closed(p);
				}
				case "draft" -> {
					if (!safe(p) || !context(p, s))
						throw new IllegalArgumentException("unsafe");
					// The draft is replaced wholesale; a parse failure ends in the catch below.
					data().draft(s.forest, Appearance.parse(args.toString()));
					s.message = "";
					view(p, s);
				}
				case "preset_save" -> {
					if (!safe(p))
						throw new IllegalArgumentException("unsafe");
					data().preset(s.forest, args.getAsInt(), data().draft(s.forest));
					view(p, s);
				}
				case "preset_load" -> {
					if (!safe(p))
						throw new IllegalArgumentException("unsafe");
					data().preset(s.forest, args.getAsInt())
							.ifPresent(preset -> data().draft(s.forest, preset));
					view(p, s);
				}
				case "confirm" -> confirm(p, s, request.nonce(), args.getAsJsonObject().get("revision").getAsLong());
				case "origin_confirm" -> {
					if (!safe(p) || !context(p, s))
						throw new IllegalArgumentException("unsafe");
					// Choosing an origin needs the same link state as confirm: linked, and either
					// verified this connection or exempt.
					if (config.requireDiscord() && (!linked(s.forest) || (!verifiedSession.contains(p.getUUID())
							&& !data().profile(s.forest).get("exempt").getAsBoolean())))
						throw new IllegalArgumentException("link_missing");
					s.message = OriginService.chooseInCreator(p, args.getAsString())
							? "origin_selected" : "origin_unavailable";
					view(p, s);
				}
				// When the reply carries an expiry, the challenge and session token are saved as
				// pendingLink so a reopened Session resumes them.
				case "link_create" -> {
					var body = base(s);
					async(p, s, "create", body, result -> {
						s.challenge = result;
						s.message = result.get("status").getAsString();
						if (result.has("expires")) {
							var pending = new JsonObject();
							pending.addProperty("subject", s.subject);
							pending.addProperty("session", s.token.toString());
							pending.addProperty("expires", result.get("expires").getAsLong());
							pending.add("challenge", result.deepCopy());
							data().profile(s.forest).add("pendingLink", pending);
							data().setDirty();
						}
					});
				}
				// Polling needs a challenge id from link_create; the reply is stored as the
				// challenge's proposal.
				case "link_poll" -> {
					if (s.challenge != null && s.challenge.has("id")) {
						var body = base(s);
						body.addProperty("id", s.challenge.get("id").getAsString());
						async(p, s, "poll", body, result -> {
							s.challenge.add("proposal", result);
							s.message = result.get("status").getAsString();
						});
					}
				}
				// Confirmation needs a proposal with a non-null claim_token; on LINKED, the link
				// is recorded and this connection counts as verified.
				case "link_confirm" -> {
					if (s.challenge != null && s.challenge.has("proposal") && s.challenge.getAsJsonObject("proposal").has("claim_token")
							&& !s.challenge.getAsJsonObject("proposal").get("claim_token").isJsonNull()) {
						var proposal = s.challenge.getAsJsonObject("proposal");
						var body = base(s);
						body.addProperty("id", s.challenge.get("id").getAsString());
						body.addProperty("claim", proposal.get("claim_token").getAsString());
						async(p, s, "confirm", body, result -> {
							var status = result.get("status").getAsString();
							s.message = status;
							if (status.equals("LINKED")) {
								data().link(s.forest, status, now());
								verifiedSession.add(p.getUUID());
							}
						});
					} else
						throw new IllegalArgumentException("link_missing");
				}
				case "union_create" -> {
					// Six random bytes from a strong SecureRandom give a 12-character upper-case
					// hex code.
					var code = java.util.HexFormat.of()
							.formatHex(SecureRandom.getInstanceStrong().generateSeed(6))
							.toUpperCase(Locale.ROOT);
					unions.put(code, new Union(p.getUUID()));
					s.message = "union_code:" + code;
					view(p, s);
				}
				case "union_claim" -> {
					// Codes are matched case-insensitively; expired, already-claimed or self-owned
					// unions are refused.
					var code = args.getAsString().toUpperCase(Locale.ROOT);
					var u = unions.get(code);
					if (u == null || u.expires < now() || u.owner.equals(p.getUUID()) || u.second != null)
						throw new IllegalArgumentException("union_invalid");
					var a = server.getPlayerList().getPlayer(u.owner);
					// A union joins one Java and one non-Java identity.
					if (a == null || !safe(a) || !safe(p)
							|| subjects.get(a.getUUID()).startsWith("java:") == s.subject.startsWith("java:"))
						throw new IllegalArgumentException("union_platform");
					u.second = p.getUUID();
					// Both players' sessions show who they are paired with; the owner's session, if
					// open, is updated and re-sent too.
					var ownerSession = sessions.get(a.getUUID());
					if (ownerSession != null) {
						ownerSession.message = "union_pending:" + p.getGameProfile().name();
						view(a, ownerSession);
					}
					s.message = "union_pending:" + a.getGameProfile().name();
					view(p, s);
				}
				case "union_confirm" -> confirmUnion(p, s);
				default -> throw new IllegalArgumentException("invalid_request");
			}
		} catch (Exception invalid) {
			// Only an IllegalArgumentException with a short lower-case token as its message
			// reaches the client; "union_platform" passes, while any other failure or message
			// shows invalid_selection.
			var reason = invalid.getMessage();
			s.message = invalid instanceof IllegalArgumentException && reason != null
					&& reason.matches("[a-z][a-z0-9_]{1,40}") ? reason : "invalid_selection";
			view(p, s);
		}
	}

	/**
	 * Counts only plain lapis; stacks carrying custom data are excluded, and consume applies the
	 * same rule.
	 */
	private static int countLapis(ServerPlayer p) {
		int total = 0;
		for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
			var stack = p.getInventory().getItem(i);
			if (stack.is(Items.LAPIS_LAZULI) && !stack.has(DataComponents.CUSTOM_DATA))
				total += stack.getCount();
		}
		return total;
	}

	/**
	 * Checks the total first so lapis is never partly consumed, then takes from slots in order;
	 * for example, a cost of 3 against stacks of 2 and 5 takes 2 and then 1. A count of 0 returns
	 * true and removes nothing.
	 */
	private static boolean consume(ServerPlayer p, int count) {
		if (countLapis(p) < count)
			return false;
		for (int i = 0; i < p.getInventory().getContainerSize() && count > 0; i++) {
			var stack = p.getInventory().getItem(i);
			if (stack.is(Items.LAPIS_LAZULI) && !stack.has(DataComponents.CUSTOM_DATA)) {
				int used = Math.min(count, stack.getCount());
				stack.shrink(used);
				count -= used;
			}
		}
		p.getInventory().setChanged();
		return true;
	}

	/**
	 * Every product must be owned, and a non-empty title or emblem must both be owned and belong
	 * to the matching catalog kind.
	 */
	private static boolean owns(ServerPlayer p, Appearance appearance) {
		for (var product : appearance.products())
			if (!CosmeticService.owns(p.getUUID(), product))
				return false;
		return (appearance.title().isEmpty() || (CosmeticCatalog.get(appearance.title()).kind() == CosmeticCatalog.Kind.TITLE
						&& CosmeticService.owns(p.getUUID(), appearance.title())))
				&& (appearance.emblem().isEmpty()
						|| (CosmeticCatalog.get(appearance.emblem()).kind() == CosmeticCatalog.Kind.EMBLEM
								&& CosmeticService.owns(p.getUUID(), appearance.emblem())));
	}

	/**
	 * Commits the draft as the confirmed appearance after checks ordered to give the most specific
	 * message: stale session, missing link, unowned piece, missing mirror, missing lapis. Revision
	 * is compared against both the session and the ledger so an edit made elsewhere in between is
	 * refused.
	 */
	private static void confirm(ServerPlayer p, Session s, String nonce, long revision) {
		if (!context(p, s) || !safe(p) || revision != s.revision || revision != data().revision(s.forest)) {
			s.message = "stale_session";
			view(p, s);
			return;
		}
		if (config.requireDiscord() && (!linked(s.forest) || (!verifiedSession.contains(p.getUUID())
				&& !data().profile(s.forest).get("exempt").getAsBoolean()))) {
			s.message = "link_missing";
			view(p, s);
			return;
		}
		var a = data().draft(s.forest);
		if (!owns(p, a)) {
			s.message = "locked_piece";
			view(p, s);
			return;
		}
		// changed compares with the stored appearance; basic compares with the session's original
		// via basicEquals and decides whether a mirror and lapis are needed.
		boolean changed = !a.equals(data().appearance(s.forest));
		boolean basic = !s.original.basicEquals(a);
		if (s.mirror == null && !s.first && basic) {
			s.message = "mirror_required";
			view(p, s);
			return;
		}
		// For example, with mirrorCost 1, a returning player changing a basic field pays 1; a
		// badge-only change, or the first creation, costs 0.
		int cost = !s.first && changed && basic ? config.mirrorCost() : 0;
		if (countLapis(p) < cost) {
			s.message = "missing_lapis";
			view(p, s);
			return;
		}
		// A returning player with nothing changed gets "saved" and the session closes without a
		// ledger write.
		if (!changed && !s.first) {
			s.message = "saved";
			view(p, s);
			sessions.remove(p.getUUID());
			return;
		}
		// The closure re-checks the nonce receipt, the revision, ownership and lapis when it
		// actually runs, so a replayed or outdated confirm cannot commit twice;
		// runAppearanceAttached's result chooses between confirming and busy.
		boolean submitted = EconomyJournal.runAppearanceAttached(p, () -> {
			if (data().receipt(s.forest, nonce) || data().revision(s.forest) != revision || !owns(p, a)
					|| !consume(p, cost))
				return false;
			data().confirm(s.forest, a, nonce);
			return true;
		});
		s.message = submitted ? "confirming" : "busy";
		view(p, s);
	}

	/**
	 * Marks the caller's side of the first live, unpaused union they belong to. Once both sides
	 * have confirmed and both players are online and pass safe, the owner's identity is sent as
	 * target and the second's as source; on IDENTITIES_UNIFIED, the second player is remapped and
	 * disconnected. If both have confirmed but either player is absent or fails safe, it returns
	 * without a message.
	 */
	private static void confirmUnion(ServerPlayer p, Session s) {
		for (var e : unions.entrySet()) {
			var u = e.getValue();
			if (u.expires < now() || u.second == null || u.pending)
				continue;
			if (u.owner.equals(p.getUUID()))
				u.firstConfirmed = true;
			else if (u.second.equals(p.getUUID()))
				u.secondConfirmed = true;
			else
				continue;
			if (u.firstConfirmed && u.secondConfirmed) {
				var a = server.getPlayerList().getPlayer(u.owner);
				var b = server.getPlayerList().getPlayer(u.second);
				if (a == null || b == null || !safe(a) || !safe(b))
					return;
				var target = identities.get(u.owner);
				var source = identities.get(u.second);
				var body = base(s);
				body.addProperty("source", source.toString());
				body.addProperty("target", target.toString());
				body.addProperty("operation", u.operation.toString());
				body.addProperty("sourceSubject", subjects.get(b.getUUID()));
				body.addProperty("targetSubject", subjects.get(a.getUUID()));
				u.pending = true;
				var sourceSubject = subjects.get(b.getUUID());
				var owner = server;
				var caller = p.getUUID();
				var token = s.token;
				bridge.call("union", body).thenAccept(result -> owner.execute(() -> {
					if (server != owner)
						return;
					u.pending = false;
					var status = result.get("status").getAsString();
					if (status.equals("IDENTITIES_UNIFIED")) {
						data().union(sourceSubject, source, target);
						identities.put(b.getUUID(), target);
						b.connection.disconnect(Component.translatable("account.braritec_rpg.union_complete"));
					}
					var live = owner.getPlayerList().getPlayer(caller);
					var current = sessions.get(caller);
					if (live == null || current == null || !current.token.equals(token))
						return;
					current.message = status.equals("IDENTITIES_UNIFIED") ? "union_complete" : status;
					view(live, current);
				}));
				return;
			}
			s.message = "union_waiting";
			view(p, s);
			return;
		}
		// Reached when the caller is a party to no live union; request turns this into the
		// union_invalid message.
		throw new IllegalArgumentException("union_invalid");
	}

	/**
	 * Builds the private view. The cost shown depends only on whether the draft differs in basic
	 * fields from the session's original, not on whether it differs from the stored appearance.
	 * Link shows EXEMPT first, then CHECKING while a strict check is pending this connection, else
	 * the stored status.
	 */
	private static void view(ServerPlayer p, Session s) {
		var o = new JsonObject();
		o.addProperty("session", s.token.toString());
		o.addProperty("ack", s.ack);
		o.addProperty("revision", s.revision);
		o.addProperty("expires", s.expires);
		o.addProperty("first", s.first);
		o.addProperty("mirror", s.mirror != null);
		o.addProperty("wardrobe", s.wardrobe);
		o.addProperty("render", config.render());
		o.add("appearance", com.google.gson.JsonParser.parseString(s.original.json()));
		var draft = data().draft(s.forest);
		o.add("draft", com.google.gson.JsonParser.parseString(draft.json()));
		o.add("presets", data().profile(s.forest).get("presets").deepCopy());
		o.addProperty("cost", s.first || s.original.basicEquals(draft) ? 0 : config.mirrorCost());
		o.addProperty("lapis", countLapis(p));
		o.addProperty("message", s.message);
		o.addProperty("link", data().profile(s.forest).get("exempt").getAsBoolean() ? "EXEMPT"
				: config.requireDiscord() && !verifiedSession.contains(p.getUUID()) ? "CHECKING"
						: data().profile(s.forest).get("link").getAsString());
		o.addProperty("strict", config.requireDiscord());
		o.addProperty("accountName", p.getGameProfile().name());
		o.addProperty("invite", config.invite());
		var rights = new JsonArray();
		for (var c : CosmeticCatalog.ALL)
			if (CosmeticService.owns(p.getUUID(), c.id()))
				rights.add(c.id());
		o.add("rights", rights);
		if (s.challenge != null)
			o.add("challenge", s.challenge.deepCopy());
		o.add("origin", OriginService.accountView(p));
		ui.accept(p, new AccountPayloads.PrivateView(o.toString()));
		AccountBedrock.view(p, o);
	}

	/**
	 * Asks the service for the identity's status, with one call in flight per player. The reply is
	 * dropped if the server changed or the player's identity was remapped meanwhile.
	 */
	private static void verify(ServerPlayer p, UUID id) {
		if (!verifying.add(p.getUUID()))
			return;
		var owner = server;
		var body = new JsonObject();
		body.addProperty("forest", id.toString());
		var game = p.getUUID();
		bridge.call("status", body).thenAccept(result -> owner.execute(() -> {
			if (server != owner)
				return;
			verifying.remove(game);
			if (!identities.containsKey(game) || !identities.get(game).equals(id))
				return;
			var status = result.get("status").getAsString();
			// A redirect merges this identity into the target and remaps the player; link state is
			// left for the next verification.
			if (status.equals("IDENTITY_REDIRECT")) {
				var target = UUID.fromString(result.get("forest").getAsString());
				data().union(subjects.get(game), id, target);
				identities.put(game, target);
				return;
			}
			// An outage keeps a recent link usable for the grace period.
			if (status.equals("TEMPORARILY_UNAVAILABLE")) {
				// For example, with linkVerified 1000, now 1500 and graceSeconds 600, 500 <= 600
				// keeps the link as GRACE.
				var cached = data().profile(id);
				if (Set.of("LINKED", "GRACE").contains(cached.get("link").getAsString())
						&& !cached.get("suspended").getAsBoolean()
						&& now() - cached.get("linkVerified").getAsLong() <= config.graceSeconds())
					status = "GRACE";
			}
			// Remote suspension is updated only from definitive answers; outage and unconfigured
			// statuses leave the previous value.
			if (!Set.of("GRACE", "TEMPORARILY_UNAVAILABLE", "UNAVAILABLE", "NOT_CONFIGURED")
					.contains(status)) {
				data().profile(id).addProperty("remoteSuspended", status.equals("SUSPENDED"));
				data().setDirty();
			}
			// Any reply marks the connection as verified; whether it then admits depends on the
			// status stored by link.
			verifiedSession.add(game);
			data().link(id, status, result.has("verified") ? result.get("verified").getAsLong() : 0);
			var live = owner.getPlayerList().getPlayer(game);
			if (live != null && sessions.containsKey(game))
				view(live, sessions.get(game));
		}));
	}

	/**
	 * Fetches purchase receipts for the identity, with one call in flight per identity, and
	 * applies each grant or revoke through CosmeticService.provider. A receipt is acknowledged
	 * only when the provider accepts it; malformed or rejected entries are logged and left
	 * unacknowledged. The identity's current supporter tier is then reported through roles.
	 */
	private static void reconcile(UUID id) {
		if (!reconciling.add(id))
			return;
		var owner = server;
		var body = new JsonObject();
		body.addProperty("forest", id.toString());
		bridge.call("receipts", body).thenAccept(result -> owner.execute(() -> {
			if (server != owner)
				return;
			reconciling.remove(id);
			if (result.has("receipts"))
				for (var entry : result.getAsJsonArray("receipts"))
					try {
						var receipt = entry.getAsJsonObject();
						var product = receipt.get("product").getAsString();
						var reference = receipt.get("id").getAsString();
						int revision = receipt.get("revision").getAsInt();
						var action = receipt.get("action").getAsString();
						if (Set.of("grant", "revoke").contains(action) && CosmeticService.provider(id, product, reference, revision,
								action.equals("revoke"))) {
							var ack = body.deepCopy();
							ack.addProperty("id", reference);
							ack.addProperty("revision", revision);
							bridge.call("ack", ack);
						}
					} catch (RuntimeException rejected) {
						LoggerFactory.getLogger("ForestAccounts")
								.warn("Cosmetic receipt rejected; retained for reconciliation");
					}
			var roles = body.deepCopy();
			roles.addProperty("tier", CosmeticService.rank(id, SupporterTier.NONE).id);
			bridge.call("roles", roles);
		}));
	}

	/**
	 * Bedrock preview ticks every server tick; everything else runs only on ticks divisible by 10.
	 * A failed load disconnects all players on each of those ticks.
	 */
	public static void tick(MinecraftServer value) {
		if (server != value)
			return;
		AccountBedrock.previewTick(value);
		long tick = value.getTickCount();
		if (tick % 10 != 0)
			return;
		if (unavailable) {
			for (var p : value.getPlayerList().getPlayers())
				p.connection.disconnect(Component.translatable("account.braritec_rpg.unavailable"));
			return;
		}
		if (AuroraService.world(value)) {
			return;
		}
		unions.entrySet().removeIf(entry -> entry.getValue().expires < now());
		for (var p : value.getPlayerList().getPlayers()) {
			if (!identities.containsKey(p.getUUID()) && config.enabled())
				join(p);
			var id = identities.get(p.getUUID());
			if (id == null)
				continue;
			var profile = data().profile(id);
			if (!config.enabled()) {
				if (reception(p))
					leaveReception(p, id);
				continue;
			}
			// This only runs on ticks divisible by 10, so verification happens at multiples of
			// both 10 and verificationTicks; for example, a setting of 25 verifies every 50 ticks.
			if (bridge.configured() && tick % (long) config.verificationTicks() == 0)
				verify(p, id);
			if (tick % 600 == 0 && bridge.configured())
				reconcile(id);
			if (tick % 200 == 0 && !EconomyJournal.locked(p))
				AccountRewards.check(p);
			if (profile.get("suspended").getAsBoolean()
					|| (profile.has("remoteSuspended") && profile.get("remoteSuspended").getAsBoolean())) {
				p.connection.disconnect(Component.translatable("account.braritec_rpg.suspended"));
				continue;
			}
			if (!EconomyJournal.locked(p)) {
				var active = sessions.get(p.getUUID());
				// A revision newer than the session's means a confirm landed, which closes the
				// session as saved; otherwise it closes when it expires. Both are deferred while
				// the economy journal holds the player.
				if (active != null && (data().revision(id) > active.revision || now() > active.expires)) {
					active.message = data().revision(id) > active.revision ? "saved" : "expired";
					view(p, active);
					sessions.remove(p.getUUID());
					AccountBedrock.closed(p);
				}
			}
			// Admission is sticky for the connection: once admissible, later changes do not send
			// the player back to reception.
			if (admissible(p, id))
				admitted.add(p.getUUID());
			// Players are moved into reception only while they pass safe, so fights or locks delay
			// it.
			if (!admitted.contains(p.getUUID()) && !admissible(p, id) && !reception(p) && safe(p))
				enterReception(p, id);
			// Keep players on the reception platform.
			if (reception(p)
					&& (Math.abs(p.getX()) > 5.5 || Math.abs(p.getZ()) > 5.5 || p.getY() < 97 || p.getY() > 102))
				p.teleportTo(p.level(), 0.5, 97, 0.5, Set.of(), p.getYRot(), p.getXRot(), true);
			// The editor opens automatically once per connection on arrival in reception.
			if (reception(p) && introduced.add(p.getUUID()))
				open(p, null);
			if (admitted.contains(p.getUUID()) && reception(p) && !EconomyJournal.locked(p)) {
				leaveReception(p, id);
				sessions.remove(p.getUUID());
				OfficialLobbyService.onAdmitted(p);
			}
			if (EconomyJournal.locked(p))
				continue;
			long revision = data().revision(id);
			// observed defaults to -1, so the first pass always publishes; after that, only a
			// revision change triggers it.
			if (observed.getOrDefault(p.getUUID(), -1L) != revision) {
				observed.put(p.getUUID(), revision);
				publish(p);
			}
			// Every 100 ticks the ownership-filtered appearance is recomputed; put returns the
			// previous value, which is null the first time, so a changed result, or the first one,
			// republishes.
			if (tick % 100 == 0) {
				var visual = data().appearance(id).fallback(product -> CosmeticService.owns(p.getUUID(), product)).json();
				if (!visual.equals(effective.put(p.getUUID(), visual)))
					publish(p);
			}
			if (tick % 100 == 0) {
				// Pruning to mapped players means an owner who reconnects is sent again; the loop
				// also sends players their own view.
				known.computeIfAbsent(p.getUUID(), k -> new HashSet<>()).retainAll(identities.keySet());
				for (var other : value.getPlayerList().getPlayers())
					if (identities.containsKey(other.getUUID())
							&& known.computeIfAbsent(p.getUUID(), k -> new HashSet<>()).add(other.getUUID()))
						sendPublic(p, other);
			}
		}
	}

	/**
	 * Sends the owner's ownership-filtered appearance to one viewer and forwards the same
	 * appearance to AccountBedrock, so publish repeats that forward once per viewer.
	 */
	private static void sendPublic(ServerPlayer viewer, ServerPlayer owner) {
		var id = identities.get(owner.getUUID());
		if (id == null)
			return;
		var a = data().appearance(id).fallback(product -> CosmeticService.owns(owner.getUUID(), product));
		if (!config.render())
			a = a.change("original", new JsonPrimitive(true));
		publicView.accept(viewer, new AccountPayloads.PublicView(owner.getUUID(), data().revision(id), a.json()));
		AccountBedrock.appearance(owner, a);
	}

	private static void publish(ServerPlayer p) {
		for (var viewer : server.getPlayerList().getPlayers())
			sendPublic(viewer, p);
	}

	/**
	 * The return point is written only if none exists, so re-entering never overwrites the
	 * original position. The player is placed at the platform centre and made invulnerable.
	 */
	private static void enterReception(ServerPlayer p, UUID id) {
		var level = server.getLevel(RECEPTION);
		if (level == null)
			return;
		var profile = data().profile(id);
		if (!profile.has("return")) {
			var r = new JsonObject();
			r.addProperty("dimension", p.level().dimension().identifier().toString());
			r.addProperty("x", p.getX());
			r.addProperty("y", p.getY());
			r.addProperty("z", p.getZ());
			r.addProperty("yaw", p.getYRot());
			r.addProperty("pitch", p.getXRot());
			r.addProperty("invulnerable", p.isInvulnerable());
			profile.add("return", r);
			data().setDirty();
		}
		p.teleportTo(level, 0.5, 97, 0.5, Set.of(), 0.0f, 0.0f, true);
		p.setPermanentlyInvulnerable(true);
	}

	/**
	 * Restores the saved position and invulnerability. With no saved point, the player goes to the
	 * overworld at 0.5, 80, 0.5 and is not invulnerable; an unknown saved dimension falls back to
	 * the overworld with the saved coordinates.
	 */
	private static void leaveReception(ServerPlayer p, UUID id) {
		var profile = data().profile(id);
		var r = profile.has("return") ? profile.getAsJsonObject("return") : null;
		var target = r == null ? server.overworld()
				: server.getLevel(ResourceKey.create(Registries.DIMENSION,
						Identifier.parse(r.get("dimension").getAsString())));
		if (target == null)
			target = server.overworld();
		double x = r == null ? 0.5 : r.get("x").getAsDouble();
		double y = r == null ? 80 : r.get("y").getAsDouble();
		double z = r == null ? 0.5 : r.get("z").getAsDouble();
		p.teleportTo(target, x, y, z, Set.of(), r == null ? 0 : r.get("yaw").getAsFloat(),
				r == null ? 0 : r.get("pitch").getAsFloat(), true);
		p.setPermanentlyInvulnerable(r != null && r.get("invulnerable").getAsBoolean());
		profile.remove("return");
		data().setDirty();
	}

	/**
	 * Fills only air at y 96 over x and z from -6 to 6, making a 13 by 13 floor with a polished
	 * deepslate rim, then places the essence mirror at 0, 97, 4 if that spot is air.
	 */
	private static void prepareReception() {
		var l = server.getLevel(RECEPTION);
		if (l == null)
			return;
		for (int x = -6; x <= 6; x++)
			for (int z = -6; z <= 6; z++) {
				var pos = new BlockPos(x, 96, z);
				if (!l.getBlockState(pos).isAir())
					continue;
				l.setBlockAndUpdate(pos,
						Math.abs(x) == 6 || Math.abs(z) == 6
								? Blocks.POLISHED_DEEPSLATE.defaultBlockState()
								: Blocks.SMOOTH_STONE.defaultBlockState());
			}
		var mirror = new BlockPos(0, 97, 4);
		if (l.getBlockState(mirror).isAir())
			l.setBlockAndUpdate(mirror,
					BuiltInRegistries.BLOCK.getValue(Identifier.parse("braritec_rpg:essence_mirror"))
							.defaultBlockState());
	}

	/**
	 * Tries x 21, 22 and 20 at y 65, z -12 in that order, and uses the first spot that is air with
	 * a non-air block below. The installation flag is set only after a successful placement, so
	 * later starts retry.
	 */
	private static void placeLobbyMirror() {
		if (data().installationFlag("lobbyMirrorPlaced"))
			return;
		var l = server.getLevel(ResourceKey.create(Registries.DIMENSION,
				Identifier.parse("braritec_rpg:official_lobby")));
		if (l == null)
			return;
		for (int dx : new int[]{-3, -2, -4}) {
			var pos = new BlockPos(24 + dx, 65, -12);
			if (l.getBlockState(pos).isAir() && !l.getBlockState(pos.below()).isAir()) {
				l.setBlockAndUpdate(pos, BuiltInRegistries.BLOCK
						.getValue(Identifier.parse("braritec_rpg:essence_mirror")).defaultBlockState());
				data().installationFlag("lobbyMirrorPlaced", true);
				return;
			}
		}
	}

	/**
	 * /cuenta, /cuenta personaje and /personaje open the editor without a mirror. The admin
	 * subcommands set exempt (excepcion true, retirar_excepcion false) or suspended (suspender
	 * true, restaurar false) on the profile resolved through identity, with a reason of 1 to 120
	 * characters.
	 */
	public static void commands(com.mojang.brigadier.CommandDispatcher<net.minecraft.commands.CommandSourceStack> d) {
		var root = net.minecraft.commands.Commands.literal("cuenta").executes(c -> open(c.getSource().getPlayerOrException(), null));
		root.then(net.minecraft.commands.Commands.literal("personaje")
				.executes(c -> open(c.getSource().getPlayerOrException(), null)));
		var admin = net.minecraft.commands.Commands.literal("administrar")
				.requires(s -> !AuroraService.world(s.getServer()) && s.permissions()
				.hasPermission(net.minecraft.server.permissions.Permissions.COMMANDS_ADMIN));
		for (var operation : List.of("excepcion", "retirar_excepcion", "suspender", "restaurar")) {
			admin.then(net.minecraft.commands.Commands.literal(operation).then(net.minecraft.commands.Commands
					.argument("uuid", com.mojang.brigadier.arguments.StringArgumentType.word()).then(net.minecraft.commands.Commands
							.argument("motivo", com.mojang.brigadier.arguments.StringArgumentType.greedyString()).executes(c -> {
								var game = UUID.fromString(com.mojang.brigadier.arguments.StringArgumentType.getString(c, "uuid"));
								var id = identity(game);
								var profile = data().profile(id);
								var reason = com.mojang.brigadier.arguments.StringArgumentType.getString(c, "motivo");
								// A blank or over-long reason returns 0 and changes nothing.
								if (reason.isBlank() || reason.length() > 120)
									return 0;
								profile.addProperty(operation.endsWith("excepcion") ? "exempt" : "suspended",
										!Set.of("restaurar", "retirar_excepcion").contains(operation));
								profile.addProperty("reviewReason", reason);
								data().setDirty();
								c.getSource().sendSuccess(() -> Component.translatable("account.braritec_rpg.admin_saved"), false);
								return 1;
							}))));
		}
		root.then(admin);
		d.register(root);
		d.register(net.minecraft.commands.Commands.literal("personaje")
				.executes(c -> open(c.getSource().getPlayerOrException(), null)));
	}
}
