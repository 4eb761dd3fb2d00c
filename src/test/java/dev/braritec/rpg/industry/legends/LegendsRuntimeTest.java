/*
 * Checks Legends tools (LegendsItem.use -> LegendsRuntime.use) with the night beacon: refused without
 * amethyst fuel, on success it grants night vision and charges one shard, then the cooldown refuses.
 */
package dev.braritec.rpg.industry.legends;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class LegendsRuntimeTest {
    /* No shard: "fuel"; two shards: success, one shard left, night vision; again: wait. */
    @Test
    void nightBeaconChargesFuelAndCooldown() {
        IndustryAdmission.at(1845, 1825, () -> {
            ServerPlayer player = TestServer.host().player();
            ItemStack beacon = new ItemStack(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(LegendsKind.NIGHT.id)));
            player.setItemInHand(InteractionHand.MAIN_HAND, beacon);
            // Waits out any artifact cooldown first, so that the first refusal below can only come
            // from the missing fuel.
            IndustryAdmission.awaitArtifactCooldown(player);
            // The refusal returns FAIL at once, but its action bar text only shows up in the
            // output of the next tick.
            assertEquals(InteractionResult.FAIL, beacon.getItem().use(player.level(), player, InteractionHand.MAIN_HAND));
            assertTrue(TestServer.run("tick 1").contains("actionbar: legends.braritec_rpg.fuel"));
            // Puts the two shards in inventory slot 5, apart from the beacon in the main hand.
            player.getInventory().setItem(5, new ItemStack(Items.AMETHYST_SHARD, 2));
            assertEquals(InteractionResult.SUCCESS, beacon.getItem().use(player.level(), player, InteractionHand.MAIN_HAND));
            // The successful use charges one shard, so 2 − 1 = 1 is left.
            assertEquals(1, player.getInventory().countItem(Items.AMETHYST_SHARD));
            assertTrue(player.hasEffect(MobEffects.NIGHT_VISION));
            // The same use also adds one point of damage to the beacon.
            assertEquals(1, beacon.getDamageValue());
            // Removes the effect, and one shard is still held, so the next refusal cannot come
            // from fuel or from night vision that is already active; it comes from the cooldown.
            player.removeEffect(MobEffects.NIGHT_VISION);
            assertEquals(InteractionResult.FAIL, beacon.getItem().use(player.level(), player, InteractionHand.MAIN_HAND));
            // The wait message uses the shared artifact key, not a legends key.
            assertTrue(TestServer.run("tick 1").contains("actionbar: artifact.braritec_rpg.wait"));
        });
    }
}
