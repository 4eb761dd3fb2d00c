/*
 * Checks the drying rack rules (TanningRuntime.rack/support): a rack needs an owner and a cauldron
 * directly below it; another ferment block is not a rack and needs no support.
 */
package dev.braritec.rpg.industry.tanning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.industry.ferment.FermentCatalog;
import dev.braritec.rpg.industry.ferment.FermentEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class TanningRuntimeTest {
    /* Unowned rack: rack_support; owned without cauldron: rack_support; with cauldron: ""; a jar: not a rack. */
    @Test
    void rackNeedsOwnerAndCauldron() {
        IndustryAdmission.at(2180, 4010, () -> {
            ServerLevel level = TestServer.host().server().overworld();
            BlockPos at = new BlockPos(2182, 71, 4010);
            level.setBlock(at, FermentCatalog.block(TanningCatalog.RACK).defaultBlockState(), Block.UPDATE_ALL);
            FermentEntity rack = (FermentEntity) level.getBlockEntity(at);
            assertTrue(TanningRuntime.rack(rack));
            assertEquals("rack_support", TanningRuntime.support(rack));
            rack.owner = TestServer.host().player().getUUID();
            level.setBlock(at.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            assertEquals("rack_support", TanningRuntime.support(rack));
            level.setBlock(at.below(), Blocks.CAULDRON.defaultBlockState(), Block.UPDATE_ALL);
            assertEquals("", TanningRuntime.support(rack));
            BlockPos jar = at.east(2);
            level.setBlock(jar, FermentCatalog.block().defaultBlockState(), Block.UPDATE_ALL);
            assertFalse(TanningRuntime.rack((FermentEntity) level.getBlockEntity(jar)));
            assertEquals("", TanningRuntime.support((FermentEntity) level.getBlockEntity(jar)));
        });
    }
}
