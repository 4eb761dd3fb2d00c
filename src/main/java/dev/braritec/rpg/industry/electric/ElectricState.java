/*
 * Saved world data holding every electric node by UUID, an index from location key to live node
 * id, and a map from location key to owner UUID string. Loading goes through CODEC, and the
 * constructor rejects oversized, malformed or conflicting data. get refuses to build a fresh
 * ledger when the saved file exists but could not be read. add, retire, bind and unbind keep the
 * three maps consistent and mark the data dirty. Retired nodes stay in nodes but leave locations
 * until compaction removes the empty ones.
 */
package dev.braritec.rpg.industry.electric;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.SavedDataStorage;

public final class ElectricState extends SavedData {
  /**
   * When add sees nodes at COMPACTION_THRESHOLD, it discards retired empty nodes until only
   * COMPACTION_FLOOR of them remain. MAX_NODES is the hard cap and MAX_BINDINGS caps wire entries.
   */
  private static final int MAX_NODES = 32_768;
  private static final int COMPACTION_THRESHOLD = 8_192;
  private static final int COMPACTION_FLOOR = 1_024;
  private static final int MAX_BINDINGS = 131_072;

  /**
   * Schema is fixed at 1 and ignored on decode. The getters take copies, so encoding works on a
   * snapshot of the maps.
   */
  public static final Codec<ElectricState> CODEC =
      RecordCodecBuilder.create(
          instance ->
              instance
                  .group(
                      Codec.intRange(1, 1).optionalFieldOf("schema", 1).forGetter(ignored -> 1),
                      ElectricNode.CODEC
                          .listOf(0, MAX_NODES)
                          .optionalFieldOf("nodes", List.of())
                          .forGetter(state -> List.copyOf(state.nodes.values())),
                      Codec.unboundedMap(Codec.STRING, Codec.STRING)
                          .optionalFieldOf("wire_owners", Map.of())
                          .forGetter(state -> Map.copyOf(state.wires)))
                  .apply(instance, (version, values, owners) -> new ElectricState(values, owners)));

  public static final SavedDataType<ElectricState> TYPE =
      new SavedDataType<>(
          Identifier.parse("braritec_rpg:electricity"), ElectricState::new, CODEC, null);

  /**
   * Insertion order means compaction drops the oldest retired nodes first and saves keep a stable
   * order.
   */
  private final Map<UUID, ElectricNode> nodes = new LinkedHashMap<>();
  /**
   * Holds only live nodes; retire removes the entry while the node stays in nodes.
   */
  private final Map<String, UUID> locations = new HashMap<>();
  /**
   * Owner bindings cover node locations and also positions bound with bind.
   */
  private final Map<String, String> wires = new HashMap<>();

  public ElectricState() {
  }

  /**
   * Throws IllegalArgumentException on too many bindings, an owner that is not a UUID, a key over
   * 160 characters, a repeated node id, or two live nodes at one location. In any of these cases
   * no state is built.
   */
  private ElectricState(List<ElectricNode> values, Map<String, String> wires) {
    if (wires.size() > MAX_BINDINGS) throw new IllegalArgumentException("Electrical ownership capacity");
    for (Map.Entry<String, String> entry : wires.entrySet()) {
      UUID.fromString(entry.getValue());
      if (entry.getKey().length() > 160) throw new IllegalArgumentException("Electrical location bounds");
    }
    this.wires.putAll(wires);
    for (ElectricNode node : values) {
      if (nodes.putIfAbsent(node.id, node) != null) {
        throw new IllegalArgumentException("Duplicate electrical identity");
      }
      if (!node.retired && locations.putIfAbsent(node.location(), node.id) != null) {
        throw new IllegalArgumentException("Two electrical inventories at one block");
      }
    }
  }

  public static ElectricState get(MinecraftServer server) {
    SavedDataStorage storage = server.getDataStorage();
    ElectricState value = storage.get(TYPE);
    if (value != null) return value;
    // A ledger file that exists but failed to load must not be replaced by an empty one.
    try {
      // If the file check itself cannot run, startup fails rather than risk writing an empty
      // ledger over unreadable data.
      Method method = SavedDataStorage.class.getDeclaredMethod("getDataFile", Identifier.class);
      method.setAccessible(true);
      if (Files.exists((Path) method.invoke(storage, Identifier.parse("braritec_rpg:electricity")))) {
        throw new IllegalStateException("Existing electrical ledger cannot be read; original preserved");
      }
    } catch (ReflectiveOperationException invalid) {
      throw new IllegalStateException("Cannot establish electrical recovery path", invalid);
    }
    return storage.computeIfAbsent(TYPE);
  }

