/*
 * Checks the spyglass panel (RpgSpyglassHud): while the client player scopes with the vanilla
 * spyglass, the inspected mob the server answered with is drawn; once scoping stops nothing is.
 */
package dev.braritec.rpg.spyglass;

import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.receive;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import java.util.Optional;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class SpyglassPanelTest {
    /**
     * Renders the registered spyglass panel into a 1000 by 600 capture, a size that gets the full
     * layout, and reports whether any text was drawn.
     */
    private static boolean drawn() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(1000, 600);
        HudElementRegistry.elements().get(Identifier.fromNamespaceAndPath("braritec_rpg", "spyglass_enemy_panel")).extractRenderState(graphics, new DeltaTracker(1.0F));
        return graphics.drawn().stream().anyMatch(line -> line.startsWith("text "));
    }

    @Test
    void panelShowsTheAnsweredMobWhileScoping() {
        var player = client().player;
        ItemStack held = player.getItemInHand(InteractionHand.MAIN_HAND);
        // Holding a spyglass and starting to use it makes isScoping true on the client player,
        // which is what the panel checks.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SPYGLASS));
        player.startUsingItem(InteractionHand.MAIN_HAND);
        try {
            assertTrue(player.isScoping());
            var snapshot = SpyglassTargetService.snapshot(new Zombie(EntityTypes.ZOMBIE, TestServer.host().server().overworld()));
            // The sequence is set very high because the cache keeps only newer sequences, so this
            // response beats any that earlier tests on this client left behind.
            receive(new SpyglassInspectResponsePayload(1_000_000, Optional.of(snapshot)));
            assertTrue(drawn());
        } finally {
            // Stopping use ends scoping, and the player's original item is put back for later
            // tests.
            player.stopUsingItem();
            player.setItemInHand(InteractionHand.MAIN_HAND, held);
        }
        // Once scoping has ended the cache shows nothing, so the panel draws no text.
        assertFalse(drawn());
    }
}
