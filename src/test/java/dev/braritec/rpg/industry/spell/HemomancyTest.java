/*
 * Checks the carmine seal (CarmineSealItem -> Hemomancy.begin/release): refused without grade 3
 * spell knowledge; with it, holding shows the price, an early release is refused as changed, and a
 * release after the draw takes 4 health and an enchanted stone and wears the seal for a pact.
 */
package dev.braritec.rpg.industry.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.profession.ProfessionWork;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class HemomancyTest {
    /* Knowledge gate, preview, early release, then a paid pact. */
    @Test
    void sealTradesHealthForPact() {
        IndustryAdmission.at(2040, 4010, () -> {
            ServerPlayer p = TestServer.host().player();
            var level = TestServer.host().server().overworld();
            ItemStack seal = new ItemStack(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id("carmine_seal")));
            p.setItemInHand(InteractionHand.MAIN_HAND, seal);
            IndustryAdmission.awaitArtifactCooldown(p);
            // The pact is paid from full health, whatever an earlier test left.
            p.setHealth(p.getMaxHealth());
            try {
                assertEquals(InteractionResult.FAIL, seal.getItem().use(level, p, InteractionHand.MAIN_HAND));
                assertTrue(TestServer.run("tick 1").contains("actionbar: hemomancy.braritec_rpg.knowledge"));
                ProfessionWork.activity(p).putInt("spell_knowledge", 3);
                seal.getItem().use(level, p, InteractionHand.MAIN_HAND);
                assertTrue(TestServer.run("tick 1").contains("actionbar: hemomancy.braritec_rpg.preview[4, 1, 8, 12.0]"));
                assertFalse(Hemomancy.release(p, seal));
                assertTrue(TestServer.run("tick 20").contains("hemomancy.braritec_rpg.changed"));
                p.getInventory().add(new ItemStack(ScrollInscription.stone()));
                seal.getItem().use(level, p, InteractionHand.MAIN_HAND);
                TestServer.run("tick 21");
                assertTrue(Hemomancy.release(p, p.getMainHandItem()));
                assertTrue(TestServer.run("tick 1").contains("actionbar: hemomancy.braritec_rpg.paid[8, 12.0]"));
                assertEquals(16.0F, p.getHealth());
                assertEquals(1, p.getMainHandItem().getDamageValue());
                assertFalse(p.getInventory().contains(new ItemStack(ScrollInscription.stone())));
            } finally {
                ProfessionWork.activity(p).remove("spell_knowledge");
                Hemomancy.disconnect(p);
                p.stopUsingItem();
                p.setHealth(p.getMaxHealth());
                IndustryAdmission.awaitArtifactCooldown(p);
            }
        });
    }
}
