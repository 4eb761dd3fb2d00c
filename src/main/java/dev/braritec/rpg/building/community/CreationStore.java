/*
 * Keeps a per-server catalogue of building designs as one JSON file per entry under the world
 * folder, each entry carrying an owner, visibility, review state and its newest three versions.
 * Lookups, permission checks and searches run on the server thread against an in-memory map. All
 * file reads and writes run on one writer thread, and their results come back through
 * server.execute, which is the only place the map and its bookkeeping change. start must run
 * before get. Loading fills the map and then seeds the built-in example entries, and every change
 * goes through commit, which refuses overlapping or stale writes.
 */
package dev.braritec.rpg.building.community;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.braritec.rpg.building.BuildExamples;
import dev.braritec.rpg.classarena.ArenaFiles;
import dev.braritec.rpg.settlement.colony.ColonyBlocks;
import dev.braritec.rpg.team.RpgTeam;
import dev.braritec.rpg.team.RpgTeamState;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.LoggerFactory;

/** Atomic, schema-bounded persistence and catalogue operations serialized off-thread. */
public final class CreationStore {
    /**
     * GROUP entries must name a team id, and the Entry constructor rejects GROUP with a null
     * group.
     */
    public enum Visibility { PRIVATE, GROUP, SERVER }
    /**
     * States move as follows: save always resets to DRAFT, submit goes to REVIEW (or DRAFT for
     * PRIVATE), review goes to APPROVED or back to DRAFT, and withdraw goes to WITHDRAWN.
     */
    public enum Review { DRAFT, REVIEW, APPROVED, WITHDRAWN }
    /**
     * Owner id reserved for built-in entries. example() tests an entry's owner against it, and
     * save, submit and withdraw refuse such entries.
     */
    public static final UUID FOREST = new UUID(0, 0);
    /**
     * time is epoch milliseconds for player saves and 0 for seeded versions. minecraft holds the
     * game version name and forest holds runtimeVersion() at the time of writing.
     */
    public record Version(int number, long time, String minecraft, String forest, CreationModel.Design design) {}
    public record Entry(UUID id, UUID owner, String author, int revision, Visibility visibility, UUID group, Review review, String reviewer, List<Version> versions) {
        public Entry {
            // The list is copied before validation, so callers cannot change an entry's versions
            // afterwards, and latest() can rely on the list not being empty.
            versions = List.copyOf(versions);
            if (id == null || owner == null || revision < 1 || revision > 1_000_000 || versions.isEmpty() || versions.size() > 3 || author == null || author.length() > 32 || reviewer == null || reviewer.length() > 64 || visibility == Visibility.GROUP && group == null) throw new IllegalArgumentException("entry_bounds");
            int last = 0;
            // Version numbers must rise strictly and never exceed the entry revision. Gaps are
            // normal because submit, review and withdraw raise the revision without adding a
            // version. For example, revision 4 with versions [1, 4] passes, while [2, 2] fails.
            for (Version v : versions) if (v.number <= last || v.number > revision || v.time < 0 || v.minecraft.length() > 32 || v.forest == null || v.forest.length() > 64) throw new IllegalArgumentException("version_bounds"); else last = v.number;
        }
        /**
         * The ordering rule above makes the last element the highest-numbered version.
         */
        public Version latest() { return versions.getLast(); }
        public boolean example() { return owner.equals(FOREST); }
    }

