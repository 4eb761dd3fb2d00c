/*
 * Checks the signal flare: using it makes the player glow, plays the launch sound, uses one flare
 * and starts a cooldown.
 */
package dev.braritec.rpg.mineral;

import dev.braritec.rpg.TestServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SignalFlareItemTest {

    @Test
    void flareGlowsSoundsAndIsUsedUp() {
        var player = TestServer.host().player();
        // The stack starts at three flares so that using one shows up as a count of exactly 2
        // below.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FantasyMineralContent.SIGNAL_FLARE, 3));
        assertEquals(InteractionResult.SUCCESS_SERVER, FantasyMineralContent.SIGNAL_FLARE.use(player.level(), player, InteractionHand.MAIN_HAND));
        assertEquals(2, player.getMainHandItem().getCount());
        assertTrue(player.hasEffect(MobEffects.GLOWING));
        // The cooldown is checked on the stack still in hand, which after the use is the same
        // flare item with its count lowered.
        assertTrue(player.getCooldowns().isOnCooldown(player.getMainHandItem()));
        // The launch sound is not seen on the use call itself; it is read from the text output of
        // one server tick run through TestServer.
        assertTrue(TestServer.run("tick 1").contains("sound: minecraft:firework.rocket.launch"));
        // Reset the shared host player so that later tests start with an empty main hand and no
        // glowing effect.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.removeAllEffects();
    }
}
