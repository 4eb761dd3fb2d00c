/*
 * Checks the progressive reveal of the journey tab: the root, completed nodes, their ancestors and
 * the direct children of completed nodes are shown, deeper nodes stay hidden, and cycles end.
 */
package dev.braritec.rpg.advancement;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class ProgressiveAdvancementVisibilityTest {
    @Test
    void revealsCompletedPathsAndTheirNextSteps() {
        Map<String, List<String>> tree = Map.of("root", List.of("a", "b"), "a", List.of("a1"), "a1", List.of("a2"),
                "b", List.of("b1"), "b1", List.of("b2", "b"), "b2", List.of());
        Set<String> done = Set.of("b1");
        assertEquals(Set.of("root", "b", "b1", "b2"),
                Set.copyOf(ProgressiveAdvancementVisibility.reveal("root", done::contains, n -> tree.getOrDefault(n, List.of()))));
        assertEquals(Set.of("root"), Set.copyOf(ProgressiveAdvancementVisibility.reveal("root", n -> false, n -> tree.getOrDefault(n, List.of()))));
    }
}
