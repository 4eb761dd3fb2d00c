/*
 * Checks the armoured variants' experience bonus (LivingEntity.dropExperience through
 * ArmorSpawnDirector.combatExperience): a naturally spawned zombie that the spawn director made
 * reinforced, killed by a survival player, drops its experience raised by the reinforced bonus.
 */
package dev.braritec.rpg.spawn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import java.util.UUID;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.monster.zombie.Zombie;
import org.junit.jupiter.api.Test;

class ArmorVariantExperienceTest {
    @Test
    void aReinforcedZombieKilledByAPlayerPaysTheBonus() {
        IndustryAdmission.at(1600, 1440, () -> {
            var server = TestServer.host().server();
            var level = server.overworld();
            // A second player makes the kill, so the test player's own combat state stays as it was.
            ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Cazadora1600"), ClientInformation.createDefault());
            player.setPos(1600.5, 70, 1440.5);
            Zombie zombie = EntityTypes.ZOMBIE.spawn(level, new BlockPos(1602, 70, 1440), EntitySpawnReason.NATURAL);
            // The director's choice for a natural spawn: the variant tag and the natural mark.
            zombie.addTag(ArmorSpawnDirector.PREFIX + "REINFORCED:40:20:melee");
            zombie.addTag(ArmorSpawnDirector.NATURAL);
            zombie.hurtServer(level, level.damageSources().playerAttack(player), 1000F);
            var orbs = level.getEntitiesOfClass(ExperienceOrb.class, zombie.getBoundingBox().inflate(1), orb -> true);
            try {
                int bonus = ArmorSpawnConfig.get(level.getServer()).orElseThrow().reinforcedExperience();
                assertEquals((5 * (100 + bonus) + 50) / 100, orbs.stream().mapToInt(ExperienceOrb::getValue).sum());
            } finally {
                orbs.forEach(ExperienceOrb::discard);
                zombie.discard();
            }
        });
    }
}