    /**
     * Name-based UUID, so every start recomputes the same id and seedProject can find the entry it
     * wrote earlier.
     */
    private static final UUID LIVING_PROJECT = UUID.nameUUIDFromBytes("forest-example/linked-landing-12".getBytes(StandardCharsets.UTF_8));
    /**
     * Caps on the number of catalogue files and on the byte size of one file. Both are checked on
     * load, in commit and in write.
     */
    private static final int MAX_ENTRIES = 256, MAX_FILE = 794_624;
    /**
     * Keyed by server instance identity. Only start, stop and get use it.
     */
    private static final Map<MinecraftServer, CreationStore> STORES = new IdentityHashMap<>();
    private final MinecraftServer server;
    private final Path root;
    private final ExecutorService writer;
    /**
     * Current committed entries by id. It is changed only in callbacks posted with server.execute.
     */
    private final Map<UUID, Entry> entries = new HashMap<>();
    /**
     * Ids with a write in flight. It allows one write per id, and it is added to the entry count
     * when checking the global cap.
     */
    private final Set<UUID> busy = new HashSet<>();
    /**
     * Owner of each in-flight write, so the per-owner quota in save counts entries that are not
     * yet committed.
     */
    private final Map<UUID, UUID> pendingOwners = new HashMap<>();
    private boolean ready, closed;
    /**
     * Number of files skipped at load, plus one if the directory itself could not be read.
     */
    private int invalid;

    /**
     * The catalogue lives under the world root. One daemon thread runs every load and write in
     * submission order, so file operations for this store never overlap.
     */
    private CreationStore(MinecraftServer server) { this.server = server; root = server.getWorldPath(LevelResource.ROOT).resolve("forest-community/creations"); writer = Executors.newSingleThreadExecutor(task -> { Thread t = new Thread(task, "Forest-creations"); t.setDaemon(true); return t;}); }
    /**
     * Throws catalogue_starting before start or after stop. A returned store may still report
     * ready() false while it is loading.
     */
    public static CreationStore get(MinecraftServer server) { CreationStore store = STORES.get(server); if (store == null) throw new IllegalStateException("catalogue_starting"); return store; }
    /**
     * The store is registered before loading is queued, so callers can obtain it at once but must
     * check ready().
     */
    public static void start(MinecraftServer server) { CreationStore store = new CreationStore(server); STORES.put(server, store); store.load(); }
    /**
     * Setting closed makes pending server-thread callbacks discard their results. Writes already
     * queued are allowed to finish for up to 30 seconds, and the files they commit stay
     * authoritative.
     */
    public static void stop(MinecraftServer server) { CreationStore s = STORES.remove(server); if (s == null) return; s.closed = true; s.writer.shutdown(); try { if (!s.writer.awaitTermination(30, TimeUnit.SECONDS)) LoggerFactory.getLogger("ForestCreations").error("Creation writes still draining; committed files remain authoritative"); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } }

    private void load() {
        // Reads run on the writer thread into a local map, and it is published to the server
        // thread only once complete.
        writer.execute(() -> { HashMap<UUID, Entry> loaded = new HashMap<>(); int failures = 0; try {
            // If the root or its parent is a symbolic link, the whole load counts as one failure
            // and no entries are loaded.
            Files.createDirectories(root); if (Files.isSymbolicLink(root) || Files.isSymbolicLink(root.getParent())) throw new IOException("Catalogue directory is a link");
            // Listing stops at MAX_ENTRIES + 1 files, enough to detect an oversized catalogue
            // without reading it all. Any one file is skipped and counted if it is a link, too
            // large, unparseable, named differently from its id, or a duplicate of an earlier id.
            try (Stream<Path> files = Files.list(root)) { List<Path> paths = files.filter(candidate -> candidate.getFileName().toString().endsWith(".json")).sorted().limit(MAX_ENTRIES + 1).toList(); if (paths.size() > MAX_ENTRIES) throw new IOException("Catalogue limit"); for (Path p : paths) try { if (Files.isSymbolicLink(p) || Files.size(p) > MAX_FILE) throw new IOException("Entry bounds"); Entry e = parse(JsonParser.parseString(Files.readString(p, StandardCharsets.UTF_8)).getAsJsonObject()); if (!p.getFileName().toString().equals(e.id + ".json") || loaded.putIfAbsent(e.id, e) != null) throw new IOException("Entry identity"); } catch (Exception error) { failures++; } }
        } catch (Exception error) { failures++; } int count = failures; server.execute(() -> { if (closed) return; entries.putAll(loaded); invalid = count; ready = true; seed(); }); });
    }

