/*
 * Checks the farm manuals: every course manual is a written book within the page limit whose last
 * page links back to the farm index, and the index ticks only the completed chapters; and that the
 * wheat course's crops, built last, leave its supply wire in place.
 */
package dev.braritec.rpg.tutorial;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FarmCatalogTest {

    @Test
    void manualsAndIndexLinkTheCourses() {
        TestServer.host();
        for (var course : FarmCatalog.ALL) {
            var manual = FarmCatalog.manual(course);
            assertTrue(manual.is(Items.WRITTEN_BOOK));
            var pages = manual.get(DataComponents.WRITTEN_BOOK_CONTENT).pages();
            assertTrue(pages.size() <= 100, course.id());
            var back = (ClickEvent.RunCommand) pages.getLast().raw().getStyle().getClickEvent();
            assertEquals("/tutorial granjas", back.command());
        }
        var first = FarmCatalog.ALL.getFirst();
        String index = FarmCatalog.index(Set.of("farm_" + first.id())).get(DataComponents.WRITTEN_BOOK_CONTENT).pages().stream()
                .map(page -> page.raw().getString()).reduce("", String::concat);
        assertTrue(index.contains("✓ "));
        assertEquals(1, index.split("✓ ", -1).length - 1);
    }

    /* Built layer by layer, the last cell placed at the wire beside the target is the wire. */
    @Test
    void wheatCourseKeepsItsSupplyWire() {
        TestServer.host();
        var last = FarmWorkshop.blueprint(FarmCatalog.get("wheat")).stream()
                .filter(cell -> cell.x() == -1 && cell.y() == 0 && cell.z() == 1)
                .reduce((a, b) -> b.layer() >= a.layer() ? b : a).orElseThrow();
        assertTrue(last.state().is(Blocks.REDSTONE_WIRE), last.toString());
    }
}
