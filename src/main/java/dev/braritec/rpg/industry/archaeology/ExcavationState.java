/*
 * Keeps the server's excavation sites, and which site each player has selected, as world saved
 * data that get loads and that is written back after setDirty. A record can be read in the
 * structured native form or in an older form that holds the same snapshot as one JSON string. Both
 * paths go through fromSnapshot, which rejects out-of-range or inconsistent records, and encoding
 * always writes the native form. Each Site keeps its nodes in list order, and the dug and lost
 * bitmasks refer to those list positions, so node order must stay stable once a site has progress.
 */
package dev.braritec.rpg.industry.archaeology;

import com.google.gson.Gson;
import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Saved excavation sites and each player's selected site. */
public final class ExcavationState extends SavedData {
    private static final Gson JSON = new Gson();
    /**
     * Player sets are written as lists and read back into a LinkedHashSet, which drops repeated
     * names while keeping the order they were first seen in.
     */
    private static final Codec<Set<String>> PLAYERS = Codec.STRING.listOf().xmap(LinkedHashSet::new, List::copyOf);
    private static final Codec<Site> SITE = RecordCodecBuilder.create(i -> i.group(Codec.STRING.fieldOf("id").forGetter(s -> s.id),
            Codec.STRING.fieldOf("dimension").forGetter(s -> s.dimension), Codec.LONG.fieldOf("anchor").forGetter(s -> s.anchor),
            Codec.intRange(0, 3).fieldOf("culture").forGetter(s -> s.culture), Node.CODEC.listOf().fieldOf("nodes").forGetter(s -> s.nodes),
            Codec.LONG.listOf().fieldOf("cover").forGetter(s -> s.cover), PLAYERS.fieldOf("documented").forGetter(s -> s.documented),
            PLAYERS.fieldOf("contributors").forGetter(s -> s.contributors), PLAYERS.fieldOf("interpreted").forGetter(s -> s.interpreted),
            Codec.LONG.fieldOf("dug").forGetter(s -> s.dug), Codec.LONG.fieldOf("lost").forGetter(s -> s.lost),
            Codec.LONG.fieldOf("cleared").forGetter(s -> s.cleared), Codec.BOOL.fieldOf("trophy").forGetter(s -> s.trophy)).apply(i,
            (id, dimension, anchor, culture, nodes, cover, documented, contributors, interpreted, dug, lost, cleared, trophy) -> {
                // Decoded lists and sets are copied into mutable collections, so callers can add
                // nodes or players to a loaded site.
                Site s = new Site(); s.id = id; s.dimension = dimension; s.anchor = anchor; s.culture = culture; s.nodes = new ArrayList<>(nodes); s.cover = new ArrayList<>(cover); s.documented = new LinkedHashSet<>(documented); s.contributors = new LinkedHashSet<>(contributors); s.interpreted = new LinkedHashSet<>(interpreted); s.dug = dug; s.lost = lost; s.cleared = cleared; s.trophy = trophy; return s; }));
    /**
     * intRange(1, 1) makes any schema other than 1 fail while decoding, before fromSnapshot checks
     * it again.
     */
    private static final Codec<Snapshot> SNAPSHOT = RecordCodecBuilder.create(i -> i.group(Codec.intRange(1, 1).fieldOf("schema").forGetter(Snapshot::schema), SITE.listOf().fieldOf("sites").forGetter(Snapshot::sites), Codec.unboundedMap(Codec.STRING, Codec.STRING).fieldOf("selected").forGetter(Snapshot::selected)).apply(i, Snapshot::new));
    private static final Codec<ExcavationState> NATIVE = SNAPSHOT.comapFlatMap(ExcavationState::decode, ExcavationState::snapshot);
    /**
     * A Gson parse failure is turned into an error result here; validation failures already come
     * back as errors from decode.
     */
    private static final Codec<ExcavationState> LEGACY = Codec.STRING.comapFlatMap(text -> {
        try { return decode(JSON.fromJson(text, Snapshot.class)); } catch (RuntimeException ex) { return DataResult.error(() -> "Invalid legacy excavation record"); }
    }, state -> JSON.toJson(snapshot(state)));
    /**
     * Decoding tries the native form first and falls back to the string form. Encoding always
     * picks Either.left, so a record read from the string form is rewritten natively on the next
     * save.
     */
    private static final Codec<ExcavationState> CODEC = Codec.either(NATIVE, LEGACY)
            .xmap(e -> e.map(s -> s, s -> s), Either::left);
    /**
     * When nothing is stored yet, the no-argument constructor gives an empty state.
     */
    private static final SavedDataType<ExcavationState> TYPE = new SavedDataType<>(IndustryCatalog.id("excavations"), ExcavationState::new, CODEC, DataFixTypes.LEVEL);
    /**
     * pos is a packed block position, compared against BlockPos.asLong in Site.index; layer is
     * limited to 0 through 2.
     */
    public record Node(long pos, int layer, String loot, String find) {
        static final Codec<Node> CODEC = RecordCodecBuilder.create(i -> i.group(Codec.LONG.fieldOf("pos").forGetter(Node::pos), Codec.intRange(0, 2).fieldOf("layer").forGetter(Node::layer), Codec.STRING.fieldOf("loot").forGetter(Node::loot), Codec.STRING.fieldOf("find").forGetter(Node::find)).apply(i, Node::new));
    }
    /**
     * Bit i of dug or lost means node i was recovered or lost. fromSnapshot caps nodes at 24 so
     * both masks fit in a long, and it forbids a bit being set in both masks.
     */
    public static final class Site { public String id, dimension; public long anchor; public int culture; public List<Node> nodes = new ArrayList<>(); public List<Long> cover = new ArrayList<>(); public Set<String> documented = new LinkedHashSet<>(), contributors = new LinkedHashSet<>(), interpreted = new LinkedHashSet<>(); public long dug, lost, cleared; public boolean trophy;
        public int index(BlockPos pos) { for (int i = 0; i < nodes.size(); i++) if (nodes.get(i).pos() == pos.asLong()) return i; return -1; }
        /**
         * Returns the lowest layer among nodes that are neither dug nor lost, or -1 once every
         * node is resolved. For example, with layers [0, 1, 1] and dug 0b001, nodes 1 and 2 are
         * open, so it returns 1.
         */
        public int layer() { return IntStream.range(0, nodes.size()).filter(i -> ((dug | lost) & 1L << i) == 0).map(i -> nodes.get(i).layer()).min().orElse(-1); }
        /**
         * Returns the highest layer plus one, so layers [0, 2] give 3; an empty node list gives 1.
         */
        public int layers() { return nodes.stream().mapToInt(Node::layer).max().orElse(0) + 1; }
        /**
         * A site is ready when no node is open and at least two nodes were dug, or its single node
         * when it has only one. Three nodes with dug 0b011 and lost 0b100 are ready; dug 0b001
         * with lost 0b110 is not.
         */
        public int recovered() { return Long.bitCount(dug); } public boolean ready() { return layer() < 0 && recovered() >= Math.min(2, nodes.size()); }
    }
    private record Snapshot(int schema, List<Site> sites, Map<String, String> selected) {}
    /**
     * Exceptions thrown by fromSnapshot become a decode error carrying their message instead of
     * escaping the codec.
     */
    private static DataResult<ExcavationState> decode(Snapshot snapshot) {
        try {
            return DataResult.success(fromSnapshot(snapshot));
        } catch (RuntimeException ex) {
            return DataResult.error(() -> "Invalid excavation record: " + ex.getMessage());
        }
    }

