/*
 * Clamps a list offset to a page start: offset(25, 23, 10) finds last page 2 and gives 20, and
 * pages(23, 10) gives 3.
 */
package dev.braritec.rpg.team;

public final class ClanTablePagination {
	private ClanTablePagination() {
	}

	public static int offset(int requested, int total, int pageSize) {
		int size = Math.max(1, pageSize);
		int last = Math.max(0, total - 1) / size;
		return Math.min(last, Math.max(0, requested) / size) * size;
	}

	public static int pages(int total, int pageSize) {
		return Math.max(0, total - 1) / Math.max(1, pageSize) + 1;
	}
}
