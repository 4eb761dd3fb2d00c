/*
 * Checks clan table paging: offsets are clamped to the start of an existing page.
 */
package dev.braritec.rpg.team;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ClanTablePaginationTest {

    @Test
    void offsetsClampToPageStarts() {
        assertEquals(20, ClanTablePagination.offset(25, 23, 10));
        assertEquals(10, ClanTablePagination.offset(15, 23, 10));
        assertEquals(0, ClanTablePagination.offset(-5, 23, 10));
        assertEquals(0, ClanTablePagination.offset(40, 0, 10));
        assertEquals(3, ClanTablePagination.pages(23, 10));
        assertEquals(1, ClanTablePagination.pages(0, 0));
    }
}
