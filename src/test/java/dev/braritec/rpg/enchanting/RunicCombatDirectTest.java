/*
 * Checks which hits the runic melee bonus applies to: a player's own melee hit or a creature's hit is
 * direct, while thorns, magic, indirect magic and projectile hits are not, and a hit with no
 * runic grade keeps its damage.
 */
package dev.braritec.rpg.enchanting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class RunicCombatDirectTest {
    @Test
    void onlyOwnMeleeHitsCountAsDirect() {
        var player = TestServer.host().player();
        var level = player.level();
        var sources = level.damageSources();
        var zombie = (LivingEntity) BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.fromNamespaceAndPath("braritec_rpg", "troll")).create(level, EntitySpawnReason.MOB_SUMMONED);
        assertTrue(RunicCombat.direct(sources.playerAttack(player)));
        assertTrue(RunicCombat.direct(sources.mobAttack(zombie)));
        assertFalse(RunicCombat.direct(sources.thorns(player)));
        assertFalse(RunicCombat.direct(sources.magic()));
        assertFalse(RunicCombat.direct(sources.indirectMagic(zombie, player)));
        assertFalse(RunicCombat.direct(sources.mobProjectile(zombie, player)));
        assertEquals(6.0F, RunicCombat.damage(level, new ItemStack(Items.IRON_SWORD), zombie, sources.playerAttack(player), 6.0F));
    }
}
