/*
 * Checks the command baton (CommandBatonItem.use -> TroopControls.open) and the troop menu
 * buttons (TroopMenu.clicked): using the baton opens the menu, the follow button asks for a troop
 * and the wait button is refused for a wood baton's tier; used on a golem in the player's claim
 * (Player.interactOn, the held item's use on a mob), it selects that golem for the next order.
 */
package dev.braritec.rpg.industry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class CommandBatonItemTest {
    /* Baton use opens the menu; button 27 (follow) needs a troop, button 28 (wait) needs tier 2. */
    @Test
    void batonMenuButtons() {
        IndustryAdmission.at(2040, 4050, () -> {
            ServerPlayer p = TestServer.host().player();
            ItemStack baton = new ItemStack(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id("wood_command_baton")));
            p.setItemInHand(InteractionHand.MAIN_HAND, baton);
            assertEquals(InteractionResult.SUCCESS, baton.getItem().use(p.level(), p, InteractionHand.MAIN_HAND));
            assertTrue(TestServer.run("tick 5").contains("menu: command.braritec_rpg.menu"));
            p.containerMenu.clicked(27, 0, ContainerInput.PICKUP, p);
            assertTrue(TestServer.run("tick 5").contains("actionbar: command.braritec_rpg.choose"));
            p.containerMenu.clicked(28, 0, ContainerInput.PICKUP, p);
            assertTrue(TestServer.run("tick 1").contains("command.braritec_rpg.needs[2]"));
            TestServer.run("tick 60");
        });
    }

    /* In the player's beacon claim, the baton used on a player-made golem selects it, and an order then reaches that one golem. */
    @Test
    void batonUsedOnAGolemSelectsItForOrders() {
        IndustryAdmission.at(2520, 4290, () -> {
            ServerPlayer p = TestServer.host().player();
            BlockPos beacon = p.blockPosition().offset(0, 1, 3);
            TestServer.run("fill minecraft:iron_block ~-1 ~ ~2 ~1 ~ ~4");
            TestServer.run("place minecraft:beacon ~ ~1 ~3");
            TestServer.run("tick 100");
            TestServer.run("hold minecraft:emerald");
            assertTrue(TestServer.run("/faro reclamar").contains("claim.claimed"));
            TestServer.run("summon minecraft:iron_golem ~-3 ~ ~ {PlayerCreated:1b}");
            try {
                TestServer.run("hold braritec_rpg:iron_command_baton");
                assertTrue(TestServer.run("interact ~-3 ~ ~").contains("actionbar: command.braritec_rpg.selected"));
                assertTrue(TestServer.run("/forestorders defend").contains("command.braritec_rpg.applied[command.braritec_rpg.defend, 1]"));
            } finally {
                p.level().getEntitiesOfClass(IronGolem.class, new AABB(beacon).inflate(8.0)).forEach(IronGolem::discard);
                TestServer.run("hold minecraft:air");
                assertTrue(TestServer.run("/faro abandonar confirmar").contains("claim.abandoned"));
                TestServer.run("tick 60");
            }
        });
    }
}
