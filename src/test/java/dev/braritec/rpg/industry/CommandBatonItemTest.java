/*
 * Checks the command baton (CommandBatonItem.use -> TroopControls.open) and the troop menu
 * buttons (TroopMenu.clicked): using the baton opens the menu, the follow button asks for a troop
 * and the wait button is refused for a wood baton's tier.
 */
package dev.braritec.rpg.industry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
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
}
