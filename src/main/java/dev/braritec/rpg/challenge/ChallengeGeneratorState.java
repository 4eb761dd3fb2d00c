/*
 * Keeps world-saved records of dungeon challenge sites, keyed by dimension and block position,
 * plus a pool of regional boss awards that have not been queued yet. Every site change goes
 * through put or removeAt. These replace the immutable ChallengeGenerator record, keep a reverse
 * index from each active mob UUID to its site key, and mark the data dirty. Several mutators take
 * the record the caller last read and compare it by identity with the stored one, so changes based
 * on an old record are ignored. If saved data cannot be parsed, the raw tag is kept and written
 * back unchanged, and put, removeAt, register and stageRegional do nothing.
 */
package dev.braritec.rpg.challenge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.classarena.ArenaFiles;
import dev.braritec.rpg.industry.dungeon.DungeonAwardOutbox;
import dev.braritec.rpg.settlement.colony.TradeRouteCampaign;
import dev.braritec.rpg.settlement.exchange.EconomyRealm;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

public final class ChallengeGeneratorState extends SavedData {
    /**
     * Serialized shape of the state. Both maps, and the foe index, are rebuilt from these two
     * lists on load.
     */
    private record Saved(List<ChallengeGenerator> generators, List<DungeonAwardOutbox.Award> regional) {}

    /**
     * Regional awards are optional when reading and capped at 8192 entries, which is the same
     * limit stageRegional enforces at runtime.
     */
    private static final Codec<Saved> ENTRIES = RecordCodecBuilder.create(i -> i.group(
            ChallengeGenerator.CODEC.listOf().fieldOf("generators").forGetter(Saved::generators),
            DungeonAwardOutbox.Award.CODEC.listOf(0, 8192).optionalFieldOf("regional_awards", List.of())
                    .forGetter(Saved::regional)).apply(i, Saved::new));
    /**
     * PASSTHROUGH hands the raw Dynamic to decode, so a parse failure can be caught there and the
     * original data kept instead of being rejected outright.
     */
    static final Codec<ChallengeGeneratorState> CODEC = Codec.PASSTHROUGH
            .xmap(ChallengeGeneratorState::decode, ChallengeGeneratorState::encode);
    /**
     * Non-null only after a failed load. It holds a copy of the unreadable tag, which encode
     * writes back, so a bad load never overwrites what is stored.
     */
    private Tag invalidOriginal;

    public boolean valid() {
        return invalidOriginal == null;
    }

    /**
     * An empty parse result and an exception from the constructor's duplicate checks both fall
     * through to the invalid path below.
     */
    private static ChallengeGeneratorState decode(Dynamic<?> raw) {
        try {
            Optional<Saved> values = ENTRIES.parse(raw).result();
            if (values.isPresent()) {
                return new ChallengeGeneratorState(values.get().generators(), values.get().regional());
            }
        } catch (RuntimeException ignored) {
            // Unreadable data falls through and is kept unchanged as an invalid state.
        }
        ChallengeGeneratorState state = new ChallengeGeneratorState();
        // Converts the input from whatever ops it uses into NBT and copies it, so the retained
        // value is independent of the source tag.
        state.invalidOriginal = ((Tag) raw.convert((DynamicOps) NbtOps.INSTANCE).getValue()).copy();
        LoggerFactory.getLogger("ForestDungeons")
                .error("Dungeon site data retained unchanged; new encounters and their leased mobs pause for recovery");
        return state;
    }

    private Dynamic<?> encode() {
        // When valid, the current maps are snapshotted into lists for the codec. When invalid, the
        // retained tag is re-emitted untouched.
        Tag tag = invalidOriginal == null ? ENTRIES.encodeStart(NbtOps.INSTANCE,
                new Saved(List.copyOf(generators.values()), List.copyOf(regionalAwards.values()))).getOrThrow()
                : invalidOriginal.copy();
        return new Dynamic<>(NbtOps.INSTANCE, tag);
    }

