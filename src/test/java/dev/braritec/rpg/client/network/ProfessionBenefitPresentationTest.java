/*
 * Checks the profession benefit presentation on the client: the server's benefit packet sets the
 * luck cap and the local player's bonus per profession, while a bonus sent for another player is
 * not applied to the local one.
 */
package dev.braritec.rpg.client.network;

import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.receive;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionBenefitPayload;
import dev.braritec.rpg.profession.ProfessionBenefits;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class ProfessionBenefitPresentationTest {
    private static ProfessionBenefitPayload payload(UUID player, int miningBonus) {
        List<Integer> bonuses = new ArrayList<>(Collections.nCopies(Profession.values().length, 0));
        bonuses.set(Profession.MINING.ordinal(), miningBonus);
        return new ProfessionBenefitPayload(player, bonuses, 500, 500, 500, 0.25, 0.4);
    }

    @Test
    void benefitPacketSetsTheLocalPlayersBonusesAndLuckCap() {
        try {
            receive(payload(client().player.getUUID(), 320));
            assertEquals(0.4, ProfessionBenefits.clientLuckCap());
            assertEquals(320, ProfessionBenefits.bonus(client().player, Profession.MINING));
            assertEquals(0, ProfessionBenefits.bonus(client().player, Profession.SMITHING));
            receive(payload(UUID.randomUUID(), 700));
            assertEquals(0, ProfessionBenefits.bonus(client().player, Profession.MINING));
        } finally {
            ProfessionBenefits.presentation(null);
        }
    }
}
