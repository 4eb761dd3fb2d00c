/*
 * Checks the collection rune on a fishing catch (FishingHook.retrieve through WorkFishingCatch.caught):
 * a fisher of level 15 or more holding a rod that carries the work collection rune reels in a fish
 * that is marked to be drawn to them.
 */
package dev.braritec.rpg.industry.mastery;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionWork;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import org.junit.jupiter.api.Test;

class WorkFishingCatchTest {
    @Test
    void aBoundRuneDrawsTheCatchToTheFisher() {
        IndustryAdmission.at(2460, 4480, () -> {
            var player = TestServer.host().player();
            var level = player.level();
            var data = ProfessionWork.data(player);
            var activity = ProfessionWork.activity(player).copy();
            // The rune's enchantment, as the mod's data pack declares it.
            var runes = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
            var collection = ResourceKey.create(Registries.ENCHANTMENT, IndustryCatalog.id("work_collection"));
            if (!runes.containsKey(collection))
                Registry.register(runes, collection, new Enchantment(Component.translatable("enchantment.braritec_rpg.work_collection"), 1, 1, stack -> true));
            ItemStack rod = new ItemStack(Items.FISHING_ROD);
            rod.enchant(runes.getOrThrow(collection), 1);
            player.setItemInHand(InteractionHand.MAIN_HAND, rod);
            FishingHook hook = new FishingHook(EntityTypes.FISHING_BOBBER, level);
            hook.setOwner(player);
            hook.setPos(2462.5, 70, 4480.5);
            try {
                ProfessionWork.store(player, data.add(Profession.FISHING, 1_000_000).activate(Profession.FISHING, true), activity);
                bite(hook);
                hook.retrieve(rod);
                ItemEntity fish = level.getEntitiesOfClass(ItemEntity.class, hook.getBoundingBox().inflate(1), item -> true).getFirst();
                try {
                    assertTrue(fish.entityTags().stream().anyMatch(tag -> tag.startsWith("forest_work_catch:" + player.getUUID())), fish.entityTags().toString());
                } finally {
                    fish.discard();
                }
            } finally {
                ProfessionWork.store(player, data, activity);
            }
        });
    }

    /* A fish on the line; the stand-in hook has no setter for it. */
    private static void bite(FishingHook hook) {
        try {
            var nibble = FishingHook.class.getDeclaredField("nibble");
            nibble.setAccessible(true);
            nibble.setInt(hook, 20);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }
}
