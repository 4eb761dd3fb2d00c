/*
 * Keeps one immutable State snapshot of cosmetic grants, player profiles, donation goals,
 * donations and a short audit trail, loaded once from a JSON file and rewritten in full on every
 * change. Each mutating method copies the maps it changes and hands them to commit, which
 * validates them through State's constructor, appends an audit entry, writes the file and only
 * then swaps the snapshot. Read methods work out tier, ownership, subscription coverage and the
 * community unlock from grants that are active at a given epoch-second time and from donation
 * totals. Every public method synchronizes on the ledger, so reads see one snapshot and commits
 * never interleave.
 */
package dev.braritec.rpg.classarena;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Currency;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Durable cosmetic grants and optional equipped loadout. Revoking is explicit and never deletes the grant. */
public final class CosmeticLedger {
    /**
     * A grant is keyed by its reference in State.grants; expires of 0 means it never lapses, and
     * starts and expires are epoch seconds.
     */
    public record Grant(UUID owner, String product, long starts, long expires, boolean revoked, int revision) {
        /**
         * Manual grants use this constructor and so carry revision -1, below every revision that
         * provider accepts.
         */
        public Grant(UUID owner, String product, long starts, long expires, boolean revoked) {
            this(owner, product, starts, expires, revoked, -1);
        }
        /**
         * Membership products must have a non-empty window (expires > starts), while other
         * products may use expires 0 for a permanent grant.
         */
        public Grant { Objects.requireNonNull(owner);
            if (!CosmeticCatalog.product(product) || starts < 0 || expires < 0
                    || (CosmeticCatalog.membership(product) != SupporterTier.NONE && expires <= starts))
                throw new IllegalArgumentException("Invalid grant"); }
        /**
         * A grant starting at 100 and expiring at 200 is active for 100 ≤ now < 200; a revoked
         * grant is never active, whatever its window.
         */
        public boolean active(long now) { return !revoked && starts <= now && (expires == 0L || now < expires); }
    }
    /**
     * Map.copyOf rejects null keys or values and freezes the map; each selected cosmetic must be
     * of the kind it is stored under.
     */
    public record Profile(Map<CosmeticCatalog.Kind, String> selected, boolean showEffects) { public Profile {
        selected = Map.copyOf(selected);
        for (var e : selected.entrySet())
            if (CosmeticCatalog.get(e.getValue()).kind() != e.getKey()) throw new IllegalArgumentException("Invalid selection");
    } }
    /**
     * Currency.getInstance throws for codes that are not ISO 4217, and the fraction-digit check
     * rejects pseudo-currencies, which report -1.
     */
    public record Goal(String label, String currency, long target) { public Goal {
        if (label == null || label.isBlank() || label.length() > 80 || target < 1 || target > 100_000_000
                || Currency.getInstance(currency).getDefaultFractionDigits() < 0)
            throw new IllegalArgumentException("Invalid goal"); } }
    /**
     * Amounts are capped at 100,000,000, so even 50,000 donations sum to at most 5×10^12 and total
     * cannot overflow a long.
     */
    public record Donation(String goal, long amount, boolean reversed) { public Donation { if (amount < 1 || amount > 100_000_000) throw new IllegalArgumentException("Invalid amount"); } }
    public record Audit(long at, String actor, String action, String reference) {}
    /**
     * Every commit builds one of these, so any rule checked here rejects the change before
     * anything is written.
     */
    private record State(int schema, Map<String, Grant> grants, Map<UUID, Profile> profiles,
                         Map<String, Goal> goals, Map<String, Donation> donations, List<Audit> history) {
        State { if (schema != 1) throw new IllegalArgumentException("Invalid schema"); grants = Map.copyOf(grants);
            profiles = Map.copyOf(profiles); goals = Map.copyOf(goals); donations = Map.copyOf(donations);
            history = List.copyOf(history);
            // The combined cap on grants and donations bounds the file size and the work done by
            // the stream scans below.
            if (history.size() > 200 || grants.size() + donations.size() > 50_000)
                throw new IllegalArgumentException("Ledger limit");
            for (var key : grants.keySet()) reference(key);
            for (var key : goals.keySet()) reference(key);
            for (var row : donations.entrySet()) { reference(row.getKey());
                // A donation key may never also be a grant key, and it must point at a goal that
                // exists.
                if (!grants.containsKey(row.getKey()) && goals.containsKey(row.getValue().goal())) continue;
                throw new IllegalArgumentException("Invalid donation reference"); } }
    }
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
    private final Path path;
    /**
     * Grants are visited in start order so that back-to-back renewals chain. For example, at
     * now=150, grant A (100–200) sets coverage to 200, then grant B (200–300) starts within
     * max(150, 200) and extends coverage to 300. A grant starting at 400 would be skipped because
     * it leaves a gap.
     */
    public synchronized Map<UUID, Long> activeAuroraSubscriptions(long now) {
        var active = new HashMap<UUID, Long>();
        for (var grant : state.grants().values().stream().filter(g -> g.product().equals("membership_aurora") && !g.revoked())
                .sorted(Comparator.comparingLong(Grant::starts)).toList()) {
            long covered = active.getOrDefault(grant.owner(), 0L);
            // Already-expired grants are ignored, and only grants that start by now or by the end
            // of current coverage count.
            if (grant.expires() > now && grant.starts() <= Math.max(now, covered))
                active.merge(grant.owner(), grant.expires(), Math::max);
        }
        return Map.copyOf(active);
    }
    /**
     * An immutable snapshot taken at time at, so visual checks can run later without holding the
     * ledger lock.
     */
    public record VisualRights(Map<UUID, Set<String>> purchased, boolean community, long at) {
        /**
         * Unlike the ledger's owns, this accepts several owner ids and checks an earned set
         * supplied by the caller. Cosmetics included in the Aurora tier at the snapshot time, or
         * with a negative collection, are always granted.
         */
        public boolean owns(Collection<UUID> owners, Set<String> earned, String product) {
            var c = CosmeticCatalog.get(product);
            if (c.community()) return community; if (c.earned()) return earned.contains(product);
            if (c.collection() >= 0 && !CosmeticCatalog.included(c, SupporterTier.AURORA, at)) return owners.stream()
                    .anyMatch(owner -> purchased.getOrDefault(owner, Set.of()).contains(product)); return true; } }
    /**
     * Only active, non-membership grants feed purchased; memberships are handled by the Aurora
     * inclusion check in VisualRights.owns.
     */
    public synchronized VisualRights visualRights(long at) {
        var products = new HashMap<UUID, Set<String>>();
        for (var g : state.grants().values()) if (g.active(at) && CosmeticCatalog.membership(g.product()) == SupporterTier.NONE)
            products.computeIfAbsent(g.owner(), id -> new HashSet<>()).add(g.product());
        // The per-owner sets are frozen so that the returned snapshot cannot be changed
        // afterwards.
        products.replaceAll((id, values) -> Set.copyOf(values));
        return new VisualRights(Map.copyOf(products), communityUnlocked(), at); }
    /**
     * The empty ledger is used whenever the file is absent.
     */
    private State state = new State(1, Map.of(), Map.of(), Map.of(), Map.of(), List.of());

