/*
 * Keeps the server's account ledger as one JSON tree in world saved data. The tree holds a
 * subjects map from subject strings to profile UUIDs and a profiles map keyed by those UUIDs, and
 * each profile stores game-UUID aliases, appearance, draft, presets, rewards, link status and
 * suspension flags. identity resolves or creates a profile, union folds one profile into another
 * and leaves a redirect behind, and the lookups skip redirected profiles. Every writer calls
 * setDirty so storage re-encodes the tree through CODEC.
 */
package dev.braritec.rpg.account;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.SavedDataStorage;

public final class AccountState extends SavedData {
    /**
     * The whole ledger. restore replaces it in one step, and every other writer changes it in
     * place.
     */
    private JsonObject root;
    /**
     * Stores the tree as one string under the json key. Decoding goes through read, so oversized
     * or wrong-schema data fails the load and never yields a state.
     */
    public static final Codec<AccountState> CODEC = Codec.STRING.fieldOf("json")
            .xmap(AccountState::read, s -> s.root.toString()).codec();
    /**
     * Registered under the same identifier that get resolves to a file path when it checks for a
     * ledger that would not load.
     */
    public static final SavedDataType<AccountState> TYPE = new SavedDataType<>(
            Identifier.parse("braritec_rpg:forest_accounts"), AccountState::new, CODEC, null);

    /**
     * An empty ledger at schema 1, in the shape that validate and every accessor expect.
     */
    public AccountState() {
        root = new JsonObject();
        root.addProperty("schema", 1);
        root.add("subjects", new JsonObject());
        root.add("profiles", new JsonObject());
    }
    private AccountState(JsonObject root) { this.root = root; validate(); }
    /**
     * Input above 16,777,216 characters is refused before parsing, and a top-level value that is
     * not an object makes getAsJsonObject throw.
     */
    private static AccountState read(String raw) {
        if (raw.length() > 16_777_216) throw new IllegalArgumentException("Account ledger size");
        return new AccountState(JsonParser.parseString(raw).getAsJsonObject());
    }
    /**
     * Checks only the schema number and the top-level counts. identity enforces the same caps
     * before it creates entries.
     */
    private void validate() {
        if (root.get("schema").getAsInt() != 1 || root.getAsJsonObject("subjects").size() > 65_536
                || root.getAsJsonObject("profiles").size() > 32_768) {
            throw new IllegalArgumentException("Account ledger schema/limit");
        }
    }
    /**
     * Returns the loaded ledger. It creates an empty one only after the private getDataFile method
     * shows no ledger file exists, so a null from storage.get can never cause a corrupt file to be
     * overwritten on the next save.
     */
    public static AccountState get(MinecraftServer s) {
        SavedDataStorage storage = s.getDataStorage();
        AccountState loaded = storage.get(TYPE);
        if (loaded != null) return loaded;
        // A ledger file that exists but did not load must not be replaced by an empty one.
        try {
            Method file = SavedDataStorage.class.getDeclaredMethod("getDataFile", Identifier.class);
            file.setAccessible(true);
            Path path = (Path) file.invoke(storage, Identifier.parse("braritec_rpg:forest_accounts"));
            if (Files.exists(path)) throw new IllegalStateException("Existing account ledger cannot be decoded; preserve it and refuse replacement");
        } catch (ReflectiveOperationException reflectionFailure) {
            throw new IllegalStateException("Cannot verify account ledger recovery path", reflectionFailure);
        }
        return storage.computeIfAbsent(TYPE);
    }
    /**
     * Copies the ledger as text so restore can roll back to it later; the tag and root share no
     * objects.
     */
    public CompoundTag snapshot() { CompoundTag t = new CompoundTag(); t.putString("json", root.toString()); return t; }
    /**
     * read parses and validates before root is swapped, so a bad or keyless tag throws and leaves
     * the current ledger unchanged.
     */
    public void restore(CompoundTag t) { AccountState s = read(t.getStringOr("json", "")); root = s.root; setDirty(); }

