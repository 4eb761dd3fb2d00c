/*
 * Remembers, for each player, the last view issued: dimension, table, topology value, token and
 * one-item copies of the listed stacks. issue records a view and returns its token, and matches
 * checks that a later request names that exact view. resolveIndex maps an index in the remembered
 * list to the same item in a current list. Views sit in a WeakHashMap, so they go once a player
 * object is unreferenced, and each issue replaces the previous view.
 */
package dev.braritec.rpg.archive;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

/** Binds one authoritative revision, topology, and content/pagination view. */
public final class ArchiveViewSessions<P> {
    private record View(
            String dimension,
            BlockPos table,
            long topology,
            long token,
            List<ItemStack> samples) {}

    private final Map<P, View> views = new WeakHashMap<>();
    private long sequence;
    private static final long FORMAT = 0x4650_0000_0000_0000L;
    private static final long COUNTER_BITS = 0x0000_FFFF_FFFF_FFFFL;

    public long issue(P player, String dimension, BlockPos table, long topology,
            List<ItemStack> samples) {
        return issue(player, dimension, table, topology, samples, false);
    }

    public long issue(P player, String dimension, BlockPos table, long topology,
            List<ItemStack> samples, boolean opening) {
        return issue(player, dimension, table, topology, samples, opening, false);
    }

    private static boolean tagged(long token) {
        // A token is tagged when its bits above the 48-bit counter field equal FORMAT; opensWindow
        // treats any positive untagged token as opening.
        return (token & ~COUNTER_BITS) == FORMAT;
    }

    public static boolean opensWindow(long token) {
        return token > 0 && (!tagged(token) || (token & 1) != 0);
    }

    public static boolean incomplete(long token) {
        return tagged(token) && (token & 2) != 0;
    }

    public long issue(P player, String dimension, BlockPos table, long topology,
            List<ItemStack> samples, boolean opening, boolean incomplete) {
        if (player == null || dimension == null || table == null || topology < 0
                || samples.size() > ArchiveSnapshotParts.MAX_ENTRIES) {
            throw new IllegalArgumentException("Invalid archive view");
        }
        sequence = Math.incrementExact(sequence);
        // The two low bits carry the opening and incomplete flags.
        if (sequence > COUNTER_BITS >> 2) throw new IllegalStateException("Archive view counter exhausted");
        long token = FORMAT | Math.addExact(Math.multiplyExact(sequence, 4),
                (opening ? 1L : 0) | (incomplete ? 2L : 0));
        views.put(player, new View(dimension, table.immutable(), topology, token,
                samples.stream().map(stack -> stack.copyWithCount(1)).toList()));
        return token;
    }

    public boolean matches(P player, String dimension, BlockPos table, long topology, long token) {
        var view = views.get(player);
        return view != null && view.token == token && view.topology == topology
                && view.dimension.equals(dimension) && view.table.equals(table);
    }

    /**
     * With remembered samples [diamond, stone], clicking 1 against current [stone, dirt] returns
     * 0. No view, an out-of-range click or no match gives -1.
     */
    public int resolveIndex(P player, int clickedIndex, List<ItemStack> current) {
        var view = views.get(player);
        if (view == null || clickedIndex < 0 || clickedIndex >= view.samples.size()) return -1;
        var selected = view.samples.get(clickedIndex);
        for (int index = 0; index < current.size(); index++) {
            if (ItemStack.isSameItemSameComponents(selected, current.get(index))) return index;
        }
        return -1;
    }
}
