/*
 * Checks the economic attachments registry the start fills: the civic parts registered at start
 * can be snapshotted together, at most three at once, while unknown or repeated registrations and
 * unregistered parts in a snapshot, restore or persist are refused.
 */
package dev.braritec.rpg.settlement.exchange;

import dev.braritec.rpg.TestServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class EconomicAttachmentsTest {
    @Test
    void registeredPartsSnapshotAndStrangersAreRefused() {
        MinecraftServer server = TestServer.host().server();
        Set<String> civic = Set.of("weaver_sensors", "colony_campaign", "wave_preparation");
        assertEquals(civic, EconomicAttachments.snapshot(server, civic).keySet());
        assertThrows(IllegalArgumentException.class, () -> EconomicAttachments.snapshot(server,
                Set.of("weaver_sensors", "colony_campaign", "wave_preparation", "colony_simulation")));
        EconomicAttachments.Part part = new EconomicAttachments.Part(s -> new CompoundTag(), (s, t) -> { });
        assertThrows(IllegalArgumentException.class, () -> EconomicAttachments.register("colony_campaign", part));
        assertThrows(IllegalArgumentException.class, () -> EconomicAttachments.register("mi_libro", part));
        assertThrows(IllegalStateException.class, () -> EconomicAttachments.snapshot(server, Set.of("mi_libro")));
        CompoundTag unknown = new CompoundTag();
        unknown.put("mi_libro", new CompoundTag());
        assertThrows(IllegalStateException.class, () -> EconomicAttachments.restore(server, unknown));
        assertThrows(IOException.class, () -> EconomicAttachments.persist(server, unknown));
    }
}