    /**
     * True only after load has published its results and before stop.
     */
    public boolean ready() { return ready && !closed; }
    public int retainedInvalid() { return invalid; }
    /**
     * Owners and admins always pass. Everyone else needs APPROVED. SERVER entries are then open to
     * all, while GROUP entries also need the reader's team to match the stored group and the owner
     * to be allied with the reader. For example, an approved GROUP entry read by a member of that
     * team who is not allied with the owner returns false.
     */
    public boolean mayRead(ServerPlayer p, Entry e) { if (e == null || !ready()) return false; if (e.owner.equals(p.getUUID()) || admin(p)) return true; if (e.review != Review.APPROVED) return false; if (e.visibility == Visibility.SERVER) return true; RpgTeam team = RpgTeamState.get(server).membership(p.getUUID()); return e.visibility == Visibility.GROUP && team != null && team.teamId().equals(e.group) && RpgTeamState.get(server).allied(e.owner, p.getUUID()); }
    public Entry view(ServerPlayer p, UUID id) { Entry e = entries.get(id); return mayRead(p, e) ? e : null; }
    /**
     * Bad bounds give an empty list rather than an error. Matching uses folded text over the
     * displayed title, the raw title and the author. Sorting by folded title and then by id keeps
     * pages stable, and page 2 with capacity 10 skips 20 entries.
     */
    public List<Entry> search(ServerPlayer p, String query, String category, int page, int capacity) { if (capacity < 2 || capacity > 12 || page < 0 || page > 128 || query.length() > 80 || !category.isEmpty() && !CreationModel.CATEGORIES.contains(category)) return List.of(); String folded = fold(query); return entries.values().stream().filter(e -> mayRead(p, e) && (e.review != Review.WITHDRAWN || e.owner.equals(p.getUUID()) || admin(p)) && (category.isEmpty() || e.latest().design.category().equals(category)) && fold(displayTitle(p, e, e.latest()) + " " + e.latest().design.title() + " " + e.author).contains(folded)).sorted(Comparator.comparing((Entry e) -> fold(e.latest().design.title())).thenComparing(e -> e.id.toString())).skip((long) page * capacity).limit(capacity).toList(); }
    /**
     * Example entries are recognised by recomputing each plan's name-based id. A title ending in "
     * +" selects the expanded label and any other title selects the economical one. User entries
     * show their own design title.
     */
    public static String displayTitle(ServerPlayer p, Entry e, Version version) { if (e.id.equals(LIVING_PROJECT)) return dev.braritec.rpg.industry.library.LibraryDocuments.plain(p, CreationRuntime.text("seed_project_title")); if (e.example()) for (BuildExamples.Plan plan : BuildExamples.ALL) if (e.id.equals(UUID.nameUUIDFromBytes(("forest-example/" + plan.id()).getBytes(StandardCharsets.UTF_8)))) return dev.braritec.rpg.industry.library.LibraryDocuments.plain(p, Component.empty().append(Component.translatable("purpose.braritec_rpg.build." + plan.id() + ".title")).append(" - ").append(Component.translatable("paths.braritec_rpg.blueprint." + (version.design.title().endsWith(" +") ? "expanded" : "economical")))); return version.design.title(); }
    /**
     * Admin means the player's command source holds COMMANDS_ADMIN. This grants reading, reviewing
     * and withdrawing any entry.
     */
    public static boolean admin(ServerPlayer p) { return p.createCommandSourceStack().permissions().hasPermission(Permissions.COMMANDS_ADMIN); }
    /**
     * The loop stops at the first plan whose id matches, appending only that plan's use text to
     * the shared example instructions.
     */
    public static String displayInstructions(ServerPlayer p, Entry entry, Version version) { if (entry.example()) { if (entry.id.equals(LIVING_PROJECT)) return dev.braritec.rpg.industry.library.LibraryDocuments.plain(p, CreationRuntime.text("project_scope")); MutableComponent body = Component.translatable("community.braritec_rpg.example_instructions"); for (BuildExamples.Plan plan : BuildExamples.ALL) if (entry.id.equals(UUID.nameUUIDFromBytes(("forest-example/" + plan.id()).getBytes(StandardCharsets.UTF_8)))) { body.append("\n\n").append(Component.translatable("purpose.braritec_rpg.build." + plan.id() + ".use")); break; } return dev.braritec.rpg.industry.library.LibraryDocuments.plain(p, body); } return version.design.instructions(); }
    /**
     * Only the linked project gets translated labels. The ids array follows the module order built
     * in seedProject, so index 0 is harbour, and any index past 2 falls back to the stored label.
     */
    public static String displayModuleLabel(ServerPlayer p, Entry entry, CreationModel.Module module, int index) { if (!entry.id().equals(LIVING_PROJECT)) return module.label(); String[] ids = {"harbour", "copper", "railway"}; return index < ids.length ? dev.braritec.rpg.industry.library.LibraryDocuments.plain(p, Component.translatable("purpose.braritec_rpg.build." + ids[index] + ".title")) : module.label(); }
    /**
     * copy() gives a mutable component that the plan text can be appended to. For the linked
     * project, an index past 2 still returns the generic setup text.
     */
    public static String displayModuleSetup(ServerPlayer p, Entry entry, CreationModel.Module module, int index) { if (!entry.id().equals(LIVING_PROJECT)) return module.setup(); String[] ids = {"harbour", "copper", "railway"}; MutableComponent out = CreationRuntime.text("seed_module_setup").copy(); if (index < ids.length) out.append("\n").append(Component.translatable("purpose.braritec_rpg.build." + ids[index] + ".use")); return dev.braritec.rpg.industry.library.LibraryDocuments.plain(p, out); }
    /**
     * Only non-modular example versions are compared. The other version is the highest-numbered
     * one of the opposite variant. delta holds other minus current per material id, sorted by id
     * and without zero entries. For example, current stone 40 against other stone 64 and glass 8
     * gives stone 24 and glass 8.
     */
    public static JsonObject comparison(ServerPlayer p, Entry entry, Version current) { JsonObject out = new JsonObject(); if (!entry.example() || current.design().modular()) return out; boolean expanded = current.design().title().endsWith(" +"); Version other = entry.versions().stream().filter(v -> !v.design().modular() && v.design().title().endsWith(" +") != expanded).max(Comparator.comparingInt(Version::number)).orElse(null); if (other == null) return out; out.addProperty("from", displayTitle(p, entry, current)); out.addProperty("to", displayTitle(p, entry, other)); out.addProperty("fromBlocks", current.design().blocks()); out.addProperty("toBlocks", other.design().blocks()); JsonObject delta = new JsonObject(); TreeSet<String> ids = new TreeSet<>(); ids.addAll(current.design().materials().keySet()); ids.addAll(other.design().materials().keySet()); for (String id : ids) { int difference = other.design().materials().getOrDefault(id, 0) - current.design().materials().getOrDefault(id, 0); if (difference != 0) delta.addProperty(id, difference); } out.add("delta", delta); return out; }
    /**
     * NFKD splits accented letters into a base letter and combining marks, which are then removed
     * before lowercasing. For example, "Café" folds to "cafe".
     */
    private static String fold(String s) { return Normalizer.normalize(s, Normalizer.Form.NFKD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT); }
    /**
     * Unlike the shorter overload, bad filters throw filter_bounds, and the query also searches
     * instructions. The size bucket uses the largest dimension: up to 8 is small, up to 16 is
     * medium, and larger is large, so a 12×5×9 design is medium. The material filter matches the
     * folded item id together with its displayed item name.
     */
    public List<Entry> search(ServerPlayer p, String query, String category, int page, int capacity, String difficulty, String size, String material) { if (!Set.of("", "simple", "standard", "advanced").contains(difficulty) || !Set.of("", "small", "medium", "large").contains(size) || material.length() > 80) throw new IllegalArgumentException("filter_bounds"); if (capacity < 2 || capacity > 12 || page < 0 || page > 128 || query.length() > 80 || !category.isEmpty() && !CreationModel.CATEGORIES.contains(category)) throw new IllegalArgumentException("filter_bounds"); String q = fold(query), m = fold(material); return entries.values().stream().filter(e -> mayRead(p, e) && (e.review != Review.WITHDRAWN || e.owner.equals(p.getUUID()) || admin(p))).filter(e -> category.isEmpty() || e.latest().design.category().equals(category)).filter(e -> fold(displayTitle(p, e, e.latest()) + " " + e.latest().design.title() + " " + e.author + " " + e.latest().design.instructions()).contains(q)).filter(e -> difficulty.isEmpty() || e.latest().design.difficulty().equals(difficulty)).filter(e -> { var d = e.latest().design.size(); int side = Math.max(d.getX(), Math.max(d.getY(), d.getZ())); return size.isEmpty() || size.equals(side <= 8 ? "small" : side <= 16 ? "medium" : "large"); }).filter(e -> m.isEmpty() || e.latest().design.materials().keySet().stream().anyMatch(id -> fold(id + " " + dev.braritec.rpg.industry.library.LibraryDocuments.plain(p, net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(net.minecraft.resources.Identifier.parse(id)).getDefaultInstance().getHoverName())).contains(m))).sorted(Comparator.comparing((Entry e) -> fold(e.latest().design.title())).thenComparing(e -> e.id.toString())).skip((long) page * capacity).limit(capacity).toList(); }

