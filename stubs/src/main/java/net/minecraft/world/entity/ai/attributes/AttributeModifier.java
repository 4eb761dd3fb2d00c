// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeModifier: a modifier with its id, amount and operation.
package net.minecraft.world.entity.ai.attributes;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.resources.Identifier;

public record AttributeModifier(Identifier id, double amount, Operation operation) {
    /** The saved form: its id, amount and operation (by its lower-case name). */
    public static final Codec<AttributeModifier> CODEC = RecordCodecBuilder.create(modifier -> modifier.group(
            Identifier.CODEC.fieldOf("id").forGetter(AttributeModifier::id),
            Codec.DOUBLE.fieldOf("amount").forGetter(AttributeModifier::amount),
            Codec.STRING.xmap(name -> Operation.valueOf(name.toUpperCase(java.util.Locale.ROOT)), operation -> operation.name().toLowerCase(java.util.Locale.ROOT))
                    .fieldOf("operation").forGetter(AttributeModifier::operation)).apply(modifier, AttributeModifier::new));

    public boolean is(Identifier other) {
        return id.equals(other);
    }

    public enum Operation {
        ADD_VALUE, ADD_MULTIPLIED_BASE, ADD_MULTIPLIED_TOTAL
    }
}
