/*
 * Checks the bestiary animals' own interactions: brushing describes a moobloom or penguin, shears
 * take a moobloom's dandelions once, a hit horned sheep turns on its attacker, and a brushed mount
 * shows its ability reserve only to its owner.
 */
package dev.braritec.rpg.creature.bestiary;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Spawns bestiary animals by id, then uses the shared host player, moved and re-equipped by
 * player(), to brush, shear or attack them, checking interaction results, state, drops and the
 * chat lines that the next "tick 0" run returns. Each test discards what it spawned, clears the
 * player's inventory and runs "tick 0" in finally, so the next test starts from the same player
 * and area.
 */
class BestiaryAnimalsTest {
    /**
     * Casts the created entity to Mob and places it at y 70; an id whose entity is not a Mob fails
     * with a ClassCastException.
     */
    private static Mob spawn(String id, double x, double z) {
        ServerLevel level = TestServer.host().server().overworld();
        Mob mob = (Mob) BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.fromNamespaceAndPath("braritec_rpg", id))
                .create(level, EntitySpawnReason.MOB_SUMMONED);
        mob.setPos(x, 70, z);
        level.addFreshEntity(mob);
        return mob;
    }

    /**
     * Always returns the same host player, only moved and given a new main-hand stack, so callers
     * share its inventory and position.
     */
    private static ServerPlayer player(double x, double z, ItemStack held) {
        ServerPlayer p = TestServer.host().player();
        p.teleportTo(x, 70, z);
        p.setItemInHand(InteractionHand.MAIN_HAND, held);
        return p;
    }

    @Test
    void brushDescribesAndShearsTakeDandelionsOnce() {
        Mob moobloom = spawn("moobloom", 1700.5, 3760.5);
        Mob penguin = spawn("penguin", 1703.5, 3760.5);
        try {
            // Two blocks north of the animals, between the moobloom at x 1700.5 and the penguin at
            // x 1703.5, so one spot reaches both.
            ServerPlayer p = player(1701.5, 3758.5, new ItemStack(Items.BRUSH));
            assertEquals(InteractionResult.SUCCESS, moobloom.interact(p, InteractionHand.MAIN_HAND));
            assertEquals(InteractionResult.SUCCESS, penguin.interact(p, InteractionHand.MAIN_HAND));
            // Both brush descriptions arrive as chat lines in this one run's output, each as the
            // entity key followed by its bestiary detail key.
            String out = TestServer.run("tick 0");
            assertTrue(out.contains("chat: entity.braritec_rpg.moobloom: bestiary.braritec_rpg.moobloom.detail"), out);
            assertTrue(out.contains("chat: entity.braritec_rpg.penguin: bestiary.braritec_rpg.penguin.detail"), out);
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SHEARS));
            assertEquals(InteractionResult.SUCCESS, moobloom.interact(p, InteractionHand.MAIN_HAND));
            assertFalse(((Moobloom) moobloom).flowers());
            // The box reaches the penguin's spot too, but only dandelion stacks are counted,
            // summing to 2.
            List<ItemEntity> drops = p.level().getEntitiesOfClass(ItemEntity.class, new AABB(moobloom.blockPosition()).inflate(3));
            assertEquals(2, drops.stream().filter(d -> d.getItem().is(Items.DANDELION)).mapToInt(d -> d.getItem().getCount()).sum());
            drops.forEach(ItemEntity::discard);
            // A sheared moobloom has no flowers left, so a second use of the shears passes.
            assertEquals(InteractionResult.PASS, moobloom.interact(p, InteractionHand.MAIN_HAND));
        } finally {
            moobloom.discard();
            penguin.discard();
            TestServer.host().player().getInventory().clearContent();
            TestServer.run("tick 0");
        }
    }

    @Test
    void hitHornedSheepTargetsItsAttacker() {
        Mob sheep = spawn("earth_horned_sheep", 1710.5, 3760.5);
        // The zombie stands two blocks east as the attacker whose damage source the sheep
        // receives.
        Mob zombie = EntityTypes.ZOMBIE.spawn((ServerLevel) sheep.level(), new BlockPos(1712, 70, 3760), EntitySpawnReason.MOB_SUMMONED);
        try {
            assertNull(sheep.getTarget());
            // One point of mob-attack damage from the zombie is enough for the sheep to take it as
            // target.
            sheep.hurtServer((ServerLevel) sheep.level(), sheep.level().damageSources().mobAttack(zombie), 1F);
            assertSame(zombie, sheep.getTarget());
        } finally {
            sheep.discard();
            zombie.discard();
            TestServer.run("tick 0");
        }
    }

    @Test
    void brushedMountShowsItsReserveOnlyToItsOwner() {
        // Cast to BestiaryMount so setOwner is reachable.
        BestiaryMount tiger = (BestiaryMount) spawn("legends_regal_tiger", 1740.5, 3760.5);
        try {
            ServerPlayer p = player(1741.5, 3758.5, new ItemStack(Items.BRUSH));
            assertEquals(InteractionResult.SUCCESS, tiger.interact(p, InteractionHand.MAIN_HAND));
            // With no owner set, the brushing player sees the reserve, here 120 of 120.
            assertTrue(TestServer.run("tick 0").contains("chat: purpose.braritec_rpg.status.mount_reserve[120, 120]"));
            // A second player built with a random profile but never added to the world serves only
            // as owner, so p is no longer the owner.
            tiger.setOwner(new ServerPlayer(TestServer.host().server(), p.level(),
                    new GameProfile(UUID.randomUUID(), "Jinete"), ClientInformation.createDefault()));
            // Its result is not checked; only the chat output below is.
            tiger.interact(p, InteractionHand.MAIN_HAND);
            String out = TestServer.run("tick 0");
            assertTrue(out.contains("status.reason.permission") && !out.contains("mount_reserve"), out);
        } finally {
            tiger.discard();
            TestServer.host().player().getInventory().clearContent();
            TestServer.run("tick 0");
        }
    }
}