    /**
     * A missing file leaves the empty state in place, and the first commit creates the file.
     */
    public CosmeticLedger(Path path) throws IOException { this.path = path; if (!Files.exists(path)) return;
        // This is the same 16 MiB cap that commit enforces on writes.
        if (Files.size(path) > 16_777_216L) throw new IOException("Cosmetic ledger too large");
        // An empty file makes Gson return null, and requireNonNull turns that into an exception.
        // Parse and validation failures become an IOException without touching the file.
        try { state = Objects.requireNonNull(JSON.fromJson(Files.readString(path), State.class)); }
        catch (RuntimeException e) { throw new IOException("Invalid cosmetic ledger; original preserved", e); } }

    /**
     * Allows 1 to 96 characters from letters, digits, colon, underscore and hyphen; provider
     * references ("provider:" plus 64 hex characters) fit within this.
     */
    private static void reference(String value) { if (value == null || !value.matches("[A-Za-z0-9:_-]{1,96}"))
        throw new IllegalArgumentException("Referencia inválida"); }
    /**
     * Players without a stored profile get no selections and effects shown, and nothing is stored
     * until they change something.
     */
    public synchronized Profile profile(UUID id) { return state.profiles().getOrDefault(id, new Profile(Map.of(), true)); }
    /**
     * Picks the highest-priority membership among active grants; active non-membership grants map
     * through membership and compete in the same way.
     */
    public synchronized SupporterTier tier(UUID id, long now) { return state.grants().values().stream().filter(g -> g.owner().equals(id) && g.active(now))
        .map(g -> CosmeticCatalog.membership(g.product())).max(Comparator.comparingInt(t -> t.priority)).orElse(SupporterTier.NONE); }
    /**
     * Returns the latest expiry among active grants of the current tier, or 0 when the tier is
     * NONE.
     */
    public synchronized long expires(UUID id, long now) { var t = tier(id, now); return state.grants().values().stream()
        .filter(g -> g.owner().equals(id) && g.active(now) && CosmeticCatalog.membership(g.product()) == t && t != SupporterTier.NONE)
        .mapToLong(Grant::expires).max().orElse(0L); }
    /**
     * Earned cosmetics are never owned here, because this ledger does not track them. The legacy
     * tier is used when its priority beats the tier derived from grants, and an active grant of
     * the exact cosmetic also counts.
     */
    public synchronized boolean owns(UUID id, String cosmetic, long now, SupporterTier legacy) {
        var c = CosmeticCatalog.get(cosmetic); if (c.community()) return communityUnlocked(); if (c.earned()) return false;
        if (c.collection() < 0) return true; var t = tier(id, now); if (legacy.priority > t.priority) t = legacy;
        return CosmeticCatalog.included(c, t, now) || state.grants().values().stream().anyMatch(g -> g.owner().equals(id)
            && g.product().equals(cosmetic) && g.active(now)); }
    /**
     * A stored selection that is no longer owned, such as after a membership lapses, is hidden but
     * not deleted.
     */
    public synchronized String selected(UUID id, CosmeticCatalog.Kind kind, long now, SupporterTier legacy) {
        var selected = profile(id).selected().get(kind); return selected != null && owns(id, selected, now, legacy) ? selected : null; }
    /**
     * A null cosmetic clears that kind's slot; otherwise the cosmetic must match the kind and be
     * owned right now.
     */
    public synchronized void select(UUID id, CosmeticCatalog.Kind kind, String cosmetic, long now, SupporterTier legacy) throws IOException {
        if (cosmetic != null && (CosmeticCatalog.get(cosmetic).kind() != kind || !owns(id, cosmetic, now, legacy)))
            throw new IllegalArgumentException("No tienes este cosmético");
        // The current showEffects flag is carried over unchanged into the new Profile.
        var map = new HashMap<>(profile(id).selected());
        if (cosmetic == null) map.remove(kind); else map.put(kind, cosmetic);
        var profiles = new HashMap<>(state.profiles()); profiles.put(id, new Profile(map, profile(id).showEffects()));
        // The audit reference is the cosmetic id, or the kind name when the slot was cleared.
        commit(state.grants(), profiles, state.goals(), state.donations(), now, id.toString(), "SELECT", cosmetic == null ? kind.name() : cosmetic); }
    public synchronized void effects(UUID id, boolean enabled, long now) throws IOException {
        var profiles = new HashMap<>(state.profiles()); profiles.put(id, new Profile(profile(id).selected(), enabled));
        commit(state.grants(), profiles, state.goals(), state.donations(), now, id.toString(), "VISIBILITY", String.valueOf(enabled)); }

