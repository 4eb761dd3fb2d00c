/*
 * Checks the server tick coordinator: a registered task runs on its interval as the server ticks,
 * and bad or duplicate registrations are refused.
 */
package dev.braritec.rpg.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.braritec.rpg.TestServer;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class RpgServerTickCoordinatorTest {
    @Test
    void registeredTaskRunsOnItsIntervalAndDuplicatesAreRefused() {
        TestServer.host();
        AtomicInteger runs = new AtomicInteger();
        RpgServerTickCoordinator.register("small_packages_probe", 3, server -> runs.incrementAndGet());
        TestServer.run("tick 9");
        assertEquals(3, runs.get());
        assertThrows(IllegalStateException.class, () -> RpgServerTickCoordinator.register(" small_packages_probe ", 1, server -> { }));
        assertThrows(IllegalArgumentException.class, () -> RpgServerTickCoordinator.register(" ", 1, server -> { }));
        assertThrows(IllegalArgumentException.class, () -> RpgServerTickCoordinator.register("small_packages_zero", 0, server -> { }));
    }
}
