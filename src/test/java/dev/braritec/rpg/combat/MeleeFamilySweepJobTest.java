/*
 * Checks which melee families sweep (MeleePlayerMixin on Player.isSweepAttack, through Player.attack):
 * a charged dagger hit on the ground leaves the target's neighbour unhurt, a greatsword's sweeps it.
 */
package dev.braritec.rpg.combat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class MeleeFamilySweepJobTest {
    @Test
    void onlyTheGreatswordSweeps() {
        IndustryAdmission.at(2300, 4740, () -> {
            var server = TestServer.host().server();
            var level = server.overworld();
            // A second player fights, so the test player's own combat state stays as it was.
            ServerPlayer fighter = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Barrido2300"), ClientInformation.createDefault());
            fighter.setPos(2300.5, 70, 4742.5);
            fighter.setOnGround(true);
            Zombie target = EntityTypes.ZOMBIE.spawn(level, new BlockPos(2301, 70, 4742), EntitySpawnReason.NATURAL);
            Zombie neighbour = EntityTypes.ZOMBIE.spawn(level, new BlockPos(2301, 70, 4743), EntitySpawnReason.NATURAL);
            try {
                assertFalse(swept(fighter, "forest_rpg:iron_dagger", target, neighbour));
                assertTrue(swept(fighter, "forest_rpg:iron_greatsword", target, neighbour));
            } finally {
                target.discard();
                neighbour.discard();
            }
        });
    }

    /** A fully charged hit on the target with the weapon in hand; whether it hurt the neighbour. */
    private static boolean swept(ServerPlayer fighter, String weapon, Zombie target, Zombie neighbour) {
        fighter.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(weapon))));
        charge(fighter);
        float before = neighbour.getHealth();
        fighter.attack(target);
        return neighbour.getHealth() < before;
    }

    /* A second since the last attack, as the player's ticks count it; the stand-in has no setter for it. */
    private static void charge(ServerPlayer fighter) {
        try {
            var ticker = net.minecraft.world.entity.player.Player.class.getDeclaredField("attackStrengthTicker");
            ticker.setAccessible(true);
            ticker.setInt(fighter, 20);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }
}
