/*
 * Checks the forced-control gate: slowness from another entity is charged against the victim's
 * control budget (a second one inside the recovery window is refused, self effects are not), and
 * explosion impulses on players drop non-finite pushes while other entities keep theirs.
 */
package dev.braritec.rpg.combat;

import dev.braritec.rpg.TestServer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CombatControlTest {

    @Test
    void slownessIsChargedAgainstTheControlBudget() {
        var level = TestServer.host().server().overworld();
        Zombie target = new Zombie(EntityTypes.ZOMBIE, level);
        Zombie source = new Zombie(EntityTypes.ZOMBIE, level);
        target.setPos(1440, 70, 1440);
        // The first slowness from another entity passes the gate and is really applied to the
        // target, as the next check shows.
        assertTrue(CombatControl.effect(target, new MobEffectInstance(MobEffects.SLOWNESS, 40, 0), source));
        assertTrue(target.hasEffect(MobEffects.SLOWNESS));
        // The identical slowness from the same source right afterwards falls inside the recovery
        // window and is refused.
        assertFalse(CombatControl.effect(target, new MobEffectInstance(MobEffects.SLOWNESS, 40, 0), source));
        // When the target is also the source, a longer and stronger slowness is still accepted, so
        // self effects are not charged.
        assertTrue(CombatControl.effect(target, new MobEffectInstance(MobEffects.SLOWNESS, 200, 1), target));
        // Speed from the same source is accepted, so this budget refusal applies to slowness and
        // not to every effect from that source.
        assertTrue(CombatControl.effect(target, new MobEffectInstance(MobEffects.SPEED, 40, 0), source));
    }

    @Test
    void explosionImpulsesOnPlayersDropNonFinitePushes() {
        var level = TestServer.host().server().overworld();
        var player = TestServer.host().player();
        var source = level.damageSources().generic();
        Vec3 push = new Vec3(0.5, 0.2, 0);
        Zombie zombie = new Zombie(EntityTypes.ZOMBIE, level);
        // A zombie gets its push back unchanged, with no player filtering.
        assertEquals(push, CombatControl.explosionImpulse(zombie, source, push));
        // A player whose push has a NaN component gets Vec3.ZERO instead of the vector.
        assertEquals(Vec3.ZERO, CombatControl.explosionImpulse(player, source, new Vec3(Double.NaN, 0, 0)));
        Vec3 tiny = new Vec3(1e-7, 0, 0);
        // A push of 1e-7 is tiny but finite, so it reaches the player unchanged: the drop is
        // decided by finiteness, not by size.
        assertEquals(tiny, CombatControl.explosionImpulse(player, source, tiny));
    }
}
