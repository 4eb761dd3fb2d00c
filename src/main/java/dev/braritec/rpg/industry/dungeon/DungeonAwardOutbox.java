/*
 * Keeps, per server, a queue of earned dungeon XP awards, each mirrored to its own compressed NBT
 * file under the world's dungeon-rewards/earned folder, and hands them to owed players while they
 * are online. load fills the in-memory queue and the ORDER index once per server. enqueue writes
 * the file before touching memory. tick walks the queue round-robin from a stored cursor and
 * acknowledges at most one delivery per call, through the first accepting route or the default
 * delivery. An unreadable file marks the server invalid, so enqueue refuses new awards until clear
 * resets that server's state.
 */
package dev.braritec.rpg.industry.dungeon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.challenge.ChallengeGenerator;
import dev.braritec.rpg.classarena.ArenaFiles;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.LoggerFactory;

/** Persistent per-world queue of earned dungeon awards, delivered to each owed player while they are online. */
public final class DungeonAwardOutbox {
  /**
   * The filename is built from key and run; owed lists the players still waiting, and each
   * successful delivery removes one of them.
   */
  public record Award(String key, long run, String structure, long activation, int xp, List<UUID> owed) {
    public static final Codec<Award> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.STRING.fieldOf("key").forGetter(Award::key),
        Codec.LONG.fieldOf("run").forGetter(Award::run),
        Codec.STRING.fieldOf("structure").forGetter(Award::structure),
        Codec.LONG.fieldOf("activation").forGetter(Award::activation),
        Codec.INT.fieldOf("xp").forGetter(Award::xp),
        UUIDUtil.CODEC.listOf().fieldOf("owed").forGetter(Award::owed)).apply(i, Award::new));
    /**
     * Rejects a key that is not 64 lowercase hex characters, a run or activation below 1, xp
     * outside 0 to 1,000,000, a structure longer than 1024 characters, more than 64 owed players,
     * or any repeated player; List.copyOf then makes owed unmodifiable.
     */
    public Award {
      if (!key.matches("[0-9a-f]{64}") || run < 1L || activation < 1L || xp < 0 || xp > 1_000_000
          || structure.length() > 1024 || owed.size() > 64 || new HashSet<>(owed).size() != owed.size()) throw new IllegalArgumentException("Dungeon award bounds");
      owed = List.copyOf(owed);
    }
    CompoundTag tag() {
      // The schema value 1 written here is the only one read accepts.
      CompoundTag tag = new CompoundTag(); tag.putInt("schema", 1); tag.putString("key", key); tag.putLong("run", run); tag.putString("structure", structure);
      tag.putLong("activation", activation); tag.putInt("xp", xp); tag.store("owed", UUIDUtil.CODEC.listOf(), owed); return tag;
    }
    static Award read(CompoundTag tag) {
      // Fallback values for missing fields ("" key, 0 run, -1 xp) always fail the constructor's
      // bounds, so a truncated tag throws instead of yielding an award.
      if (tag.getIntOr("schema", 0) != 1) throw new IllegalArgumentException("Dungeon award schema");
      return new Award(tag.getStringOr("key", ""), tag.getLongOr("run", 0L), tag.getStringOr("structure", ""), tag.getLongOr("activation", 0L),
          tag.getIntOr("xp", -1), tag.read("owed", UUIDUtil.CODEC.listOf()).orElseThrow());
    }
    /**
     * Returns an equal-content copy when actor is not owed; the copy keeps the same key and run,
     * so it overwrites the same file.
     */
    Award without(UUID actor) { return new Award(key, run, structure, activation, xp, owed.stream().filter(id -> !id.equals(actor)).toList()); }
    /**
     * For run 7 the name is the 64-character key followed by "-7.nbt"; load rejects any file whose
     * name differs from this.
     */
    String filename() { return key + "-" + run + ".nbt"; }
  }

  /** Hands an award to one online player. */
  public interface Delivery { DungeonRewardJournal.Result deliver(ServerPlayer player, Award award); }
  /** Pending runs per player and award key; a player only receives the oldest pending run of a key. */
  private static final Map<MinecraftServer, Map<UUID, Map<String, TreeSet<Long>>>> ORDER = new WeakHashMap<>();
  /**
   * Adds the run to every owed player's sorted set for this key.
   */
  private static void index(MinecraftServer s, Award a) {
    Map<UUID, Map<String, TreeSet<Long>>> players = ORDER.computeIfAbsent(s, key -> new HashMap<>());
    for (UUID id : a.owed()) players.computeIfAbsent(id, key -> new HashMap<>()).computeIfAbsent(a.key(), key -> new TreeSet<>()).add(a.run());
  }
  /**
   * With pending runs {3, 5} for a key, the award with run 5 is withheld until run 3 is
   * acknowledged.
   */
  private static boolean first(MinecraftServer s, Award a, UUID player) {
    TreeSet<Long> values = ORDER.getOrDefault(s, Map.of()).getOrDefault(player, Map.of()).get(a.key());
    return values != null && !values.isEmpty() && values.first() == a.run();
  }
  /**
   * Prunes empty sets and maps so that first() moves on to the player's next-oldest run.
   */
  private static void acknowledged(MinecraftServer s, Award a, UUID player) {
    Map<UUID, Map<String, TreeSet<Long>>> byPlayer = ORDER.get(s); if (byPlayer == null) return;
    Map<String, TreeSet<Long>> byKey = byPlayer.get(player); if (byKey == null) return;
    TreeSet<Long> runs = byKey.get(a.key()); if (runs != null) { runs.remove(a.run()); if (runs.isEmpty()) byKey.remove(a.key()); }
    if (byKey.isEmpty()) byPlayer.remove(player);
  }
  /**
   * Until install is called, every award gets WAIT, which tick treats as not delivered, so awards
   * stay queued.
   */
  private static Delivery delivery = (player, award) -> DungeonRewardJournal.Result.WAIT;
  /** Delivery used for the awards its predicate accepts, ahead of the default delivery. */
  private record Route(Predicate<Award> accepts, Delivery delivery) {}
  /**
   * Insertion order fixes the order routes are tried; re-putting an existing id keeps its original
   * position.
   */
  private static final Map<String, Route> ROUTES = new LinkedHashMap<>();
  /**
   * Queues are keyed by award filename; weak server keys let the entries go once a server is
   * unreachable.
   */
  private static final Map<MinecraftServer, LinkedHashMap<String, Award>> QUEUES = new WeakHashMap<>();
  private static final Map<MinecraftServer, Integer> CURSORS = new WeakHashMap<>();
  private static final Set<MinecraftServer> INVALID = Collections.newSetFromMap(new WeakHashMap<>());

  /** Replaces the default delivery used when no route accepts an award. */
  public static void install(Delivery value) {
    // Null is rejected so deliver never calls a missing delivery.
    delivery = Objects.requireNonNull(value);
  }

  /** Adds or replaces a named route; routes are tried in order before the default delivery. */
  public static void installFor(String id, Predicate<Award> accepts, Delivery adapter) {
    // At most 16 distinct ids; replacing an existing id is still allowed at the cap.
    if (!ROUTES.containsKey(id) && ROUTES.size() >= 16) throw new IllegalStateException("Dungeon delivery route limit");
    ROUTES.put(id, new Route(Objects.requireNonNull(accepts), Objects.requireNonNull(adapter)));
  }

  private static DungeonRewardJournal.Result deliver(ServerPlayer p, Award a) {
    // The first accepting route's result is returned as is, even WAIT; the default delivery is not
    // tried after it.
    for (Route route : ROUTES.values()) if (route.accepts().test(a)) return route.delivery().deliver(p, a);
    return delivery.deliver(p, a);
  }

  private static Path directory(MinecraftServer s) { return s.getWorldPath(LevelResource.ROOT).resolve("dungeon-rewards/earned"); }
  private static void save(MinecraftServer s, Award a) throws IOException {
    // The tag is compressed in memory first so the 131,072-byte limit is checked before anything
    // is written.
    ByteArrayOutputStream data = new ByteArrayOutputStream(); NbtIo.writeCompressed(a.tag(), data);
    if (data.size() > 131_072) throw new IOException("Award size"); ArenaFiles.atomic(directory(s).resolve(a.filename()), data.toByteArray());
  }
  public static void load(MinecraftServer s) {
    // The queue is registered before reading, so later calls do nothing even if this read failed;
    // a missing folder leaves an empty queue.
    if (QUEUES.containsKey(s)) return; LinkedHashMap<String, Award> queue = new LinkedHashMap<>(); QUEUES.put(s, queue);
    Path directory = directory(s); if (!Files.exists(directory)) return;
    try (Stream<Path> paths = Files.list(directory)) {
      // Taking one file past the cap detects an overfull folder without listing all of it; the
      // exception marks the server invalid.
      List<Path> files = paths.filter(p -> p.getFileName().toString().endsWith(".nbt")).limit(8_193).toList();
      if (files.size() > 8_192) throw new IOException("Earned prize queue limit");
      for (Path path : files) try {
        // A bad file is logged and marks the server invalid, but the remaining files still load
        // and the bad file stays on disk.
        if (Files.size(path) > 131_072L) throw new IOException("Award size");
        Award award = Award.read(NbtIo.readCompressed(path, NbtAccounter.create(512L * 1024L)));
        if (!path.getFileName().toString().equals(award.filename())) throw new IOException("Award identity");
        queue.put(award.filename(), award); index(s, award);
      } catch (IOException | RuntimeException bad) { INVALID.add(s); LoggerFactory.getLogger("ForestDungeonRewards").error("Earned dungeon prize retained for recovery ({})", bad.getClass().getSimpleName()); }
    } catch (IOException | RuntimeException bad) { INVALID.add(s); LoggerFactory.getLogger("ForestDungeonRewards").error("Earned dungeon prize directory retained ({})", bad.getClass().getSimpleName()); }
  }
  public static boolean enqueue(MinecraftServer server, ChallengeGenerator run, int xp) {
    // The activation is used both as the run number and as the activation.
    return enqueue(server, new Award(run.rewardIdentity(), run.activation(), run.structureId(), run.activation(), xp, run.contributors()));
  }
  public static boolean enqueue(MinecraftServer server, Award award) {
    // Returns true when the award is stored or already present, false when the server is invalid,
    // the queue holds 8,192 awards, or the save fails.
    load(server); if (INVALID.contains(server)) return false; LinkedHashMap<String, Award> queue = QUEUES.get(server); String name = award.filename();
    // A duplicate filename counts as success without comparing contents.
    Award existing = queue.get(name); if (existing != null) return true; if (queue.size() >= 8_192) return false;
    // Saving first means memory never holds an award that has no file.
    try { save(server, award); queue.put(name, award); index(server, award); return true; }
    catch (IOException bad) { LoggerFactory.getLogger("ForestDungeonRewards").error("Confirmed prize retained until its outbox can be saved ({})", bad.getClass().getSimpleName()); return false; }
  }
  public static void tick(MinecraftServer server) {
    // Runs only while the recovery config exists and the tick count is a multiple of
    // deliveryIntervalTicks.
    Optional<DungeonRecoveryConfig> settings = DungeonRecoveryConfig.get(server); if (settings.isEmpty() || server.getTickCount() % settings.get().deliveryIntervalTicks() != 0) return;
    load(server); LinkedHashMap<String, Award> queue = QUEUES.get(server); if (queue.isEmpty()) return;
    // Iterating a snapshot lets the loop put and remove entries in the queue; floorMod keeps the
    // cursor in range after shrinking, e.g. cursor 10 over 4 awards starts at 2.
    List<Award> all = List.copyOf(queue.values()); int start = Math.floorMod(CURSORS.getOrDefault(server, 0), all.size());
    for (int n = 0; n < Math.min(32, all.size()); n++) {
      // The cursor is stored past each examined award, so the next call resumes after it.
      int index = (start + n) % all.size(); Award award = all.get(index); CURSORS.put(server, index + 1);
      // After the last player is removed the award has no owed players; it is deleted from disk
      // first, and an IO failure leaves both copies for a later pass.
      if (award.owed().isEmpty()) { try { java.nio.file.Files.deleteIfExists(directory(server).resolve(award.filename())); queue.remove(award.filename()); } catch (IOException ignored) {} continue; }
      for (UUID actor : award.owed()) {
        // Offline players are skipped, as are players with an older run of the same key still
        // pending.
        ServerPlayer p = server.getPlayerList().getPlayer(actor); if (p == null || !first(server, award, actor)) continue;
        // A throwing delivery ends this tick and leaves the award unchanged.
        DungeonRewardJournal.Result result; try { result = deliver(p, award); } catch (RuntimeException invalid) { LoggerFactory.getLogger("ForestDungeonRewards").error("Earned award retained after delivery exception ({})", invalid.getClass().getSimpleName()); return; }
        // Any other result moves on to the next owed player.
        if (result != DungeonRewardJournal.Result.DELIVERED && result != DungeonRewardJournal.Result.ALREADY) continue;
        // The reduced award is saved before memory and the index change; if saving fails, the
        // player stays owed and is offered the award again, where ALREADY also counts as
        // acknowledged.
        Award next = award.without(actor); try { save(server, next); queue.put(next.filename(), next); acknowledged(server, award, actor); } catch (IOException retained) { LoggerFactory.getLogger("ForestDungeonRewards").warn("Native reward saved; queue acknowledgement will retry"); }
        // Only one acknowledged delivery is handled per call.
        return;
      }
    }
  }
  /**
   * Dropping all of a server's state makes the next load re-read the folder.
   */
  public static void clear(MinecraftServer server) { QUEUES.remove(server); CURSORS.remove(server); INVALID.remove(server); ORDER.remove(server); }
  private DungeonAwardOutbox() {}
}
