/*
 * Checks that the server tick ends a bridged player's menu form once it is no longer valid
 * (END_SERVER_TICK -> PurposeForms.tick): the pet menu opened as a form stays open until the
 * player carries an item in it, and the next 20th tick closes it.
 */
package dev.braritec.rpg.industry.ui;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.official.OfficialBedrockIdentity;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

class PurposeFormsTickTest {
    @Test
    void tickClosesAnInvalidForm() {
        IndustryAdmission.at(5530, 5530, () -> {
            ServerPlayer p = TestServer.host().player();
            List<PurposeForms.View> shown = new ArrayList<>();
            PurposeForms.install((player, view) -> player == p && shown.add(view));
            FunctionMenus.bridge(p.getUUID()::equals);
            try {
                TestServer.run("/mascotas");
                assertFalse(shown.isEmpty());
                TestServer.run("tick 20");
                assertNotSame(p.inventoryMenu, p.containerMenu);
                p.containerMenu.setCarried(new ItemStack(Items.STICK));
                TestServer.run("tick 20");
                assertSame(p.inventoryMenu, p.containerMenu);
            } finally {
                FunctionMenus.bridge(OfficialBedrockIdentity::authenticated);
            }
        });
    }
}