    /**
     * An existing entry must be owned by the player, not an example, and still at the expected
     * revision. New entries count in-flight writes toward both the 256-entry cap and the
     * 32-per-owner cap. Every save returns the entry to PRIVATE DRAFT, refreshes the author name
     * and keeps the newest three versions.
     */
    public void save(ServerPlayer p, UUID id, int expected, CreationModel.Design design, Consumer<String> result) { if (!ready()) { result.accept("starting"); return; } Entry old = id == null ? null : entries.get(id); if (id != null && (old == null || !old.owner.equals(p.getUUID()) || old.example() || old.revision != expected)) { result.accept("changed"); return; } if (old == null && (entries.size() + busy.size() >= MAX_ENTRIES || entries.values().stream().filter(e -> e.owner.equals(p.getUUID())).count() + pendingOwners.values().stream().filter(idOwner -> idOwner.equals(p.getUUID())).count() >= 32)) { result.accept("limit"); return; } UUID key = old == null ? UUID.randomUUID() : old.id; int revision = old == null ? 1 : old.revision + 1; ArrayList<Version> versions = new ArrayList<>(old == null ? List.of() : old.versions); versions.add(new Version(revision, Instant.now().toEpochMilli(), net.minecraft.SharedConstants.getCurrentVersion().name(), runtimeVersion(), design)); while (versions.size() > 3) versions.removeFirst(); commit(old, new Entry(key, p.getUUID(), p.getName().getString(), revision, Visibility.PRIVATE, null, Review.DRAFT, "", versions), result); }
    /**
     * PRIVATE returns the entry to DRAFT, while GROUP or SERVER queues it for review with an empty
     * reviewer. GROUP stores the submitter's current team id.
     */
    public void submit(ServerPlayer p, UUID id, int revision, Visibility target, Consumer<String> result) { Entry old = entries.get(id); if (!ready() || old == null || !old.owner.equals(p.getUUID()) || old.example() || old.revision != revision) { result.accept("changed"); return; } RpgTeam team = RpgTeamState.get(server).membership(p.getUUID()); if (target == Visibility.GROUP && team == null) { result.accept("group_required"); return; } commit(old, new Entry(id, old.owner, old.author, revision + 1, target, target == Visibility.GROUP ? team.teamId() : null, target == Visibility.PRIVATE ? Review.DRAFT : Review.REVIEW, "", old.versions), result); }
    /**
     * Only admins can review, and only entries in REVIEW. Rejection returns the entry to DRAFT
     * with the reviewer's UUID recorded.
     */
    public void review(ServerPlayer p, UUID id, int revision, boolean approve, Consumer<String> result) { Entry old = entries.get(id); if (!ready() || !admin(p) || old == null || old.revision != revision || old.review != Review.REVIEW) { result.accept("changed"); return; } commit(old, new Entry(id, old.owner, old.author, revision + 1, old.visibility, old.group, approve ? Review.APPROVED : Review.DRAFT, p.getStringUUID(), old.versions), result); }
    /**
     * Either the owner or an admin can withdraw. The entry becomes PRIVATE with no group, and the
     * previous reviewer is kept.
     */
    public void withdraw(ServerPlayer p, UUID id, int revision, Consumer<String> result) { Entry old = entries.get(id); if (!ready() || old == null || old.example() || old.revision != revision || !old.owner.equals(p.getUUID()) && !admin(p)) { result.accept("changed"); return; } commit(old, new Entry(id, old.owner, old.author, revision + 1, Visibility.PRIVATE, null, Review.WITHDRAWN, old.reviewer, old.versions), result); }

