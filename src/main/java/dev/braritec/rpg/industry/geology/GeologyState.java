/*
 * Stores each player's geology progress in server saved data, keyed by the player's UUID as a
 * string. A Record holds up to eight active Sites, an archive and the id of the selected site. A
 * Site is a kind, an anchor position and up to three Marks whose bits are ORed into a clue mask.
 * All three records are immutable: mark, interpret, select, archive, resume and replace each
 * return a new value, which callers must pass back through put so the data is marked dirty and
 * saved. get loads or creates the single instance through the server's data storage.
 */
package dev.braritec.rpg.industry.geology;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Per-player marks, selected site, active and archived sites. */
public final class GeologyState extends SavedData {
    /**
     * The codec accepts bit values 1 through 4 only, so a saved mark outside that range fails to
     * decode.
     */
    public record Mark(int bit, GlobalPos at) {
        static final Codec<Mark> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(1, 4).fieldOf("bit").forGetter(Mark::bit),
                GlobalPos.CODEC.fieldOf("at").forGetter(Mark::at)
        ).apply(i, Mark::new));
    }

    public record Site(int kind, GlobalPos anchor, List<Mark> marks, boolean interpreted) {
        /**
         * The compact constructor copies the list, so later changes to the caller's list never
         * reach the site.
         */
        public Site { marks = List.copyOf(marks); }
        static final Codec<Site> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(0, 3).fieldOf("kind").forGetter(Site::kind),
                GlobalPos.CODEC.fieldOf("anchor").forGetter(Site::anchor),
                Mark.CODEC.listOf(0, 3).fieldOf("marks").forGetter(Site::marks),
                Codec.BOOL.fieldOf("interpreted").forGetter(Site::interpreted)
        ).apply(i, Site::new));

        /**
         * The id joins kind, dimension and packed anchor position, so two kinds anchored at the
         * same block still get different ids.
         */
        public String id() { return kind + "/" + anchor.dimension().identifier() + "/" + anchor.pos().asLong(); }
        /**
         * ORs the bits of all marks: bits 1, 2 and 4 give 7, while bits 1 and 4 give 5.
         */
        public int clues() { return marks.stream().mapToInt(Mark::bit).reduce(0, (a, b) -> a | b); }
        /**
         * Drops any mark with the same bit before appending the new one, so each bit appears at
         * most once; with bits 1, 2 and 4 that keeps the list within the codec's limit of three.
         */
        public Site mark(int bit, GlobalPos at) {
            ArrayList<Mark> next = new ArrayList<>(marks);
            next.removeIf(mark -> mark.bit() == bit);
            next.add(new Mark(bit, at));
            return new Site(kind, anchor, next, interpreted);
        }
        public Site interpret() { return new Site(kind, anchor, marks, true); }
        /**
         * Tests a vertical cylinder around the anchor with horizontal radius 24 and half-height
         * 64; for an anchor at (0, -30, 0), the point (20, 10, 15) is 25 blocks away horizontally
         * and so falls outside.
         */
        public boolean contains(GlobalPos p) {
            return anchor.dimension().equals(p.dimension())
                    && Math.hypot(p.pos().getX() - (double) anchor.pos().getX(), p.pos().getZ() - (double) anchor.pos().getZ()) <= 24
                    && Math.abs(p.pos().getY() - (long) anchor.pos().getY()) <= 64;
        }
        /**
         * Requires the same kind and dimension and at least 128 blocks of horizontal separation,
         * so a site is never distant from itself.
         */
        public boolean distant(Site other) {
            return kind == other.kind && anchor.dimension().equals(other.anchor.dimension())
                    && Math.hypot(anchor.pos().getX() - (double) other.anchor.pos().getX(), anchor.pos().getZ() - (double) other.anchor.pos().getZ()) >= 128;
        }
    }

    public record Record(List<Site> sites, Optional<String> selected, List<Site> archive) {
        public Record { sites = List.copyOf(sites); archive = List.copyOf(archive); }
        public Record(List<Site> sites, Optional<String> selected) { this(sites, selected, List.of()); }
        /**
         * The codec caps active sites at eight, and a missing archive field decodes as an empty
         * list.
         */
        static final Codec<Record> CODEC = RecordCodecBuilder.create(i -> i.group(
                Site.CODEC.listOf(0, 8).fieldOf("sites").forGetter(Record::sites),
                Codec.STRING.optionalFieldOf("selected").forGetter(Record::selected),
                Site.CODEC.listOf().optionalFieldOf("archive", List.of()).forGetter(Record::archive)
        ).apply(i, (sites, selected, archive) -> new Record(sites, selected, archive)));
        public static Record empty() { return new Record(List.of(), Optional.empty()); }
        /**
         * Active sites come before archived ones, so lookups by id find an active copy first.
         */
        public List<Site> all() { ArrayList<Site> all = new ArrayList<>(sites); all.addAll(archive); return List.copyOf(all); }
        public Site site(String id) { return all().stream().filter(site -> site.id().equals(id)).findFirst().orElse(null); }
        public Site chosen() { return selected.map(this::site).orElse(null); }
        public Record select(String id) { return new Record(sites, Optional.of(id), archive); }
        /**
         * Only an active site can be archived, and the selection moves to it; any archived copy
         * with the same id is removed first so the archive keeps one entry per id.
         */
        public Record archive(String id) {
            Site old = site(id);
            if (old == null || sites.stream().noneMatch(site -> site.id().equals(id))) return this;
            ArrayList<Site> saved = new ArrayList<>(archive); saved.removeIf(site -> site.id().equals(id)); saved.add(old);
            return new Record(sites.stream().filter(site -> !site.id().equals(id)).toList(), Optional.of(id), saved);
        }
        public Record resume(String id) {
            Site old = site(id);
            // Refuses when the site is already active or when two sites of its kind are already
            // active; with two kind-1 sites active, resuming a third kind-1 site returns this
            // record unchanged.
            if (old == null || sites.contains(old) || sites.stream().filter(site -> site.kind() == old.kind()).count() >= 2) return this;
            ArrayList<Site> active = new ArrayList<>(sites); active.add(old);
            return new Record(active, Optional.of(id), archive.stream().filter(site -> !site.id().equals(id)).toList());
        }
        /**
         * An archived site is updated in place without being reactivated; otherwise the active
         * copy is swapped out and the list is re-sorted by kind, then id. Either way the selection
         * moves to the site.
         */
        public Record replace(Site s) {
            if (archive.stream().anyMatch(old -> old.id().equals(s.id()))) {
                ArrayList<Site> saved = new ArrayList<>(archive); saved.replaceAll(old -> old.id().equals(s.id()) ? s : old);
                return new Record(sites, Optional.of(s.id()), saved);
            }
            ArrayList<Site> list = new ArrayList<>(sites);
            list.removeIf(old -> old.id().equals(s.id()));
            list.add(s);
            list.sort(Comparator.comparingInt(Site::kind).thenComparing(Site::id));
            return new Record(list, Optional.of(s.id()), archive);
        }

        /**
         * Counts the distinct kinds that have at least one interpreted site, active or archived.
         */
        public int families() { return (int) all().stream().filter(Site::interpreted).map(Site::kind).distinct().count(); }
        public boolean compared(int kind) {
            List<Site> sites = all().stream().filter(s -> s.kind() == kind && s.interpreted()).toList();
            // True when two interpreted sites of the kind are at least 128 blocks apart; a single
            // site cannot pair with itself.
            return sites.stream().anyMatch(a -> sites.stream().anyMatch(a::distant));
        }
    }

    private final Map<String, Record> records = new HashMap<>();
    private static final Codec<GeologyState> CODEC = Codec.unboundedMap(Codec.STRING, Record.CODEC)
            .xmap(map -> { GeologyState s = new GeologyState(); s.records.putAll(map); return s; }, state -> state.records);
    private static final SavedDataType<GeologyState> TYPE = new SavedDataType<>(
            IndustryCatalog.id("geological_collection"), GeologyState::new, CODEC, DataFixTypes.LEVEL);

    public static GeologyState get(MinecraftServer server) { return server.getDataStorage().computeIfAbsent(TYPE); }
    public Record record(UUID id) { return records.getOrDefault(id.toString(), Record.empty()); }
    /**
     * Stores and marks dirty only when the record changed, so writing an empty record for an
     * unknown player does nothing.
     */
    public void put(UUID id, Record r) { if (!r.equals(record(id))) { records.put(id.toString(), r); setDirty(); } }
}
