/*
 * Stores town data (sites, residents, per-town community records) and a small economy (balances,
 * auctions, daily trade-use counters) as world saved data encoded by one codec. Sites and
 * residents are kept both in flat id maps and in per-town indexes, and every mutator updates both
 * and calls setDirty so the save is rewritten. Auctions go from listed, through bids, to closed,
 * and are then claimed, with money moved through credit and debit. Trade-use counters are cleared
 * lazily by clock once game time enters a later 24000-tick day. The economy fields can be
 * snapshotted and restored apart from the town data.
 */
package dev.braritec.rpg.settlement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Persistent civic state; residents/sites are also indexed by town. */
public final class CivicState extends SavedData {
  /**
   * Every field is optional with an empty default, so a tag holding only some keys, such as
   * economyPart's output, still decodes; the getters hand the encoder copies of the live maps.
   */
  public static final Codec<CivicState> CODEC = RecordCodecBuilder.create(i -> i.group(
      CivicSite.CODEC.listOf().optionalFieldOf("sites", java.util.List.of()).forGetter(s -> java.util.List.copyOf(s.sites.values())),
      CivicResident.CODEC.listOf().optionalFieldOf("residents", java.util.List.of()).forGetter(s -> java.util.List.copyOf(s.residents.values())),
      Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("balances", java.util.Map.of()).forGetter(s -> java.util.Map.copyOf(s.balances)),
      CivicAuction.CODEC.listOf().optionalFieldOf("auctions", java.util.List.of()).forGetter(s -> java.util.List.copyOf(s.auctions.values())),
      Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("trade_uses", java.util.Map.of()).forGetter(s -> java.util.Map.copyOf(s.uses)),
      Codec.LONG.optionalFieldOf("trade_day", -1L).forGetter(s -> s.day),
      Codec.unboundedMap(Codec.STRING, CivicCommunity.CODEC).optionalFieldOf("communities", java.util.Map.of())
          .forGetter(s -> java.util.Map.copyOf(s.communities)))
      .apply(i, (sites, residents, balances, auctions, uses, day, communities) ->
          new CivicState(sites, residents, balances, auctions, uses, day, communities)));
  /**
   * CivicState::new supplies an empty state when the world has no saved data under this id.
   */
  private static final SavedDataType<CivicState> TYPE = new SavedDataType<>(
      Identifier.fromNamespaceAndPath("braritec_rpg", "civic_towns"), CivicState::new,
      CivicState.CODEC, DataFixTypes.LEVEL);

  public CivicCommunity community(String town) {
    // Unknown towns get CivicCommunity.empty() and nothing is stored for them.
    return communities.getOrDefault(town, CivicCommunity.empty());
  }

  /** Stored only for towns that exist. */
  public void community(String town, CivicCommunity value) {
    // Writes only when the town has a TOWN site and the value actually differs, so an unchanged
    // value never marks the data dirty.
    if (town(town) != null && !community(town).equals(value)) {
      communities.put(town, value);
      setDirty();
    }
  }

  /**
   * Derived indexes that are never encoded; the constructor rebuilds them from the flat lists.
   */
  private final Map<String, Map<String, CivicSite>> sitesByTown = new HashMap<>();
  private final Map<String, Map<String, CivicResident>> residentsByTown = new HashMap<>();
  private final Map<String, CivicSite> sites = new LinkedHashMap<>();
  private final Map<String, CivicResident> residents = new LinkedHashMap<>();
  private final Map<String, Long> balances = new LinkedHashMap<>();
  private final Map<String, CivicAuction> auctions = new LinkedHashMap<>();
  private final Map<String, Integer> uses = new LinkedHashMap<>();
  private final Map<String, CivicCommunity> communities = new LinkedHashMap<>();

  /**
   * -1 means no day has been seen yet, so the first clock call with any time advances it and
   * clears uses.
   */
  private long day = -1L;

  /** Copies the economy fields out of a full encoded state. */
  public static CompoundTag economyPart(CompoundTag whole) {
    var part = new CompoundTag();
    // Keys that are absent are skipped, and values are copied so later edits to whole do not reach
    // part.
    for (var key : java.util.List.of("balances", "auctions", "trade_uses", "trade_day")) {
      var value = whole.get(key);
      if (value != null) part.put(key, value.copy());
    }
    return part;
  }