    /**
     * The server-thread check refuses the write if the stored entry no longer equals old or a
     * write for the id is already in flight. On the writer thread, a new id must not already have
     * a file, and an existing file must still parse to old before it is replaced. After an error,
     * rereading a file that already equals next counts as saved. The map changes only on "saved",
     * and busy is always cleared.
     */
    private void commit(Entry old, Entry next, Consumer<String> result) { if (!ready() || !Objects.equals(entries.get(next.id), old) || !busy.add(next.id)) { result.accept("busy"); return; } pendingOwners.put(next.id, next.owner); writer.execute(() -> { String code = "saved"; try { Path file = root.resolve(next.id + ".json"); if (Files.isSymbolicLink(file) || old == null && Files.exists(file)) throw new IOException("Unexpected destination"); if (old != null && (!Files.exists(file) || Files.size(file) > MAX_FILE || !parse(JsonParser.parseString(Files.readString(file)).getAsJsonObject()).equals(old))) throw new IOException("Concurrent catalogue change"); write(file, json(next).toString()); } catch (Exception error) { code = "storage_error"; try { Path current = root.resolve(next.id + ".json"); if (!Files.isSymbolicLink(current) && Files.isRegularFile(current) && Files.size(current) <= MAX_FILE && parse(JsonParser.parseString(Files.readString(current, StandardCharsets.UTF_8)).getAsJsonObject()).equals(next)) code = "saved"; } catch (Exception ignored) {} LoggerFactory.getLogger("ForestCreations").warn("Catalogue write outcome: {}; no automatic retry", code, error); } String outcome = code; server.execute(() -> { busy.remove(next.id); pendingOwners.remove(next.id); if (outcome.equals("saved")) entries.put(next.id, next); if (!closed) result.accept(outcome); }); }); }
    /**
     * The size limit applies to the encoded UTF-8 bytes, not to the character count.
     */
    static void write(Path file, String json) throws IOException { byte[] bytes = json.getBytes(StandardCharsets.UTF_8); if (bytes.length > MAX_FILE) throw new IOException("Entry limit"); ArenaFiles.atomic(file, bytes); }