    /**
     * Resolves in this order: an existing subject link, then a non-redirected profile that already
     * holds the game UUID, then a new profile. Example: subject S with game G creates P with
     * aliases [G]. S with G2 returns P, and its aliases become [G, G2]. A new subject T with G is
     * linked to P.
     */
    public UUID identity(String subject, UUID game) {
        JsonObject subjects = root.getAsJsonObject("subjects");
        JsonElement linked = subjects.get(subject);
        // alias throws Alias capacity if the profile already has eight distinct game UUIDs and
        // this one is new.
        if (linked != null) { UUID id = UUID.fromString(linked.getAsString()); alias(id, game); return id; }
        var known = byGame(game);
        if (known.isPresent()) {
            if (subjects.size() >= 65_536) throw new IllegalStateException("Account capacity");
            subjects.addProperty(subject, known.get().toString());
            setDirty(); return known.get();
        }
        // Capacity is checked before any write, so a refused creation leaves no half-built entry.
        if (subjects.size() >= 65_536 || root.getAsJsonObject("profiles").size() >= 32_768)
            throw new IllegalStateException("Account capacity");
        UUID id = UUID.randomUUID();
        subjects.addProperty(subject, id.toString());
        JsonObject profile = new JsonObject();
        profile.add("aliases", new JsonArray());
        // appearance and draft come from separate parses, so editing one never changes the other.
        profile.add("appearance", JsonParser.parseString(Appearance.DEFAULT.json()));
        profile.add("draft", JsonParser.parseString(Appearance.DEFAULT.json()));
        profile.add("presets", new JsonArray());
        profile.addProperty("confirmed", false);
        profile.addProperty("revision", 0L);
        profile.addProperty("link", "UNLINKED");
        profile.addProperty("linkVerified", 0L);
        profile.addProperty("exempt", false);
        profile.addProperty("suspended", false);
        root.getAsJsonObject("profiles").add(id.toString(), profile);
        alias(id, game); setDirty(); return id;
    }
    public boolean containsIdentity(UUID id) { return root.getAsJsonObject("profiles").has(id.toString()); }
    /**
     * Maps each requested game UUID to the non-redirected profile that owns it. If two profiles
     * claim the same game UUID, it throws instead of picking one.
     */
    public Map<UUID, UUID> knownIdentities(Set<UUID> games) {
        HashMap<UUID, UUID> out = new HashMap<>();
        for (var e : root.getAsJsonObject("profiles").entrySet()) {
            JsonObject p = e.getValue().getAsJsonObject();
            if (p.has("redirect")) continue;
            UUID id = UUID.fromString(e.getKey());
            for (UUID game : aliases(id)) if (games.contains(game)) {
                UUID old = out.putIfAbsent(game, id);
                if (old != null && !old.equals(id)) throw new IllegalArgumentException("Ambiguous accredited identity");
            }
        }
        return Map.copyOf(out);
    }
    /**
     * Starts from the owners map of expiries and drops every key that is a profile UUID. Each
     * alias of an active profile gets the latest expiry among its cosmeticOwners. Aliases of
     * suspended profiles are removed at the end, even if another source granted them. Example:
     * owners {R: 500} where R is a redirected profile and P has aliases [G] and rightsAliases [R];
     * R is removed and G gets 500.
     */
    public Map<UUID, Long> subscriptionPlayers(Map<UUID, Long> owners) {
        HashMap<UUID, Long> out = new HashMap<>(owners);
        HashSet<UUID> forbidden = new HashSet<>();
        for (var entry : root.getAsJsonObject("profiles").entrySet()) {
            UUID id = UUID.fromString(entry.getKey());
            out.remove(id);
            JsonObject p = entry.getValue().getAsJsonObject();
            if (p.has("redirect")) continue;
            List<UUID> aliases = aliases(id);
            if (p.get("suspended").getAsBoolean()
                    || (p.has("remoteSuspended") && p.get("remoteSuspended").getAsBoolean())) {
                forbidden.addAll(aliases);
                continue;
            }
            long expires = cosmeticOwners(id).stream()
                    .mapToLong(owner -> owners.getOrDefault(owner, 0L)).max().orElse(0L);
            // Math::max keeps the later expiry when a game UUID gets values from several sources.
            if (expires > 0L) for (UUID alias : aliases) out.merge(alias, expires, Math::max);
        }
        forbidden.forEach(out::remove);
        return Map.copyOf(out);
    }
    /**
     * Returns the live stored object, so edits made through it change the ledger and need setDirty
     * to be saved.
     */
    public JsonObject profile(UUID id) {
        JsonObject p = root.getAsJsonObject("profiles").getAsJsonObject(id.toString());
        if (p == null) throw new IllegalArgumentException("Unknown Forest identity");
        return p;
    }
    /**
     * An absent key reads as false.
     */
    public boolean installationFlag(String key) { return root.has(key) && root.get(key).getAsBoolean(); }
    public void installationFlag(String key, boolean value) {
        // Only listed marker keys may be written, so a marker can never overwrite schema, subjects
        // or profiles.
        if (!Set.of("lobbyMirrorPlaced").contains(key)) throw new IllegalArgumentException("Unknown installation marker");
        root.addProperty(key, value); setDirty();
    }
    /**
     * A game UUID that is already present returns without marking the ledger dirty. The limit of
     * eight applies only to new entries.
     */
    public void alias(UUID id, UUID game) {
        JsonArray a = profile(id).getAsJsonArray("aliases");
        for (JsonElement e : a) if (e.getAsString().equals(game.toString())) return;
        if (a.size() >= 8) throw new IllegalStateException("Alias capacity");
        a.add(game.toString()); setDirty();
    }
    public List<UUID> aliases(UUID id) {
        return profile(id).getAsJsonArray("aliases").asList().stream().map(e -> UUID.fromString(e.getAsString())).toList();
    }
    /**
     * A linear scan that returns the first non-redirected profile whose aliases contain the game
     * UUID.
     */
    public java.util.Optional<UUID> byGame(UUID game) {
        for (var e : root.getAsJsonObject("profiles").entrySet())
            if (!e.getValue().getAsJsonObject().has("redirect")
                    && e.getValue().getAsJsonObject().getAsJsonArray("aliases").asList().stream().anyMatch(a -> a.getAsString().equals(game.toString()))) return java.util.Optional.of(UUID.fromString(e.getKey()));
        return java.util.Optional.empty();
    }
    public Set<String> rewards(UUID id) {
        JsonObject p = profile(id);
        if (!p.has("rewards")) return Set.of();
        HashSet<String> r = new HashSet<>();
        for (JsonElement e : p.getAsJsonArray("rewards")) r.add(e.getAsString());
        return Set.copyOf(r);
    }
    /**
     * Returns true only when the reward is newly recorded, so a caller can grant it once.
     */
    public boolean reward(UUID id, String reward) {
        JsonObject p = profile(id);
        if (!p.has("rewards")) p.add("rewards", new JsonArray());
        if (rewards(id).contains(reward)) return false;
        p.getAsJsonArray("rewards").add(reward); setDirty(); return true;
    }
    /**
     * Ordered as the profile itself, then its aliases, then the rights aliases it gained through
     * union. The LinkedHashSet drops repeats and keeps that order.
     */
    public List<UUID> cosmeticOwners(UUID id) {
        java.util.LinkedHashSet<UUID> out = new java.util.LinkedHashSet<>();
        out.add(id); out.addAll(aliases(id));
        JsonObject p = profile(id);
        if (p.has("rightsAliases")) for (JsonElement e : p.getAsJsonArray("rightsAliases"))
            out.add(UUID.fromString(e.getAsString()));
        return List.copyOf(out);
    }
    public Appearance appearance(UUID id) { return Appearance.parse(profile(id).get("appearance").toString()); }
    public Appearance draft(UUID id) { return Appearance.parse(profile(id).get("draft").toString()); }
    public void draft(UUID id, Appearance a) { profile(id).add("draft", JsonParser.parseString(a.json())); setDirty(); }
    public long revision(UUID id) { return profile(id).get("revision").getAsLong(); }
    public boolean confirmed(UUID id) { return profile(id).get("confirmed").getAsBoolean(); }
    /**
     * Commits the look and resets the draft to match it. It bumps revision with addExact, which
     * throws instead of wrapping, and stores the request id that receipt compares against so a
     * repeated request can be recognised.
     */
    public void confirm(UUID id, Appearance a, String request) {
        JsonObject p = profile(id);
        p.add("appearance", JsonParser.parseString(a.json()));
        p.add("draft", JsonParser.parseString(a.json()));
        p.addProperty("confirmed", true); p.addProperty("revision", Math.addExact(revision(id), 1L));
        p.addProperty("lastRequest", request); setDirty();
    }
    public boolean receipt(UUID id, String request) { JsonElement e = profile(id).get("lastRequest"); return e != null && e.getAsString().equals(request); }
    /**
     * Slots run from 0 to 2, and shorter arrays are padded with JSON null. Saving slot 2 on an
     * empty list gives [null, null, a].
     */
    public void preset(UUID id, int slot, Appearance a) {
        if (slot < 0 || slot > 2) throw new IllegalArgumentException("Preset slot");
        JsonArray p = profile(id).getAsJsonArray("presets");
        while (p.size() <= slot) p.add(JsonNull.INSTANCE);
        p.set(slot, JsonParser.parseString(a.json())); setDirty();
    }
    /**
     * A slot that is out of range, missing or null reads as empty.
     */
    public Optional<Appearance> preset(UUID id, int slot) {
        JsonArray p = profile(id).getAsJsonArray("presets");
        return slot < 0 || slot > 2 || slot >= p.size() || p.get(slot).isJsonNull() ? Optional.empty() : Optional.of(Appearance.parse(p.get(slot).toString()));
    }
    /**
     * The status is always stored, but a verified value of zero or less keeps the previous
     * linkVerified.
     */
    public void link(UUID id, String status, long verified) {
        JsonObject p = profile(id); p.addProperty("link", status);
        if (verified > 0L) p.addProperty("linkVerified", verified); setDirty();
    }
    /**
     * Folds source into target and leaves source as a suspended redirect. All capacity and
     * redirect checks run before the first write, so a refused merge changes nothing. Repeating
     * the same union does nothing, and a different target for a source that is already redirected
     * throws.
     */
    public void union(String subject, UUID source, UUID target) {
        if (source.equals(target)) return;
        JsonObject sp = profile(source), tp = profile(target);
        // An already redirected source accepts only its recorded target again.
        if (sp.has("redirect")) {
            if (!sp.get("redirect").getAsString().equals(target.toString()))
                throw new IllegalStateException("Conflicting identity redirect");
            return;
        }
        HashSet<UUID> joined = new HashSet<>(aliases(source)); joined.addAll(aliases(target));
        if (joined.size() > 8) throw new IllegalStateException("Alias capacity");
        // Keeps the target's existing rights first, then the source UUID, then the source's
        // rights, so rights follow merge chains. Example: target [A] and source S with [B] give
        // [A, S, B].
        LinkedHashSet<String> rights = new LinkedHashSet<>();
        if (tp.has("rightsAliases")) for (JsonElement element : tp.getAsJsonArray("rightsAliases")) rights.add(element.getAsString());
        rights.add(source.toString());
        if (sp.has("rightsAliases")) for (JsonElement e : sp.getAsJsonArray("rightsAliases")) rights.add(e.getAsString());
        if (rights.size() > 32) throw new IllegalStateException("Rights alias capacity");
        if (tp.has("redirect")) throw new IllegalStateException("Target identity is redirected");
        // Suspension can only spread to the target here; it is never cleared.
        if (sp.get("suspended").getAsBoolean()) tp.addProperty("suspended", true);
        if (sp.has("remoteSuspended") && sp.get("remoteSuspended").getAsBoolean()) tp.addProperty("remoteSuspended", true);
        for (UUID a : aliases(source)) alias(target, a);
        JsonArray merged = new JsonArray(); rights.forEach(merged::add); tp.add("rightsAliases", merged);
        for (String reward : rewards(source)) reward(target, reward);
        JsonObject map = root.getAsJsonObject("subjects");
        // Repoints every subject linked to source, so identity resolves those subjects to target.
        for (var e : map.entrySet()) if (e.getValue().getAsString().equals(source.toString())) e.setValue(new JsonPrimitive(target.toString()));
        sp.addProperty("redirect", target.toString()); sp.addProperty("suspended", true); setDirty();
    }
}
