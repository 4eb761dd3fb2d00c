/*
 * Checks the refuge's entity-use hook (UseEntityCallback -> RefugeService.interact): an amethyst
 * shard used on the player's own tamed wolf beside a finished shrine (an enchanting table on an
 * amethyst block, with hay nearby) consumes the click and opens the refuge menu (once the owner is
 * out of combat).
 */
package dev.braritec.rpg.industry.pets;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.companion.bond.BondService;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RefugeInteractionTest {
    @Test
    void amethystOnOwnPetOpensTheRefuge() {
        IndustryAdmission.at(5430, 5430, () -> {
            ServerPlayer p = TestServer.host().player();
            ServerLevel level = p.level();
            BlockPos table = new BlockPos(5432, 70, 5430);
            level.setBlock(table, Blocks.AMETHYST_BLOCK.defaultBlockState(), 3);
            level.setBlock(table.above(), Blocks.ENCHANTING_TABLE.defaultBlockState(), 3);
            level.setBlock(table.above().south(), Blocks.HAY_BLOCK.defaultBlockState(), 3);
            Wolf wolf = new Wolf(EntityTypes.WOLF, level);
            wolf.setPos(5430.5, 70, 5431.5);
            wolf.tame(p);
            level.addFreshEntity(wolf);
            try {
                // An attack by an earlier test in the shared server holds the owner in combat for 15 s of
                // wall clock; the refuge opens only outside combat, so this waits it out.
                long end = System.currentTimeMillis() + 20_000;
                while (!BondService.outsideCombat(p) && System.currentTimeMillis() < end) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException error) {
                        throw new IllegalStateException(error);
                    }
                }
                p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.AMETHYST_SHARD));
                assertEquals(InteractionResult.SUCCESS, UseEntityCallback.EVENT.invoker().interact(p, level, InteractionHand.MAIN_HAND, wolf, null));
                String out = TestServer.run("tick 0");
                assertTrue(out.contains("menu: Refugio de los v\u00ednculos"), out);
            } finally {
                wolf.discard();
                for (BlockPos at : new BlockPos[] {table, table.above(), table.above().south()})
                    level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
            }
        });
    }
}
