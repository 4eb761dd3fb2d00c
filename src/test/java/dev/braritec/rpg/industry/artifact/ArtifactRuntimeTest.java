/*
 * Checks artifact use (ArtifactItem.use -> ArtifactRuntime.activate -> DungeonsArtifacts.activate) with
 * the death cap mushroom: refused without amethyst fuel, then it grants the tempo effect, takes the
 * shard, and the cooldown refuses the next use; the boots of swiftness are paid with a shard held in the
 * off hand.
 */
package dev.braritec.rpg.industry.artifact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class ArtifactRuntimeTest {
    /* No shard: "fuel"; one shard: tempo, the shard spent; again: wait. */
    @Test
    void deathCapChargesFuelAndCooldown() {
        IndustryAdmission.at(1865, 1845, () -> {
            ServerPlayer player = TestServer.host().player();
            ItemStack cap = new ItemStack(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(ArtifactKind.MUSHROOM.id)));
            player.setItemInHand(InteractionHand.MAIN_HAND, cap);
            IndustryAdmission.awaitArtifactCooldown(player);
            assertEquals(InteractionResult.FAIL, cap.getItem().use(player.level(), player, InteractionHand.MAIN_HAND));
            assertTrue(TestServer.run("tick 1").contains("actionbar: artifact.braritec_rpg.fuel"));
            player.getInventory().setItem(5, new ItemStack(Items.AMETHYST_SHARD, 1));
            assertEquals(InteractionResult.SUCCESS, cap.getItem().use(player.level(), player, InteractionHand.MAIN_HAND));
            assertTrue(player.hasEffect(DungeonsEffect.type(DungeonsEffect.TEMPO)));
            assertEquals(0, player.getInventory().countItem(Items.AMETHYST_SHARD));
            player.removeEffect(DungeonsEffect.type(DungeonsEffect.TEMPO));
            player.getInventory().setItem(5, new ItemStack(Items.AMETHYST_SHARD, 1));
            assertEquals(InteractionResult.FAIL, cap.getItem().use(player.level(), player, InteractionHand.MAIN_HAND));
            assertTrue(TestServer.run("tick 1").contains("actionbar: artifact.braritec_rpg.wait"));
        });
    }

    /* A shard in the off hand pays: the boots give speed and the shard is spent, with no payment error. */
    @Test
    void bootsPaidWithOffHandShard() {
        IndustryAdmission.at(1885, 1845, () -> {
            ServerPlayer player = TestServer.host().player();
            IndustryAdmission.awaitArtifactCooldown(player);
            TestServer.run("hold minecraft:amethyst_shard");
            TestServer.run("swap");
            TestServer.run("hold braritec_rpg:" + ArtifactKind.BOOTS.id);
            String out = TestServer.run("use");
            assertFalse(out.contains("error"), out);
            assertTrue(player.hasEffect(net.minecraft.world.effect.MobEffects.SPEED), out);
            assertEquals(0, player.getInventory().countItem(Items.AMETHYST_SHARD));
            player.removeEffect(net.minecraft.world.effect.MobEffects.SPEED);
        });
    }
}
