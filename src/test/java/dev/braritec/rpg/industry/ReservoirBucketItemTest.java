/*
 * Checks the refusals of a reservoir bucket (ReservoirBucketItem.use): looking at nothing passes,
 * a bucket holding neither water nor lava refuses to pour, and a lava pour is refused while the
 * lava bucket cooldown runs, keeping its units.
 */
package dev.braritec.rpg.industry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class ReservoirBucketItemTest {
    @Test
    void pourRefusals() {
        IndustryAdmission.at(2830, 4830, () -> {
            var player = TestServer.host().player();
            var level = player.level();
            var item = BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(InfrastructureCatalog.bucket(InfrastructureCatalog.BUCKETS.get(1))));
            ItemStack stack = new ItemStack(item);
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            var lavaGroup = player.getCooldowns().getCooldownGroup(Items.LAVA_BUCKET.getDefaultInstance());
            try {
                player.setXRot(-90F);
                ReservoirBucketItem.store(stack, "water", 1);
                assertEquals(InteractionResult.PASS, item.use(level, player, InteractionHand.MAIN_HAND));
                player.setXRot(90F);
                ReservoirBucketItem.store(stack, "honey", 1);
                assertEquals(InteractionResult.FAIL, item.use(level, player, InteractionHand.MAIN_HAND));
                ReservoirBucketItem.store(stack, "lava", 2);
                player.getCooldowns().addCooldown(lavaGroup, 200);
                assertEquals(InteractionResult.FAIL, item.use(level, player, InteractionHand.MAIN_HAND));
                assertEquals(2, ReservoirBucketItem.units(stack));
            } finally {
                player.getCooldowns().removeCooldown(lavaGroup);
                player.setXRot(0F);
            }
        });
    }
}
