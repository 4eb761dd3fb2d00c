/*
 * Checks the chance ProfessionOxygenMixin (and the brush mixins) take from ProfessionWork.bonus: it
 * grows with the profession level up to the configured bonus at level 50, trading counts half by
 * default, and an inactive profession gives nothing.
 */
package dev.braritec.rpg.industry;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionConfig;
import dev.braritec.rpg.profession.ProfessionWork;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ProfessionOxygenJobTest {

    @Test
    void bonusScalesWithLevel() {
        IndustryAdmission.at(2440, 4480, () -> {
            var player = TestServer.host().player();
            var data = ProfessionWork.data(player);
            var activity = ProfessionWork.activity(player).copy();
            var bonus = ProfessionConfig.get(TestServer.host().server()).bonus();
            int navigation = bonus.getOrDefault(Profession.NAVIGATION.getSerializedName(), 1000);
            int trading = bonus.getOrDefault(Profession.TRADING.getSerializedName(), 500);
            try {
                assertEquals(0, ProfessionWork.bonus(player, Profession.NAVIGATION));
                ProfessionWork.store(player, data.add(Profession.NAVIGATION, 10_000).activate(Profession.NAVIGATION, true), activity);
                assertEquals(navigation * 36 / 50, ProfessionWork.bonus(player, Profession.NAVIGATION));
                ProfessionWork.store(player, data.add(Profession.TRADING, 100_000).activate(Profession.TRADING, true), activity);
                assertEquals(trading, ProfessionWork.bonus(player, Profession.TRADING));
                assertEquals(0, ProfessionWork.bonus(player, Profession.NAVIGATION));
            } finally {
                ProfessionWork.store(player, data, activity);
            }
        });
    }
}
