/*
 * Loads, once on first use, the vanilla slab paths that get vertical forms from a bundled text
 * resource, and maps each of them to its vertical path. Lines are trimmed, and blank lines and
 * lines starting with # are skipped. Every other line must look like a slab path. If the catalog
 * is missing, unreadable, malformed, has a duplicate or is empty, IllegalStateException is thrown
 * during class initialisation, so start-up fails rather than running with a partial list.
 */
package dev.braritec.rpg.verticalslab;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;

public final class VerticalSlabCatalog {
    private static final String RESOURCE = "/data/braritec_rpg/vertical_slabs.txt";
    /**
     * LinkedHashSet followed by List.copyOf keeps the file's order and yields an unmodifiable
     * list.
     */
    private static final List<String> VANILLA_PATHS = loadPaths();

    private VerticalSlabCatalog() {
    }

    public static List<String> vanillaPaths() {
        return VANILLA_PATHS;
    }

    public static String verticalPath(String vanillaPath) {
        // Accepts catalog entries only: a listed "oak_slab" returns "vertical_oak_slab", and an
        // unlisted path throws.
        if (!VANILLA_PATHS.contains(vanillaPath)) {
            throw new IllegalArgumentException("Unsupported vanilla slab: " + vanillaPath);
        }
        return "vertical_" + vanillaPath;
    }

    private static List<String> loadPaths() {
        InputStream stream = VerticalSlabCatalog.class.getResourceAsStream(RESOURCE);
        if (stream == null) {
            throw new IllegalStateException("Missing vertical slab catalog: " + RESOURCE);
        }
        LinkedHashSet<String> paths = new LinkedHashSet<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String path = line.trim();
                if (path.isEmpty() || path.startsWith("#")) {
                    continue;
                }
                // Allows only lowercase letters, digits, underscores, dots and dashes, and
                // requires at least one of them before "_slab", so "Oak_Slab", "oak_stairs" and
                // "_slab" are all rejected.
                if (!path.matches("[a-z0-9_.-]+_slab")) {
                    throw new IllegalStateException("Invalid vertical slab catalog entry: " + path);
                }
                if (!paths.add(path)) {
                    throw new IllegalStateException("Duplicate vertical slab catalog entry: " + path);
                }
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read vertical slab catalog", exception);
        }
        if (paths.isEmpty()) {
            throw new IllegalStateException("Vertical slab catalog is empty");
        }
        return List.copyOf(paths);
    }
}
