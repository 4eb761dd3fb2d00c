/*
 * Checks neutral mounts: a saddle binds a goat to the player (used once), a saddled own goat is
 * mounted with a plain click, and another player's mount cannot be saddled.
 */
package dev.braritec.rpg.companion;

import dev.braritec.rpg.TestServer;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Drives the host player's clicks on goats: first its own goat, then a goat whose record names
 * another owner.
 */
class NeutralMountServiceTest {

    /**
     * The click is never sneaking. The caller's stack object goes into the hand, so a saddle that
     * is used up shows in that stack's count.
     */
    private static void use(Goat goat, ItemStack held) {
        var player = TestServer.host().player();
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        player.connection.handleInteract(ServerboundInteractPacket.createInteractionPacket(goat, false, InteractionHand.MAIN_HAND, goat.position()));
    }

    /**
     * Two saddles are offered to the same goat, but only the first click uses one, so the count
     * drops from 2 to 1.
     */
    @Test
    void saddledGoatsBindAndCarryTheirOwner() {
        var player = TestServer.host().player();
        Goat goat = new Goat(EntityTypes.GOAT, player.level());
        goat.setPos(player.getX() + 1, player.getY(), player.getZ());
        player.level().addFreshEntity(goat);
        ItemStack saddles = new ItemStack(Items.SADDLE, 2);
        // The first click binds and saddles the goat. The second click finds it already saddled
        // and takes nothing.
        use(goat, saddles);
        use(goat, saddles);
        assertEquals(1, saddles.getCount());
        assertEquals(player.getUUID(), goat.getAttached(CompanionAttachments.DATA).ownerId());
        assertTrue(TestServer.run("tick 1").contains("chat: Montura vinculada y ensillada."));
        // An empty hand on the player's own saddled goat mounts it.
        use(goat, ItemStack.EMPTY);
        assertSame(goat, player.getVehicle());
        // The player is dismounted so that the next click, on the other goat, is made on foot.
        player.stopRiding();
        Goat other = new Goat(EntityTypes.GOAT, player.level());
        // The record naming a random owner is attached before the goat is added to the level, so
        // the goat is already someone else's when it is clicked.
        other.setAttached(CompanionAttachments.DATA, CompanionData.generated(UUID.randomUUID(), other.getUUID()));
        player.level().addFreshEntity(other);
        ItemStack saddle = new ItemStack(Items.SADDLE);
        // The saddle click on the other player's goat is refused, and the single saddle stays in
        // the stack.
        use(other, saddle);
        assertEquals(1, saddle.getCount());
        goat.discard();
        other.discard();
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }
}