    /**
     * Uses the LEVEL data-fix type. The no-argument constructor supplies an empty, valid state
     * when nothing has been saved yet.
     */
    public static final SavedDataType<ChallengeGeneratorState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("braritec_rpg", "challenge_generators"),
            ChallengeGeneratorState::new, CODEC, DataFixTypes.LEVEL);
    /**
     * Insertion order keeps entries(), structure lookups and the saved list order stable across
     * save and load.
     */
    private final Map<String, ChallengeGenerator> generators = new LinkedHashMap<>();
    /**
     * Reverse index from mob UUID to site key. It is rebuilt from activeMobs on load and
     * afterwards changed only by put and removeAt.
     */
    private final Map<UUID, String> foeSites = new HashMap<>();
    /**
     * Keyed by award key + "/" + run. stageRegional and regionalQueued build the same composite
     * key.
     */
    private final Map<String, DungeonAwardOutbox.Award> regionalAwards = new LinkedHashMap<>();
    /**
     * Set by get. While it is null, markDefeated skips the campaign completion hook.
     */
    private MinecraftServer server;

    public ChallengeGeneratorState() {}

    /**
     * Throws on any award outside regional_boss/, on a duplicate award key, and on any two
     * generators sharing a position or a structure id. The exception makes decode keep the data as
     * invalid.
     */
    private ChallengeGeneratorState(List<ChallengeGenerator> loaded, List<DungeonAwardOutbox.Award> awards) {
        for (DungeonAwardOutbox.Award award : awards) {
            if (!award.structure().startsWith("regional_boss/")) {
                throw new IllegalArgumentException("Unexpected regional prize type");
            }
            String id = award.key() + "/" + award.run();
            if (regionalAwards.putIfAbsent(id, award) != null) {
                throw new IllegalArgumentException("Duplicate regional earned prize");
            }
        }
        HashSet<String> structures = new HashSet<>();
        loaded.forEach(value -> {
            String k = key(value.dimensionId(), value.pos());
            if (generators.containsKey(k) || !structures.add(value.structureId())) {
                throw new IllegalArgumentException("Duplicate dungeon site identity");
            }
            generators.put(k, value);
            // If two sites list the same mob, putIfAbsent lets the first site loaded own it.
            value.activeMobs().forEach(id -> foeSites.putIfAbsent(id, k));
        });
    }

    /**
     * Reattaches the server on every lookup, so the completion hook in markDefeated works on
     * whatever instance storage returns.
     */
    public static ChallengeGeneratorState get(MinecraftServer server) {
        ChallengeGeneratorState state = server.getDataStorage().computeIfAbsent(TYPE);
        state.server = server;
        return state;
    }
    public ChallengeGenerator at(String dimension, BlockPos pos) { return generators.get(key(dimension, pos)); }
    /**
     * Linear scan. register never adds a second site for an existing structure id, so at most one
     * site can match.
     */
    public ChallengeGenerator structure(String id) {
        return generators.values().stream().filter(value -> value.structureId().equals(id)).findFirst().orElse(null);
    }
    /**
     * Undoes a register call, but only while expected is still the stored instance and not active.
     * A non-null before must be the retired record with the same structure, reward identity,
     * activation count and dimension. The new site is then removed and before is restored at its
     * own position.
     */
    public void rollbackRegistration(ChallengeGenerator expected, ChallengeGenerator before) {
        if (expected == null || at(expected.dimensionId(), expected.pos()) != expected || expected.active()) return;
        if (before != null && (!before.retired() || !before.structureId().equals(expected.structureId())
                || !before.rewardIdentity().equals(expected.rewardIdentity())
                || before.activation() != expected.activation()
                || !before.dimensionId().equals(expected.dimensionId()))) {
            throw new IllegalArgumentException("Core registration rollback identity");
        }
        removeAt(expected.dimensionId(), expected.pos());
        if (before != null) put(before);
    }
    public List<ChallengeGenerator> entries() { return List.copyOf(generators.values()); }

    public boolean hasStructure(String structure) {
        return generators.values().stream().anyMatch(value -> value.structureId().equals(structure));
    }

    /**
     * Bounds are inclusive on all three axes, and retired sites never count.
     */
    public boolean hasGeneratorInside(String dimension, BoundingBox box) {
        if (dimension == null || box == null) return false;
        return generators.values().stream().anyMatch(value -> !value.retired()
                && value.dimensionId().equals(dimension)
                && value.pos().getX() >= box.minX() && value.pos().getX() <= box.maxX()
                && value.pos().getY() >= box.minY() && value.pos().getY() <= box.maxY()
                && value.pos().getZ() >= box.minZ() && value.pos().getZ() <= box.maxZ());
    }

    /**
     * A structure that already has a site may only move when that site is retired, and when the
     * target position is empty or holds that same site. The moved site keeps its activation count,
     * cooldown, wave total and reward identity, and returns un-retired with no mobs.
     */
    public boolean register(String dimension, BlockPos pos, String structure) {
        String key = key(dimension, pos);
        if (!valid()) return false;
        ChallengeGenerator previous = generators.values().stream()
                .filter(value -> value.structureId().equals(structure)).findFirst().orElse(null);
        if (previous != null) {
            if (!previous.retired() || (generators.containsKey(key) && generators.get(key) != previous))
                return false;
            removeAt(previous.dimensionId(), previous.pos());
            put(new ChallengeGenerator(dimension, pos, structure, previous.activation(),
                    previous.nextAvailableTick(), List.of(), List.of(), 0, previous.totalWaves(),
                    previous.rewardIdentity(), List.of(), false));
            return true;
        }
        // A brand-new site needs a free position and fewer than 32768 existing sites. It starts
        // with activation 0, two waves, and a reward identity hashed from a random UUID string.
        if (generators.containsKey(key) || generators.size() >= 32768) return false;
        byte[] salt = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
        // Inserted directly rather than through put. The empty mob list means the foe index needs
        // no update.
        generators.put(key, new ChallengeGenerator(dimension, pos, structure, 0, 0, List.of(), List.of(), 0, 2,
                ArenaFiles.sha(salt), List.of()));
        setDirty();
        return true;
    }

    /**
     * Delegates to the full overload, keeping the site's current wave total.
     */
    public void activate(ChallengeGenerator current, long gameTime, List<UUID> participants, List<UUID> mobs) {
        activate(current, gameTime, participants, mobs, current.totalWaves());
    }

    /**
     * An empty mob list counts as a failed start: the activation count is unchanged, participants
     * are cleared, the wave is 0, the spatial plan is dropped and a retry is set 200 ticks later.
     * Example: at gameTime 1000 with no mobs, nextAvailableTick becomes 1200; with mobs it is 1000
     * and wave 1 begins.
     */
    public void activate(ChallengeGenerator current, long gameTime, List<UUID> participants, List<UUID> mobs, int totalWaves) {
        long retry = mobs.isEmpty() ? gameTime + 200 : gameTime;
        put(current.state(current.activation() + (mobs.isEmpty() ? 0 : 1), retry,
                        mobs.isEmpty() ? List.of() : participants, mobs, mobs.isEmpty() ? 0 : 1, totalWaves, List.of())
                .withSpatial(mobs.isEmpty() ? Optional.empty()
                        : current.spatial().map(route -> route.progress(1, false).begin(gameTime))));
    }

    /**
     * With no mobs, the wave stays the same, a retry is set 200 ticks out and the route is
     * untouched. Otherwise the wave increments and the route progresses to that wave, starting at
     * gameTime. Contributors carry over in both cases.
     */
    public void advanceWave(ChallengeGenerator current, long gameTime, List<UUID> mobs) {
        long retry = mobs.isEmpty() ? gameTime + 200 : gameTime;
        put(current.state(current.activation(), retry, current.participants(), mobs,
                mobs.isEmpty() ? current.currentWave() : current.currentWave() + 1, current.totalWaves(),
                current.contributors()).withSpatial(current.spatial().map(route -> mobs.isEmpty()
                ? route : route.progress(current.currentWave() + 1, false).begin(gameTime))));
    }

    /**
     * Accepts an observed plan only for the live record and for the same attempt, so reports from
     * an earlier attempt are dropped.
     */
    public void observeSpatial(ChallengeGenerator current, SpatialDungeonPlan observed) {
        if (!valid() || at(current.dimensionId(), current.pos()) != current || current.spatial().isEmpty()
                || current.spatial().get().attempt() != observed.attempt()) return;
        put(current.withSpatial(Optional.of(observed)));
    }

    /**
     * Ignores old records and a choice that is already chosen, which avoids a needless dirty mark.
     */
    public void chooseRoute(ChallengeGenerator current, String choice) {
        if (at(current.dimensionId(), current.pos()) != current || current.spatial().isEmpty()
                || current.spatial().get().chosen().equals(choice)) return;
        put(current.withSpatial(current.spatial().map(s -> s.choose(choice))));
    }

    /**
     * Clears participants, mobs, wave and contributors. The activation count and wave total stay;
     * nextAvailableTick sets the cooldown.
     */
    public void complete(ChallengeGenerator current, long nextAvailableTick) {
        put(current.state(current.activation(), nextAvailableTick, List.of(), List.of(), 0, current.totalWaves(),
                List.of()));
    }
    /**
     * Returns null while invalid, whereas encounterForMob reads the index regardless.
     */
    public ChallengeGenerator encounterForFoe(UUID id) { return valid() ? foe(id) : null; }
    public int regionalAwardCount() { return regionalAwards.size(); }
    public List<DungeonAwardOutbox.Award> regionalAwards() { return List.copyOf(regionalAwards.values()); }

    /**
     * All or nothing. Rejects the batch when invalid, when any award is not regional_boss/, when
     * the new keys would exceed 8192, or when an existing key holds a different award. Example:
     * with 8190 stored and 3 new keys, 8193 > 8192, so nothing is added. Awards already present
     * and equal are not counted and are not replaced.
     */
    public boolean stageRegional(List<DungeonAwardOutbox.Award> awards) {
        if (!valid() || awards.stream().anyMatch(a -> !a.structure().startsWith("regional_boss/"))
                || (long) regionalAwards.size() + awards.stream()
                .filter(a -> !regionalAwards.containsKey(a.key() + "/" + a.run())).count() > 8192) return false;
        for (DungeonAwardOutbox.Award a : awards) {
            DungeonAwardOutbox.Award previous = regionalAwards.get(a.key() + "/" + a.run());
            if (previous != null && !previous.equals(a)) return false;
        }
        for (DungeonAwardOutbox.Award a : awards)
            regionalAwards.putIfAbsent(a.key() + "/" + a.run(), a);
        setDirty();
        return true;
    }

    public void regionalQueued(DungeonAwardOutbox.Award award) {
        // The two-argument remove succeeds only when the stored award equals the given one. An
        // unknown or different award leaves the state unchanged and not dirty.
        if (!valid() || !regionalAwards.remove(award.key() + "/" + award.run(), award)) return;
        setDirty();
    }

    /**
     * An unknown UUID gives a null key, and looking up a null key in the LinkedHashMap returns
     * null.
     */
    private ChallengeGenerator foe(UUID id) {
        return generators.get(foeSites.get(id));
    }
    public ChallengeGenerator encounterForMob(UUID id) { return foe(id); }
    /**
     * Removes one mob from its site when the dimension matches. When the last mob of a wave dies,
     * the route marks that wave cleared.
     */
    public void markDefeated(String dimension, UUID id) {
        ChallengeGenerator c = foe(id);
        if (c == null || !c.dimensionId().equals(dimension)) return;
        ChallengeGenerator next = c.state(c.activation(), c.nextAvailableTick(), c.participants(),
                c.activeMobs().stream().filter(value -> !value.equals(id)).toList(), c.currentWave(), c.totalWaves(),
                c.contributors());
        if (next.activeMobs().isEmpty())
            next = next.withSpatial(c.spatial().map(route -> route.progress(c.currentWave(), true)));
        put(next);
        // Uses the record from before the change for active() and the wave check. Example: at
        // currentWave 2 of totalWaves 2, killing the final mob notifies the campaign with the
        // updated record.
        if (server != null && c.active() && c.currentWave() == c.totalWaves() && next.activeMobs().isEmpty()) {
            TradeRouteCampaign.challengeCompleted(server, next);
        }
    }

    /**
     * Swaps a tracked mob's UUID in place. It refuses when the new id equals the old one, is
     * already tracked anywhere, or the dimension differs. put then re-indexes both ids.
     */
    public boolean replaceMob(String dimension, UUID original, UUID converted) {
        ChallengeGenerator c = foe(original);
        if (c == null || converted == null || original.equals(converted)
                || !c.dimensionId().equals(dimension) || foeSites.containsKey(converted)) return false;
        put(c.state(c.activation(), c.nextAvailableTick(), c.participants(),
                c.activeMobs().stream().map(id -> id.equals(original) ? converted : id).toList(),
                c.currentWave(), c.totalWaves(), c.contributors()));
        return true;
    }

    /**
     * Appends a child to its parent's site. A null child, or one already tracked, is ignored so
     * the index stays one site per mob.
     */
    public void addReinforcement(UUID parent, UUID child) {
        ChallengeGenerator c = foe(parent);
        if (c == null || child == null || foeSites.containsKey(child)) return;
        ArrayList<UUID> ids = new ArrayList<>(c.activeMobs());
        ids.add(child);
        put(c.state(c.activation(), c.nextAvailableTick(), c.participants(), ids, c.currentWave(),
                c.totalWaves(), c.contributors()));
    }

    /**
     * Records a player as a contributor at most once, and only if they are a participant of that
     * foe's site in the same dimension.
     */
    public void contribute(String dimension, UUID foe, UUID player) {
        ChallengeGenerator c = foe(foe);
        if (c == null || !c.dimensionId().equals(dimension) || !c.participants().contains(player)
                || c.contributors().contains(player)) return;
        ArrayList<UUID> ids = new ArrayList<>(c.contributors());
        ids.add(player);
        put(c.state(c.activation(), c.nextAvailableTick(), c.participants(), c.activeMobs(), c.currentWave(),
                c.totalWaves(), ids));
    }

    /**
     * Both players must be distinct, in the same level, within 16 blocks (256 squared), in line of
     * sight, and pass EconomyRealm.player.
     */
    public void support(ServerPlayer actor, ServerPlayer ally) {
        if (actor == ally || actor.level() != ally.level() || actor.distanceToSqr(ally) > 256
                || !actor.hasLineOfSight(ally) || !EconomyRealm.player(actor) || !EconomyRealm.player(ally)) return;
        // Iterates a snapshot because contribute calls put, which modifies the map.
        for (ChallengeGenerator c : entries()) {
            // The ally must be within 32 blocks (1024 squared) of the site centre. The actor must
            // be a participant who has not contributed yet.
            if (!c.active() || !c.dimensionId().equals(actor.level().dimension().identifier().toString())
                    || !c.participants().contains(actor.getUUID()) || !c.participants().contains(ally.getUUID())
                    || c.contributors().contains(actor.getUUID())
                    || ally.distanceToSqr(Vec3.atCenterOf(c.pos())) > 1024) continue;
            // The first living tracked mob that targets the ally and can see it earns the credit,
            // and break limits this to one credit per site.
            for (UUID id : c.activeMobs()) {
                if (actor.level().getEntity(id) instanceof Mob enemy && enemy.isAlive()
                        && enemy.getTarget() == ally && enemy.hasLineOfSight(ally)) {
                    contribute(c.dimensionId(), id, actor.getUUID());
                    break;
                }
            }
        }
    }

    /**
     * Ignores old records. The cooldown is never shortened. Example: with nextAvailableTick 5000
     * and until 3000 it stays 5000.
     */
    public void retire(ChallengeGenerator current, long until) {
        if (at(current.dimensionId(), current.pos()) != current) return;
        put(new ChallengeGenerator(current.dimensionId(), current.pos(), current.structureId(), current.activation(),
                Math.max(current.nextAvailableTick(), until), List.of(), List.of(), 0, current.totalWaves(),
                current.rewardIdentity(), List.of(), true));
    }

    public void remove(ChallengeGenerator current) { removeAt(current.dimensionId(), current.pos()); }
    /**
     * Also drops index entries for the removed site's mobs, so they stop resolving to it.
     */
    public void removeAt(String dimension, BlockPos pos) {
        if (!valid()) return;
        ChallengeGenerator previous = generators.remove(key(dimension, pos));
        if (previous != null) {
            previous.activeMobs().forEach(foeSites::remove);
            setDirty();
        }
    }

    /**
     * The only general write path. Unindexing the old record's mobs before indexing the new ones
     * means mobs dropped from the list stop resolving, and a mob listed elsewhere is reassigned to
     * this key.
     */
    private void put(ChallengeGenerator value) {
        if (!valid()) return;
        String k = key(value.dimensionId(), value.pos());
        ChallengeGenerator old = generators.put(k, value);
        if (old != null) old.activeMobs().forEach(foeSites::remove);
        value.activeMobs().forEach(id -> foeSites.put(id, k));
        setDirty();
    }

    /**
     * Dimension + "|" + packed position, so the same coordinates in different dimensions give
     * different keys.
     */
    private static String key(String dimension, BlockPos pos) { return dimension + "|" + pos.asLong(); }

    public void removeDimensions(Set<String> dimensions) {
        // Iterates a snapshot because remove modifies the map.
        for (ChallengeGenerator c : entries()) {
            if (dimensions.contains(c.dimensionId())) remove(c);
        }
    }

}
