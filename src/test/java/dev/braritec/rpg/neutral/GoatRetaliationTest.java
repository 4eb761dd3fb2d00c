/*
 * Checks goat retaliation: a loaded goat hurt by the player targets that player, while a blocked
 * hit or a hit with no player behind it leaves the goat calm.
 */
package dev.braritec.rpg.neutral;

import dev.braritec.rpg.TestServer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.goat.Goat;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class GoatRetaliationTest {
    @Test
    void goatHurtByThePlayerTargetsThatPlayer() {
        var player = TestServer.host().player();
        var level = TestServer.host().server().overworld();
        Goat goat = new Goat(EntityTypes.GOAT, level);
        goat.setPos(1270.5, 100, 3270.5);
        try {
            level.addFreshEntity(goat);
            var hit = player.damageSources().playerAttack(player);
            // The stand-in's entities never block with a shield (getItemBlockingWith is null), so the blocked hit is heard by hand.
            ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(goat, hit, 2.0F, 0.0F, true);
            goat.hurtServer(level, player.damageSources().generic(), 2.0F);
            assertNull(goat.getTarget());
            goat.hurtServer(level, hit, 2.0F);
            assertSame(player, goat.getTarget());
        } finally {
            goat.discard();
            TestServer.run("tick 0");
        }
    }
}
