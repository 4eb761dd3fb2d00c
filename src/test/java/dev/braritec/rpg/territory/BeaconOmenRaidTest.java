/*
 * Checks home raids at claim beacons (the 'beacon_omen_raids' tick task): an owner carrying Bad
 * Omen inside an active claim gets Raid Omen aimed at the beacon instead.
 */
package dev.braritec.rpg.territory;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BeaconOmenRaidTest {
    @Test
    void badOmenInsideOwnClaimBecomesRaidOmen() {
        ServerPlayer owner = TestServer.host().player();
        owner.teleportTo(6000.5, 70, 0.5);
        owner.setYRot(0);
        owner.setXRot(0);
        BlockPos beacon = BlockPos.containing(owner.getEyePosition()).offset(0, 0, 3);
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            owner.level().setBlock(beacon.offset(dx, -1, dz), Blocks.IRON_BLOCK.defaultBlockState(), 3);
        owner.level().setBlock(beacon, Blocks.BEACON.defaultBlockState(), 3);
        TestServer.run("tick 1");
        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.EMERALD));
        TestServer.run("/faro reclamar");
        owner.addEffect(new MobEffectInstance(MobEffects.BAD_OMEN, 6000, 0));
        // The task runs every 20 ticks: the notice comes in whichever of the two runs that turn falls.
        String out = TestServer.run("tick 1") + TestServer.run("tick 40");
        assertTrue(out.contains("raid.braritec_rpg.home_omen"), out);
        assertTrue(owner.hasEffect(MobEffects.RAID_OMEN));
        assertFalse(owner.hasEffect(MobEffects.BAD_OMEN));
    }
}