    /**
     * Returns false for a repeated reference with the same owner and product, so retries are
     * idempotent, and throws if the reference belongs to anything else.
     */
    public synchronized boolean grant(UUID id, String product, String reference, long now, String actor) throws IOException {
        reference(reference); if (!CosmeticCatalog.product(product) || state.donations().containsKey(reference))
            throw new IllegalArgumentException("Producto o referencia inválidos");
        var old = state.grants().get(reference); if (old != null) {
            if (old.owner().equals(id) && old.product().equals(product)) return false;
            throw new IllegalArgumentException("Referencia ya utilizada"); }
        // Permanent cosmetics start now with expires 0; memberships stack after this owner's
        // latest non-revoked expiry of the same product.
        var tier = CosmeticCatalog.membership(product); long start = now; long expires = 0;
        if (tier != SupporterTier.NONE) { start = Math.max(now, state.grants().values().stream()
            .filter(g -> g.owner().equals(id) && g.product().equals(product) && !g.revoked())
            .mapToLong(Grant::expires).max().orElse(0L));
            // Adds one calendar month in UTC, clamped to the month's end; for example, a start on
            // 31 January ends on the last day of February.
            expires = Instant.ofEpochSecond(start).atZone(ZoneOffset.UTC).plusMonths(1).toEpochSecond(); }
        var grants = new HashMap<>(state.grants()); grants.put(reference, new Grant(id, product, start, expires, false));
        commit(grants, state.profiles(), state.goals(), state.donations(), now, actor, "GRANT", reference); return true; }

