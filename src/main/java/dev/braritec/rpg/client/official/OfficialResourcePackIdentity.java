/*
 * Produces one hash that stands for the content and order of the selected resource packs. Every
 * file in each layer of each pack is hashed and combined in a sorted, name-prefixed form, so
 * listing order does not change the result. The per-pack hashes go through the embedded external
 * pack catalog's canonical selection. The packs it returns are then numbered by position before
 * the final combination, so reordering packs changes the fingerprint.
 */
package dev.braritec.rpg.client.official;

import dev.braritec.rpg.official.OfficialContentFingerprint;
import dev.braritec.rpg.resourcepack.ExternalPackCatalog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.IoSupplier;

public final class OfficialResourcePackIdentity {
  private OfficialResourcePackIdentity() {}

  public static String inspect(PackRepository repository) {
    return inspect(repository.getSelectedPacks());
  }

  public static String inspect(Collection<Pack> selectedPacks) {
    List<String> packs = new ArrayList<>();
    List<ExternalPackCatalog.ObservedPack> observed = new ArrayList<>();
    // The counter follows the catalog's returned order, giving entries like
    // "priority-v1:0:<id>#<hash>", "priority-v1:1:…".
    int priority = 0;
    for (Pack pack : selectedPacks) {
      String hash = hashPack(pack);
      observed.add(new ExternalPackCatalog.ObservedPack(pack.getId(), hash));
    }
    for (ExternalPackCatalog.ObservedPack pack :
        ExternalPackCatalog.embedded()
            .canonicalSelection(observed)) {
      packs.add("priority-v1:" + (priority++) + ":" + pack.id() + "#" + pack.contentSha256());
    }
    return OfficialContentFingerprint.hashEntries(packs);
  }

  /**
   * Every I/O or runtime failure, including a pack with no layers, is rethrown as
   * IllegalStateException naming the pack, and fails the caller's scan.
   */
  private static String hashPack(Pack pack) {
    try (Stream<PackResources> opened = pack.open()) {
      List<String> layerHashes = new ArrayList<>();
      for (PackResources layer : (Iterable<PackResources>) opened::iterator) {
        // Each layer is closed as soon as it is hashed; the outer try closes the stream itself.
        try (layer) {
          layerHashes.add(hashResources(layer));
        }
      }
      if (layerHashes.isEmpty()) throw new IOException("Pack has no resource layers");
      // A single-layer pack keeps its layer hash unchanged; only multi-layer packs are combined
      // with "layer:<index>:" prefixes, so layer order matters.
      if (layerHashes.size() == 1) return layerHashes.getFirst();
      List<String> ordered = new ArrayList<>();
      for (int index = 0; index < layerHashes.size(); index++) {
        ordered.add("layer:" + index + ":" + layerHashes.get(index));
      }
      return OfficialContentFingerprint.hashEntries(ordered);
    } catch (IOException | RuntimeException exception) {
      throw new IllegalStateException(
          "Unable to fingerprint selected resource pack " + pack.getId(), exception);
    }
  }

  private static String hashResources(PackResources resources) throws IOException {
    List<String> entries = new ArrayList<>();
    // Root files are listed first and are skipped when absent, so a pack without an icon simply
    // has no entry for it.
    addRoot(entries, resources, "pack.mcmeta");
    addRoot(entries, resources, "pack.png");
    List<ResourceEntry> files = new ArrayList<>();
    // Namespaces are sorted and every client resource under each is collected with an empty path
    // prefix; files are then sorted by full id before hashing, so traversal order cannot alter the
    // hash.
    for (String namespace : resources.getNamespaces(PackType.CLIENT_RESOURCES).stream().sorted().toList()) {
      resources.listResources(
          PackType.CLIENT_RESOURCES,
          namespace,
          "",
          (id, source) -> files.add(new ResourceEntry(id.toString(), source)));
    }
    for (ResourceEntry file : files.stream().sorted(Comparator.comparing(ResourceEntry::name)).toList()) {
      // Streams are opened lazily from the collected suppliers and closed one at a time after
      // hashing.
      try (InputStream input = file.source().get()) {
        entries.add("assets/" + file.name() + ":" + OfficialContentFingerprint.hashStream(input));
      }
    }
    return OfficialContentFingerprint.hashEntries(entries);
  }

  private static void addRoot(List<String> entries, PackResources resources, String name)
      throws IOException {
    IoSupplier<InputStream> source = resources.getRootResource(name);
    if (source == null) return;
    try (InputStream input = source.get()) {
      entries.add(name + ":" + OfficialContentFingerprint.hashStream(input));
    }
  }

  private record ResourceEntry(String name, IoSupplier<InputStream> source) {}
}