    private static Snapshot snapshot(ExcavationState state) {
        // Sites are listed in map insertion order; the selected map is passed as it is, not
        // copied.
        return new Snapshot(1, List.copyOf(state.sites.values()), state.selected);
    }

    /**
     * Returns the stored state for this server, creating and registering an empty one the first
     * time.
     */
    public static ExcavationState get(MinecraftServer server) { return server.getDataStorage().computeIfAbsent(TYPE); }
    /**
     * sites is keyed by Site.id; selected maps a player's UUID string to the id of that player's
     * chosen site.
     */
    public final Map<String, Site> sites = new LinkedHashMap<>(); private final Map<String, String> selected = new LinkedHashMap<>();

    private static ExcavationState fromSnapshot(Snapshot d) {
        // A schema other than 1, or more than 4096 sites, rejects the whole record.
        if (d.schema() != 1 || d.sites().size() > 4096) throw new IllegalArgumentException("schema or capacity"); var s = new ExcavationState();
        // Each site needs an id, a dimension, culture 0 to 3, 1 to 24 nodes and at most 48 cover
        // entries. mask keeps one low bit per existing node: with 3 nodes it is 0b111, so dug
        // 0b1000 is rejected. Also rejected are bits set in both dug and lost, out-of-range
        // layers, null loot or find, repeated node positions and a repeated site id.
        for (Site e : d.sites()) if (e.id == null || e.dimension == null || e.culture < 0 || e.culture > 3 || e.nodes.isEmpty() || e.nodes.size() > 24 || e.cover.size() > 48) throw new IllegalArgumentException("site"); else { long mask = (1L << e.nodes.size()) - 1; if (((e.dug | e.lost) & ~mask) != 0 || ((e.dug & e.lost) != 0) || e.nodes.stream().anyMatch(node -> node.layer() < 0 || node.layer() > 2 || node.loot() == null || node.find() == null) || e.nodes.stream().map(Node::pos).distinct().count() != e.nodes.size()) throw new IllegalArgumentException("layers"); if (s.sites.put(e.id, e) != null) throw new IllegalArgumentException("duplicate site"); }
        // Selections are copied without checking that their site ids exist; selected returns null
        // for such entries.
        s.selected.putAll(d.selected()); return s; }
    /**
     * Scans sites in insertion order and returns the first one in the dimension that has a node at
     * pos, or null when there is none.
     */
    public Site at(String dimension, BlockPos pos) { return sites.values().stream().filter(s -> s.dimension.equals(dimension) && s.index(pos) >= 0).findFirst().orElse(null); }
    /**
     * Returns null when the player has never selected a site or the stored id is no longer in
     * sites.
     */
    public Site selected(UUID player) { return sites.get(selected.get(player.toString())); }
    /**
     * Stores only the site id and marks the data dirty so the choice is saved; the site is not
     * added to sites here.
     */
    public void select(UUID player, Site site) { selected.put(player.toString(), site.id); setDirty(); }
}
