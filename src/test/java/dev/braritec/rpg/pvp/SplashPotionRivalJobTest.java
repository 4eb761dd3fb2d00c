/*
 * Checks a splash potion thrown at another player as players do it (the use verb: the potion flies, hits through onHit,
 * and ThrownSplashPotion.onHitAsPotion, which the mod's potion mixins change, gives its effects around it): the rival
 * standing in front of the thrower takes the potion's effect.
 */
package dev.braritec.rpg.pvp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.account.AccountState;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.world.effect.MobEffects;
import org.junit.jupiter.api.Test;

class SplashPotionRivalJobTest {
    @Test
    void aThrownSplashPotionGivesTheRivalItsEffect() {
        IndustryAdmission.at(6600, 3000, () -> {
            var server = TestServer.host().server();
            TestServer.run("as Rival6600 move 6600 70 3002");
            var rival = server.getPlayerList().getPlayerByName("Rival6600");
            // The rival has confirmed a character, as the test player has (TestServer).
            var profile = AccountState.get(server).profile(AccountRuntime.identity(rival.getUUID()));
            var confirmed = profile.get("confirmed");
            profile.addProperty("confirmed", true);
            try {
                // The thrower's hand is emptied, so the potion it picks up lands there.
                TestServer.run("hold minecraft:air");
                TestServer.run("summon minecraft:item ~ ~ ~ {Item:{id:\"minecraft:splash_potion\",count:1,components:{potion_contents:\"minecraft:regeneration\"}}}");
                TestServer.run("tick 1");
                TestServer.run("use");
                TestServer.run("tick 10");
                assertTrue(rival.hasEffect(MobEffects.REGENERATION), String.valueOf(rival.getActiveEffects()));
            } finally {
                rival.removeAllEffects();
                TestServer.host().player().removeAllEffects();
                profile.add("confirmed", confirmed);
                TestServer.run("as Rival6600 move 6600 70 3090");
            }
        });
    }
}