  public CompoundTag economySnapshot(HolderLookup.Provider registries) {
    // Encodes the entire state, sites included; economyPart trims the result to the economy keys.
    return (CompoundTag) CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), this)
        .getOrThrow();
  }

  /** Replaces the four economy fields, leaving sites/residents/communities untouched. */
  public void restoreEconomy(CompoundTag saved, HolderLookup.Provider registries) {
    // Parsing runs first, so a malformed tag or the constructor's negative-balance check throws
    // before any field is cleared; sites and residents in the parsed source are ignored.
    var source = CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), saved).getOrThrow();
    balances.clear();
    balances.putAll(source.balances);
    auctions.clear();
    auctions.putAll(source.auctions);
    uses.clear();
    uses.putAll(source.uses);
    day = source.day;
    setDirty();
  }

  /** Whole ticks remaining before the existing trade-quota day rolls. */
  public long resetIn(long now) {
    clock(now);
    // Example: now 50000 gives day 2, which rolls at 72000, so 22000 is returned; the max keeps a
    // restored future day from giving a negative result.
    return Math.max(0L, (day + 1L) * 24000L - now);
  }

  public CivicState() {}

  private CivicState(java.util.List<CivicSite> sites, java.util.List<CivicResident> residents,
      Map<String, Long> balances, java.util.List<CivicAuction> auctions, Map<String, Integer> uses, long day,
      Map<String, CivicCommunity> communities) {
    // If two decoded entries share an id, the later one wins in both the flat map and the index.
    this.communities.putAll(communities);
    sites.forEach(s -> {
      this.sites.put(s.id(), s);
      sitesByTown.computeIfAbsent(s.town(), k -> new LinkedHashMap<>()).put(s.id(), s);
    });
    residents.forEach(r -> {
      this.residents.put(r.id(), r);
      residentsByTown.computeIfAbsent(r.town(), k -> new LinkedHashMap<>()).put(r.id(), r);
    });
    this.balances.putAll(balances);
    auctions.forEach(a -> this.auctions.put(a.id(), a));
    this.uses.putAll(uses);
    this.day = day;
    // A negative balance rejects the whole decode rather than being clamped.
    if (balances.values().stream().anyMatch(v -> v < 0L)) throw new IllegalArgumentException("Negative civic balance");
  }

  public static CivicState get(MinecraftServer s) {
    return s.getDataStorage().computeIfAbsent(TYPE);
  }

  public List<CivicSite> sites(String town) {
    // Returns a copy, so callers cannot change the index; an unknown town gives an empty list.
    return List.copyOf(sitesByTown.getOrDefault(town, Map.of()).values());
  }

  /** All sites of kind TOWN. */
  public List<CivicSite> towns() {
    return sites.values().stream().filter(s -> s.kind() == CivicSite.Kind.TOWN).toList();
  }

  /** The town's TOWN site, or null if it has none. */
  public CivicSite town(String key) {
    // Takes the first TOWN site in insertion order.
    return sites(key).stream().filter(s -> s.kind() == CivicSite.Kind.TOWN).findFirst().orElse(null);
  }

  public CivicSite site(String town, BlockPos pos) {
    // Matches only sites whose id was built as town, "@" and the packed position.
    return sites.get(town + "@" + pos.asLong());
  }

  public boolean addSite(CivicSite site) {
    // Caps are 16384 sites in total and 128 per town; a duplicate id is refused without replacing
    // the existing site.
    if (sites.size() >= 16_384 || sites(site.town()).size() >= 128) return false;
    if (sites.putIfAbsent(site.id(), site) != null) return false;
    sitesByTown.computeIfAbsent(site.town(), k -> new LinkedHashMap<>()).put(site.id(), site);
    setDirty();
    return true;
  }

  /** Succeeds only if this exact record is present. */
  public boolean removeSite(CivicSite site) {
    // The two-argument remove compares with equals, so a stale record cannot remove a newer one
    // stored under the same id.
    boolean changed = sites.remove(site.id(), site);
    if (changed) {
      sitesByTown.getOrDefault(site.town(), Map.of()).remove(site.id());
      setDirty();
    }
    return changed;
  }

  public void resident(CivicResident r) {
    var prior = residents.get(r.id());
    // The 128-resident cap applies only to a new resident or one moving town; an update in place
    // is always accepted, and a refused one is silently dropped.
    if ((prior == null || !prior.town().equals(r.town())) && residents(r.town()).size() >= 128) return;
    if (prior != null && !prior.town().equals(r.town())) residentsByTown.get(prior.town()).remove(r.id());
    residentsByTown.computeIfAbsent(r.town(), k -> new LinkedHashMap<>()).put(r.id(), r);
    // put returns the previous record, so the data is marked dirty only when the record changed.
    if (!r.equals(residents.put(r.id(), r))) setDirty();
  }

  public void removeResident(String id) {
    var old = residents.remove(id);
    if (old != null) {
      residentsByTown.get(old.town()).remove(id);
      setDirty();
    }
  }

  public List<CivicResident> residents(String town) {
    return List.copyOf(residentsByTown.getOrDefault(town, Map.of()).values());
  }

  public long balance(String id) {
    return balances.getOrDefault(id, 0L);
  }

  /** Rejects negative or overflowing amounts without changing the balance. */
  public boolean credit(String id, long amount) {
    // Example: with the balance at Long.MAX_VALUE - 5, crediting 10 is refused.
    if (amount < 0L || balance(id) > Long.MAX_VALUE - amount) return false;
    balances.put(id, balance(id) + amount);
    setDirty();
    return true;
  }

  public boolean debit(String id, long amount) {
    // Balances therefore never go below zero.
    if (amount < 0L || balance(id) < amount) return false;
    balances.put(id, balance(id) - amount);
    setDirty();
    return true;
  }

  public List<CivicAuction> auctions() {
    return List.copyOf(auctions.values());
  }

  public CivicAuction auction(String id) {
    return auctions.get(id);
  }

  public boolean list(CivicAuction a) {
    // At most 1024 listings in all and 5 per seller; closed but unclaimed listings still count
    // toward the seller's 5.
    if (auctions.size() >= 1024 || auctions.containsKey(a.id())
        || auctions.values().stream().filter(v -> v.seller().equals(a.seller())).count() >= 5) return false;
    // If the seller cannot pay the fee, nothing is stored.
    if (!debit(a.seller(), 1L)) return false; // listing fee
    auctions.put(a.id(), a);
    setDirty();
    return true;
  }

  /** Removes the listing and refunds its listing fee. */
  public void abortListing(CivicAuction a) {
    // After a bid the stored record no longer equals a, so the listing is kept and no fee is
    // refunded.
    if (auctions.remove(a.id(), a)) {
      credit(a.seller(), 1L);
      setDirty();
    }
  }

  public boolean bid(String id, String player, int bid, long now) {
    var a = auctions.get(id);
    if (a == null || a.closed() || now >= a.end() || player.equals(a.seller()) || bid < a.nextBid() || bid > 1_000_000) return false;
    // Raising your own bid charges only the difference: holding 50 and bidding 70 debits 20.
    var requiredAdditionalDebit = bid - (player.equals(a.bidder()) ? a.bid() : 0);
    if (balance(player) < requiredAdditionalDebit) return false;
    // Checked before any money moves, so the debit and the outbid refund that follow both succeed.
    if (!a.bidder().isEmpty() && !player.equals(a.bidder()) && balance(a.bidder()) > Long.MAX_VALUE - a.bid()) return false;
    debit(player, requiredAdditionalDebit);
    if (!a.bidder().isEmpty() && !player.equals(a.bidder())) credit(a.bidder(), a.bid()); // debit-before-refund
    // a.bid(player, bid) gives the updated record, which replaces the stored one.
    auctions.put(id, a.bid(player, bid));
    setDirty();
    return true;
  }

  /** Closes expired auctions, paying sellers their proceeds minus the fee. */
  public int settle(long now) {
    int n = 0;
    // Iterates over a copy because the loop puts closed records back into the map.
    for (var a : List.copyOf(auctions.values())) {
      if (a.closed() || now < a.end()) continue;
      // Example: a bid of 100 has a fee of 5, so the seller gets 95; a bid of 0 pays nothing but
      // still closes the auction.
      var proceeds = a.bid() - fee(a.bid());
      if (proceeds > 0 && !credit(a.seller(), proceeds)) continue; // retried on a later settle
      auctions.put(a.id(), a.close());
      setDirty();
      n++;
    }
    return n;
  }

  /** Ceil(5%) so a positive sale can never vanish through integer division. */
  public static int fee(int price) {
    // Examples: 1 gives 1, 20 gives 1, 21 gives 2, 100 gives 5.
    return price <= 0 ? 0 : Math.max(1, (price + 19) / 20);
  }

  public boolean cancel(String id, String owner) {
    var a = auctions.get(id);
    // Only auctions with no bids can be cancelled, so no money needs returning; the closed record
    // stays until it is claimed.
    if (a == null || a.closed() || !a.seller().equals(owner) || !a.bidder().isEmpty()) return false;
    auctions.put(id, a.close());
    setDirty();
    return true;
  }

  /** Exact-object compare-and-remove. */
  public boolean claim(CivicAuction expected, String player) {
    // Fails if the stored record changed since expected was read, so each closed auction is
    // claimed at most once.
    if (!expected.closed() || !expected.recipient().equals(player) || !auctions.remove(expected.id(), expected)) return false;
    setDirty();
    return true;
  }

  private void clock(long time) {
    // Negative times count as day 0, and day only moves forward, so an earlier time never resets
    // the counters.
    var next = Math.floorDiv(Math.max(0L, time), 24_000);
    if (next > day) {
      day = next;
      uses.clear();
      setDirty();
    }
  }

  public int used(String key, long now) {
    clock(now);
    return uses.getOrDefault(key, 0);
  }

  public void used(String key, int amount, long now) {
    clock(now);
    // addExact throws ArithmeticException on int overflow instead of wrapping, and the counter is
    // left as it was.
    uses.merge(key, amount, Math::addExact);
    setDirty();
  }
}
