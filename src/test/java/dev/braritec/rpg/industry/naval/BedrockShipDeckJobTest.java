/*
 * Checks a Bedrock player on a ship (ShipProjection.tick, which moves the cells its Bedrock viewers see,
 * and ShipService.walk through ShipSurface.prepare, which stands the deck from ShipDeck's mesh of the live
 * ship): on the README's hull a Bedrock player launches from the helm's form, sails east with no error
 * and is sent the cells' moves, anchors, and the deck walk's form steps the player onto the deck.
 */
package dev.braritec.rpg.industry.naval;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.List;
import org.junit.jupiter.api.Test;

class BedrockShipDeckJobTest {
    @Test
    void aBedrockPlayerSailsAndWalksTheDeck() {
        String out = HostProcess.run("standin.host.ServerHost", HostProcess.BEDROCK_ALLOWED, List.of("Jugador", "--bedrock"), HostProcess.BEDROCK_PACK,
                "/cuenta", "form 8", "tick 5", "form close",
                "fill minecraft:stone 96 118 95 116 119 99", "fill minecraft:water 97 119 96 115 119 98", "fill minecraft:stone 96 119 100 104 119 104",
                "fill minecraft:oak_planks 98 120 96 102 120 98", "place minecraft:cartography_table 100 121 97", "fill minecraft:oak_planks 101 121 97 102 121 97",
                "move 100 120 102", "hold minecraft:brush", "use 100 121 97", "tick 2", "form 6", "tick 2", "form 0", "tick 2",
                "keys forward", "tick 40", "keys", "tick 40", "/barco", "tick 2", "form 4", "tick 2", "form 0", "tick 2",
                "/barco", "tick 2", "form 7", "tick 2", "form 0", "tick 2", "tick 5");
        assertFalse(out.contains("error:"), out);
        assertTrue(out.substring(out.indexOf("> keys forward")).contains("packet: ClientboundBundlePacket"), out);
        assertTrue(out.substring(out.lastIndexOf("> form 0")).contains("actionbar: ship.braritec_rpg.deck_walk_help"), out);
    }
}
