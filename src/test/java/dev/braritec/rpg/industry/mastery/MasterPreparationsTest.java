/*
 * Checks master preparations (MasterPreparations): doses read back as their kind with container
 * rules for arrows and lingering potions, and active preparations scale healing, knockback and
 * heat by grade.
 */
package dev.braritec.rpg.industry.mastery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MasterPreparationsTest {
    @AfterEach
    void clearEffects() {
        for (MasterPreparations.Kind kind : MasterPreparations.Kind.values()) TestServer.host().player().removeEffect(kind.effect());
        TestServer.run("tick 0");
    }

    /* Doses carry their kind and grade; arrows last a quarter, lingering potions scale to a quarter. */
    @Test
    void dosesAndContainers() {
        TestServer.host();
        ItemStack potion = MasterPreparations.dose(MasterPreparations.Kind.TEMPER, Items.POTION, 7);
        assertEquals(MasterPreparations.Kind.TEMPER, MasterPreparations.kind(potion));
        MobEffectInstance effect = potion.get(DataComponents.POTION_CONTENTS).customEffects().getFirst();
        assertEquals(6, effect.getAmplifier());
        assertEquals(2400, effect.getDuration());
        ItemStack arrow = MasterPreparations.dose(MasterPreparations.Kind.INTERFERENCE, Items.TIPPED_ARROW, 99);
        assertEquals(300, arrow.get(DataComponents.POTION_CONTENTS).customEffects().getFirst().getDuration());
        assertEquals(49, arrow.get(DataComponents.POTION_CONTENTS).customEffects().getFirst().getAmplifier());
        assertEquals(0.25F, MasterPreparations.dose(MasterPreparations.Kind.SERENITY, Items.LINGERING_POTION, 1).get(DataComponents.POTION_DURATION_SCALE));
        assertNull(MasterPreparations.kind(new ItemStack(Items.POTION)));
    }

    /* Healing and knockback shrink from the base at grade 1 to the maximum at grade 50; heat above 100 is relieved. */
    @Test
    void effectsScaleByGrade() {
        ServerPlayer p = TestServer.host().player();
        assertEquals(10F, MasterPreparations.healing(p, 10F));
        p.addEffect(new MobEffectInstance(MasterPreparations.Kind.SATURATION.effect(), 200, 0));
        assertEquals(9F, MasterPreparations.healing(p, 10F), 1e-5);
        p.addEffect(new MobEffectInstance(MasterPreparations.Kind.STEADFAST.effect(), 200, 49));
        assertEquals(1, MasterPreparations.grade(p, MasterPreparations.Kind.SATURATION));
        assertEquals(50, MasterPreparations.grade(p, MasterPreparations.Kind.STEADFAST));
        assertEquals(0.5, MasterPreparations.knockback(p, 1.0), 1e-9);
        assertEquals(170, MasterPreparations.climate(p, 180, 170));
        p.addEffect(new MobEffectInstance(MasterPreparations.Kind.ACCLIMATION.effect(), 200, 0));
        assertEquals(164, MasterPreparations.climate(p, 180, 170));
        assertEquals(95, MasterPreparations.climate(p, 90, 95));
    }
}
