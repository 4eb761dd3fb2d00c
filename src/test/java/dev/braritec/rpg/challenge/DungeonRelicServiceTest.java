/*
 * Checks the relic buffs of the "challenge_generators" tick: a relic held in the offhand gives its
 * effect on the 20-tick pass.
 */
package dev.braritec.rpg.challenge;

import dev.braritec.rpg.TestServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DungeonRelicServiceTest {

    @Test
    void offhandRelicGivesItsBuff() {
        var player = TestServer.host().player();
        player.removeAllEffects();
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(DungeonRelicItems.WAYFINDER_RELIC));
        TestServer.run("tick 20");
        assertTrue(player.hasEffect(MobEffects.SPEED));
        assertFalse(player.hasEffect(MobEffects.RESISTANCE));
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        player.removeAllEffects();
    }
}
