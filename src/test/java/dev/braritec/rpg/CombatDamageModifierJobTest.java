/*
 * Checks that LivingEntityCombatResultMixin hands actuallyHurt the amount RpgCombatService.modifyDamage
 * makes of a hit: a vanguard's melee hit on a zombie through hurtServer takes 8% more health than the
 * same hit by a player with no specialization.
 */
package dev.braritec.rpg;

import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.specialization.PlayerSpecializationAttachments;
import dev.braritec.rpg.specialization.RpgSpecialization;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CombatDamageModifierJobTest {
    /**
     * Sets the player's specialization, spawns a fresh zombie and deals a 10-point player attack
     * through hurtServer, the path the mixin hooks. It returns the health the zombie lost. Each
     * call gets its own full-health zombie, which is discarded afterwards, so two calls compare
     * like with like.
     */
    private static float hit(ServerPlayer player, RpgSpecialization path) {
        Zombie zombie = new Zombie(EntityTypes.ZOMBIE, player.level());
        zombie.setPos(5131.5, 70, 5130.5);
        player.level().addFreshEntity(zombie);
        try {
            PlayerSpecializationAttachments.set(player, path);
            float before = zombie.getHealth();
            zombie.hurtServer(player.level(), player.damageSources().playerAttack(player), 10.0F);
            return before - zombie.getHealth();
        } finally {
            zombie.discard();
        }
    }

    @Test
    void vanguardMeleeHitTakesTheSpecializationBonus() {
        IndustryAdmission.at(5130, 5130, () -> {
            ServerPlayer player = TestServer.host().player();
            RpgSpecialization saved = PlayerSpecializationAttachments.getOrCreate(player);
            try {
                float plain = hit(player, RpgSpecialization.NONE);
                // A plain hit that did nothing would make the next check pass trivially, since 0 ×
                // 1.08 is still 0.
                assertTrue(plain > 0.0F);
                // For example, if the plain hit takes 10 health, the vanguard's hit must take
                // 10.8, give or take 0.01.
                assertEquals(plain * 1.08F, hit(player, RpgSpecialization.VANGUARD), 0.01F);
            } finally {
                // The host player is shared with other tests, so its earlier specialization is put
                // back.
                PlayerSpecializationAttachments.set(player, saved);
            }
        });
    }
}
