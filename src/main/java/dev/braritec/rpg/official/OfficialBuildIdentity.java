/*
 * Describes the running server build: its version, a SHA-256 of the mod's own jar or exploded
 * files, and a sorted inventory of loaded mods with its hash. inspectRuntime reads all of this
 * from Fabric Loader. It uses inspectDistributionInventory for the list and falls back to
 * hashExplodedOrigin when the mod's origin has no regular file. The canonical constructor passes
 * both hashes through OfficialSecurityConfig.normalizeHash, so every instance carries hashes in
 * the same form.
 */
package dev.braritec.rpg.official;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

public record OfficialBuildIdentity(
    String version,
    String buildSha256,
    List<String> modInventory,
    String modInventorySha256
) {
    public OfficialBuildIdentity {
        // A null version becomes "unknown" and a null inventory becomes empty. List.copyOf stores
        // an unmodifiable copy and throws NullPointerException on null entries.
        version = version == null ? "unknown" : version.trim();
        buildSha256 = OfficialSecurityConfig.normalizeHash(buildSha256);
        modInventory = List.copyOf(modInventory == null ? List.of() : modInventory);
        modInventorySha256 = OfficialSecurityConfig.normalizeHash(modInventorySha256);
    }

    public static OfficialBuildIdentity inspectRuntime() {
        FabricLoader loader = FabricLoader.getInstance();
        ModContainer own = loader.getModContainer("braritec_rpg")
            .orElseThrow(() -> new IllegalStateException("Own mod container is unavailable"));
        List<String> inventory = inspectDistributionInventory(loader);
        // Hash the mod's jar file; when the origin has no regular file, hash
        // every regular file below it in a stable order instead.
        String buildHash = own.getOrigin().getPaths().stream()
            .filter(Files::isRegularFile)
            .findFirst()
            .map(OfficialBuildIdentity::sha256File)
            .orElseGet(() -> hashExplodedOrigin(own));
        // The stored inventory and its hash come from the same sorted list, so the two always
        // agree.
        return new OfficialBuildIdentity(
            own.getMetadata().getVersion().getFriendlyString(),
            buildHash,
            inventory,
            OfficialContentFingerprint.hashEntries(inventory)
        );
    }

    /**
     * Sorted inventory of top-level loaded mods: nested mods are folded into
     * their containing mod, and each entry carries the hash of its origin files.
     */
    private static List<String> inspectDistributionInventory(FabricLoader loader) {
        // Keyed by object identity, so the check catches the same container object reached twice,
        // whatever equals would say.
        IdentityHashMap<ModContainer, Boolean> seen = new IdentityHashMap<>();
        List<String> inventory = new ArrayList<>();
        for (ModContainer candidate : loader.getAllMods()) {
            ModContainer root = candidate;
            // Climbs to the outermost container, so a nested mod and its host are listed once,
            // under the host.
            while (root.getContainingMod().isPresent()) {
                root = root.getContainingMod().orElseThrow();
            }
            // put returns the previous value, so a non-null result means this root is already
            // listed.
            if (seen.put(root, Boolean.TRUE) != null) continue;

            String id = root.getMetadata().getId().toLowerCase(Locale.ROOT);
            String version = root.getMetadata().getVersion().getFriendlyString();
            if (id.equals("minecraft") || id.equals("java")) {
                // Minecraft and Java are listed without a file hash.
                inventory.add(id + "@" + version);
            } else {
                inventory.add(id + "@" + version + "#"
                    + OfficialContentFingerprint.hashPaths(root.getOrigin().getPaths()));
            }
        }
        // Sorting makes the inventory and its hash independent of the order the loader reports
        // mods in.
        return inventory.stream().sorted().toList();
    }

    private static String hashExplodedOrigin(ModContainer own) {
        try {
            List<String> entries = new ArrayList<>();
            for (Path root : own.getOrigin().getPaths()) {
                // Only directory origins are walked. Other paths add nothing to the digest.
                if (!Files.isDirectory(root)) continue;
                try (Stream<Path> walk = Files.walk(root)) {
                    // Files are sorted for a stable order. Each entry uses the path relative to
                    // its root with forward slashes, so the same tree gives the same digest on any
                    // OS.
                    walk.filter(Files::isRegularFile)
                        .sorted()
                        .forEach(path -> {
                            try {
                                entries.add(
                                    root.relativize(path).toString().replace('\\', '/')
                                        + ":" + sha256File(path)
                                );
                            } catch (RuntimeException ignored) {
                                // Unreadable files are left out of the digest.
                            }
                        });
                }
            }
            return OfficialContentFingerprint.hashEntries(entries);
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to inspect exploded mod origin", exception);
        }
    }

    public static String sha256File(Path path) {
        return OfficialContentFingerprint.hashFile(path);
    }

    public static String sha256Text(String text) {
        return OfficialContentFingerprint.sha256Text(text);
    }
}
