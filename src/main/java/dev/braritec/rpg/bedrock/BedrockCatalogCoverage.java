/*
 * Compares the ids that must be covered with the ids actually mapped, and reports what is missing,
 * what is unknown and whether anything was mapped twice. Both inputs pass through TreeSet, so
 * every list comes out in natural string order whatever order the inputs had. The block and item
 * bridges publish the result's evidence() map as their coverage.
 */
package dev.braritec.rpg.bedrock;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/** Compara alcance declarado con definiciones Java realmente inscritas, ambos en orden determinista. */
public record BedrockCatalogCoverage(List<String> required, List<String> mapped, List<String> missing, List<String> unknown, boolean duplicateDefinitions) {
    public static BedrockCatalogCoverage compare(Collection<String> required, Collection<String> mapped) {
        TreeSet<String> expected = new TreeSet<>(required);
        TreeSet<String> actual = new TreeSet<>(mapped);
        TreeSet<String> missing = new TreeSet<>(expected); missing.removeAll(actual);
        TreeSet<String> unknown = new TreeSet<>(actual); unknown.removeAll(expected);
        // Duplicates are counted on the raw mapped collection, before the TreeSet collapses them.
        // For example, mapped [a, a] gives a size of 2 against a set of 1, so duplicateDefinitions
        // is true.
        return new BedrockCatalogCoverage(List.copyOf(expected), List.copyOf(actual), List.copyOf(missing), List.copyOf(unknown), new HashSet<>(mapped).size() != mapped.size());
    }

    /**
     * An empty required list never counts as complete, so a run that found no ids cannot report
     * success.
     */
    public boolean complete() { return !required.isEmpty() && missing.isEmpty() && unknown.isEmpty() && !duplicateDefinitions; }

    public Map<String, Object> evidence() {
        return Map.of("required", required, "mapped", mapped, "missing", missing, "unknown", unknown,
                "duplicateDefinitions", duplicateDefinitions, "complete", complete(), "scope", "FULL_ITEM_REGISTRY_NOT_VISUAL_OR_GAMEPLAY_ACCEPTANCE");
    }
}
