/*
 * Checks the client-side spyglass view: only the newest response is kept, it clears when scoping
 * stops or after sixteen ticks, a response naming both a mob and a structure is refused, and the
 * panel is full, compact or hidden by screen size.
 */
package dev.braritec.rpg.spyglass;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.hud.HudRect;
import java.util.Optional;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SpyglassClientViewTest {
    @Test
    void cacheKeepsTheNewestResponseUntilTimeoutOrUnscope() {
        var snapshot = Optional.of(SpyglassTargetService.snapshot(new Zombie(EntityTypes.ZOMBIE, TestServer.host().server().overworld())));
        SpyglassInspectionCache cache = new SpyglassInspectionCache();
        assertTrue(cache.accept(5, snapshot, 100L));
        assertFalse(cache.accept(4, Optional.empty(), 101L));
        assertTrue(cache.current(true, 115L).isPresent());
        assertTrue(cache.current(true, 116L).isEmpty());
        assertTrue(cache.accept(6, snapshot, 120L));
        assertTrue(cache.current(false, 121L).isEmpty());
        assertFalse(cache.accept(7, Optional.empty(), null, 122L));
    }

    @Test
    void panelIsFullCompactOrHiddenBySize() {
        SpyglassPanelLayout compact = SpyglassPanelLayout.calculate(480, 270, 10);
        assertEquals(SpyglassPanelLayout.Mode.COMPACT, compact.mode());
        assertEquals(new HudRect(348, 54, 126, 112), compact.rect());
        assertEquals(16, compact.maximumRows());
        assertEquals(SpyglassPanelLayout.Mode.FULL, SpyglassPanelLayout.calculate(1000, 600, 10).mode());
        assertEquals(SpyglassPanelLayout.Mode.HIDDEN, SpyglassPanelLayout.calculate(200, 270, 10).mode());
        assertEquals(SpyglassPanelLayout.Mode.HIDDEN, SpyglassPanelLayout.calculate(480, 120, 10).mode());
    }
}
