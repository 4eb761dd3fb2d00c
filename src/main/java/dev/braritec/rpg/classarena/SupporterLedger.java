/*
 * Stores supporter entitlements per player in one JSON file together with an audit trail of at
 * most 200 events. The constructor loads and validates the file, and leaves the ledger empty when
 * the file does not exist. get, assign and select are synchronized. Both writers go through
 * commit, which builds a whole new document, writes it through ArenaFiles.atomic and only then
 * swaps the in-memory maps.
 */
package dev.braritec.rpg.classarena;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class SupporterLedger {
	private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();

	/**
	 * An emblem is valid from 0 up to the tier's priority, so NONE allows only 0 and AURORA allows
	 * 0..3; expiresAt is epoch seconds, and 0 means no expiry.
	 */
	public record Entry(SupporterTier tier, long expiresAt, int emblem) {
		public Entry {
			Objects.requireNonNull(tier);
			if (expiresAt < 0 || emblem < 0 || emblem > tier.priority)
				throw new IllegalArgumentException("Invalid supporter entitlement");
		}

		/**
		 * With expiresAt 100, now 99 is active and now 100 is not; NONE is never active.
		 */
		public boolean active(long now) {
			return tier != SupporterTier.NONE && (expiresAt == 0 || now < expiresAt);
		}
	}

	private final Path file;
	/**
	 * Immutable snapshot replaced as a whole by commit, so readers never see a half-applied
	 * change.
	 */
	private Map<UUID, Entry> entries = Map.of();
	private JsonArray history = new JsonArray();

	public SupporterLedger(Path file) throws IOException {
		this.file = file;
		if (!Files.exists(file))
			return;
		// Files over the 16,777,216-byte cap are refused before they are read.
		if (Files.size(file) > 16_777_216L)
			throw new IOException("Supporter ledger too large");
		// Parse errors, missing fields, bad UUIDs, unknown tiers and invalid entries all surface
		// as RuntimeException and are rethrown as IOException; the file is only read here.
		try {
			JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
			if (root.get("schema").getAsInt() != 1)
				throw new IOException("Unknown supporter schema");
			Map<UUID, Entry> loaded = new LinkedHashMap<>();
			for (var row : root.getAsJsonObject("players").entrySet()) {
				JsonObject e = row.getValue().getAsJsonObject();
				loaded.put(UUID.fromString(row.getKey()), new Entry(
						SupporterTier.parse(e.get("tier").getAsString()), e.get("expiresAt").getAsLong(),
						e.get("emblem").getAsInt()));
			}
			entries = Map.copyOf(loaded);
			history = root.getAsJsonArray("history").deepCopy();
			if (history.size() > 200)
				throw new IOException("Invalid supporter history");
		} catch (RuntimeException e) {
			throw new IOException("Invalid supporter ledger; original preserved", e);
		}
	}

	/**
	 * Unknown or expired players get a fresh NONE entry, so callers never receive null.
	 */
	public synchronized Entry get(UUID id, long now) {
		Entry e = entries.get(id);
		return e == null || !e.active(now) ? new Entry(SupporterTier.NONE, 0, 0) : e;
	}

	/**
	 * expiresAt 0 means permanent, and any other value must be strictly after now. A downgrade
	 * trims the emblem to the new priority: emblem 3 under AURORA becomes 1 under SPROUT.
	 * Assigning NONE forces expiresAt 0 and deletes the row.
	 */
	public synchronized void assign(UUID id, SupporterTier tier, long expiresAt, long now, String actor,
			String reason) throws IOException {
		if (expiresAt != 0 && expiresAt <= now)
			throw new IllegalArgumentException("Expiry must be in the future");
		if (actor == null || actor.isBlank() || reason == null || reason.isBlank() || reason.length() > 256)
			throw new IllegalArgumentException("Actor and bounded reason required");
		Entry old = get(id, now);
		Entry next = new Entry(tier, tier == SupporterTier.NONE ? 0 : expiresAt, Math.min(old.emblem(), tier.priority));
		commit(id, next, now, actor, reason);
	}

	/**
	 * The player is the actor and the reason is fixed, while tier and expiry are kept; without an
	 * active grant only emblem 0 passes, and commit then removes the row instead of storing it.
	 */
	public synchronized void select(UUID id, int emblem, long now) throws IOException {
		Entry old = get(id, now);
		if (emblem < 0 || emblem > old.tier().priority)
			throw new IllegalArgumentException("Emblema no desbloqueado");
		commit(id, new Entry(old.tier(), old.expiresAt(), emblem), now, id.toString(), "SELECT_EMBLEM");
	}

	private void commit(UUID id, Entry next, long now, String actor, String reason)
			throws IOException {
		Map<UUID, Entry> changed = new LinkedHashMap<>(entries);
		if (next.tier() == SupporterTier.NONE)
			changed.remove(id);
		else
			changed.put(id, next);
		JsonArray trail = history.deepCopy();
		JsonObject event = new JsonObject();
		event.addProperty("at", now);
		event.addProperty("actor", actor);
		event.addProperty("player", id.toString());
		event.addProperty("tier", next.tier().id);
		event.addProperty("expiresAt", next.expiresAt());
		event.addProperty("emblem", next.emblem());
		event.addProperty("reason", reason);
		trail.add(event);
		// Drops the oldest events first, keeping the same 200-event cap the constructor checks.
		while (trail.size() > 200)
			trail.remove(0);

		JsonObject root = new JsonObject();
		JsonObject players = new JsonObject();
		root.addProperty("schema", 1);
		for (var row : changed.entrySet()) {
			JsonObject item = new JsonObject();
			item.addProperty("tier", row.getValue().tier().id);
			item.addProperty("expiresAt", row.getValue().expiresAt());
			item.addProperty("emblem", row.getValue().emblem());
			players.add(row.getKey().toString(), item);
		}
		root.add("players", players);
		root.add("history", trail);
		// Fields change only after the write returns; if it throws, entries and history keep their
		// old values.
		ArenaFiles.atomic(file, (JSON.toJson(root) + "\n").getBytes(StandardCharsets.UTF_8));
		entries = Map.copyOf(changed);
		history = trail;
	}
}
