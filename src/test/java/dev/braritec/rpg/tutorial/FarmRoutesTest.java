/*
 * Checks farm routes (behind /tutorial recurso): a course product leads to its farm chapter, an
 * unknown item id is reported as unknown, and an item without recipes or course is left to
 * exploration.
 */
package dev.braritec.rpg.tutorial;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FarmRoutesTest {

    @Test
    void routesLeadToChaptersOrReportWhatIsMissing() {
        var server = TestServer.host().server();
        var course = FarmCatalog.ALL.getFirst();
        var chapter = FarmRoutes.find(server, course.products().getFirst());
        assertEquals("CHAPTER", chapter.status());
        assertTrue(chapter.courses().contains(course.id()));
        assertEquals("UNKNOWN", FarmRoutes.find(server, "braritec_rpg:no_existe_1400").status());
        var special = FarmRoutes.find(server, "minecraft:dragon_egg");
        assertEquals("EXPLORATION_OR_SPECIAL", special.status());
        assertEquals(List.of("minecraft:dragon_egg"), special.unresolved());
    }
}
