/*
 * Checks monster perception on the stealth tick: a monster the player just hit becomes fully aware
 * and targets the player, even when hit out of range and coming near later, while an unhurt monster
 * far out of range stays calm.
 */
package dev.braritec.rpg.stealth;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class StealthPerceptionTickTest {
    @Test
    void hitMonsterTargetsThePlayerAndADistantOneStaysCalm() {
        IndustryAdmission.at(1250, 3380, () -> {
            var player = TestServer.host().player();
            var level = TestServer.host().server().overworld();
            Zombie hit = new Zombie(EntityTypes.ZOMBIE, level);
            Zombie distant = new Zombie(EntityTypes.ZOMBIE, level);
            // The hit zombie is 3.5 blocks east of the admission point, and the distant one is
            // 129.5 blocks north of it.
            hit.setPos(1253.5, 70, 3380.5);
            distant.setPos(1250.5, 70, 3250.5);
            try {
                level.addFreshEntity(hit);
                level.addFreshEntity(distant);
                // The damage source is a player attack by this player, which ties the hurt to
                // them. One point of damage is enough.
                hit.hurtServer(level, player.damageSources().playerAttack(player), 1.0F);
                // Twenty server ticks give the stealth tick a chance to run before the targets are
                // checked.
                TestServer.run("tick 20");
                assertSame(player, hit.getTarget());
                assertNull(distant.getTarget());
            } finally {
                hit.discard();
                distant.discard();
            }
        });
    }

    @Test
    void monsterHitOutOfRangeStaysExposedWhenItComesNear() {
        IndustryAdmission.at(1250, 3380, () -> {
            var player = TestServer.host().player();
            var level = TestServer.host().server().overworld();
            Zombie hit = new Zombie(EntityTypes.ZOMBIE, level);
            // With no AI the zombie cannot walk toward the player, so only the setPos calls below
            // move it.
            hit.setNoAi(true);
            // The zombie starts 40.5 blocks east of the admission point and is hit while still
            // there.
            hit.setPos(1290.5, 70, 3380.5);
            try {
                level.addFreshEntity(hit);
                hit.hurtServer(level, player.damageSources().playerAttack(player), 1.0F);
                // Eight ticks pass while the zombie is far away. It is then moved to 4.5 blocks
                // east and eight more ticks pass, and its target must be the player.
                TestServer.run("tick 8");
                hit.setPos(1254.5, 70, 3380.5);
                TestServer.run("tick 8");
                assertSame(player, hit.getTarget());
            } finally {
                hit.discard();
            }
        });
    }
}
