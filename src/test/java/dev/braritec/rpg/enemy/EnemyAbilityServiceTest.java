/*
 * Checks enemy abilities on AFTER_DAMAGE: a fiery-strike enemy's landed hit sets the victim on
 * fire and a cursed-touch hit slows it, while blocked hits and hits from mobs without a profile
 * trigger nothing.
 */
package dev.braritec.rpg.enemy;

import dev.braritec.rpg.TestServer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EnemyAbilityServiceTest {

    private static Zombie attackerWith(EnemyAbility ability) {
        var level = TestServer.host().server().overworld();
        Zombie attacker = new Zombie(EntityTypes.ZOMBIE, level);
        attacker.setPos(1550, 70, 3550);
        for (long seed = 0; seed < 10_000; seed++) {
            EnemyProfile profile = EnemyProfileGenerator.generateFixedRarityForMob(seed, "NATURAL", EnemyRarity.UNCOMMON, false, attacker);
            if (profile.abilities().equals(java.util.List.of(ability))) {
                EnemyRuntime.profile(attacker, profile);
                return attacker;
            }
        }
        throw new IllegalStateException("no profile with " + ability);
    }

    @Test
    void landedHitsApplyTheAttackersAbility() {
        var level = TestServer.host().server().overworld();
        Zombie fiery = attackerWith(EnemyAbility.FIERY_STRIKE);
        Zombie victim = new Zombie(EntityTypes.ZOMBIE, level);
        victim.setPos(1551, 70, 3550);
        var hit = level.damageSources().mobAttack(fiery);
        // The stand-in's entities never block with a shield (getItemBlockingWith is null), so the blocked hit is heard by hand.
        ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(victim, hit, 3f, 0f, true);
        victim.hurtServer(level, level.damageSources().mobAttack(new Zombie(EntityTypes.ZOMBIE, level)), 3f);
        assertFalse(victim.isOnFire());
        victim.hurtServer(level, hit, 3f);
        assertTrue(victim.isOnFire());
        Zombie cursed = attackerWith(EnemyAbility.CURSED_TOUCH);
        victim.hurtServer(level, level.damageSources().mobAttack(cursed), 3f);
        assertTrue(victim.hasEffect(MobEffects.SLOWNESS));
        TestServer.run("tick 0");
    }
}
