/*
 * Checks forced armor variants for creative test contexts: a reinforced test variant is stored on
 * the mob with its health bonus applied at full health, never counts as natural, and a NORMAL test
 * variant only marks the mob; a player's death opens the recovery window shown in the set
 * description.
 */
package dev.braritec.rpg.spawn;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ArmorVariantTestingTest {

    @Test
    void testVariantsAreAppliedButNeverNatural() {
        var server = TestServer.host().server();
        var level = server.overworld();
        Zombie plain = new Zombie(EntityTypes.ZOMBIE, level);
        plain.addTag(ArmorSpawnDirector.NATURAL);
        ArmorSpawnDirector.testVariant(plain, ArmorSpawnRules.Variant.NORMAL);
        assertNull(ArmorSpawnDirector.read(plain));
        assertFalse(plain.entityTags().contains(ArmorSpawnDirector.NATURAL));
        Zombie reinforced = new Zombie(EntityTypes.ZOMBIE, level);
        reinforced.setPos(1590, 70, 3590);
        float baseHealth = reinforced.getMaxHealth();
        ArmorSpawnDirector.testVariant(reinforced, ArmorSpawnRules.Variant.REINFORCED);
        var variant = ArmorSpawnDirector.read(reinforced);
        assertEquals(ArmorSpawnRules.Variant.REINFORCED, variant.kind());
        assertEquals(baseHealth * (1 + variant.health() / 100f), reinforced.getMaxHealth(), 1e-3);
        assertEquals(reinforced.getMaxHealth(), reinforced.getHealth(), 1e-3);
        ServerPlayer fallen = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Caida1400"), ClientInformation.createDefault());
        assertTrue(ArmorSpawnDirector.setDescription(fallen).getString().contains("identity.braritec_rpg.resonance.memory_unknown"));
        assertFalse(ArmorSpawnDirector.setDescription(fallen).getString().contains("identity.braritec_rpg.resonance.recovery"));
        ArmorSpawnDirector.death(fallen);
        assertTrue(ArmorSpawnDirector.setDescription(fallen).getString().contains("identity.braritec_rpg.resonance.recovery"));
    }
}
