/*
 * Checks the creative test-mob eggs (ForestSpawnEgg.useOn -> CreativeMobContexts.place): a survival
 * player is refused, a creative player places a mob marked as a creative test mob owned by them, and
 * the eggs of vanilla hostiles place that very kind of mob.
 */
package dev.braritec.rpg.industry.forging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class ForestSpawnEggTest {
    /* Survival: "mode" and nothing placed; creative: one marked mob owned by the player above the clicked floor. */
    @Test
    void creativeOnlyPlacesMarkedMob() {
        // The two tests click floors at z 1865 and 1885, twenty blocks apart, so a mob left by one
        // lies outside the other's search box.
        IndustryAdmission.at(1935, 1865, () -> {
            ServerPlayer player = TestServer.host().player();
            // The egg comes from the first natural-context catalog entry whose entity is in the
            // braritec_rpg namespace; orElseThrow fails the test if the catalog has none.
            MobEggCatalog.Entry entry = MobEggCatalog.ALL.stream().filter(e -> e.context() == MobEggCatalog.Context.NATURAL && e.entity().startsWith("braritec_rpg:")).findFirst().orElseThrow();
            ItemStack egg = new ItemStack(BuiltInRegistries.ITEM.getValue(entry.eggId()));
            player.setItemInHand(InteractionHand.MAIN_HAND, egg);
            BlockPos floor = new BlockPos(1937, 69, 1865);
            // The click hits the top face of the floor block at y 69, so a placed mob is expected
            // in the block above it.
            UseOnContext click = new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false));
            // The player is still in survival here, so this first use must be refused with FAIL.
            assertEquals(InteractionResult.FAIL, egg.getItem().useOn(click));
            // The refusal reason only shows up in the host output after a tick, as action-bar
            // text.
            assertTrue(TestServer.run("tick 1").contains("actionbar: forging.braritec_rpg.egg.mode"));
            player.setGameMode(GameType.CREATIVE);
            // The finally block puts the shared test player back in survival even if the assertion
            // fails, so later tests don't start in creative.
            try {
                assertEquals(InteractionResult.SUCCESS_SERVER, egg.getItem().useOn(click));
            } finally {
                player.setGameMode(GameType.SURVIVAL);
            }
            // The box is the block above the floor, (1937, 70, 1865) to (1938, 71, 1866), grown by
            // 2 on every side to (1935, 68, 1863) to (1940, 73, 1868); CreativeMobContexts::test
            // keeps only marked mobs.
            List<Mob> mobs = player.level().getEntitiesOfClass(Mob.class, new AABB(floor.above()).inflate(2), CreativeMobContexts::test);
            // Exactly one, because the refused survival attempt must have placed nothing.
            assertEquals(1, mobs.size());
            assertEquals(player.getUUID(), CreativeMobContexts.owner(mobs.get(0)));
            // The mob is removed so it cannot be counted by later runs at this spot.
            mobs.forEach(Mob::discard);
        });
    }

    /* One egg for each named vanilla hostile: the placed mob is registered under that hostile's id. */
    @Test
    void vanillaHostileEggsPlaceTheirOwnKind() {
        IndustryAdmission.at(1935, 1885, () -> {
            ServerPlayer player = TestServer.host().player();
            BlockPos floor = new BlockPos(1937, 69, 1885);
            UseOnContext click = new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false));
            player.setGameMode(GameType.CREATIVE);
            try {
                for (String id : List.of("minecraft:creeper", "minecraft:husk", "minecraft:slime", "minecraft:magma_cube", "minecraft:witch", "minecraft:pillager")) {
                    // If the catalog has no natural egg for this id, the error names the missing
                    // id.
                    MobEggCatalog.Entry entry = MobEggCatalog.ALL.stream().filter(e -> e.context() == MobEggCatalog.Context.NATURAL && e.entity().equals(id)).findFirst().orElseThrow(() -> new AssertionError("no egg for " + id));
                    ItemStack egg = new ItemStack(BuiltInRegistries.ITEM.getValue(entry.eggId()));
                    player.setItemInHand(InteractionHand.MAIN_HAND, egg);
                    assertEquals(InteractionResult.SUCCESS_SERVER, egg.getItem().useOn(click), id);
                    List<Mob> mobs = player.level().getEntitiesOfClass(Mob.class, new AABB(floor.above()).inflate(2), CreativeMobContexts::test);
                    // getFirst throws on an empty list, so a use that places no marked mob also
                    // fails here.
                    assertEquals(id, String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(mobs.getFirst().getType())));
                    // Each mob is removed before the next egg is used, so the box holds only the
                    // newest one and getFirst reads the right kind.
                    mobs.forEach(Mob::discard);
                }
            } finally {
                player.setGameMode(GameType.SURVIVAL);
            }
        });
    }
}
