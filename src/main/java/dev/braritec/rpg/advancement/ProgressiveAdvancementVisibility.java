/*
 * Works out which nodes of a generic tree to show, given a completion test and a children
 * function, with nodes compared by identity. A depth-first pass marks every node that is completed
 * or has a completed descendant and caches each answer. Reveal then adds the root and the direct
 * children of every completed node that pass reached. Only nodes reachable from the root through
 * the children function can be returned.
 */
package dev.braritec.rpg.advancement;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/** Reveals completed nodes, their ancestors, and the direct children of completed nodes. */
public final class ProgressiveAdvancementVisibility {
    private ProgressiveAdvancementVisibility() {
    }

    /** The root, completed nodes, ancestors of completed nodes, and children of completed nodes are visible. */
    public static <T> Set<T> reveal(T root, Predicate<? super T> completed,
            Function<? super T, ? extends Iterable<? extends T>> children) {
        Set<T> visible = identitySet();
        Set<T> visiting = identitySet();
        // Caches each finished node's answer, so a node shared by several parents is evaluated
        // once. Its keys are exactly the nodes the traversal finished.
        IdentityHashMap<T, Boolean> completionBelow = new IdentityHashMap<>();
        revealCompletedPaths(root, completed, children, visible, visiting, completionBelow);
        visible.add(root);
        // Example: a completed node with two unfinished children shows both children as the next
        // steps, but their children stay hidden until one of them is completed.
        for (T node : completionBelow.keySet()) {
            if (!completed.test(node)) {
                continue;
            }
            for (T child : children.apply(node)) {
                visible.add(child);
            }
        }
        return visible;
    }

    /** Marks nodes that are completed or have a completed descendant; the visiting set guards against cycles. */
    private static <T> boolean revealCompletedPaths(T node, Predicate<? super T> completed,
            Function<? super T, ? extends Iterable<? extends T>> children, Set<T> visible, Set<T> visiting,
            IdentityHashMap<T, Boolean> completionBelow) {
        Boolean known = completionBelow.get(node);
        if (known != null) {
            return known;
        }
        // A node already on the current path means a cycle. It answers with its own completion,
        // without recursing and without caching, so the walk ends.
        if (!visiting.add(node)) {
            return completed.test(node);
        }
        boolean hasCompletedNode = completed.test(node);
        for (T child : children.apply(node)) {
            hasCompletedNode |= revealCompletedPaths(child, completed, children, visible, visiting, completionBelow);
        }
        visiting.remove(node);
        completionBelow.put(node, hasCompletedNode);
        if (hasCompletedNode) {
            visible.add(node);
        }
        return hasCompletedNode;
    }

    private static <T> Set<T> identitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }
}
