/*
 * Checks the spyglass shore study (ShoreStudy.tick): looking at a turtle egg through a spyglass
 * records a turtle observation with a notice and journal progress; without the spyglass in use
 * nothing is recorded; frogs, tadpoles and axolotls made from their vanilla entity types are
 * observed under their own species.
 */
package dev.braritec.rpg.industry.shore;

import net.minecraft.world.level.block.Block;
import standin.host.Printed;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class ShoreStudyTest {
    /* Ten ticks aiming without using: nothing; aiming through the spyglass: observed turtle, progress 1. */
    @Test
    void spyglassRecordsTurtleEgg() {
        IndustryAdmission.at(2160, 4030, () -> {
            ServerPlayer p = TestServer.host().player();
            TestServer.host().server().overworld().setBlock(new BlockPos(2162, 70, 4030), Blocks.TURTLE_EGG.defaultBlockState(), Block.UPDATE_ALL);
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SPYGLASS));
            p.setYRot(-90);
            p.setXRot(29);
            try {
                for (int i = 0; i < 10; i++) { p.tickCount++; ShoreStudy.tick(p); }
                assertFalse(TestServer.run("tick 1").contains("shore.braritec_rpg.observed"));
                p.startUsingItem(InteractionHand.MAIN_HAND);
                for (int i = 0; i < 10; i++) { p.tickCount++; ShoreStudy.tick(p); }
                assertTrue(TestServer.run("tick 1").contains("actionbar: shore.braritec_rpg.observed[shore.braritec_rpg.species.0]"));
                assertTrue(Printed.text(ShoreStudy.journal(p)).startsWith("shore.braritec_rpg.progress[1, "));
            } finally {
                p.stopUsingItem();
                p.setXRot(0);
            }
        });
    }

    /* A frog, a tadpole and an axolotl in view of the raised spyglass: species 1, 1 and 2. */
    @Test
    void spyglassRecordsShoreCreatures() {
        IndustryAdmission.at(2160, 4050, () -> {
            ServerPlayer p = TestServer.host().player();
            var level = TestServer.host().server().overworld();
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SPYGLASS));
            p.setYRot(-90);
            p.setXRot(20);
            Items.SPYGLASS.use(level, p, InteractionHand.MAIN_HAND);
            try {
                for (EntityType<?> type : new EntityType<?>[] {EntityTypes.FROG, EntityTypes.TADPOLE, EntityTypes.AXOLOTL}) {
                    var creature = type.spawn(level, new BlockPos(2163, 70, 4050), EntitySpawnReason.SPAWN_ITEM_USE);
                    for (int i = 0; i < 10; i++) { p.tickCount++; ShoreStudy.tick(p); }
                    creature.discard();
                    assertTrue(TestServer.run("tick 1").contains("shore.braritec_rpg.observed[shore.braritec_rpg.species." + ShoreStudy.kind(creature) + "]"), type.toString());
                }
            } finally {
                p.stopUsingItem();
                p.setXRot(0);
            }
        });
    }
}
