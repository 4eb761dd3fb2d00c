/*
 * Checks the held-item light: a held torch lights the blocks around the player's eye (fading with
 * distance, nothing far away) and marks the sections around it for re-meshing, and putting it away
 * or switching dynamic light off removes the light.
 */
package dev.braritec.rpg.client.dynamiclight;

import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.dynamiclight.DynamicLightSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class DynamicLightClientTest {
    @Test
    void heldTorchLightsAroundTheEyeUntilPutAwayOrSwitchedOff() {
        Minecraft mc = client();
        // The settings, position and held item are saved so the finally block can put them back.
        DynamicLightSettings saved = DynamicLightSettingsStore.current();
        Vec3 start = mc.player.position();
        ItemStack held = mc.player.getMainHandItem();
        try {
            DynamicLightSettingsStore.save(DynamicLightSettings.DEFAULT);
            // A fixed block centre is used, so the lit blocks are found around a known eye
            // position.
            mc.player.setPos(2240.5, 70, 2240.5);
            mc.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.TORCH));
            // Read before the tick, so a larger count afterwards shows the light's tick marked
            // sections for re-meshing.
            int dirty = mc.level.dirtySections().size();
            tick();
            BlockPos eye = BlockPos.containing(mc.player.getEyePosition());
            int light = DynamicLightClient.visualLightAt(eye);
            assertTrue(light > 0, "light " + light);
            // Three blocks east must be dimmer than the eye block, and forty blocks east must get
            // no light at all.
            assertTrue(DynamicLightClient.visualLightAt(eye.east(3)) < light);
            assertEquals(0, DynamicLightClient.visualLightAt(eye.east(40)));
            // Starting from base level 0, the boosted level must be at least the dynamic light
            // itself.
            assertTrue(DynamicLightClient.boostBlockLevel(eye, 0) >= light);
            assertTrue(mc.level.dirtySections().size() > dirty);
            // Only the first setting, switching dynamic light off, changes; radius and maximum
            // level keep their saved values, so the zero that follows comes from the switch alone.
            DynamicLightSettingsStore.save(new DynamicLightSettings(false, saved.radius(), saved.maxLightLevel()));
            tick();
            assertEquals(0, DynamicLightClient.visualLightAt(eye));
            // Light is switched back on before the hand is emptied, so this zero comes from
            // putting the torch away.
            DynamicLightSettingsStore.save(DynamicLightSettings.DEFAULT);
            mc.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            tick();
            assertEquals(0, DynamicLightClient.visualLightAt(eye));
        } finally {
            mc.player.setItemInHand(InteractionHand.MAIN_HAND, held);
            mc.player.setPos(start);
            DynamicLightSettingsStore.save(saved);
            // The restored hand, position and settings are applied by one more tick.
            tick();
        }
    }
}
