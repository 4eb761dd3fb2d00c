/*
 * Checks the embargo PiglinRelationsHurtMixin sets when a player hurts a piglin (PiglinRelations.harmed):
 * in the Nether it runs one day from now and a longer embargo is kept; elsewhere nothing changes.
 */
package dev.braritec.rpg.industry;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.piglin.PiglinRelations;
import dev.braritec.rpg.industry.piglin.PiglinRelationsState;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PiglinRelationsHurtJobTest {

    @Test
    void hurtingPiglinsInTheNetherStartsEmbargo() {
        var server = TestServer.host().server();
        UUID id = UUID.randomUUID();
        var nether = new ServerPlayer(server, server.getLevel(Level.NETHER), new GameProfile(id, "Cazador2400"), ClientInformation.createDefault());
        var overworld = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Paseante2400"), ClientInformation.createDefault());
        long before = PiglinRelations.record(overworld).embargo();
        PiglinRelations.harmed(overworld);
        assertEquals(before, PiglinRelations.record(overworld).embargo());
        PiglinRelations.harmed(nether);
        long embargo = PiglinRelations.record(nether).embargo();
        assertEquals(PiglinRelations.now(nether) + PiglinRelations.WINDOW, embargo);
        TestServer.run("tick 5");
        PiglinRelations.harmed(nether);
        assertEquals(PiglinRelations.now(nether) + PiglinRelations.WINDOW, PiglinRelations.record(nether).embargo());
        var r = PiglinRelations.record(nether);
        long longer = PiglinRelations.now(nether) + 5 * PiglinRelations.WINDOW;
        PiglinRelations.state(nether).put(id, new PiglinRelationsState.Record(r.communities(), r.order(), r.trades(), r.restock(), longer));
        PiglinRelations.harmed(nether);
        assertEquals(longer, PiglinRelations.record(nether).embargo());
    }
}
