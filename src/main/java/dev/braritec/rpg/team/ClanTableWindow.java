/*
 * Describes one page of the clan table, holding a separate offset for the member, invitation and
 * online lists together with each list's total, and sends it as a network codec. The constructor
 * rejects any window whose offsets do not fit the totals. The static helpers pick a page start and
 * cut a list down to that page.
 */
package dev.braritec.rpg.team;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record ClanTableWindow(
        ClanTableCursor offset, int membersTotal, int invitationsTotal, int onlineTotal
) {
    public static final int LIMIT = 60;
    public static final StreamCodec<ByteBuf, ClanTableWindow> CODEC = StreamCodec.composite(
            ClanTableCursor.CODEC, ClanTableWindow::offset,
            ByteBufCodecs.VAR_INT, ClanTableWindow::membersTotal,
            ByteBufCodecs.VAR_INT, ClanTableWindow::invitationsTotal,
            ByteBufCodecs.VAR_INT, ClanTableWindow::onlineTotal,
            ClanTableWindow::new
    );

    public ClanTableWindow {
        if (offset == null || !valid(offset.members(), membersTotal) || !valid(offset.invitations(), invitationsTotal)
                || !valid(offset.online(), onlineTotal)) throw new IllegalArgumentException("Invalid clan table window");
    }

    private static boolean valid(int offset, int total) {
        // Each offset must land on a page boundary (a multiple of 60) and point inside its list.
        // An empty list only accepts 0. For example, offset 60 passes with 61 rows but fails with
        // 60 rows, because 60 is not less than 60.
        return total >= 0 && offset % LIMIT == 0 && (total == 0 ? offset == 0 : offset < total);
    }

    public static int start(int requested, int total) {
        return ClanTablePagination.offset(requested, total, LIMIT);
    }

    public static <T> List<T> slice(List<T> rows, int requested) {
        int start = start(requested, rows.size());
        // Math.min shortens the last page, so 130 rows with start 120 give 10 rows. List.copyOf
        // returns an immutable copy that does not depend on the source list.
        return List.copyOf(rows.subList(start, start + Math.min(LIMIT, rows.size() - start)));
    }
}
