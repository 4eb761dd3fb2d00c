/*
 * Checks residual fire attribution: a player who lengthens a burn is recorded on the target, so
 * later burn damage is credited to them; burning down lowers the record, the fire going out drops
 * it, and fire that did not grow or was self-inflicted records nothing.
 */
package dev.braritec.rpg.combat;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

class CombatResidualDamageTest {

    @Test
    void burnsAreCreditedToTheIgniter() {
        var server = TestServer.host().server();
        var level = server.overworld();
        ServerPlayer igniter = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Piromana1400"), ClientInformation.createDefault());
        Zombie zombie = new Zombie(EntityTypes.ZOMBIE, level);
        zombie.setPos(1520, 70, 3520);
        zombie.setRemainingFireTicks(100);
        CombatResidualDamage.ignition(zombie, igniter, 100);
        DamageSource burn = level.damageSources().onFire();
        assertSame(burn, CombatResidualDamage.source(zombie, burn));
        CombatResidualDamage.ignition(zombie, zombie, 20);
        assertSame(burn, CombatResidualDamage.source(zombie, burn));
        CombatResidualDamage.ignition(zombie, igniter, 20);
        var origin = assertInstanceOf(CombatResidualDamage.Origin.class, CombatResidualDamage.source(zombie, burn));
        assertEquals(igniter.getUUID(), origin.playerId());
        assertFalse(origin.invalid());
        CombatResidualDamage.fireChanged(zombie, 100, 40);
        assertEquals(1, zombie.entityTags().stream().filter(tag -> tag.endsWith(igniter.getUUID() + ":40")).count());
        CombatResidualDamage.fireChanged(zombie, 40, 0);
        assertSame(burn, CombatResidualDamage.source(zombie, burn));
    }
}
