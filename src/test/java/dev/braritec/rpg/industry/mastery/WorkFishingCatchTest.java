/*
 * Checks the collection rune on a fishing catch (FishingHook.retrieve through WorkFishingCatch.caught):
 * a fisher of level 15 or more casts a rod that carries the work collection rune into water, waits
 * for the bite and reels in a fish that is marked to be drawn to them.
 */
package dev.braritec.rpg.industry.mastery;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionWork;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class WorkFishingCatchTest {
    @Test
    void aBoundRuneDrawsTheCatchToTheFisher() {
        IndustryAdmission.at(2460, 4480, () -> {
            var player = TestServer.host().player();
            var level = player.level();
            var data = ProfessionWork.data(player);
            var activity = ProfessionWork.activity(player).copy();
            // The rune's enchantment, as the mod's data pack declares it (data/braritec_rpg/enchantment/work_collection.json).
            var runes = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
            var collection = ResourceKey.create(Registries.ENCHANTMENT, IndustryCatalog.id("work_collection"));
            ItemStack rod = new ItemStack(Items.FISHING_ROD);
            rod.enchant(runes.getOrThrow(collection), 1);
            player.setItemInHand(InteractionHand.MAIN_HAND, rod);
            // Looking straight south, the hook lands three blocks ahead and sinks to the water set in the floor there.
            float yRot = player.getYRot(), xRot = player.getXRot();
            player.setYRot(0);
            player.setXRot(0);
            BlockPos water = new BlockPos(2460, 69, 4483);
            level.setBlock(water, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
            try {
                ProfessionWork.store(player, data.add(Profession.FISHING, 1_000_000).activate(Profession.FISHING, true), activity);
                TestServer.run("use");
                FishingHook hook = player.fishing;
                TestServer.run("tick 110");
                TestServer.run("use");
                ItemEntity fish = level.getEntitiesOfClass(ItemEntity.class, hook.getBoundingBox().inflate(1), item -> true).getFirst();
                try {
                    assertTrue(fish.entityTags().stream().anyMatch(tag -> tag.startsWith("forest_work_catch:" + player.getUUID())), fish.entityTags().toString());
                } finally {
                    fish.discard();
                }
            } finally {
                ProfessionWork.store(player, data, activity);
                level.setBlock(water, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                player.setYRot(yRot);
                player.setXRot(xRot);
            }
        });
    }
}