    /**
     * Each purchase must advance one revision at a time. A new purchase may arrive at revision 0
     * or 1 and not revoked; later revisions may toggle revoked; an identical replay returns false.
     */
    public synchronized boolean provider(UUID owner, String product, String purchase, int revision, boolean revoked, long now, Collection<UUID> authorizedOwners) throws IOException {
        if (owner == null || authorizedOwners == null || !authorizedOwners.contains(owner) || !CosmeticCatalog.product(product) || revision < 0 || revision > 1_000_000
                || purchase == null || !purchase.matches("[A-Za-z0-9_.:-]{1,96}")) throw new IllegalArgumentException("Invalid provider event");
        // Hashing the purchase id gives a fixed-length reference that always passes the reference
        // pattern, whatever characters the id contains.
        String ref; try { ref = "provider:" + HexFormat.of()
                .formatHex(MessageDigest.getInstance("SHA-256").digest(purchase.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) { throw new AssertionError(e); }
        // An existing receipt must stay with an authorized owner and the same product, and it may
        // not go back in revision.
        var old = state.grants().get(ref);
        if (old != null) {
            if (!authorizedOwners.contains(old.owner()) || !old.product().equals(product) || revision < old.revision())
                throw new IllegalArgumentException("Provider receipt conflict");
            // A replay with the same revision must agree on revoked; a disagreement is treated as
            // a conflict rather than ignored.
            if (revision == old.revision()) {
                if (old.revoked() != revoked) throw new IllegalArgumentException("Provider receipt conflict");
                return false;
            }
            if (revision != old.revision() + 1) throw new IllegalArgumentException("Missing provider revision");
        } else if (revoked || revision > 1) throw new IllegalArgumentException("Missing purchase");
        // Later revisions keep the original window, so revoking and restoring a membership does
        // not extend it.
        long start = old == null ? now : old.starts();
        long end = old == null ? 0L : old.expires();
        // A new membership stacks after the latest non-revoked expiry across all authorized
        // owners, not just this owner.
        if (old == null && CosmeticCatalog.membership(product) != SupporterTier.NONE) {
            start = Math.max(now, state.grants().values().stream().filter(g -> authorizedOwners.contains(g.owner())
                    && g.product().equals(product) && !g.revoked()).mapToLong(Grant::expires).max().orElse(0L));
            end = Instant.ofEpochSecond(start).atZone(ZoneOffset.UTC).plusMonths(1).toEpochSecond();
        }
        var grants = new HashMap<>(state.grants());
        // The first owner is kept even when a later event comes from another authorized owner.
        grants.put(ref, new Grant(old == null ? owner : old.owner(), product, start, end, revoked, revision));
        commit(grants, state.profiles(), state.goals(), state.donations(), now, "verified_provider", revoked ? "PROVIDER_REVOKE" : "PROVIDER_GRANT", ref);
        return true;
    }

    /**
     * Unlike select, this checks only that the kind matches and does not check ownership, so it
     * can store a cosmetic the player cannot display yet.
     */
    public synchronized void preference(UUID owner, CosmeticCatalog.Kind kind, String cosmetic, long now) throws IOException {
        if (cosmetic != null && CosmeticCatalog.get(cosmetic).kind() != kind) throw new IllegalArgumentException("Selection kind");
        var values = new EnumMap<CosmeticCatalog.Kind,String>(CosmeticCatalog.Kind.class); values.putAll(profile(owner).selected());
        if (cosmetic == null) values.remove(kind); else values.put(kind, cosmetic);
        var profiles = new HashMap<>(state.profiles()); profiles.put(owner, new Profile(values, profile(owner).showEffects()));
        commit(state.grants(), profiles, state.goals(), state.donations(), now, owner.toString(), "PREFERENCE", kind.name()); }
    /**
     * The grant stays in place marked revoked, keeping its window and revision. Revoking twice
     * succeeds again and adds another audit entry.
     */
    public synchronized void revoke(String reference, long now, String actor) throws IOException {
        var old = state.grants().get(reference); if (old == null) throw new IllegalArgumentException("Referencia desconocida");
        var grants = new HashMap<>(state.grants()); grants.put(reference, new Grant(old.owner(), old.product(), old.starts(), old.expires(), true, old.revision()));
        commit(grants, state.profiles(), state.goals(), state.donations(), now, actor, "REVOKE", reference); }

    public synchronized void goal(String id, String label, String currency, long target, long now, String actor) throws IOException {
        // Goals can only be created, never overwritten, so their targets cannot change after
        // donations arrive.
        reference(id); if (state.goals().containsKey(id)) throw new IllegalArgumentException("La meta ya existe; crea otro identificador");
        var goals = new HashMap<>(state.goals()); goals.put(id, new Goal(label, currency, target));
        commit(state.grants(), state.profiles(), goals, state.donations(), now, actor, "GOAL", id); }
    /**
     * A repeated reference with the same goal and amount returns false, even if that donation was
     * already reversed; any other reuse throws.
     */
    public synchronized boolean donate(String goal, String reference, long amount, long now, String actor) throws IOException {
        reference(reference); if (!state.goals().containsKey(goal) || state.grants().containsKey(reference))
            throw new IllegalArgumentException("Meta o referencia inválidos");
        var old = state.donations().get(reference); if (old != null) {
            if (old.goal().equals(goal) && old.amount() == amount) return false;
            throw new IllegalArgumentException("Referencia ya utilizada"); }
        var donations = new HashMap<>(state.donations()); donations.put(reference, new Donation(goal, amount, false));
        commit(state.grants(), state.profiles(), state.goals(), donations, now, actor, "DONATION", reference); return true; }
    /**
     * Reversed donations stay recorded but no longer count in total.
     */
    public synchronized void reverseDonation(String reference, long now, String actor) throws IOException {
        var old = state.donations().get(reference); if (old == null) throw new IllegalArgumentException("Referencia desconocida");
        var donations = new HashMap<>(state.donations()); donations.put(reference, new Donation(old.goal(), old.amount(), true));
        commit(state.grants(), state.profiles(), state.goals(), donations, now, actor, "DONATION_REVERSED", reference); }
    public synchronized Map<String, Goal> goals() { return state.goals(); }
    /**
     * Sums only non-reversed donations for one goal; an unknown goal sums to 0.
     */
    public synchronized long total(String goal) { return state.donations().values().stream()
        .filter(d -> d.goal().equals(goal) && !d.reversed()).mapToLong(Donation::amount).sum(); }
    /**
     * Unlocks when any goal has reached its target. For example, donations of 300 and 250 against
     * 500 unlock it, and reversing the 250 locks it again.
     */
    public synchronized boolean communityUnlocked() { return state.goals().entrySet().stream().anyMatch(e -> total(e.getKey()) >= e.getValue().target()); }

    /**
     * Shared by every mutation; the caller passes full replacement maps, usually reusing the
     * current ones for parts it does not change.
     */
    private void commit(Map<String, Grant> grants, Map<UUID, Profile> profiles, Map<String, Goal> goals,
                        Map<String, Donation> donations, long now, String actor, String action, String ref) throws IOException {
        // Actors are limited to 96 non-blank characters, and the oldest audit entries are dropped
        // so the trail stays at 200.
        if (actor == null || actor.isBlank() || actor.length() > 96) throw new IllegalArgumentException("Actor required");
        var trail = new ArrayList<>(state.history()); trail.add(new Audit(now, actor, action, ref));
        while (trail.size() > 200) trail.removeFirst();
        // Building the State validates the whole ledger first, so an invalid change throws before
        // any bytes are written.
        var next = new State(1, grants, profiles, goals, donations, trail);
        byte[] bytes = (JSON.toJson(next) + "\n").getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 16_777_216) throw new IOException("Ledger limit reached");
        // The snapshot is swapped only after the write returns without throwing, so a failed write
        // leaves the in-memory ledger as it was.
        ArenaFiles.atomic(path, bytes); state = next;
    }
}
