/*
 * Checks the bone effigy (BoneEffigyItem -> Necromancy.begin/release): refused without grade 3
 * spell knowledge; with it, holding shows the bones, stones, duration and troop cost, and a
 * release before the draw time is refused as changed.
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

/**
 * The draw and its refusals all run inside the admission callback, and the finally block undoes
 * the learned knowledge and any started draw before the callback returns.
 */
class NecromancyTest {
    /* Knowledge gate, preview, early release refused. */
    @Test
    void effigyDrawGatedAndTimed() {
        IndustryAdmission.at(2040, 4030, () -> {
            ServerPlayer p = TestServer.host().player();
            var level = TestServer.host().server().overworld();
            ItemStack effigy = new ItemStack(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id("bone_effigy")));
            p.setItemInHand(InteractionHand.MAIN_HAND, effigy);
            // The cooldown is waited out first, so the first use below is refused for knowledge
            // alone and not for a cooldown left by an earlier test.
            IndustryAdmission.awaitArtifactCooldown(p);
            try {
                assertEquals(InteractionResult.FAIL, effigy.getItem().use(level, p, InteractionHand.MAIN_HAND));
                assertTrue(TestServer.run("tick 1").contains("actionbar: necromancy.braritec_rpg.knowledge"));
                // Grade 3 under "spell_knowledge" in the profession activity tag opens the gate;
                // the finally block removes it so later tests meet an unlearned player again.
                ProfessionWork.activity(p).putInt("spell_knowledge", 3);
                assertEquals(InteractionResult.CONSUME, effigy.getItem().use(level, p, InteractionHand.MAIN_HAND));
                // The bone, stone and duration figures 6, 1 and 20.0 are the same values the
                // necromancy help document prints from the configuration.
                assertTrue(TestServer.run("tick 1").contains("actionbar: necromancy.braritec_rpg.preview[6, 1, 20.0, 2]"));
                // The release comes in the same tick as the use, well before the draw time.
                assertFalse(Necromancy.release(p, effigy));
                assertTrue(TestServer.run("tick 1").contains("necromancy.braritec_rpg.changed"));
            } finally {
                ProfessionWork.activity(p).remove("spell_knowledge");
                // Disconnect clears the begun draw and stopUsingItem ends the held use, so neither
                // outlives the test.
                Necromancy.disconnect(p);
                p.stopUsingItem();
            }
        });
    }
}
