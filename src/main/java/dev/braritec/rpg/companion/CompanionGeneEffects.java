/*
 * Turns a companion's three genes into attribute modifiers. Per point, vitality adds 0.5 max
 * health, speed adds 0.005 of base movement speed and defense adds 0.2 armor. Each modifier has a
 * fixed id, so applying again after a gene change or sync replaces the old value instead of
 * stacking.
 */
package dev.braritec.rpg.companion;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Applies companion genes as bounded attribute modifiers. */
public final class CompanionGeneEffects {
    private static final Identifier VITALITY = id("companion_vitality_gene");
    private static final Identifier SPEED = id("companion_speed_gene");
    private static final Identifier DEFENSE = id("companion_defense_gene");

    private CompanionGeneEffects() {
    }

    public static void apply(TamableAnimal animal, CompanionData data) {
        apply(animal, Attributes.MAX_HEALTH, VITALITY, vitalityBonus(data.vitalityGene()),
                AttributeModifier.Operation.ADD_VALUE);
        apply(animal, Attributes.MOVEMENT_SPEED, SPEED, speedBonus(data.speedGene()),
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        apply(animal, Attributes.ARMOR, DEFENSE, defenseBonus(data.defenseGene()),
                AttributeModifier.Operation.ADD_VALUE);
    }

    static double vitalityBonus(int gene) {
        // Gene 20 gives +10 max health, +0.1 of base speed and +4 armor; gene 0 gives no bonus.
        return checked(gene) * 0.5D;
    }

    static double speedBonus(int gene) {
        return checked(gene) * 0.005D;
    }

    static double defenseBonus(int gene) {
        return checked(gene) * 0.2D;
    }

    private static int checked(int gene) {
        // Throws instead of clamping, so an out-of-range gene reaching apply fails loudly rather
        // than being applied.
        if (gene < 0 || gene > 20) throw new IllegalArgumentException("Gene outside 0..20");
        return gene;
    }

    private static void apply(TamableAnimal animal, Holder<Attribute> attribute, Identifier id, double amount,
            AttributeModifier.Operation operation) {
        AttributeInstance instance = animal.getAttribute(attribute);
        // Animals without this attribute are left untouched.
        if (instance == null) return;

        // Skip unchanged modifiers; otherwise replace so repeated syncs never stack bonuses.
        AttributeModifier current = instance.getModifier(id);
        if (current != null
                && Double.compare(current.amount(), amount) == 0
                && current.operation() == operation) return;

        // Removal comes first, so a zero bonus leaves no modifier at all. A non-zero bonus is then
        // added as a permanent modifier.
        instance.removeModifier(id);
        if (amount != 0) {
            instance.addOrReplacePermanentModifier(new AttributeModifier(id, amount, operation));
        }
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("braritec_rpg", path);
    }
}
