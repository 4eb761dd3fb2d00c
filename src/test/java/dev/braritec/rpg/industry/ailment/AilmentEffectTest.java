/*
 * Checks the registered ailment effects (AilmentEffect): both kinds are harmful, sulfur irritation
 * takes 10% off movement speed and resonance fatigue 10% off attack speed.
 */
package dev.braritec.rpg.industry.ailment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryCatalog;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

class AilmentEffectTest {
    private static List<String> penalties(String kind) {
        TestServer.host();
        MobEffect effect = BuiltInRegistries.MOB_EFFECT.getValue(IndustryCatalog.id(kind));
        assertEquals(MobEffectCategory.HARMFUL, effect.getCategory());
        List<String> out = new ArrayList<>();
        effect.createModifiers(0, (attribute, modifier) -> out.add((attribute == Attributes.MOVEMENT_SPEED ? "speed" : attribute == Attributes.ATTACK_SPEED ? "attack" : "other")
            + " " + modifier.amount() + " " + (modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)));
        return out;
    }

    /* Sulfur slows movement, fatigue slows attacks, each by a tenth of the total. */
    @Test
    void harmfulSpeedPenalties() {
        assertEquals(List.of("speed -0.1 true"), penalties("sulfur_irritation"));
        assertEquals(List.of("attack -0.1 true"), penalties("resonance_fatigue"));
    }
}