    /**
     * A plan is skipped if it has no entry and either the catalogue is full or a file with its id
     * exists (for example one skipped at load), or if its id belongs to a non-example entry. x and
     * z are shifted to start at 0, so cells at x −3..4 become 0..7. When the last two versions
     * already equal the two designs, nothing is written. Otherwise an old revision of 5 gives
     * versions 6 and 7 and entry revision 7.
     */
    private void seed() { for (BuildExamples.Plan plan : BuildExamples.ALL) { UUID id = UUID.nameUUIDFromBytes(("forest-example/" + plan.id()).getBytes(StandardCharsets.UTF_8)); Entry old = entries.get(id); if (old == null && (entries.size() + busy.size() >= MAX_ENTRIES || Files.exists(root.resolve(id + ".json"))) || old != null && !old.example()) continue; ArrayList<CreationModel.Design> designs = new ArrayList<>(); for (boolean expanded : new boolean[]{false, true}) { ArrayList<CreationModel.Cell> cells = new ArrayList<>(); List<BuildExamples.Cell> source = plan.cells(expanded); int x = source.stream().mapToInt(BuildExamples.Cell::x).min().orElse(0), z = source.stream().mapToInt(BuildExamples.Cell::z).min().orElse(0); for (BuildExamples.Cell c : source) cells.add(new CreationModel.Cell(c.x() - x, c.y(), c.z() - z, ColonyBlocks.encode(c.state()))); String category = switch (plan.id()) { case "harbour" -> "transport"; case "copper" -> "workshops"; case "railway" -> "stations"; case "thermal", "suspended" -> "landscaping"; default -> "homes"; }; designs.add(new CreationModel.Design("Forest · " + plan.id() + (expanded ? " +" : ""), category, "Forest reference plan · economical / expanded. Consult layers, physical items, clear access and setup before building.", plan.id().equals("end") ? "the_end" : plan.id().equals("suspended") ? "the_nether" : "overworld", cells)); } if (old != null && old.versions.size() >= 2 && old.versions.get(old.versions.size() - 2).design.equals(designs.getFirst()) && old.latest().design.equals(designs.getLast())) continue; ArrayList<Version> versions = new ArrayList<>(old == null ? List.of() : old.versions); int revision = old == null ? 0 : old.revision; for (CreationModel.Design d : designs) versions.add(new Version(++revision, 0, net.minecraft.SharedConstants.getCurrentVersion().name(), runtimeVersion(), d)); while (versions.size() > 3) versions.removeFirst(); commit(old, new Entry(id, FOREST, "Forest", revision, Visibility.SERVER, null, Review.APPROVED, "Forest", versions), ignored -> {}); } seedProject(); }
    /**
     * The three plans become modules at x offsets 0, 10 and 20, each shifted to start at 0 in x
     * and z. The same skip rules as seed apply, and a new version is added only when the latest
     * design differs.
     */
    private void seedProject() { Entry old = entries.get(LIVING_PROJECT); if (old != null && !old.example() || old == null && (entries.size() + busy.size() >= MAX_ENTRIES || Files.exists(root.resolve(LIVING_PROJECT + ".json")))) return; ArrayList<CreationModel.Module> modules = new ArrayList<>(); String[] ids = {"harbour", "copper", "railway"}; for (int index = 0; index < ids.length; index++) { String key = ids[index]; BuildExamples.Plan plan = BuildExamples.ALL.stream().filter(p -> p.id().equals(key)).findFirst().orElseThrow(); List<BuildExamples.Cell> source = plan.cells(false); int minX = source.stream().mapToInt(BuildExamples.Cell::x).min().orElse(0), minZ = source.stream().mapToInt(BuildExamples.Cell::z).min().orElse(0); List<CreationModel.Cell> cells = source.stream().map(c -> new CreationModel.Cell(c.x() - minX, c.y(), c.z() - minZ, ColonyBlocks.encode(c.state()))).toList(); modules.add(new CreationModel.Module("Forest · " + key, index * 10, 0, 0, "Connect physically after checking ground, access, cargo clearance and the actual power source. No goods, track extensions, fuel or charge are supplied by this preview.", cells)); } CreationModel.Design design = new CreationModel.Design("Forest · Linked landing", "transport", "Build one module at a time; walk the connection and provision the real equipment.", "overworld", List.of(), modules); if (old != null && old.latest().design.equals(design)) return; int revision = old == null ? 1 : old.revision + 1; ArrayList<Version> versions = new ArrayList<>(old == null ? List.of() : old.versions); versions.add(new Version(revision, 0, net.minecraft.SharedConstants.getCurrentVersion().name(), runtimeVersion(), design)); while (versions.size() > 3) versions.removeFirst(); commit(old, new Entry(LIVING_PROJECT, FOREST, "Forest", revision, Visibility.SERVER, null, Review.APPROVED, "Forest", versions), ignored -> {}); }