  public ElectricNode node(UUID id) {
    return nodes.get(id);
  }

  public ElectricNode at(ServerLevel level, BlockPos pos) {
    UUID id = locations.get(key(level, pos));
    return id == null ? null : nodes.get(id);
  }

  /**
   * Returns null for retired nodes or a stale instance that is no longer the stored one. The id is
   * unchanged, so locations needs no update.
   */
  ElectricNode retype(ElectricNode node, String kind) {
    if (node.retired || nodes.get(node.id) != node) return null;
    ElectricNode replacement = node.retyped(kind);
    nodes.put(node.id, replacement);
    setDirty();
    return replacement;
  }

  public boolean add(ElectricNode node) {
    if (nodes.containsKey(node.id) || locations.containsKey(node.location())) return false;
    // The binding cap applies only when the location is not already bound, since re-adding
    // replaces that entry without growing the map.
    if (wires.size() >= MAX_BINDINGS && !wires.containsKey(node.location())) return false;
    // Compaction runs before the MAX_NODES test, so a full ledger may free room for this node.
    if (nodes.size() >= COMPACTION_THRESHOLD) compactRetired();
    if (nodes.size() >= MAX_NODES) return false;
    nodes.put(node.id, node);
    locations.put(node.location(), node.id);
    wires.put(node.location(), node.owner.toString());
    setDirty();
    return true;
  }

  private void compactRetired() {
    long eligible = nodes.values().stream().filter(ElectricState::discardable).count();
    if (eligible <= COMPACTION_FLOOR) return;
    var iterator = nodes.values().iterator();
    // With 1500 discardable nodes, the first 476 in insertion order are removed, leaving 1024.
    // Retired nodes are already absent from locations, so no index cleanup is needed.
    while (iterator.hasNext() && eligible > COMPACTION_FLOOR) {
      ElectricNode node = iterator.next();
      if (discardable(node)) {
        iterator.remove();
        eligible--;
      }
    }
    setDirty();
  }

  private static boolean discardable(ElectricNode node) {
    return node.retired
        && node.number("stored") == 0
        && node.number("reserve") == 0
        && node.items.stream().allMatch(ItemStack::isEmpty);
  }

  public void retire(ElectricNode node) {
    ElectricNode stored = nodes.get(node.id);
    if (stored != null) node = stored;
    if (node.retired) return;
    node.retired = true;
    node.number("stored", 0L);
    node.number("reserve", 0L);
    // The two-argument remove drops the location only if it still points at this node.
    locations.remove(node.location(), node.id);
    wires.remove(node.location());
    setDirty();
  }

  public UUID owner(ServerLevel level, BlockPos pos) {
    String owner = wires.get(key(level, pos));
    return owner == null ? null : UUID.fromString(owner);
  }

  /**
   * An existing binding is never reassigned; the call reports whether it already belongs to this
   * owner. New bindings respect MAX_BINDINGS.
   */
  public boolean bind(ServerLevel level, BlockPos pos, UUID owner) {
    String key = key(level, pos);
    String old = wires.get(key);
    if (old != null) return old.equals(owner.toString());
    if (wires.size() >= MAX_BINDINGS) return false;
    wires.put(key, owner.toString());
    setDirty();
    return true;
  }

  public void unbind(ServerLevel level, BlockPos pos) {
    if (wires.remove(key(level, pos)) != null) setDirty();
  }

  public Collection<ElectricNode> nodes() {
    return Collections.unmodifiableCollection(nodes.values());
  }

  public static String key(ServerLevel level, BlockPos pos) {
    // Dimension identifier plus the packed block position, so the same coordinates in two
    // dimensions never collide. The constructor rejects keys longer than 160 characters.
    return level.dimension().identifier() + "/" + pos.asLong();
  }
}
