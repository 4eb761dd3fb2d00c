/*
 * Checks where a player may place a rune turret (ElectricBlock.getStateForPlacement through
 * TurretRuntime.placement), from the server host as a player does it: outside any claim the placement is
 * refused with "perimeter"; inside the player's own beacon claim, made with /faro reclamar once the
 * beacon's tick lit it (a 3x3 of iron blocks under it, open sky above), the turret is placed.
 */
package dev.braritec.rpg.industry.turret;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class TurretPlacementTest {
    @Test
    void aTurretIsPlacedOnlyInsideItsOwnersBeaconClaim() {
        IndustryAdmission.at(2460, 4210, () -> {
            var player = TestServer.host().player();
            var level = player.level();
            float yaw = player.getYRot(), pitch = player.getXRot();
            // The player looks south at eye height, at the beacon 3 blocks away.
            player.setYRot(0);
            player.setXRot(0);
            BlockPos turret = new BlockPos(2463, 70, 4210);
            try {
                TestServer.run("hold braritec_rpg:electric_rune_turret");
                String refused = TestServer.run("use 2463 69 4210");
                assertTrue(refused.contains("actionbar: turret.braritec_rpg.perimeter"), refused);
                TestServer.run("fill minecraft:iron_block 2459 70 4212 2461 70 4214");
                TestServer.run("place minecraft:beacon 2460 71 4213");
                TestServer.run("tick 1");
                TestServer.run("hold minecraft:emerald");
                String claimed = TestServer.run("/faro reclamar");
                assertTrue(claimed.contains("claim.claimed"), claimed);
                TestServer.run("hold braritec_rpg:electric_rune_turret");
                String placed = TestServer.run("use 2463 69 4210");
                assertTrue(level.getBlockState(turret).is(BuiltInRegistries.BLOCK.getValue(
                        Identifier.fromNamespaceAndPath("braritec_rpg", "electric_rune_turret"))), placed);
            } finally {
                TestServer.run("break 2463 70 4210");
                TestServer.run("/faro abandonar confirmar");
                level.setBlock(turret, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                for (BlockPos pos : BlockPos.betweenClosed(2459, 70, 4212, 2461, 71, 4214)) level.setBlock(pos.immutable(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                player.setYRot(yaw);
                player.setXRot(pitch);
            }
        });
    }
}