    /**
     * A null group is written as an empty string, which parse turns back into null.
     */
    static JsonObject json(Entry e) { JsonObject o = new JsonObject(); o.addProperty("schema", 1); o.addProperty("id", e.id.toString()); o.addProperty("owner", e.owner.toString()); o.addProperty("author", e.author); o.addProperty("revision", e.revision); o.addProperty("visibility", e.visibility.name()); o.addProperty("group", e.group == null ? "" : e.group.toString()); o.addProperty("review", e.review.name()); o.addProperty("reviewer", e.reviewer); JsonArray versions = new JsonArray(); for (Version v : e.versions) { JsonObject a = new JsonObject(); a.addProperty("number", v.number); a.addProperty("time", v.time); a.addProperty("minecraft", v.minecraft); a.addProperty("forest", v.forest); a.add("design", CreationModel.json(v.design)); versions.add(a); } o.add("versions", versions); return o; }
    /**
     * The top-level keys must match exactly, while a version may omit "forest", which then reads
     * as "unknown". Unknown enum names make valueOf throw. The Entry constructor then checks all
     * bounds again, so any parsed entry meets the same rules as a newly built one.
     */
    static Entry parse(JsonObject o) { if (!o.keySet().equals(Set.of("schema", "id", "owner", "author", "revision", "visibility", "group", "review", "reviewer", "versions")) || CreationModel.integer(o.get("schema")) != 1) throw new IllegalArgumentException("schema_unknown"); ArrayList<Version> versions = new ArrayList<>(); if (o.getAsJsonArray("versions").size() > 3) throw new IllegalArgumentException("version_bounds"); for (JsonElement value : o.getAsJsonArray("versions")) { JsonObject a = value.getAsJsonObject(); if (!Set.of("number", "time", "minecraft", "forest", "design").containsAll(a.keySet())) throw new IllegalArgumentException("schema_unknown"); versions.add(new Version(CreationModel.integer(a.get("number")), exactLong(a.get("time")), a.get("minecraft").getAsString(), a.has("forest") ? a.get("forest").getAsString() : "unknown", CreationModel.parse(a.getAsJsonObject("design")))); } String group = o.get("group").getAsString(); return new Entry(UUID.fromString(o.get("id").getAsString()), UUID.fromString(o.get("owner").getAsString()), CreationModel.plain(o.get("author").getAsString(), 32), CreationModel.integer(o.get("revision")), Visibility.valueOf(o.get("visibility").getAsString()), group.isEmpty() ? null : UUID.fromString(group), Review.valueOf(o.get("review").getAsString()), CreationModel.plain(o.get("reviewer").getAsString(), 64), versions); }
    /**
     * longValueExact rejects both fractions and values outside long, so 1.5 and 1e30 both give
     * invalid_number.
     */
    private static long exactLong(JsonElement e) { if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) throw new IllegalArgumentException("invalid_number"); try { return e.getAsBigDecimal().longValueExact(); } catch (ArithmeticException error) { throw new IllegalArgumentException("invalid_number"); } }
    /**
     * Stamp stored in the forest field of every version created by save and by seeding.
     */
    private static String runtimeVersion() { return "1.0.0-rc.15"; }
    /**
     * Any call throws AssertionError.
     */
    private CreationStore() { throw new AssertionError(); }
}
