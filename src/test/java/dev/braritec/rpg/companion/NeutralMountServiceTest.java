/*
 * Checks neutral mounts: a saddle binds a goat to the player (used once), a saddled own goat is
 * mounted with a plain click, and another player's mount cannot be saddled.
 */
package dev.braritec.rpg.companion;

import dev.braritec.rpg.TestServer;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NeutralMountServiceTest {

    private static InteractionResult use(Goat goat, ItemStack held) {
        var player = TestServer.host().player();
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        return UseEntityCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND, goat, null);
    }

    @Test
    void saddledGoatsBindAndCarryTheirOwner() {
        var player = TestServer.host().player();
        Goat goat = new Goat(EntityTypes.GOAT, player.level());
        goat.setPos(player.getX() + 1, player.getY(), player.getZ());
        ItemStack saddles = new ItemStack(Items.SADDLE, 2);
        assertEquals(InteractionResult.SUCCESS, use(goat, saddles));
        assertEquals(InteractionResult.SUCCESS, use(goat, saddles));
        assertEquals(1, saddles.getCount());
        assertEquals(player.getUUID(), goat.getAttached(CompanionAttachments.DATA).ownerId());
        assertTrue(TestServer.run("tick 1").contains("chat: Montura vinculada y ensillada."));
        assertEquals(InteractionResult.SUCCESS, use(goat, ItemStack.EMPTY));
        assertSame(goat, player.getVehicle());
        player.stopRiding();
        Goat other = new Goat(EntityTypes.GOAT, player.level());
        other.setAttached(CompanionAttachments.DATA, CompanionData.generated(UUID.randomUUID(), other.getUUID()));
        assertEquals(InteractionResult.FAIL, use(other, new ItemStack(Items.SADDLE)));
        goat.discard();
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }
}
