/*
 * Checks the permission helpers other systems call: refusal lines are not repeated within 30 ticks,
 * a refusal outside any base or city is the generic one, borrowed arena items are not transferable
 * even inside a chest item inside a bundle, and a projectile's actor is its shooter.
 */
package dev.braritec.rpg.permissions;

import dev.braritec.rpg.TestServer;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PermissionFeedbackTest {
    @Test
    void refusalsAreNotRepeatedWithinThirtyTicks() {
        var player = TestServer.host().player();
        var level = player.level();
        // The game time is saved so that finally can put the clock back after the test moves it.
        long saved = level.getGameTime();
        try {
            TestServer.run("tick 0");
            // Jumping 1,000 ticks ahead keeps any earlier refusal shown to this player out of the
            // 30-tick window.
            level.setGameTime(saved + 1_000);
            PermissionFeedback.denied(player, new BlockPos(1380, 70, 3380), "almacén");
            assertTrue(TestServer.run("tick 0").contains("actionbar: rules.braritec_rpg.feedback.denied"));
            // At 1,029, 29 ticks after the first refusal, the same denied line is suppressed,
            // while a different text is still shown.
            level.setGameTime(saved + 1_029);
            PermissionFeedback.denied(player, new BlockPos(1380, 70, 3380), "almacén");
            PermissionFeedback.show(player, Component.literal("Otra negativa 1380"));
            String repeated = TestServer.run("tick 0");
            assertFalse(repeated.contains("feedback.denied"), repeated);
            assertTrue(repeated.contains("Otra negativa 1380"), repeated);
            // At 1,060 the other text was last shown 31 ticks earlier, so it shows again.
            level.setGameTime(saved + 1_060);
            PermissionFeedback.show(player, Component.literal("Otra negativa 1380"));
            assertTrue(TestServer.run("tick 0").contains("Otra negativa 1380"));
        } finally {
            // The clock is restored and then flushed with a tick, so other tests start from the
            // saved time.
            level.setGameTime(saved);
            TestServer.run("tick 0");
        }
    }

    @Test
    void borrowedItemsAreBlockedAtAnyDepth() {
        TestServer.host();
        ItemStack borrowed = new ItemStack(Items.IRON_SWORD);
        CompoundTag mark = new CompoundTag();
        mark.putBoolean("forest_class_arena", true);
        borrowed.set(DataComponents.CUSTOM_DATA, CustomData.of(mark));
        ItemStack box = new ItemStack(Items.CHEST);
        // The arena mark sits two containers deep: the marked sword is inside a chest item's
        // contents, and that chest is inside a bundle.
        box.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(new ItemStack(Items.STONE), borrowed)));
        ItemStack bundle = new ItemStack(Items.BUNDLE);
        bundle.set(DataComponents.BUNDLE_CONTENTS, BundleContents.EMPTY.copyWithContents(java.util.stream.Stream.of(box)));
        // transferable looks through the nested contents to the marked sword, while the same sword
        // without the mark passes.
        assertFalse(EquipmentBoundary.transferable(bundle));
        assertTrue(EquipmentBoundary.transferable(new ItemStack(Items.IRON_SWORD)));
    }

    @Test
    void projectileActorIsItsShooter() {
        var player = TestServer.host().player();
        var level = TestServer.host().server().overworld();
        // The arrow is created with the player as its owner.
        Arrow arrow = new Arrow(level, player, new ItemStack(Items.ARROW), ItemStack.EMPTY);
        assertEquals(player.getUUID(), PermissionActors.owner(arrow));
        // A player-attack damage source also resolves to that player.
        assertEquals(player.getUUID(), PermissionActors.owner(player.damageSources().playerAttack(player)));
        // A zombie that was never given an owner resolves to null.
        assertNull(PermissionActors.owner(new Zombie(EntityTypes.ZOMBIE, level)));
    }
}
